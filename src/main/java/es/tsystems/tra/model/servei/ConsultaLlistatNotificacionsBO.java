/*
 * Answers the eTransnet calls on notifications: it builds a filtered, id-ordered list into an
 * XMLBeans response, passes notification and eNotum lookups, evidence storage and acceptance on to
 * EnviamentsEnotumBO, records the first professional view, and writes files into the download
 * folder. Its own SQL runs through the inherited JdbcTemplate, and documents are read and stored
 * through GestorDocumental. Three kinds of file are written: a zip holding each requested
 * notification's document, a copy of one document, and a PDF receipt that is also stored in GDO.
 * Those file methods need setCarpetaDescarregues to have been called first.
 */
package es.tsystems.tra.model.servei;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.gdo.GestorDocumental;
import cat.gencat.justicia.tracom.EnviamentsEnotumBO;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsIAPDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsIAPRetornDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsIAPRetornDocument.TraConsultaLlistaNotificacionsIAPRetorn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.tra.model.TratbhenotumXNot;
import net.tra.model.Tratbhnotificacions;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * BO dels serveis eTransnet: llistat, visualització i justificant de recepció de les notificacions.
 */
public class ConsultaLlistatNotificacionsBO extends JdbcDaoSupport {

	/**
	 * Read and write delegate: readOnlyObtenir*, notSupportedInsertDocumentProcediment and
	 * requiredTractarNotificacioVisualitzada all go through it, so they throw NullPointerException
	 * until it is injected.
	 */
	private EnviamentsEnotumBO enviamentsEnotumBO;
	private GestorDocumental gestorDocumental;
	/**
	 * Folder for every zip, copy and receipt this class writes; every path returned by those
	 * methods lies under it.
	 */
	private File carpetaDescarregues;

	public void setEnviamentsEnotumBO(EnviamentsEnotumBO enviamentsEnotumBO) {
		this.enviamentsEnotumBO = enviamentsEnotumBO;
	}

	public void setGestorDocumental(GestorDocumental gestorDocumental) {
		this.gestorDocumental = gestorDocumental;
	}

	public void setCarpetaDescarregues(File carpetaDescarregues) {
		// The path is resolved against the working directory at injection time, so the paths
		// returned later are absolute; a null argument throws NullPointerException.
		this.carpetaDescarregues = carpetaDescarregues.getAbsoluteFile();
	}

	/**
	 * Notificacions que compleixen els criteris donats; un criteri absent (nil) no filtra
	 */
	public TraConsultaLlistaNotificacionsIAPRetornDocument traConsultaLlistatNotificacions(TraConsultaLlistaNotificacionsIAPDocument input) {
		// The response is created before the query so that a database failure can still be
		// reported inside it.
		TraConsultaLlistaNotificacionsIAPRetornDocument retornDoc = TraConsultaLlistaNotificacionsIAPRetornDocument.Factory.newInstance();
		// Declared final because the row callback below captures it and appends one entry per row.
		final TraConsultaLlistaNotificacionsIAPRetorn retorn = retornDoc.addNewTraConsultaLlistaNotificacionsIAPRetorn();
		TraConsultaLlistaNotificacionsIAPDocument.TraConsultaLlistaNotificacionsIAP in = input.getTraConsultaLlistaNotificacionsIAP();

		// "1 = 1" lets every criterion be appended as " AND ...". With no criteria given, every
		// notification is returned.
		StringBuilder sql = new StringBuilder("SELECT * FROM TRATBHNOTIFICACIONS WHERE 1 = 1");
		// Bind values, kept in the same order as the "?" placeholders that criteri appends.
		List<Object> valors = new ArrayList<Object>();
		// Example: with only numColegi and dataInici set, the SQL becomes "... WHERE 1 = 1 AND
		// NUM_COLEGI = ? AND CAST(DATA_SORTIDA AS DATE) >= ?" with two values.
		criteri(sql, valors, "NUM_COLEGI = ?", in.getNumColegi());
		criteri(sql, valors, "TIPUS_COLABORADOR = ?", in.getTipusColaborador());
		criteri(sql, valors, "CODI_COLEGIAT = ?", in.getCodiColegiat());
		criteri(sql, valors, "ID_ORGAN = ?", in.getIdOrgan());
		criteri(sql, valors, "NUMERO_PROCEDIMENT = ?", in.getNumeroProcediment());
		criteri(sql, valors, "ANY_PROCEDIMENT = ?", in.getAnyProcediment());
		criteri(sql, valors, "CODI_TIPUS_PROCEDIMENT = ?", in.getCodiTipusProcediment());
		criteri(sql, valors, "ID_ESTAT = ?", in.getCodiEstatNotificacio());
		criteri(sql, valors, "CANAL_NOTIFICACIO = ?", in.getCanalComunicacio());
		// Casting to DATE drops the time of day, so both bounds include whole days: a dataFi of
		// 2026-01-10 still matches an exit at 15:00 that day.
		criteri(sql, valors, "CAST(DATA_SORTIDA AS DATE) >= ?", in.getDataInici());
		criteri(sql, valors, "CAST(DATA_SORTIDA AS DATE) <= ?", in.getDataFi());
		// Turns the presence of a view date into 'S' or 'N', so the caller filters with a flag
		// rather than a date.
		criteri(sql, valors, "CASE WHEN DATA_VISUALITZACIO_PROFESSIONAL IS NULL THEN 'N' ELSE 'S' END = ?", in.getVisualitzacioProfessional());
		criteri(sql, valors, "CASE WHEN DATA_VISUALITZACIO_ADMIN IS NULL THEN 'N' ELSE 'S' END = ?", in.getVisualitzacioAdmin());
		criteri(sql, valors, "TIPUS_NOTIFICACIO = ?", in.getTipusNotificacioTerminis());
		try {
			// ORDER BY is appended after all criteria. Each row adds one DadesNotificacio, so the
			// response keeps ID_NOTIFICACIO order.
			getJdbcTemplate().query(sql.append(" ORDER BY ID_NOTIFICACIO").toString(), valors.toArray(), rs -> {
				TraConsultaLlistaNotificacionsIAPRetorn.DadesNotificacio dades = retorn.addNewDadesNotificacio();
				dades.setIdNotificacio(rs.getLong("ID_NOTIFICACIO"));
				dades.setNig(rs.getString("NIG"));
				dades.setIdOrgan(rs.getString("ID_ORGAN"));
				dades.setDescOrgan(rs.getString("DESC_ORGAN"));
				dades.setNumeroProcediment(rs.getString("NUMERO_PROCEDIMENT"));
				dades.setAnyProcediment(rs.getString("ANY_PROCEDIMENT"));
				dades.setSeccio(rs.getString("SECCIO"));
				dades.setCodiTipusProcediment(rs.getString("CODI_TIPUS_PROCEDIMENT"));
				dades.setDescTipusProcediment(rs.getString("DESC_TIPUS_PROCEDIMENT"));
				dades.setDescripcioTramitNotificacio(rs.getString("DESCRIPCIO_TRAMIT_NOTIFICACIO"));
				dades.setCodiEstatNotificacio(rs.getString("ID_ESTAT"));
				// A NULL timestamp becomes a null Calendar, as for the other dates below.
				dades.setDataSortidaNotificacio(calendari(rs.getTimestamp("DATA_SORTIDA")));
				dades.setCodiCanal(rs.getString("CANAL_NOTIFICACIO"));
				dades.setDataAcceptacioNotificacio(calendari(rs.getTimestamp("DATA_ACCEPTACIO")));
				dades.setDataVisualitzacioProfessional(calendari(rs.getTimestamp("DATA_VISUALITZACIO_PROFESSIONAL")));
				dades.setDataVisualitzacioAdmin(calendari(rs.getTimestamp("DATA_VISUALITZACIO_ADMIN")));
				dades.setDataNotificacioCaducada(calendari(rs.getTimestamp("DATA_CADUCADA")));
				dades.setTipusNotificacio(rs.getString("TIPUS_NOTIFICACIO"));
				dades.setTerminis(rs.getString("TERMINIS"));
				dades.setProfessionalDestinatari(rs.getString("PROFESSIONAL_DESTINATARI"));
			});
			// 0 is set only once every row has been appended.
			retorn.setCodiError(0);
		} catch (DataAccessException e) {
			Logger.getLogger(this.getClass()).error(e);
			retorn.setCodiError(-1);
			retorn.setDescripcioError(e.getMessage());
		}
		return retornDoc;
	}

	/**
	 * A null value means the criterion is absent. The condition and its value are added together,
	 * which keeps placeholders and values aligned. An empty string is not null, so it still
	 * filters.
	 */
	private static void criteri(StringBuilder sql, List<Object> valors, String condicio, Object valor) {
		if (valor != null) {
			sql.append(" AND ").append(condicio);
			valors.add(valor);
		}
	}

	/**
	 * The Calendar takes the JVM default time zone and locale, so the day fields follow that zone.
	 */
	private static Calendar calendari(Date data) {
		if (data == null) {
			return null;
		}
		Calendar calendari = Calendar.getInstance();
		calendari.setTime(data);
		return calendari;
	}

	/**
	 * Returns null when no notification has this id; the long is boxed to Long for the delegate.
	 */
	public Tratbhnotificacions readOnlyObtenirNotificacio(long idNotificacio) {
		return enviamentsEnotumBO.readOnlyNotificacio(idNotificacio);
	}

	/**
	 * Looks the eNotum row up by notification id, not by eNotum id; null when there is none.
	 */
	public TratbhenotumXNot readOnlyObtenirNotificacioEnotum(long idNotificacio) {
		return enviamentsEnotumBO.readOnlyNotEnotumPerIdNotificacio(idNotificacio);
	}

	/**
	 * Desa a GDO l'evidència de practicada que arriba d'eTransnet i en retorna l'id
	 */
	public String notSupportedInsertDocumentProcediment(String codiUsuari, long idProcediment, String xmlEvidencia, String nom) throws JusticiaBusinessException {
		// The XML is stored as UTF-8 bytes, titled "Evidència practicada" with extension "xml",
		// unsigned and with no origin or metadata. Only element 0 of the result, the GDO id, is
		// returned. A null xmlEvidencia throws NullPointerException.
		return enviamentsEnotumBO.notSupportedInsertDocumentProcediment(codiUsuari, idProcediment, "Evidència practicada", nom, "xml",
				xmlEvidencia.getBytes(StandardCharsets.UTF_8), false, null, null)[0];
	}

	public void requiredTractarNotificacioVisualitzada(long idNotificacio, String idEvidencia, String nom, String codiUsuari) {
		// Uses the current time, which the delegate writes both as the practiced evidence date and
		// as the acceptance date.
		enviamentsEnotumBO.requiredTractarNotificacioVisualitzada(idNotificacio, idEvidencia, nom, new Date(), codiUsuari);
	}

	/**
	 * Desa quan, i per quin tipus de professional, es va visualitzar la notificació per primer cop
	 */
	public void requiredDesarDataVisualitzacio(long idNotificacio, String tipusProfessional) {
		// The "IS NULL" condition makes only the first view count. Later calls update no row and
		// leave the first date and professional type in place.
		getJdbcTemplate().update("UPDATE TRATBHNOTIFICACIONS SET DATA_VISUALITZACIO_PROFESSIONAL = ?, TIPUS_PROFESSIONAL_VISUALITZACIO = ?"
				+ " WHERE ID_NOTIFICACIO = ? AND DATA_VISUALITZACIO_PROFESSIONAL IS NULL", new Date(), tipusProfessional, idNotificacio);
	}

	/**
	 * Zip amb el document de cada notificació, a la carpeta de descàrregues
	 * @return el camí del zip
	 */
	public String notSupportedGenerarZipNotificacions(List<Long> idsNotificacions, String codiUsuari, String codiIdioma) throws IOException, JusticiaBusinessException {
		// forceMkdir creates the folder when it does not exist. createTempFile then gives each
		// call its own zip name, with the user code in the prefix.
		FileUtils.forceMkdir(carpetaDescarregues);
		File zip = File.createTempFile("notificacions_" + codiUsuari + "_", ".zip", carpetaDescarregues);
		// try-with-resources closes the zip stream even when a lookup or copy throws.
		try (ZipOutputStream sortida = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Long idNotificacio : idsNotificacions) {
				// queryForObject throws when the notification has no row, so a single unknown id
				// ends the whole call with an exception.
				File document = gestorDocumental.obtenir(getJdbcTemplate().queryForObject(
						"SELECT ID_DOCUMENT FROM TRATBHNOTIFICACIONS WHERE ID_NOTIFICACIO = ?", String.class, idNotificacio));
				// Prefixing the id keeps entry names distinct when two documents share a file
				// name, for example "3_notificacio_3.txt". The same id listed twice gives a
				// duplicate entry, which ZipOutputStream rejects.
				sortida.putNextEntry(new ZipEntry(idNotificacio + "_" + document.getName()));
				// This overload copies into the stream without closing it, so the next entry can
				// still be written.
				FileUtils.copyFile(document, sortida);
				sortida.closeEntry();
			}
		}
		return zip.getPath();
	}

	/**
	 * Copia un document de GDO a la carpeta de descàrregues
	 * @return el camí de la còpia
	 */
	public String notSupportedDescarregarDocument(String idDocument, String idOrgan, String codiUsuari) throws IOException, JusticiaBusinessException {
		File document = gestorDocumental.obtenir(idDocument);
		// The copy takes the GDO file's own name, so a later copy with the same name overwrites
		// this one.
		File copia = new File(carpetaDescarregues, document.getName());
		FileUtils.copyFile(document, copia);
		return copia.getPath();
	}

	/**
	 * Genera el justificant de recepció en PDF, amb les dades de la notificació i les evidències donades, i el desa a GDO
	 * @return l'id del justificant a GDO i el seu camí a la carpeta de descàrregues
	 */
	public String[] notSupportedGeneraJustificantAGDO(long idNotificacio, String idOrgan, String codiUsuari, String codiIdioma,
			String nomJustificant, String pathEviDipositada, String pathEviPracticada) throws IOException, JusticiaBusinessException {
		// Any file already named nomJustificant in the folder is overwritten.
		File justificant = new File(carpetaDescarregues, nomJustificant);
		Document pdf = new Document();
		// The writer must be attached before open(), because it produces the PDF from what is
		// added to the document.
		PdfWriter.getInstance(pdf, new FileOutputStream(justificant));
		pdf.open();
		pdf.add(new Paragraph("Justificant de recepció de la notificació " + idNotificacio));
		// queryForMap needs exactly one row. Each non-null column is printed as "COLUMN: value",
		// which is how a line such as "ID_PROCEDIMENT: 502" appears.
		for (Map.Entry<String, Object> dada : getJdbcTemplate().queryForMap("SELECT * FROM TRATBHNOTIFICACIONS WHERE ID_NOTIFICACIO = ?", idNotificacio).entrySet()) {
			if (dada.getValue() != null) {
				pdf.add(new Paragraph(dada.getKey() + ": " + dada.getValue()));
			}
		}
		// A null path skips that evidence. Otherwise its file name and then its whole text, read
		// as UTF-8, are added.
		for (String evidencia : new String[] {pathEviDipositada, pathEviPracticada}) {
			if (evidencia != null) {
				pdf.add(new Paragraph(FilenameUtils.getName(evidencia)));
				pdf.add(new Paragraph(FileUtils.readFileToString(new File(evidencia), StandardCharsets.UTF_8)));
			}
		}
		// The PDF is complete only after close(), so the bytes are read from the file after this
		// line.
		pdf.close();
		// Element 0 is the receipt's GDO id and element 1 is its local path.
		return new String[] {gestorDocumental.desar(nomJustificant, FileUtils.readFileToByteArray(justificant)), justificant.getPath()};
	}

	/**
	 * Desa el justificant de recepció a les dades eNotum de la notificació
	 */
	public void requiredDesarJustificantRecepcio(Long idNotiEnotum, String idDocument, String nom, boolean indJustificantPrac) {
		// Rows are matched on ID_NOTI_ENOTUM, not ID_NOTIFICACIO, and the flag is stored as 'S' or
		// 'N'.
		getJdbcTemplate().update("UPDATE TRATBHENOTUM_X_NOT SET ID_DOCUMENT_JUSTIFICANT = ?, NOM_JUSTIFICANT = ?, IND_JUSTIFICANT_PRAC = ? WHERE ID_NOTI_ENOTUM = ?",
				idDocument, nom, indJustificantPrac ? "S" : "N", idNotiEnotum);
	}
}
