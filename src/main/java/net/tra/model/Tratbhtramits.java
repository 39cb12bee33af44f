package net.tra.model;

/** Tràmit al qual pertany una notificació */
public class Tratbhtramits {

	/**
	 * This is set only by readOnlyNotificacio and holds just the procediment id.
	 */
	private TratbhtramitsId id;

	public TratbhtramitsId getId() {
		return id;
	}

	public void setId(TratbhtramitsId id) {
		this.id = id;
	}
}
