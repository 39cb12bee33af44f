/*
 * Exposes notification operations as a stateless session bean: eNotum state callbacks that store
 * practised or deposited evidence, and three eTransnet operations that list notifications, view
 * one, and build a reception receipt. setSessionContext points the bean at a Spring context.
 * onEjbCreate then pulls two business objects from it. Each public method reads those two fields
 * and does no other business work itself. Every path either fills an XMLBeans response with a
 * numeric code and a Catalan description, or lets an uncaught exception propagate. Input and
 * output documents of the eTransnet methods are logged at warn level.
 */
package cat.gencat.justicia.tracom.ejb;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.tracom.EnviamentsEnotumBO;
import cat.gencat.justicia.tracom.util.UtilsTRACOM;
import cat.gencat.justicia.tracom.xmlbeans.TraActualitzaEstatNotiEnotumInput;
import cat.gencat.justicia.tracom.xmlbeans.TraActualitzaEstatNotiEnotumOutput;

import es.tsystems.tra.model.servei.ConsultaLlistatNotificacionsBO;
import es.tsystems.tra.model.xmlbeans.TraConsultaJustificantRecepcioNoticatETransnetDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaJustificantRecepcioNoticatETransnetRetornDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsETransnetDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsETransnetRetornDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsIAPDocument;
import es.tsystems.tra.model.xmlbeans.TraConsultaLlistaNotificacionsIAPRetornDocument;
import es.tsystems.tra.model.xmlbeans.TraVisualitzaNotificacioETransnetDocument;
import es.tsystems.tra.model.xmlbeans.TraVisualitzaNotificacioETransnetRetornDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.SessionContext;

import net.gencat.justicia.logging.ejb.AbstractStatelessSessionBean;
import net.opentrends.openframe.services.configuration.springframework.beans.factory.config.HostPropertyPlaceholderConfigurer;
import net.tra.model.TratbhenotumXNot;
import net.tra.model.Tratbhnotificacions;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

public class TRAEnotumOsbServiceEJBBean extends AbstractStatelessSessionBean {

	public static final long serialVersionUID = 2L;

	/** Referencia al BO de donde estaran los metodos de negocio que se necesiten **/
    EnviamentsEnotumBO enviamentsEnotumBO;
    /**
     * Filled in onEjbCreate and used only by the three eTransnet operations. It stays null if
     * onEjbCreate failed to fetch it.
     */
    private ConsultaLlistatNotificacionsBO consultaLlistatNotificacionsBO;
    
    /**
     * Response codes: 0 success, -1 general error, -2 input failing XSD validation, -3
     * notification state not allowing the operation. The eNotum helpers also write -4
     * (notification not found) and -5 (document store error) as literals.
     */
    private static final int CRIDA_OK                       	= 0;
    private static final int CRIDA_ERROR                       	= -1;
    private static final int CRIDA_ERROR_XSD                   	= -2;
    private static final int CRIDA_ERROR_ENOTUM              	= -3;

    /**
	 * Creacion del bean
	 * @see javax.ejb.SessionBean#ejbCreate()
	 */
	@Override
	public void ejbCreate() throws CreateException{
    	// Delegates creation to the logging base class; nothing is looked up here.
    	super.ejbCreate();
    }

	/**
	 * Inicializacion del bean. Se obtiene la version del modulo y el BO de envios eNotum.
	 */
	public void onEjbCreate() {
		// Every exception is logged and swallowed, so the bean is still created even if a bean
		// lookup fails. The BO fields may then stay null, and later calls dereferencing them fail
		// with NullPointerException.
		try {
			Logger.getLogger(this.getClass()).warn("onEjbCreate()...");
			// Obtenim el configuration Service
			HostPropertyPlaceholderConfigurer configurationService = (HostPropertyPlaceholderConfigurer) getBeanFactory().getBean("configurationService");
			// The module version is only logged. Nothing else in this class reads it.
			String versio = configurationService.getProperty("versio.modul");
			Logger.getLogger(this.getClass()).warn("versio.modul=" + versio);
			
			// These bean names must exist in the context chosen by the locator and key set in
			// setSessionContext, or getBean throws and the catch below hides it.
			enviamentsEnotumBO = (EnviamentsEnotumBO) getBeanFactory().getBean("enviamentsEnotumBO");
			consultaLlistatNotificacionsBO = (ConsultaLlistatNotificacionsBO) getBeanFactory().getBean("consultaLlistatNotificacionsBO");
			Logger.getLogger(this.getClass()).warn("consultaLlistatNotificacionsBO  OK!");	
			
		} catch (final Exception ex) {
			Logger.getLogger(this.getClass()).error(UtilsTRACOM.getStackTrace(ex));
		}
	}

	/**
	 * Modificacion del setSessionContext para especificar el contexto donde se encuentran los objetos que se utilizaran
	 */
	@Override
	public void setSessionContext(final SessionContext sessionContext) {
		super.setSessionContext(sessionContext);
		// Must run before getBeanFactory is used in onEjbCreate, because the factory is resolved
		// through this locator. The classpath*: prefix lets Spring gather every matching file on
		// the classpath.
		setBeanFactoryLocator(ContextSingletonBeanFactoryLocator.getInstance("classpath*:spring/beanRefContextWithQuartz.xml"));
		// Selects which context defined in the beanRef file serves as this bean's factory.
		setBeanFactoryLocatorKey("serviceLayer-context");
	}
	
	/**
	 * Entry point for eNotum state callbacks. The input state picks the helper, and the helper
	 * always returns a response with the notification id echoed back.
	 */
	public TraActualitzaEstatNotiEnotumOutput traActualitzaNotEnotum(TraActualitzaEstatNotiEnotumInput input)
	{
		Logger.getLogger(this.getClass()).info("traActualitzaNotEnotum()");
		
		// Read on every call, so a configuration change is seen without redeploying; the value is
		// not cached in a field.
		String foraTermini = enviamentsEnotumBO.obtenirPropietat("tracom.notificacions.EnotumCallbackDipo");
		
		// Compared ignoring case. If the configured value is "ABC" and the input state is "abc",
		// the practised helper runs; any other state goes to the deposit helper. A null state
		// throws here before any helper runs.
		if(input.getEstat().equalsIgnoreCase(foraTermini))
			return traActualitzaNotPracEnotum(input);
		else
			return traActualitzaNotDipoEnotum(input);
	}

	/**
	 * Stores the practised evidence XML in the document store, then marks the notification as
	 * practised. Outcome codes: 0 stored, -2 evidence element absent, -3 state does not allow it
	 * or already practised, -4 unknown eNotum id, -5 document store failure, -1 anything else.
	 */
	private TraActualitzaEstatNotiEnotumOutput traActualitzaNotPracEnotum(TraActualitzaEstatNotiEnotumInput input)
	{
		
		Logger.getLogger(this.getClass()).debug("traActualitzaNotPracEnotum()");
		TraActualitzaEstatNotiEnotumOutput retorn = TraActualitzaEstatNotiEnotumOutput.Factory.newInstance();
		String idEvidenciaPracticada;
		String nom;
		byte[] dades;
		
		retorn.setIdNotificacio(input.getIdNotificacio());
		
		// Looks the link record up by the eNotum identifier, passed as a String, not by the
		// internal notification id.
		TratbhenotumXNot notiEnotum = enviamentsEnotumBO.readOnlyNotPerIdEnotum(input.getIdNotificacio().toString());
		if (notiEnotum != null)
		{
			Tratbhnotificacions noti = enviamentsEnotumBO.readOnlyNotificacio(notiEnotum.getNotificacio().getIdNotificacio());
			// Gate shared with the deposit helper. The core notification must be in state 9063 and
			// must have no practised evidence id yet. A repeated callback therefore gets -3
			// instead of storing a second document.
			if (noti.getIdEstat().longValue() == 9063L && StringUtils.isBlank(notiEnotum.getIdEvidenciaPracticada()))
			{
				try
				{
					// The practised element is optional in the schema, so its presence is checked
					// explicitly before use.
					if (input.isSetPracticar())
					{
						// Guardem en guia l'evidencia
						String titol = "Evidència practicada";
						// The XML element's string form is stored as a UTF-8 document, so the
						// evidence is kept exactly as received in the callback.
						dades = input.getPracticar().toString().getBytes(StandardCharsets.UTF_8);
						// nom de l'arxiu per Guía
						nom = new StringBuilder().append("evidencia_practicada_").append(notiEnotum.getIdNotificacioEnotum()).append(".").append("xml").toString();
						// Only the first element of the returned array, the new document id, is
						// used here.
						String[] evidencia = enviamentsEnotumBO.notSupportedInsertDocumentProcediment("TRACOM", 
							noti.getTratbhtramits().getId().getIdProcediment(), titol, nom, "xml", dades, false, null, null);
						idEvidenciaPracticada = evidencia[0];						
						Logger.getLogger(this.getClass()).warn("traActualitzaNotPracEnotum(): idEvidenciaPracticada=" + idEvidenciaPracticada);
											
						// Actualitzem les dades de la notificació i fem comprovaicions per comunicar la practiació de la notificació
						enviamentsEnotumBO.requiredTractarNotificacioVisualitzada(notiEnotum.getNotificacio().getIdNotificacio(), 
								idEvidenciaPracticada, nom, input.getDataPracticar().getTime(), null);
						
						retorn.setCodiError(CRIDA_OK);
										
					}
					else
					{
						retorn.setCodiError(CRIDA_ERROR_XSD);
						retorn.setDescripcioError("No disposem de l'evidència practicada");
						Logger.getLogger(this.getClass()).error("Error en el xml d'entrada");
					}
				}
				catch (JusticiaBusinessException e)
				{
					// Caught before the generic Exception so document store failures get their own
					// code, -5, instead of -1.
					retorn.setCodiError(-5L);
					retorn.setDescripcioError("Error en el sistema de gestió de documents, no s'ha pogut practicar la noitificació en ejCAT");
					Logger.getLogger(this.getClass()).error(e);		
				}
				catch (Exception e)
				{
					retorn.setCodiError(CRIDA_ERROR);
					retorn.setDescripcioError("Error general");
					Logger.getLogger(this.getClass()).error(e);	
				}
			}
			else
			{
				// Reached when the state is not 9063 or practised evidence already exists; both
				// cases give the same code and message.
				retorn.setCodiError(CRIDA_ERROR_ENOTUM);
				retorn.setDescripcioError("La notificació ja està practicada o l'estat de la notificació no permet practicar-la");
				Logger.getLogger(this.getClass()).error("La notificació ja està practicada o l'estat de la notificació no permet practicar-la");				
			}
		}
		else
		{
			// No eNotum link record exists for the given id, so nothing is read or written.
			retorn.setCodiError(-4L);
			retorn.setDescripcioError("No s'ha trobat la notificació");
			Logger.getLogger(this.getClass()).error("No s'ha trobat la notificació");
		}
		
		return retorn;	
	}
	
	/**
	 * Counterpart of the practised helper for deposit callbacks. It stores the deposited evidence
	 * XML and updates the notification with the deposit date, document id and file name. Outcome
	 * codes mirror the practised helper.
	 */
	private TraActualitzaEstatNotiEnotumOutput traActualitzaNotDipoEnotum(TraActualitzaEstatNotiEnotumInput input)
	{
		Logger.getLogger(this.getClass()).debug("traActualitzaNotDipoEnotum()");
		TraActualitzaEstatNotiEnotumOutput retorn = TraActualitzaEstatNotiEnotumOutput.Factory.newInstance();
		
		retorn.setIdNotificacio(input.getIdNotificacio());
		
		// recuperem les dades generals de la notificació
		TratbhenotumXNot notiEnotum = enviamentsEnotumBO.readOnlyNotPerIdEnotum(input.getIdNotificacio().toString());
		if (notiEnotum != null)
		{			
			Tratbhnotificacions noti = enviamentsEnotumBO.readOnlyNotificacio(notiEnotum.getNotificacio().getIdNotificacio());
			// Evaluated outside the try, so a failure while navigating to the procedure id
			// propagates to the caller instead of becoming -1.
			long idProcediment = noti.getTratbhtramits().getId().getIdProcediment();
		
			try
			{
								
				// Same 9063 state gate as the practised helper, but checked against the deposited
				// evidence id, so a second deposit callback gets -3.
				if (noti.getIdEstat().longValue() == 9063L && StringUtils.isBlank(notiEnotum.getIdEvidenciaDipositada()))
				{	
					if (input.isSetDiposit())
					{
						// Guardem en guia l'evidencia
						String nom = new StringBuilder().append("evidencia_dipositada_")
						.append(notiEnotum.getIdNotificacioEnotum()).append(".").append("xml").toString();
						
						// Serialised the same way as practised evidence: the element's string form
						// as UTF-8 bytes.
						byte[] dades = input.getDiposit().toString().getBytes(StandardCharsets.UTF_8);
						
						String titol = "Evidència dipositada";
						
						String[] evidencia = enviamentsEnotumBO.notSupportedInsertDocumentProcediment("TRACOM", idProcediment, titol, nom, "xml", dades, false, null, null);
						String idDocumentumEviDipo = evidencia[0];
						Logger.getLogger(this.getClass()).info("idDocumentumEviDipo=" + idDocumentumEviDipo);

						// The deposit time comes from the callback input, not from the server
						// clock.
						Date dataDipositadaEnotum = input.getDataDiposit().getTime();						
						
						//actualitzem dades de la notificacio
						enviamentsEnotumBO.requiredUpdateEstatNotiDipo(notiEnotum.getNotificacio().getIdNotificacio(), dataDipositadaEnotum, idDocumentumEviDipo, nom);
						
						retorn.setCodiError(CRIDA_OK);
						
					}
					else
					{
						retorn.setCodiError(CRIDA_ERROR_XSD);
						retorn.setDescripcioError("En l'enviament no disposem de l'evidència dipositada");
					}
				}
				else
				{
					// Same code whether the state is not 9063 or deposited evidence already
					// exists, even though the message mentions only the latter.
					retorn.setCodiError(CRIDA_ERROR_ENOTUM);
					retorn.setDescripcioError("La notificació ja té evidència dipositada");						
				}
				
			}
			catch (JusticiaBusinessException e)
			{
				retorn.setCodiError(-5L);
				retorn.setDescripcioError("Error en el sistema de gestió de documents, no s'ha pogut guardar la evidència");
				Logger.getLogger(this.getClass()).error(e);
			}
			catch (Exception e)
			{
				retorn.setCodiError(CRIDA_ERROR);
				retorn.setDescripcioError("Error general");
				Logger.getLogger(this.getClass()).error(e);
			}
		}
		else
		{
			retorn.setCodiError(-4L);
			retorn.setDescripcioError("No s'ha trobat la notificació");
			Logger.getLogger(this.getClass()).error("No s'ha trobat la notificació");
		}
		
		return retorn;
	}
	
	/**
	 * Lists notifications for eTransnet by translating the request into the IAP query format. The
	 * IAP business method runs, and its answer is translated back. Invalid input still produces a
	 * normal eTransnet response carrying -2.
	 */
	public TraConsultaLlistaNotificacionsETransnetRetornDocument traConsultaLlistatNotificacionsETransnet(TraConsultaLlistaNotificacionsETransnetDocument input) {
		
		Logger.getLogger(this.getClass()).info("traConsultaLlistatNotificacionsETransnet()");
		Logger.getLogger(this.getClass()).warn(input);
		
		//Es realitza l'adaptació entre el document d'entrada del WS eTransnet i el document d'entrada del WS IAP
		TraConsultaLlistaNotificacionsIAPDocument inputIAP = transformTraConsultaLlistaNotificacionsETransnetAIAPDocument(input);
		//Es consulta la llista de notificacions amb el document d'entrada del IAP
		TraConsultaLlistaNotificacionsIAPRetornDocument retornDocIAP = null;
		// XMLBeans schema validation of the whole request; only a valid request reaches the
		// business object.
		if (input.validate()){//Es valida el document d'entrada del WS
			retornDocIAP =  consultaLlistatNotificacionsBO.traConsultaLlistatNotificacions(inputIAP);
		}
		else{
			// A synthetic IAP response with no notification entries and code -2. The reverse
			// mapping below then yields an empty eTransnet list carrying that code.
			retornDocIAP = TraConsultaLlistaNotificacionsIAPRetornDocument.Factory.newInstance();
			TraConsultaLlistaNotificacionsIAPRetornDocument.TraConsultaLlistaNotificacionsIAPRetorn retorn = retornDocIAP.addNewTraConsultaLlistaNotificacionsIAPRetorn();
			retorn.setCodiError(CRIDA_ERROR_XSD);
			retorn.setDescripcioError("XSD d'entrada incorrecte");
		}
		//Es realitza l'adaptació entre el document de retorn del WS IAP i el document de retorn de eTransnet
		TraConsultaLlistaNotificacionsETransnetRetornDocument retornDoc = transformTraConsultaLlistaNotificacionsIAPAETransnetRetornDocument(retornDocIAP);
				
		Logger.getLogger(this.getClass()).warn(retornDoc);
		return retornDoc;	
	}
	
	/**
	 * Views one notification for eTransnet. For the ENOTUM channel it may first practise the
	 * notification with the supplied evidence and then record the viewing date. In every valid
	 * case it finally builds a zip with the notification. Each failing step returns at once with
	 * -1, so later steps do not run.
	 */
	public TraVisualitzaNotificacioETransnetRetornDocument traVisualitzaNotificacioETransnet(TraVisualitzaNotificacioETransnetDocument input) {		
		Logger.getLogger(this.getClass()).info("traVisualitzaNotificacioETransnet)");
		Logger.getLogger(this.getClass()).warn(input);
		
		TraVisualitzaNotificacioETransnetRetornDocument retornDoc = TraVisualitzaNotificacioETransnetRetornDocument.Factory.newInstance();
		TraVisualitzaNotificacioETransnetRetornDocument.TraVisualitzaNotificacioETransnetRetorn retorn = retornDoc.addNewTraVisualitzaNotificacioETransnetRetorn();
		
		if (input.validate()){
			TraVisualitzaNotificacioETransnetDocument.TraVisualitzaNotificacioETransnet in = input.getTraVisualitzaNotificacioETransnet();
			
			long idNotificacio = in.getIdNotificacio();
			
			try{
				Tratbhnotificacions tratbhnotificacions = consultaLlistatNotificacionsBO.readOnlyObtenirNotificacio(idNotificacio);
				if(tratbhnotificacions!=null){
					
					//PRACTICAR LA NOTIFICACIÓ I DESAR L'EVIDENCIA DE PRACTICADA
					if("ENOTUM".equals(tratbhnotificacions.getCanalNotificacio()) 
							 && in.getXmlEvidencia()!=null){
						
						try{							
							// Here the eNotum record is fetched by the internal notification id,
							// unlike the callback helpers, which use the eNotum id.
							TratbhenotumXNot tratbhenotumXNot = consultaLlistatNotificacionsBO.readOnlyObtenirNotificacioEnotum(idNotificacio);
							String nomEviPracticada = new StringBuilder().append("evidencia_practicada_")
									.append(tratbhenotumXNot.getIdNotificacioEnotum()).append(".").append("xml").toString();
							// This overload takes the user code and the evidence XML and returns
							// the document id directly.
							String idEvidenciaPracticada = consultaLlistatNotificacionsBO.notSupportedInsertDocumentProcediment(in.getCodiUsuari(),
									tratbhnotificacions.getTratbhtramits().getId().getIdProcediment(), in.getXmlEvidencia(), nomEviPracticada);
							
							// Actualitzem les dades de la notificació i fem comprovaicions per comunicar la practiació de la notificació
							consultaLlistatNotificacionsBO.requiredTractarNotificacioVisualitzada(idNotificacio, 
									idEvidenciaPracticada, nomEviPracticada, in.getCodiUsuari());
									
						}catch(Exception e){
							Logger.getLogger(this.getClass()).error(e);
							// Returning here skips both the viewing date and the zip, so a failed
							// practise never yields a zip.
							retorn.setCodiControl(CRIDA_ERROR);
							retorn.setDescripcioError("Error al desar l'evidencia de practicada i canviar l'estat de la notificació a ACCEPTADA");
							return retornDoc;
						}						

					}

					// Runs for every ENOTUM notification, whether or not evidence came with the
					// request.
					if("ENOTUM".equals(tratbhnotificacions.getCanalNotificacio())){
						
						try{							
							//DESAR LA DATA DE VISUALITZACIÓ DE LA NOTIFICACIÓ
							consultaLlistatNotificacionsBO.requiredDesarDataVisualitzacio(idNotificacio, in.getTipusProfessional());
							
						}catch(Exception e){
							Logger.getLogger(this.getClass()).error(e);
							retorn.setCodiControl(CRIDA_ERROR);
							retorn.setDescripcioError("Error al desar la data de visualització de la notificaició");
							return retornDoc;	
						}
					}					

					//GENERAR EL ZIP AMB LA NOTIFICACIÓ
					List<Long> notificacionsCorrectes = new ArrayList<Long>();
					// The zip generator takes a list, so the single notification is wrapped in a
					// one-element list.
					notificacionsCorrectes.add(idNotificacio);
					String ubicacioZip = consultaLlistatNotificacionsBO.notSupportedGenerarZipNotificacions(notificacionsCorrectes, in.getCodiUsuari(), in.getCodiIdioma());
					
					// A null location is the only zip failure signal checked here; it is reported
					// as -1 without a location.
					if (ubicacioZip != null)
					{
						retorn.setUbicacioZip(ubicacioZip);
						retorn.setCodiControl(CRIDA_OK);
					}
					else
					{
						retorn.setCodiControl(CRIDA_ERROR);
						retorn.setDescripcioError("Error generant el Zip");
					}
				}else{
					Logger.getLogger(this.getClass()).error("No existeix la notificació");
					retorn.setCodiControl(CRIDA_ERROR);
					retorn.setDescripcioError("No existeix la notificació");		
				}
			
			}catch(Exception e){
				Logger.getLogger(this.getClass()).error(e);
				retorn.setCodiControl(CRIDA_ERROR);
				retorn.setDescripcioError("Error en l'execució del servei eTransnet de visualització d'una notificació");	
			}

		}else{
			retorn.setCodiControl(CRIDA_ERROR_XSD);
			retorn.setDescripcioError("XSD d'entrada incorrecte");
		}
		
		Logger.getLogger(this.getClass()).warn(retornDoc);
		return retornDoc;		
	}	
	
	/**
	 * Returns the location of a reception receipt for a notification. An existing stored receipt
	 * is reused when it is still current. Otherwise the evidence files are downloaded and renamed,
	 * a new receipt is generated and stored, and its id and name are saved.
	 */
	public TraConsultaJustificantRecepcioNoticatETransnetRetornDocument traConsultaJustificantRecepcioNoticatETransnet(TraConsultaJustificantRecepcioNoticatETransnetDocument input){
		Logger.getLogger(this.getClass()).info("traConsultaJustificantRecepcioNoticatETransnet()");
		Logger.getLogger(this.getClass()).warn(input);
		
		TraConsultaJustificantRecepcioNoticatETransnetRetornDocument retornDoc = TraConsultaJustificantRecepcioNoticatETransnetRetornDocument.Factory.newInstance();
		TraConsultaJustificantRecepcioNoticatETransnetRetornDocument.TraConsultaJustificantRecepcioNoticatETransnetRetorn retorn = retornDoc.addNewTraConsultaJustificantRecepcioNoticatETransnetRetorn();
		
		if (input.validate()){
			
			TraConsultaJustificantRecepcioNoticatETransnetDocument.TraConsultaJustificantRecepcioNoticatETransnet in = input.getTraConsultaJustificantRecepcioNoticatETransnet();
			
			// The request's notification id is used to fetch the eNotum link record.
			TratbhenotumXNot tratbhenotumXNot = consultaLlistatNotificacionsBO.readOnlyObtenirNotificacioEnotum(in.getIdNotificacio());
			
			if(tratbhenotumXNot!=null){
								
				//COMPROVO SI JA S'HA PUJAT A GDO LA EVIDENCIA DIPOSITADA
				//Si no s'ha pujat encara a GDO la evidencia dipositada, no es pot generar el justificant de recepció
				if(tratbhenotumXNot.getIdEvidenciaDipositada()!=null){	
										
					//SI JA TINC JUSTIFICANT EL RETORNO
					//si existeix idJustificantRecepcio
					//I el justificant ja ve amb evidencia practicada o encara no hi ha data d'evidencia practicada
					//no regenerar
					if(tratbhenotumXNot.getIdDocumentJustificant()!=null && 
							 ("S".equals(tratbhenotumXNot.getIndJustificantPrac()) ||  tratbhenotumXNot.getDataEviPracticada()==null)){
						try{
							// Downloads the stored receipt and returns a local path, which becomes
							// the response location.
							String rutaJustificant = consultaLlistatNotificacionsBO.notSupportedDescarregarDocument(tratbhenotumXNot.getIdDocumentJustificant(), in.getIdOrgan(), in.getCodiUsuari());
							if(StringUtils.isNotBlank(rutaJustificant)){
								retorn.setUbicacioJustificantRecepcio(rutaJustificant);
								retorn.setCodiControl(CRIDA_OK);
							}
						}catch(Exception e){
							retorn.setCodiControl(CRIDA_ERROR);
							retorn.setDescripcioError("Error en la descàrrega del justificant de recepció");	
						}
					}else{
						try{

							// Downloads the deposited evidence to a local file. If a stored name
							// exists, the file is renamed to it within the same directory.
							// Example: "/tmp/d/123.tmp" with name "evidencia_dipositada_A1.xml"
							// becomes "/tmp/d/evidencia_dipositada_A1.xml".
							String pathEviDipositada = consultaLlistatNotificacionsBO.notSupportedDescarregarDocument(tratbhenotumXNot.getIdEvidenciaDipositada(), in.getIdOrgan(), in.getCodiUsuari());
							if(!StringUtils.isBlank(tratbhenotumXNot.getNomEviDipositada())){
								File file = new File(pathEviDipositada);
								pathEviDipositada = FilenameUtils.getFullPath(pathEviDipositada) + tratbhenotumXNot.getNomEviDipositada();	
								file.renameTo(new File(pathEviDipositada));
							}

							// Stays null when there is no practised evidence, and is passed as
							// null to the generator in that case.
							String pathEviPracticada = null;
							boolean indJustificantPrac = false;
							// For eNotum id "A1", the generator gets "A1.pdf". The saved name is
							// "A1_P.pdf" when practised evidence is included, or "A1_D.pdf" when
							// only the deposit is.
							String nomJustificant = tratbhenotumXNot.getIdNotificacioEnotum();
							String nomJustificantAmbEvi = null;
							if(tratbhenotumXNot.getIdEvidenciaPracticada()!=null){
								pathEviPracticada = consultaLlistatNotificacionsBO.notSupportedDescarregarDocument(tratbhenotumXNot.getIdEvidenciaPracticada(), in.getIdOrgan(), in.getCodiUsuari());
								// Marks the new receipt as including practised evidence; this flag
								// is saved below with the receipt id.
								indJustificantPrac = true;							
								if(!StringUtils.isBlank(tratbhenotumXNot.getNomEviPracticada())){
									File file = new File(pathEviPracticada);
									pathEviPracticada = FilenameUtils.getFullPath(pathEviPracticada) + tratbhenotumXNot.getNomEviPracticada();	
									file.renameTo(new File(pathEviPracticada));
								}
								nomJustificantAmbEvi = new StringBuilder()
								.append(nomJustificant).append("_P.").append("pdf").toString();
							}else{
								nomJustificantAmbEvi = new StringBuilder()
								.append(nomJustificant).append("_D.").append("pdf").toString();
							}
							
							nomJustificant = new StringBuilder()
							.append(nomJustificant).append(".").append("pdf").toString();

							// The returned array holds the new document id at index 0 and a
							// location for the response at index 1.
							String[] justificant = consultaLlistatNotificacionsBO.notSupportedGeneraJustificantAGDO(in.getIdNotificacio(), in.getIdOrgan(), in.getCodiUsuari(),
									in.getCodiIdioma(), nomJustificant, pathEviDipositada, pathEviPracticada);
							
							String idDocumentumJustificant = justificant[0];
							String ubicacioJustificant = justificant[1];

							// actualitzo id del justificant i nom del justificant a ibdatos
							consultaLlistatNotificacionsBO.requiredDesarJustificantRecepcio(tratbhenotumXNot.getIdNotiEnotum(),
									idDocumentumJustificant, nomJustificantAmbEvi, indJustificantPrac);
							
							retorn.setUbicacioJustificantRecepcio(ubicacioJustificant);
							retorn.setCodiControl(CRIDA_OK);							
							// Returns directly after a successful generation, skipping the final
							// response log.
							return retornDoc;
							
						}catch(JusticiaBusinessException e){							
							// The location is cleared explicitly so a failed generation never
							// reports one.
							retorn.setUbicacioJustificantRecepcio(null);
							retorn.setCodiControl(CRIDA_ERROR);
							retorn.setDescripcioError("Error al pujar el justificant de recepció a GDO");
						}catch(Exception e){							
							retorn.setUbicacioJustificantRecepcio(null);
							retorn.setCodiControl(CRIDA_ERROR);
							retorn.setDescripcioError("Error en la generació del justificant de recepció");
						}
					}
				}else{
					// The eNotum record exists but its deposited evidence has not been stored yet.
					retorn.setCodiControl(CRIDA_ERROR);
					retorn.setDescripcioError("La notificació encara no té la evidencia de dipositada");	
				}
			}else{
				retorn.setCodiControl(CRIDA_ERROR);
				retorn.setDescripcioError("No s'han trobat dades de la notificació Noticat");					
			}
		}else{
			retorn.setCodiControl(CRIDA_ERROR_XSD);
			retorn.setDescripcioError("XSD d'entrada incorrecte");
		}

		Logger.getLogger(this.getClass()).warn(retornDoc);
		return retornDoc;
	}
	
	
	// *****************************************************************************************************
	/**
	 * Realitza l'adaptació entre el document d'entrada del WS eTransnet i el document d'entrada del WS IAP
	 * 
	 * @param documentETransnet
	 * @return documentIAP
	 */
	private TraConsultaLlistaNotificacionsIAPDocument transformTraConsultaLlistaNotificacionsETransnetAIAPDocument(TraConsultaLlistaNotificacionsETransnetDocument documentETransnet){
		TraConsultaLlistaNotificacionsIAPDocument documentIAP = TraConsultaLlistaNotificacionsIAPDocument.Factory.newInstance();
		TraConsultaLlistaNotificacionsIAPDocument.TraConsultaLlistaNotificacionsIAP consultaLlistaNotificacionsIAP = documentIAP.addNewTraConsultaLlistaNotificacionsIAP();
		TraConsultaLlistaNotificacionsETransnetDocument.TraConsultaLlistaNotificacionsETransnet consultaLlistaNotificacionsETransnet = documentETransnet.getTraConsultaLlistaNotificacionsETransnet();
		
		consultaLlistaNotificacionsIAP.setTipusConsulta(consultaLlistaNotificacionsETransnet.getTipusConsulta());
		consultaLlistaNotificacionsIAP.setNumColegi(consultaLlistaNotificacionsETransnet.getNumColegi());
		consultaLlistaNotificacionsIAP.setTipusColaborador(consultaLlistaNotificacionsETransnet.getTipusColaborador());
		consultaLlistaNotificacionsIAP.setCodiColegiat(consultaLlistaNotificacionsETransnet.getCodiColegiat());
		consultaLlistaNotificacionsIAP.setIdOrgan(consultaLlistaNotificacionsETransnet.getIdOrgan());
		consultaLlistaNotificacionsIAP.setNumeroProcediment(consultaLlistaNotificacionsETransnet.getNumeroProcediment());
		consultaLlistaNotificacionsIAP.setAnyProcediment(consultaLlistaNotificacionsETransnet.getAnyProcediment());
		consultaLlistaNotificacionsIAP.setCodiTipusProcediment(consultaLlistaNotificacionsETransnet.getCodiTipusProcediment());
		consultaLlistaNotificacionsIAP.setCodiEstatNotificacio(consultaLlistaNotificacionsETransnet.getCodiEstatNotificacio());
		consultaLlistaNotificacionsIAP.setCanalComunicacio(consultaLlistaNotificacionsETransnet.getCanalComunicacio());
		consultaLlistaNotificacionsIAP.setDataInici(consultaLlistaNotificacionsETransnet.getDataInici());
		consultaLlistaNotificacionsIAP.setDataFi(consultaLlistaNotificacionsETransnet.getDataFi());
		consultaLlistaNotificacionsIAP.setIntervalInformat(consultaLlistaNotificacionsETransnet.getIntervalInformat());
		consultaLlistaNotificacionsIAP.setVisualitzacioAdmin(consultaLlistaNotificacionsETransnet.getVisualitzacioAdmin());
		consultaLlistaNotificacionsIAP.setVisualitzacioProfessional(consultaLlistaNotificacionsETransnet.getVisualitzacioProfessional());
		consultaLlistaNotificacionsIAP.setCodiIdioma(consultaLlistaNotificacionsETransnet.getCodiIdioma());
		consultaLlistaNotificacionsIAP.setTipusNotificacioTerminis(consultaLlistaNotificacionsETransnet.getTipusNotificacioTerminis());
		
		// Only the inner element is filled; the document is not validated against the IAP schema
		// here.
		return documentIAP;
	}
	
	/**
	 * Realitza l'adaptació entre el document de retorn del WS IAP i el document de retorn de eTransnet
	 * 
	 * @param documentRetornIAP
	 * @return
	 */
	private TraConsultaLlistaNotificacionsETransnetRetornDocument transformTraConsultaLlistaNotificacionsIAPAETransnetRetornDocument(TraConsultaLlistaNotificacionsIAPRetornDocument documentRetornIAP){
		// Builds one eTransnet entry per IAP entry, in the same order, then copies the error code
		// and description.
		TraConsultaLlistaNotificacionsETransnetRetornDocument documentRetornEtransnet = TraConsultaLlistaNotificacionsETransnetRetornDocument.Factory.newInstance();
		TraConsultaLlistaNotificacionsETransnetRetornDocument.TraConsultaLlistaNotificacionsETransnetRetorn consultaLlistaNotificacionsEtransnetRetorn = documentRetornEtransnet.addNewTraConsultaLlistaNotificacionsETransnetRetorn();
		TraConsultaLlistaNotificacionsIAPRetornDocument.TraConsultaLlistaNotificacionsIAPRetorn consultaLlistaNotificacionsIAPRetorn = documentRetornIAP.getTraConsultaLlistaNotificacionsIAPRetorn();
		
		// XMLBeans returns an empty array when there are no entries, so the loop simply runs zero
		// times for the synthetic -2 response.
		TraConsultaLlistaNotificacionsIAPRetornDocument.TraConsultaLlistaNotificacionsIAPRetorn.DadesNotificacio dadesNotificacioIAP[] = consultaLlistaNotificacionsIAPRetorn.getDadesNotificacioArray();
		
		for (int i = 0; i < dadesNotificacioIAP.length; i++) { 
			TraConsultaLlistaNotificacionsETransnetRetornDocument.TraConsultaLlistaNotificacionsETransnetRetorn.DadesNotificacio dadesNotificacioEtransnet = consultaLlistaNotificacionsEtransnetRetorn.addNewDadesNotificacio(); 
			dadesNotificacioEtransnet.setIdNotificacio(dadesNotificacioIAP[i].getIdNotificacio());
			dadesNotificacioEtransnet.setNig(dadesNotificacioIAP[i].getNig());
			dadesNotificacioEtransnet.setIdOrgan(dadesNotificacioIAP[i].getIdOrgan());
			dadesNotificacioEtransnet.setDescOrgan(dadesNotificacioIAP[i].getDescOrgan());
			dadesNotificacioEtransnet.setNumeroProcediment(dadesNotificacioIAP[i].getNumeroProcediment());
			dadesNotificacioEtransnet.setAnyProcediment(dadesNotificacioIAP[i].getAnyProcediment());
			dadesNotificacioEtransnet.setSeccio(dadesNotificacioIAP[i].getSeccio());
			dadesNotificacioEtransnet.setCodiTipusProcediment(dadesNotificacioIAP[i].getCodiTipusProcediment());
			dadesNotificacioEtransnet.setDescTipusProcediment(dadesNotificacioIAP[i].getDescTipusProcediment());
			dadesNotificacioEtransnet.setDescripcioTramitNotificacio(dadesNotificacioIAP[i].getDescripcioTramitNotificacio());
			dadesNotificacioEtransnet.setCodiEstatNotificacio(dadesNotificacioIAP[i].getCodiEstatNotificacio());
			dadesNotificacioEtransnet.setDataSortidaNotificacio(dadesNotificacioIAP[i].getDataSortidaNotificacio());
			dadesNotificacioEtransnet.setCodiCanal(dadesNotificacioIAP[i].getCodiCanal());
			dadesNotificacioEtransnet.setDataAcceptacioNotificacio(dadesNotificacioIAP[i].getDataAcceptacioNotificacio());
			dadesNotificacioEtransnet.setDataVisualitzacioProfessional(dadesNotificacioIAP[i].getDataVisualitzacioProfessional());
			dadesNotificacioEtransnet.setDataVisualitzacioAdmin(dadesNotificacioIAP[i].getDataVisualitzacioAdmin());
			dadesNotificacioEtransnet.setDataNotificacioCaducada(dadesNotificacioIAP[i].getDataNotificacioCaducada());
			dadesNotificacioEtransnet.setTipusNotificacio(dadesNotificacioIAP[i].getTipusNotificacio());
			dadesNotificacioEtransnet.setTerminis(dadesNotificacioIAP[i].getTerminis());
			dadesNotificacioEtransnet.setProfessionalDestinatari(dadesNotificacioIAP[i].getProfessionalDestinatari());
			
		}
		
		// Copied after the entries, so an error response still carries whatever entries the IAP
		// result held.
		consultaLlistaNotificacionsEtransnetRetorn.setCodiError(consultaLlistaNotificacionsIAPRetorn.getCodiError());
		consultaLlistaNotificacionsEtransnetRetorn.setDescripcioError(consultaLlistaNotificacionsIAPRetorn.getDescripcioError());
		
		return documentRetornEtransnet;
	}

}
