// Stand-in for the document-management server (GDO), which can't be had here: it keeps each document
// as <carpeta>/<id>/<nom>, under an id it makes, and gives it back by that id.
package cat.gencat.justicia.gdo;

import cat.gencat.justicia.common.util.JusticiaBusinessException;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class GestorDocumental {

	private File carpeta;

	public void setCarpeta(File carpeta) {
		this.carpeta = carpeta;
	}

	public String desar(String nom, byte[] dades) throws JusticiaBusinessException {
		String id = UUID.randomUUID().toString();
		try {
			FileUtils.writeByteArrayToFile(new File(new File(carpeta, id), nom), dades);
		} catch (IOException e) {
			throw new JusticiaBusinessException("GDO: no s'ha pogut desar " + nom, e);
		}
		return id;
	}

	public File obtenir(String id) throws JusticiaBusinessException {
		File[] fitxers = new File(carpeta, id).listFiles();
		if (fitxers == null || fitxers.length != 1) {
			throw new JusticiaBusinessException("GDO: no existeix el document " + id, null);
		}
		return fitxers[0];
	}
}
