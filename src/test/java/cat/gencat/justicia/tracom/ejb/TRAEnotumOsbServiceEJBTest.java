/*
 * Runs the bean's four remote operations through ClientBusServeis in an embedded EJB container, on
 * an H2 file database and a GDO folder both seeded from exemples/. Each test checks the XML
 * response and then the stored rows and GDO files. The seeding runs once for the class and nothing
 * is reset between tests, so the rows one test writes persist into the others.
 */
package cat.gencat.justicia.tracom.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.tracom.EnviamentsEnotumBO;
import cat.gencat.justicia.tracom.xmlbeans.TraActualitzaEstatNotiEnotumOutput;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import es.tsystems.tra.model.xmlbeans.TraConsultaJustificantRecepcioNoticatETransnetRetornDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsETransnetRetornDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsETransnetRetornDocument.TraConsultaLlistaNotificacionsETransnetRetorn;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsETransnetRetornDocument.TraConsultaLlistaNotificacionsETransnetRetorn.DadesNotificacio;
import es.tsystems.tra.model.xmlbeans.TraVisualitzaNotificacioETransnetRetornDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.ejb.embeddable.EJBContainer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Les quatre operacions remotes del bean, pel contenidor EJB embegut, sobre les dades i els XML d'exemples/.
 */
public class TRAEnotumOsbServiceEJBTest {

	/**
	 * Direct connection to the H2 file, used to load the script and to read rows for assertions.
	 */
	private static final JdbcTemplate BD = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:./target/tracom", "sa", ""));
	private static EJBContainer contenidor;
	private static TRAEnotumOsbServiceEJBRemote servei;

	@BeforeClass
	public static void arrenca() throws Exception {
		// Copies the sample documents to target/gdo, where gdo() reads them by document id.
		FileUtils.copyDirectory(new File("exemples/gdo"), new File("target/gdo"));
		// H2's RUNSCRIPT runs the SQL file, before the container is created.
		BD.execute("RUNSCRIPT FROM 'exemples/dades.sql'");
		contenidor = EJBContainer.createEJBContainer();
		servei = ClientBusServeis.crear(contenidor);
	}

	@AfterClass
	public static void atura() {
		contenidor.close();
	}

	/**
	 * Unchecked cast: the caller chooses the type, and a mismatch throws ClassCastException where
	 * the result is used.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T crida(String operacio, String xml) throws Exception {
		return (T) ClientBusServeis.crida(servei, operacio, xml);
	}

	private static String exemple(String nom) throws Exception {
		return FileUtils.readFileToString(new File("exemples", nom), StandardCharsets.UTF_8);
	}

	/**
	 * Returns codiError of traActualitzaNotEnotum: the tests expect 0 on success, -3 on a repeat,
	 * -4 for an unknown id and -2 for an invalid document.
	 */
	private static long enotum(String xml) throws Exception {
		return ((TraActualitzaEstatNotiEnotumOutput) crida("traActualitzaNotEnotum", xml)).getCodiError();
	}

	/** La fila eNotum amb la seva notificació */
	private static Map<String, Object> fila(String idNotificacioEnotum) {
		// Joins each eNotum row to its notification, so ID_ESTAT and the evidence columns appear
		// in one map. queryForMap needs exactly one row.
		return BD.queryForMap("SELECT * FROM TRATBHNOTIFICACIONS N JOIN TRATBHENOTUM_X_NOT E ON E.ID_NOTIFICACIO = N.ID_NOTIFICACIO"
				+ " WHERE ID_NOTIFICACIO_ENOTUM = ?", idNotificacioEnotum);
	}

	/** El contingut d'un document de la carpeta de GDO */
	private static String gdo(Object idDocument) throws Exception {
		// Each GDO document is a folder named by its id; the first file in it is read.
		return FileUtils.readFileToString(new File("target/gdo", (String) idDocument).listFiles()[0], StandardCharsets.UTF_8);
	}

	@Test
	public void eNotumDesaLesEvidencies() throws Exception {
		// A deposit stores the evidence name, date and document, but ID_ESTAT stays 9063 rather
		// than ESTAT_ACCEPTADA. Sending it again returns -3.
		assertEquals(0, enotum(exemple("diposit.xml")));
		Map<String, Object> fila = fila("EN-1");
		assertEquals("evidencia_dipositada_EN-1.xml", fila.get("NOM_EVI_DIPOSITADA"));
		assertNotNull(fila.get("DATA_EVI_DIPOSITADA"));
		assertTrue(gdo(fila.get("ID_EVIDENCIA_DIPOSITADA")).contains("Notificació EN-1 dipositada a eNotum"));
		assertEquals(9063L, fila.get("ID_ESTAT"));
		assertEquals(-3, enotum(exemple("diposit.xml")));

		// Practice stores its evidence and moves the state to ESTAT_ACCEPTADA; a repeat also
		// returns -3.
		assertEquals(0, enotum(exemple("practicada.xml")));
		fila = fila("EN-1");
		assertEquals("evidencia_practicada_EN-1.xml", fila.get("NOM_EVI_PRACTICADA"));
		assertNotNull(fila.get("DATA_EVI_PRACTICADA"));
		assertTrue(gdo(fila.get("ID_EVIDENCIA_PRACTICADA")).contains("Notificació EN-1 practicada a eNotum"));
		assertEquals(EnviamentsEnotumBO.ESTAT_ACCEPTADA, fila.get("ID_ESTAT"));
		assertEquals(-3, enotum(exemple("practicada.xml")));

		// EN-9 has no row, giving -4. Removing the diposit or practicar element gives -2.
		assertEquals(-4, enotum(exemple("diposit.xml").replace("EN-1", "EN-9")));
		assertEquals(-2, enotum(exemple("diposit.xml").replace("EN-1", "EN-5").replaceAll("<diposit>.*</diposit>", "")));
		assertEquals(-2, enotum(exemple("practicada.xml").replace("EN-1", "EN-5").replaceAll("<practicar>.*</practicar>", "")));
	}

	private static TraConsultaLlistaNotificacionsETransnetRetorn llista(String xml) throws Exception {
		return ((TraConsultaLlistaNotificacionsETransnetRetornDocument) crida("traConsultaLlistatNotificacionsETransnet", xml))
				.getTraConsultaLlistaNotificacionsETransnetRetorn();
	}

	/** Les notificacions de la consulta d'exemple (el professional 3003) amb més criteris */
	private static List<Long> ids(String criteris) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		for (DadesNotificacio dades : llista(exemple("llista.xml").replace("</codiColegiat>", "</codiColegiat>" + criteris)).getDadesNotificacioArray()) {
			ids.add(dades.getIdNotificacio());
		}
		return ids;
	}

	@Test
	public void llistaLesNotificacionsDelProfessional() throws Exception {
		// The sample request for professional 3003 returns two rows in id order, so notification 6
		// comes first.
		TraConsultaLlistaNotificacionsETransnetRetorn retorn = llista(exemple("llista.xml"));
		assertEquals(0, retorn.getCodiError());
		assertEquals(2, retorn.sizeOfDadesNotificacioArray());
		DadesNotificacio dades = retorn.getDadesNotificacioArray(0);
		assertEquals(6, dades.getIdNotificacio());
		assertEquals("0801942120260000123", dades.getNig());
		assertEquals("Jutjat de Primera Instància 1 de Barcelona", dades.getDescOrgan());
		assertEquals("9063", dades.getCodiEstatNotificacio());
		// The exit timestamp reaches the caller as a Calendar; the day is read in the default time
		// zone.
		assertEquals(10, dades.getDataSortidaNotificacio().get(Calendar.DAY_OF_MONTH));
		assertEquals("Anna Puig", dades.getProfessionalDestinatari());
		// A NULL acceptance date arrives as null.
		assertNull(dades.getDataAcceptacioNotificacio());

		// ids() places extra criteria right after codiColegiat, so they combine with AND.
		// Notification 6 passes a dataFi equal to its exit day because the SQL compares dates
		// only.
		assertEquals(Arrays.asList(7L), ids("<codiEstatNotificacio>9070</codiEstatNotificacio>"));
		assertEquals(Arrays.asList(6L), ids("<dataInici>2026-01-01</dataInici><dataFi>2026-01-10</dataFi>"));
		assertEquals(Arrays.asList(), ids("<visualitzacioProfessional>S</visualitzacioProfessional>"));

		// Without numColegi the request fails validation, giving -2 and the message below.
		retorn = llista(exemple("llista.xml").replaceAll("<numColegi>.*</numColegi>", ""));
		assertEquals(-2, retorn.getCodiError());
		assertEquals("XSD d'entrada incorrecte", retorn.getDescripcioError());
	}

	private static TraVisualitzaNotificacioETransnetRetornDocument.TraVisualitzaNotificacioETransnetRetorn visualitza(String xml) throws Exception {
		return ((TraVisualitzaNotificacioETransnetRetornDocument) crida("traVisualitzaNotificacioETransnet", xml)).getTraVisualitzaNotificacioETransnetRetorn();
	}

	/** Nom i contingut de l'única entrada del zip */
	private static String zip(String cami) throws Exception {
		// Reads only the first entry, so the visualitza checks expect a zip holding one document.
		try (ZipFile zip = new ZipFile(cami)) {
			ZipEntry entrada = zip.entries().nextElement();
			return entrada.getName() + ": " + IOUtils.toString(zip.getInputStream(entrada), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void visualitzaPracticaIDonaElZip() throws Exception {
		// Viewing notification 3 returns its document zipped as "3_notificacio_3.txt". It also
		// stores the eTransnet evidence, moves the state to ESTAT_ACCEPTADA, and records the view
		// date with type ADV.
		TraVisualitzaNotificacioETransnetRetornDocument.TraVisualitzaNotificacioETransnetRetorn retorn = visualitza(exemple("visualitza.xml"));
		assertEquals(0, retorn.getCodiControl());
		assertEquals("3_notificacio_3.txt: " + exemple("gdo/doc-3/notificacio_3.txt"), zip(retorn.getUbicacioZip()));
		Map<String, Object> fila = fila("EN-3");
		assertEquals("<evidencia>Notificació 3 practicada a eTransnet</evidencia>", gdo(fila.get("ID_EVIDENCIA_PRACTICADA")));
		assertEquals(EnviamentsEnotumBO.ESTAT_ACCEPTADA, fila.get("ID_ESTAT"));
		assertNotNull(fila.get("DATA_VISUALITZACIO_PROFESSIONAL"));
		assertEquals("ADV", fila.get("TIPUS_PROFESSIONAL_VISUALITZACIO"));

		// Replacing ">3<" changes the requested id to 4. The zip still comes back, but the row
		// keeps state 9063 and gets no view date.
		retorn = visualitza(exemple("visualitza.xml").replace(">3<", ">4<"));
		assertEquals("4_notificacio_4.txt: " + exemple("gdo/doc-4/notificacio_4.txt"), zip(retorn.getUbicacioZip()));
		Map<String, Object> altreCanal = BD.queryForMap("SELECT * FROM TRATBHNOTIFICACIONS WHERE ID_NOTIFICACIO = ?", 4);
		assertEquals(9063L, altreCanal.get("ID_ESTAT"));
		assertNull(altreCanal.get("DATA_VISUALITZACIO_PROFESSIONAL"));

		// An unknown id gives -1 with "No existeix la notificació", and a request without
		// codiUsuari gives -2.
		retorn = visualitza(exemple("visualitza.xml").replace(">3<", ">99<"));
		assertEquals(-1, retorn.getCodiControl());
		assertEquals("No existeix la notificació", retorn.getDescripcioError());
		assertEquals(-2, visualitza(exemple("visualitza.xml").replaceAll("<codiUsuari>.*</codiUsuari>", "")).getCodiControl());
	}

	private static TraConsultaJustificantRecepcioNoticatETransnetRetornDocument.TraConsultaJustificantRecepcioNoticatETransnetRetorn justificant(String idNotificacio)
			throws Exception {
		// The sample request carries id 1, which the ">1<" replacement changes to the requested
		// id.
		return ((TraConsultaJustificantRecepcioNoticatETransnetRetornDocument) crida("traConsultaJustificantRecepcioNoticatETransnet",
				exemple("justificant.xml").replace(">1<", ">" + idNotificacio + "<"))).getTraConsultaJustificantRecepcioNoticatETransnetRetorn();
	}

	/** El text del justificant que torna la crida, que ha d'anar bé */
	private static String textJustificant() throws Exception {
		// Always asks for notification 2, asserts success and returns the text of page 1 of the
		// PDF.
		TraConsultaJustificantRecepcioNoticatETransnetRetornDocument.TraConsultaJustificantRecepcioNoticatETransnetRetorn retorn = justificant("2");
		assertEquals(0, retorn.getCodiControl());
		return new PdfTextExtractor(new PdfReader(retorn.getUbicacioJustificantRecepcio())).getTextFromPage(1);
	}

	@Test
	public void justificantDeRecepcioDesatONou() throws Exception {
		// Deposits EN-2 first, so the receipt holds the header, columns such as ID_PROCEDIMENT and
		// the deposit evidence text, but no practiced evidence.
		enotum(exemple("diposit.xml").replace("EN-1", "EN-2"));
		String text = textJustificant();
		assertTrue(text.contains("Justificant de recepció de la notificació 2"));
		assertTrue(text.contains("ID_PROCEDIMENT: 502"));
		assertTrue(text.contains("Notificació EN-2 dipositada a eNotum"));
		assertFalse(text.contains("evidencia_practicada_EN-2.xml"));
		Object justificantDipositada = fila("EN-2").get("ID_DOCUMENT_JUSTIFICANT");
		assertEquals("N", fila("EN-2").get("IND_JUSTIFICANT_PRAC"));

		// A second request with nothing new leaves ID_DOCUMENT_JUSTIFICANT unchanged: the stored
		// receipt is reused.
		textJustificant();
		assertEquals(justificantDipositada, fila("EN-2").get("ID_DOCUMENT_JUSTIFICANT"));

		// After practice, the receipt shows both evidences and gets a new GDO id, and the flag
		// becomes "S".
		enotum(exemple("practicada.xml").replace("EN-1", "EN-2"));
		text = textJustificant();
		assertTrue(text.contains("Notificació EN-2 dipositada a eNotum"));
		assertTrue(text.contains("Notificació EN-2 practicada a eNotum"));
		assertNotEquals(justificantDipositada, fila("EN-2").get("ID_DOCUMENT_JUSTIFICANT"));
		assertEquals("S", fila("EN-2").get("IND_JUSTIFICANT_PRAC"));

		// Notification 5 has no deposit evidence yet, so the call returns this message. Id 99
		// gives -1 and a missing user gives -2.
		assertEquals("La notificació encara no té la evidencia de dipositada", justificant("5").getDescripcioError());
		assertEquals(-1, justificant("99").getCodiControl());
		TraConsultaJustificantRecepcioNoticatETransnetRetornDocument senseUsuari = crida("traConsultaJustificantRecepcioNoticatETransnet",
				exemple("justificant.xml").replaceAll("<codiUsuari>.*</codiUsuari>", ""));
		assertEquals(-2, senseUsuari.getTraConsultaJustificantRecepcioNoticatETransnetRetorn().getCodiControl());
	}
}
