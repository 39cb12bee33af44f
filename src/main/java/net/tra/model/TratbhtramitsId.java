/*
 * Holds the procedure id as a primitive long, so an unset or NULL value reads as 0.
 */
package net.tra.model;

/** Identificador del tràmit: el procediment */
public class TratbhtramitsId {

	private long idProcediment;

	public long getIdProcediment() {
		return idProcediment;
	}

	public void setIdProcediment(long idProcediment) {
		this.idProcediment = idProcediment;
	}
}
