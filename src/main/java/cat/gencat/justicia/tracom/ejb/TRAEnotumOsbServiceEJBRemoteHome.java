package cat.gencat.justicia.tracom.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Interface Remot Home Bean per Enotum
 * 
 *
 */
public interface TRAEnotumOsbServiceEJBRemoteHome extends EJBHome{
	
	/**
	 * Mètode create diu quina és la implementació del bean que s'ha d'utilitzar
	 * en els clients remots
	 * 
	 * @return TRAEnotumOsbServiceEJBRemote
	 * @throws CreateException
	 */
	public TRAEnotumOsbServiceEJBRemote create() throws CreateException,RemoteException;
	
}
