/*
 * Holds one TRATBHENOTUM_X_NOT row as EnviamentsEnotumBO reads it: BeanPropertyRowMapper fills
 * these properties from columns of matching names, so ID_NOTI_ENOTUM goes to idNotiEnotum. Columns
 * with no matching property, such as DATA_EVI_DIPOSITADA, are dropped. The linked notification
 * carries only its id.
 */
package net.tra.model;

import java.util.Date;

/** Dades eNotum d'una notificació (taula TRATBHENOTUM_X_NOT): evidències i justificant de recepció */
public class TratbhenotumXNot {

	private Long idNotiEnotum;
	private String idNotificacioEnotum;
	/**
	 * Not filled by column mapping: the row mapper creates it and sets only idNotificacio.
	 */
	private Tratbhnotificacions notificacio;
	/**
	 * GDO id of the deposit evidence; it stays null until requiredUpdateEstatNotiDipo writes it.
	 */
	private String idEvidenciaDipositada;
	private String nomEviDipositada;
	private String idEvidenciaPracticada;
	private String nomEviPracticada;
	private Date dataEviPracticada;
	/**
	 * GDO id of the latest receipt stored by requiredDesarJustificantRecepcio.
	 */
	private String idDocumentJustificant;
	/**
	 * "S" or "N". The receipt test expects "N" once only the deposit evidence exists and "S" after
	 * practice.
	 */
	private String indJustificantPrac;

	public Long getIdNotiEnotum() {
		return idNotiEnotum;
	}

	public void setIdNotiEnotum(Long idNotiEnotum) {
		this.idNotiEnotum = idNotiEnotum;
	}

	public String getIdNotificacioEnotum() {
		return idNotificacioEnotum;
	}

	public void setIdNotificacioEnotum(String idNotificacioEnotum) {
		this.idNotificacioEnotum = idNotificacioEnotum;
	}

	public Tratbhnotificacions getNotificacio() {
		return notificacio;
	}

	public void setNotificacio(Tratbhnotificacions notificacio) {
		this.notificacio = notificacio;
	}

	public String getIdEvidenciaDipositada() {
		return idEvidenciaDipositada;
	}

	public void setIdEvidenciaDipositada(String idEvidenciaDipositada) {
		this.idEvidenciaDipositada = idEvidenciaDipositada;
	}

	public String getNomEviDipositada() {
		return nomEviDipositada;
	}

	public void setNomEviDipositada(String nomEviDipositada) {
		this.nomEviDipositada = nomEviDipositada;
	}

	public String getIdEvidenciaPracticada() {
		return idEvidenciaPracticada;
	}

	public void setIdEvidenciaPracticada(String idEvidenciaPracticada) {
		this.idEvidenciaPracticada = idEvidenciaPracticada;
	}

	public String getNomEviPracticada() {
		return nomEviPracticada;
	}

	public void setNomEviPracticada(String nomEviPracticada) {
		this.nomEviPracticada = nomEviPracticada;
	}

	public Date getDataEviPracticada() {
		return dataEviPracticada;
	}

	public void setDataEviPracticada(Date dataEviPracticada) {
		this.dataEviPracticada = dataEviPracticada;
	}

	public String getIdDocumentJustificant() {
		return idDocumentJustificant;
	}

	public void setIdDocumentJustificant(String idDocumentJustificant) {
		this.idDocumentJustificant = idDocumentJustificant;
	}

	public String getIndJustificantPrac() {
		return indJustificantPrac;
	}

	public void setIndJustificantPrac(String indJustificantPrac) {
		this.indJustificantPrac = indJustificantPrac;
	}
}
