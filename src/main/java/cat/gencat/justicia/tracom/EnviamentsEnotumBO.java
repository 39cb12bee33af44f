package cat.gencat.justicia.tracom;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.gdo.GestorDocumental;

import java.util.Date;
import java.util.List;

import net.opentrends.openframe.services.configuration.springframework.beans.factory.config.HostPropertyPlaceholderConfigurer;
import net.tra.model.TratbhenotumXNot;
import net.tra.model.Tratbhnotificacions;
import net.tra.model.Tratbhtramits;
import net.tra.model.TratbhtramitsId;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * BO dels enviaments a eNotum: desa les evidències de dipositada i de practicada de les notificacions.
 */
public class EnviamentsEnotumBO extends JdbcDaoSupport {

	/** Estat de la notificació un cop practicada: acceptada */
	public static final long ESTAT_ACCEPTADA = 9064L;

	private HostPropertyPlaceholderConfigurer configurationService;
	private GestorDocumental gestorDocumental;

	public void setConfigurationService(HostPropertyPlaceholderConfigurer configurationService) {
		this.configurationService = configurationService;
	}

	public void setGestorDocumental(GestorDocumental gestorDocumental) {
		this.gestorDocumental = gestorDocumental;
	}

	/**
	 * Valor d'una propietat de la configuració del mòdul
	 */
	public String obtenirPropietat(String clau) {
		return configurationService.getProperty(clau);
	}

	/**
	 * Dades eNotum (amb la referència a la seva notificació) a partir de l'id d'eNotum; null si no n'hi ha
	 */
	public TratbhenotumXNot readOnlyNotPerIdEnotum(String idNotificacioEnotum) {
		return readOnlyNotEnotum("ID_NOTIFICACIO_ENOTUM", idNotificacioEnotum);
	}

	/**
	 * Dades eNotum (amb la referència a la seva notificació) a partir de l'id de la notificació; null si no n'hi ha
	 */
	public TratbhenotumXNot readOnlyNotEnotumPerIdNotificacio(Long idNotificacio) {
		return readOnlyNotEnotum("ID_NOTIFICACIO", idNotificacio);
	}

	/**
	 * columna is concatenated into the SQL, so it must stay one of the fixed column names passed
	 * by the two readers above. The value goes as a bind parameter. If several rows match, only
	 * the first is returned.
	 */
	private TratbhenotumXNot readOnlyNotEnotum(String columna, Object valor) {
		// The mapper fills the simple properties by column name. The nested notificacio has no
		// column of its own, so it is built by hand and holds only ID_NOTIFICACIO.
		final BeanPropertyRowMapper<TratbhenotumXNot> mapper = new BeanPropertyRowMapper<TratbhenotumXNot>(TratbhenotumXNot.class);
		List<TratbhenotumXNot> notisEnotum = getJdbcTemplate().query("SELECT * FROM TRATBHENOTUM_X_NOT WHERE " + columna + " = ?",
				(rs, fila) -> {
					TratbhenotumXNot notiEnotum = mapper.mapRow(rs, fila);
					notiEnotum.setNotificacio(new Tratbhnotificacions());
					notiEnotum.getNotificacio().setIdNotificacio(rs.getLong("ID_NOTIFICACIO"));
					return notiEnotum;
				}, valor);
		return notisEnotum.isEmpty() ? null : notisEnotum.get(0);
	}

	/**
	 * Notificació amb el seu estat, el canal i el procediment del tràmit; null si no existeix
	 */
	public Tratbhnotificacions readOnlyNotificacio(Long idNotificacio) {
		// Only four columns are selected, so the other bean properties stay null. ID_PROCEDIMENT
		// has no property on the notificació, so it goes into the nested tràmit id, where a NULL
		// reads as 0.
		final BeanPropertyRowMapper<Tratbhnotificacions> mapper = new BeanPropertyRowMapper<Tratbhnotificacions>(Tratbhnotificacions.class);
		List<Tratbhnotificacions> notificacions = getJdbcTemplate().query(
				"SELECT ID_NOTIFICACIO, ID_ESTAT, CANAL_NOTIFICACIO, ID_PROCEDIMENT FROM TRATBHNOTIFICACIONS WHERE ID_NOTIFICACIO = ?",
				(rs, fila) -> {
					Tratbhnotificacions noti = mapper.mapRow(rs, fila);
					noti.setTratbhtramits(new Tratbhtramits());
					noti.getTratbhtramits().setId(new TratbhtramitsId());
					noti.getTratbhtramits().getId().setIdProcediment(rs.getLong("ID_PROCEDIMENT"));
					return noti;
				}, idNotificacio);
		return notificacions.isEmpty() ? null : notificacions.get(0);
	}

	/**
	 * Desa un document del procediment al gestor documental (GDO)
	 * @return l'id del document a GDO (element 0)
	 * @throws JusticiaBusinessException si GDO no el pot desar
	 */
	public String[] notSupportedInsertDocumentProcediment(String codiUsuari, long idProcediment, String titol, String nom,
			String extensio, byte[] dades, boolean signat, String idDocumentOrigen, String metadades) throws JusticiaBusinessException {
		// Only nom and dades reach GDO. titol, codiUsuari and idProcediment are only written to
		// the log.
		String idDocument = gestorDocumental.desar(nom, dades);
		Logger.getLogger(this.getClass()).info(codiUsuari + " desa a GDO '" + titol + "' del procediment " + idProcediment + ": " + idDocument);
		// This is a one-element array, and callers read the GDO id at index 0.
		return new String[] {idDocument};
	}

	/**
	 * Desa l'evidència de dipositada (id, nom i data) a les dades eNotum de la notificació
	 */
	public void requiredUpdateEstatNotiDipo(Long idNotificacio, Date data, String idDocument, String nom) {
		// The update count is not checked, so if no row has this idNotificacio nothing is stored
		// and no error is raised.
		getJdbcTemplate().update("UPDATE TRATBHENOTUM_X_NOT SET ID_EVIDENCIA_DIPOSITADA = ?, NOM_EVI_DIPOSITADA = ?, DATA_EVI_DIPOSITADA = ? WHERE ID_NOTIFICACIO = ?",
				idDocument, nom, data, idNotificacio);
	}

	/**
	 * Desa l'evidència de practicada (id, nom i data) i passa la notificació a acceptada
	 */
	public void requiredTractarNotificacioVisualitzada(Long idNotificacio, String idEvidencia, String nom, Date data, String codiUsuari) {
		// The evidence is written first, then the state. Both statements take the same data, so
		// DATA_EVI_PRACTICADA and DATA_ACCEPTACIO always match.
		getJdbcTemplate().update("UPDATE TRATBHENOTUM_X_NOT SET ID_EVIDENCIA_PRACTICADA = ?, NOM_EVI_PRACTICADA = ?, DATA_EVI_PRACTICADA = ? WHERE ID_NOTIFICACIO = ?",
				idEvidencia, nom, data, idNotificacio);
		getJdbcTemplate().update("UPDATE TRATBHNOTIFICACIONS SET ID_ESTAT = ?, DATA_ACCEPTACIO = ? WHERE ID_NOTIFICACIO = ?",
				ESTAT_ACCEPTADA, data, idNotificacio);
	}
}
