package cat.gencat.justicia.tracom.ejb;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.ejb.embeddable.EJBContainer;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Fa de bus de serveis: arrenca el contenidor EJB embegut, crea el bean TRAEnotumOsbServiceEJB, crida l'operació
 * remota donada amb el fitxer XML donat i escriu la resposta XML.
 * Ús: ClientBusServeis operacio fitxer.xml
 */
public final class ClientBusServeis {

	private ClientBusServeis() {
	}

	public static TRAEnotumOsbServiceEJBRemote crear(EJBContainer contenidor) throws Exception {
		// This is the global JNDI name: module tracom, bean TRAEnotumOsbServiceEJB, then the
		// remote home interface after the '!'.
		return ((TRAEnotumOsbServiceEJBRemoteHome) contenidor.getContext().lookup(
				"java:global/tracom/TRAEnotumOsbServiceEJB!" + TRAEnotumOsbServiceEJBRemoteHome.class.getName())).create();
	}

	/**
	 * Crida l'operació remota donada amb el document XML donat, llegit amb el tipus que l'operació demana
	 * @return la resposta, o null si l'operació no existeix
	 */
	public static XmlObject crida(TRAEnotumOsbServiceEJBRemote servei, String nomOperacio, String xml) throws Exception {
		// The first public method with that name is used. Its first parameter must be the XMLBeans
		// input type.
		for (Method operacio : TRAEnotumOsbServiceEJBRemote.class.getMethods()) {
			if (operacio.getName().equals(nomOperacio)) {
				// Each XMLBeans type exposes its schema type in the static field "type".
				SchemaType tipus = (SchemaType) operacio.getParameterTypes()[0].getField("type").get(null);
				XmlOptions opcions = new XmlOptions().setDocumentType(tipus);
				if (!tipus.isDocumentType()) {
					// For a non-document type, the root element of the file is dropped and its
					// contents are loaded into the type.
					opcions.setLoadReplaceDocumentElement(null);
				}
				return (XmlObject) operacio.invoke(servei, XmlObject.Factory.parse(xml, opcions));
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		EJBContainer contenidor = EJBContainer.createEJBContainer();
		try {
			// args[0] is the operation name and args[1] is the XML file, read as UTF-8.
			XmlObject resposta = crida(crear(contenidor), args[0], FileUtils.readFileToString(new File(args[1]), StandardCharsets.UTF_8));
			System.out.println(resposta != null ? resposta : "Operació desconeguda: " + args[0]);
		} finally {
			// The container is closed even when the call fails.
			contenidor.close();
		}
	}
}
