package cat.gencat.justicia.tracom.ejb;

import cat.gencat.justicia.tracom.xmlbeans.TraActualitzaEstatNotiEnotumInput;
import cat.gencat.justicia.tracom.xmlbeans.TraActualitzaEstatNotiEnotumOutput;

import es.tsystems.tra.model.xmlbeans.TraConsultaJustificantRecepcioNoticatETransnetDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaJustificantRecepcioNoticatETransnetRetornDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsETransnetDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsETransnetRetornDocument;
import es.tsystems.tra.model.xmlbeans.TraVisualitzaNotificacioETransnetDocument;
import es.tsystems.tra.model.xmlbeans.TraVisualitzaNotificacioETransnetRetornDocument;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface Remot Bean per enotum
 * 
 *
 */
public interface TRAEnotumOsbServiceEJBRemote extends EJBObject{
	
	/**
	 * Funció que cridant a tra-osb-ws-enotum retornarà una llista de notificacions
	 * @param consulta
	 * @return resposta
	 * @throws RemoteException
	 */
	public TraConsultaLlistaNotificacionsETransnetRetornDocument traConsultaLlistatNotificacionsETransnet(TraConsultaLlistaNotificacionsETransnetDocument consulta) throws RemoteException;

	/**
	 * Funcio que cridant a tra-osb-ws-enotum retornarà la notificació
	 * @param consulta
	 * @return resposta
	 * @throws RemoteException
	 */
	public TraVisualitzaNotificacioETransnetRetornDocument traVisualitzaNotificacioETransnet(TraVisualitzaNotificacioETransnetDocument consulta) throws RemoteException;

	/**
	 * Funcio que cridant a tra-osb-ws-enotum retornarà el justificant de recepcio de la notificació
	 * @param consulta
	 * @return resposta
	 * @throws RemoteException
	 */
	public TraConsultaJustificantRecepcioNoticatETransnetRetornDocument traConsultaJustificantRecepcioNoticatETransnet(TraConsultaJustificantRecepcioNoticatETransnetDocument consulta) throws RemoteException;
	
	/**
	 * Funció que actualitza els estats de la notificació en ENOTUM
	 * @param input
	 * @return resposta
	 * @throws RemoteException
	 */
	public TraActualitzaEstatNotiEnotumOutput traActualitzaNotEnotum(TraActualitzaEstatNotiEnotumInput input) throws RemoteException;
	
}
