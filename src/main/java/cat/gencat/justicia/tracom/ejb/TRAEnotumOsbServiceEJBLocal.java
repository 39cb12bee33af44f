package cat.gencat.justicia.tracom.ejb;

import javax.ejb.EJBLocalObject;

/**
 * Interface Local Bean per Enotum
 * 
 *
 */
public interface TRAEnotumOsbServiceEJBLocal extends EJBLocalObject{
	
	
	
	
	
	
}
