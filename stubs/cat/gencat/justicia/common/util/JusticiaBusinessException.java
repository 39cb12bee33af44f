// Stand-in for the maker's framework exception (outside code that can't be had): a checked business error.
package cat.gencat.justicia.common.util;

public class JusticiaBusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	public JusticiaBusinessException(String missatge, Throwable causa) {
		super(missatge, causa);
	}
}
