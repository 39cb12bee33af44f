package cat.gencat.justicia.tracom.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Interface Local Home Bean per Enotum
 * 
 *
 */
public interface TRAEnotumOsbServiceEJBLocalHome extends EJBLocalHome{
	
	/**
	 * Mètode create diu quina és la implementació del bean que s'ha d'utilitzar
	 * en els clients locals
	 * 
	 * @return TRAEnotumOsbServiceEJBLocal
	 * @throws CreateException
	 */
	public TRAEnotumOsbServiceEJBLocal create() throws CreateException;
	
}
