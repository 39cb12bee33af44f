/*
 * Holds the columns that readOnlyNotificacio selects: id, state and channel are mapped by name,
 * and the procedure id is nested in tratbhtramits.
 */
package net.tra.model;

/** Notificació (taula TRATBHNOTIFICACIONS) */
public class Tratbhnotificacions {

	private Long idNotificacio;
	private Long idEstat;
	private String canalNotificacio;
	/**
	 * Built by the row mapper only to carry ID_PROCEDIMENT.
	 */
	private Tratbhtramits tratbhtramits;

	public Long getIdNotificacio() {
		return idNotificacio;
	}

	public void setIdNotificacio(Long idNotificacio) {
		this.idNotificacio = idNotificacio;
	}

	public Long getIdEstat() {
		return idEstat;
	}

	public void setIdEstat(Long idEstat) {
		this.idEstat = idEstat;
	}

	public String getCanalNotificacio() {
		return canalNotificacio;
	}

	public void setCanalNotificacio(String canalNotificacio) {
		this.canalNotificacio = canalNotificacio;
	}

	public Tratbhtramits getTratbhtramits() {
		return tratbhtramits;
	}

	public void setTratbhtramits(Tratbhtramits tratbhtramits) {
		this.tratbhtramits = tratbhtramits;
	}
}
