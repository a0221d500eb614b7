/*
 * Logs accept, reject and other response events for the offer an event's tracking code names.
 * Instances are kept one per EventActionEnum value in a map, and each instance's actionType drives
 * both the learning flag and the resolved response action. invoke asks getTreatmentToLog for a
 * ResponseEventData; when that carries a session treatment the response is logged with learning,
 * otherwise it is logged as a cross-session response from the tracking code and offer id.
 * getTreatmentToLog adds an advisory message and returns null whenever the event cannot be
 * processed, and invoke then logs nothing. Response type codes resolve from the services
 * configuration first and from the deployment cache second.
 */
package com.pridaria.interact.eventhandler.eventactions;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.api.OfferUtil;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.types.EventActionEnum;
import com.pridaria.interact.runtime.types.TrackingCodeType;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.services.response.ResponseTypeCodeAction;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.Treatment;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LogResponseEventAction extends BaseSystemDefinedAction
{
   //-----------------------------------------------------------------------------------------------
   // Static data
   //-----------------------------------------------------------------------------------------------

   private static InteractLogger logger = InteractLogger.getLogger(LogResponseEventAction.class);
   
   
   //-----------------------------------------------------------------------------------------------
   // Instance data
   //-----------------------------------------------------------------------------------------------

   private static   EnumMap<EventActionEnum,LogResponseEventAction> _instanceMap = new EnumMap<EventActionEnum,LogResponseEventAction>(EventActionEnum.class);
   /**
    * The event type this instance was built for; it goes to both services calls and decides which
    * response actions apply.
    */
   private final EventActionEnum actionType;
   
   //-----------------------------------------------------------------------------------------------
   // Constructors 
   //-----------------------------------------------------------------------------------------------
   public static LogResponseEventAction getInstance(EventActionEnum actionType)
   {
      // The map is read without the lock first; only a miss takes the lock on the map to create
      // and store an instance for that type.
      LogResponseEventAction action = _instanceMap.get(actionType);
     
      if (action == null)
      {
         synchronized(_instanceMap)
         {
            action = new LogResponseEventAction(actionType);
            _instanceMap.put(actionType,action);
         }
      }
      return action;
   }
   
   private LogResponseEventAction(EventActionEnum actionType)
   {
      // The enum name is passed up so each instance carries its own action type's name.
      super(actionType.toString());
      this.actionType = actionType;
   }

   //-----------------------------------------------------------------------------------------------
   // Implementations 
   //-----------------------------------------------------------------------------------------------
   @Override
   public Object invoke(EventHandlingContext context)
         throws SystemException
   {
      IInteractSession userSession = context.getSession();
  
      // log just if this is an InteractSession...not just any old dummy 
      //
      if (!(userSession instanceof InteractSession ))
      {
         // Sessions that are not an InteractSession are ignored: nothing is logged and null is
         // returned.
         return null;
      }
      InteractSession session = (InteractSession)userSession;
      Map<String,Object> parameters = context.getParameters();

      Date eventTime = new Date();

      ResponseEventData respEvt = getTreatmentToLog(context);
      // A null here means getTreatmentToLog has already added an advisory message, so invoke only
      // returns.
      if (respEvt == null){
    	  return null;
      }
      // Example: a LogAccept event with no response type code resolves to LogAccept and counts as
      // a response; a code configured to any action other than LogAccept or LogReject does not
      // count.
      ResponseTypeCodeAction responseAction = getResponseTypeAction(actionType, respEvt.getResponseTypeCode(), respEvt.isLogToLearningAsAccept());
      boolean countAsResponse = (responseAction == ResponseTypeCodeAction.LogAccept || responseAction == ResponseTypeCodeAction.LogReject);
      TreatmentData treatment = respEvt.getTreatment();
      // A treatment means the offer was found in this session; without one the cross-session call
      // gets the tracking code, its type and an offer id that may be -1.
      if(treatment != null)
         ServicesManager.getServicesInstance().logResponseAndLearning(treatment, actionType, respEvt.getResponseTypeCode(), responseAction, countAsResponse, eventTime, session, parameters);
      else
         ServicesManager.getServicesInstance().logXSessionResponse(session.getAudienceId(), respEvt.getTrackingCode(), respEvt.getTrackingCodeType(), respEvt.getOfferId(), eventTime, actionType, respEvt.getResponseTypeCode(), session, parameters);
         
      
      // In the cross-session case the treatment passed here is null.
      return handleLoggedTreatments(actionType, countAsResponse, context, treatment);

   }
   
   /**
    * Builds the ResponseEventData for one event, in order: require a tracking code, validate an
    * optional response type code, read the learning flag, then search by tracking code type.
    * Session matches carry the treatment; without a match a cross-session record is built only
    * when cross-session response history logging is enabled for the audience level.
    */
   ResponseEventData getTreatmentToLog(EventHandlingContext context)
   {
      // NOTE, if you update this, you should also update 
      //       LogContactEventAction.getTreatmentsToLog
      //       (to reflect other cases besides token and recommended token) 
      //
      InteractSession session = (InteractSession)context.getSession();

      Map<String,Object> parameters = context.getParameters();
      String trackingCode = (String)getParameterValue(parameters,"UACIOfferTrackingCode");
      // A null or whitespace-only tracking code is an error here, whereas contact logging treats a
      // blank code as the last recommended offers.
      if (trackingCode == null || trackingCode.trim().length() == 0)
      {
         String eventName = context.getEventName();
         String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_MISSING_EVENT_PARAMETER,"UACIOfferTrackingCode",eventName);
         context.getMessages().addAdvisoryMessage(Response.STATUS_ERROR,AdvisoryMessageCodes.ERROR_MISSING_EVENT_PARAMETER,message,null);
         logger.info(message);
         return null;
      }
      TreatmentData treatment = null;
      ResponseEventData result = null;
      String responseTypeCode = (String)getParameterValue(parameters,"UACIResponseTypeCode");
      if (responseTypeCode != null)
      {
         // Any non-null code, even a blank one, is checked against both configuration sources, and
         // an unknown code stops the event with an error.
         ResponseTypeCodeAction responseAction = getConfiguredResponseType(responseTypeCode);
         if (responseAction == null)
         {
            String msg = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LOG_TO_RESPONSE_REQUESTED_BUT_RESPONSE_TYPE_CODE_INVALID, session.getId(), responseTypeCode);
            String detailMsg = new StringBuilder().append("Session Id: ").append(session.getId()).toString();
            context.getMessages().addAdvisoryMessage(Response.STATUS_ERROR,AdvisoryMessageCodes.LOG_TO_RESPONSE_REQUESTED_BUT_RESPONSE_TYPE_CODE_INVALID,msg,detailMsg);
            logger.info(msg + " - " + detailMsg);
            return null;
         }
      }        
      boolean logToLearningAsAccept = false;
      // The flag is read only for accept and reject events, and only the number 1 turns it on;
      // other event types keep false whatever the parameter holds.
      if(actionType == EventActionEnum.LogAccept || actionType == EventActionEnum.LogReject)
      {
         Number logToLearningAsAcceptObj = (Number)getParameterValue(parameters,"UACILogToLearning"); // optional
         logToLearningAsAccept =  (logToLearningAsAcceptObj == null)?false:((logToLearningAsAcceptObj.intValue() == 1)?true:false);
      }
      
      String audienceLevel = session.getAudienceId().getAudienceLevel();
      
      // The deployment cache for the session's channel is used only by the offer-code branch.
      DeploymentCache deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelId());
      int trackingCodeType = getTrackingCodeType(parameters, session.getAudienceId().getAudienceLevel());
      // Perform search based on provided tracking code
      //
      if(trackingCodeType == TrackingCodeType.TreatmentCode.ordinal())
      {
         treatment = session.findByTreatmentCode(trackingCode);
         if(treatment != null)
         {
            result = new ResponseEventData(treatment, responseTypeCode, logToLearningAsAccept);
         }
         else if(ServicesManager.isXSessionResponseHistLogEnabled(audienceLevel))
         {
            // still log if this is an X-session treatment.
            result = new ResponseEventData(-1, trackingCode, trackingCodeType, responseTypeCode, logToLearningAsAccept);
         }
      }
      else if(trackingCodeType == TrackingCodeType.OfferCode.ordinal())
      {
         IOfferCode offerCode = OfferUtil.getOfferCode(trackingCode);
         treatment = session.findByOfferCode(offerCode); // get treatment that corresponds to code
         if(treatment != null)
         {
            // we have the treatment 
            result = new ResponseEventData(treatment, responseTypeCode, logToLearningAsAccept);
         }   
         else if(ServicesManager.isXSessionResponseHistLogEnabled(audienceLevel))
         {
            // still log if this is an X-session treatment.
            // first, get the actual offer. though offer code could represent a set of offers, 
            // only the first one is used.
            long offerId = -1;   // assume, fail.
            // Offer id resolution, example: if the deployment has treatments for the offer code
            // the first one's offer id is used; if it has none but knows the offer, that offer's
            // id is used; otherwise the id stays -1 and a debug message is written.
            List<Treatment> treatments = deploymentCache.getTreatmentList(offerCode);
            if(treatments != null  && treatments.size() > 0)
            {
              Treatment depTreatment = treatments.get(0);
              offerId = depTreatment.getOffer().getOfferId();
            }
            else
            {
               // we can't get the treatment....find from the offer code
               IOffer offer = deploymentCache.getOffer(offerCode);
               if(offer != null)
               {
                  offerId = offer.getOfferId();
               }
               else if (logger.isDebugEnabled())
               {
                  logger.debug("Could not find offerCode:"+offerCode.toString()+" anywhere.");
               }
            }
            // The record is built even when the id is still -1, so the cross-session log still
            // gets the tracking code and its type.
            result = new ResponseEventData(offerId, trackingCode, trackingCodeType, responseTypeCode, logToLearningAsAccept);
         } // end x-session tracking
      }
      else if(ServicesManager.isXSessionResponseHistLogEnabled(audienceLevel))
      {
           // still log if this is an X-session treatment.
           result = new ResponseEventData(-1, trackingCode, trackingCodeType, responseTypeCode, logToLearningAsAccept);
      } 
      // log at least an advisory message if we could not process this response event.
      //
      if (result == null)
      {
         // Result is null only when no session treatment matched and cross-session logging is off
         // for the audience level; when it is on, a code that is neither a treatment nor an offer
         // code still gets a record with offer id -1.
         String[] args = {session.getId(), trackingCode};
         String msg = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LOG_TO_RESPONSE_REQUESTED_BUT_TRACKING_CODE_INVALID, args);
         String detailMsg = new StringBuilder().append("Session Id: ").append(session.getId()).toString();
         context.getMessages().addAdvisoryMessage(Response.STATUS_ERROR, AdvisoryMessageCodes.LOG_TO_RESPONSE_REQUESTED_BUT_TRACKING_CODE_INVALID, msg, detailMsg);
         logger.warn(msg + " - " + detailMsg);
         return null;
      }
      return result;
   }
   
   private static ResponseTypeCodeAction getConfiguredResponseType(String responseTypeCode)
   {
      // Same lookup order as for contact status codes: configuration first, deployment cache
      // second, null when neither knows the code.
      ResponseTypeCodeAction action = ConfigurationManager.getInstance().getServicesBean().getActionForResponseTypeCode(responseTypeCode);
      if (action == null)
      {
         action = DeploymentCacheManager.getInstance().getResponseTypeAction(responseTypeCode);
      } 
      return action;
   }
   
   /**
    * With the learning flag set or a blank code, the event type decides: LogAccept gives
    * LogAccept, LogReject gives LogReject, any other type gives None. Otherwise the configured
    * action is used, and an unmapped code falls back to LogReject for reject events and to None
    * for all others. Example: LogReject with unmapped "Z" gives LogReject; LogAccept with unmapped
    * "Z" gives None.
    */
   public static ResponseTypeCodeAction getResponseTypeAction(EventActionEnum eventType, String responseTypeCode, boolean logToLearningAsAccept)
   {
      ResponseTypeCodeAction action = null;
      if (logToLearningAsAccept || StringUtils.isBlank(responseTypeCode))
      {
         switch(eventType)
         {
         case LogAccept:
            action = ResponseTypeCodeAction.LogAccept;
            break;
         case LogReject:
            action = ResponseTypeCodeAction.LogReject;
            break;
         default:
            action = ResponseTypeCodeAction.None;
         }
      }
      else
      {
         action = getConfiguredResponseType(responseTypeCode);
         if (action == null)
         {
            if (eventType == EventActionEnum.LogReject)
               action = ResponseTypeCodeAction.LogReject;
            else
               action = ResponseTypeCodeAction.None;
         }
      }
      return action;
   }
   
   /**
    * Holds what invoke needs for one response, in one of two forms: the session treatment, or, for
    * cross-session logging, the offer id, tracking code and its type with treatment left null.
    * Both forms keep the response type code and the learning flag, and invoke uses a null
    * treatment to pick the cross-session call.
    */
   class ResponseEventData
   {
      private TreatmentData treatment;
      private String trackingCode;
      private int trackingCodeType;
      private String responseTypeCode;
      /**
       * -1 when the offer could not be resolved; it stays 0 in the treatment form, whose
       * constructor does not set it.
       */
      private long offerId;
      private boolean logToLearningAsAccept;
      
      public ResponseEventData(TreatmentData treatment, String responseTypeCode, boolean logToLearningAsAccept)
      {
         this.treatment = treatment;
         this.responseTypeCode = responseTypeCode;
         this.logToLearningAsAccept = logToLearningAsAccept;
      }
      public ResponseEventData(long offerId, String trackingCode, int trackingCodeType, String responseTypeCode, boolean logToLearningAsAccept)
      {
         this.trackingCode = trackingCode;
         this.trackingCodeType = trackingCodeType;
         this.responseTypeCode = responseTypeCode;
         this.offerId = offerId;
         this.logToLearningAsAccept = logToLearningAsAccept;
      }
      public TreatmentData getTreatment(){
    	  return treatment;
      }
      public String getTrackingCode(){
    	  return trackingCode;
      }
      public int getTrackingCodeType(){
    	  return trackingCodeType;
      }
      public String getResponseTypeCode(){
    	  return responseTypeCode;
      }
      public long getOfferId(){
    	  return offerId;
      }
      public boolean isLogToLearningAsAccept(){
    	  return logToLearningAsAccept;
      }
   }
}
