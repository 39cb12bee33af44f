package cat.gencat.justicia.tracom.util;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Utilitats del mòdul TRACOM
 */
public final class UtilsTRACOM {

	private UtilsTRACOM() {
	}

	/**
	 * Traça completa d'una excepció, per escriure-la al log
	 */
	public static String getStackTrace(Throwable throwable) {
		// The string includes the cause chain, as printStackTrace prints it.
		return ExceptionUtils.getStackTrace(throwable);
	}
}
