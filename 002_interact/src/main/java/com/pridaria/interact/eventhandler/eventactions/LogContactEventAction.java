/*
 * Logs a contact event for the treatments an event names and feeds the result to learning. invoke
 * reads the tracking code, its type, the optional contact status code and the optional learning
 * flag from the event parameters. It then asks getTreatmentsToLog for the treatments, resolves the
 * contact action through getContactTypeAction and passes everything to the services layer in one
 * call. getTreatmentsToLog either returns the treatments to log or adds an advisory message to the
 * context and returns an empty list. Contact status codes resolve from the services configuration
 * first and from the deployment cache second.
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
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.types.EventActionEnum;
import com.pridaria.interact.runtime.types.TrackingCodeType;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.contact.ContactStatusCodeAction;
import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.services.contact.TreatmentDataManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Declares no instance fields of its own; everything an event needs arrives through the
 * EventHandlingContext, so one shared instance serves all contact events.
 */
public class LogContactEventAction extends BaseSystemDefinedAction
{
   //-----------------------------------------------------------------------------------------------
   // Static data
   //-----------------------------------------------------------------------------------------------

   private static InteractLogger logger = InteractLogger.getLogger(LogContactEventAction.class);
   
   
   //-----------------------------------------------------------------------------------------------
   // Instance data
   //-----------------------------------------------------------------------------------------------

   private static LogContactEventAction _instance = new LogContactEventAction();

   //-----------------------------------------------------------------------------------------------
   // Constructors
   //-----------------------------------------------------------------------------------------------
   public static LogContactEventAction getInstance()
   {
      // The instance is created eagerly with the class, and the private constructor keeps other
      // code from building more.
      return _instance;
   }
   private LogContactEventAction()
   {
      // Registers the action under the LogCH name from EventActionEnum.
      super(EventActionEnum.LogCH.toString());
   }


   //-----------------------------------------------------------------------------------------------
   // Implementations 
   //-----------------------------------------------------------------------------------------------

   @Override
   public Object invoke(EventHandlingContext context)
         throws SystemException
   {
      IInteractSession sess = context.getSession();
      Map<String,Object> parameters = context.getParameters();
      // The cast assumes the context carries an InteractSession; getTreatmentsToLog casts the
      // session the same way.
      InteractSession session = (InteractSession)sess;
    
      // The contact time is captured before any lookup and passed once to the services call for
      // the whole list.
      Date contactTime = new Date();
      String trackingCode = (String)getParameterValue(parameters,"UACIOfferTrackingCode");
      int trackingCodeType = getTrackingCodeType(parameters, session.getAudienceId().getAudienceLevel());

      Number logToLearningAsContactObj = (Number)getParameterValue(parameters, "UACILogToLearning"); // optional
      // Only the number 1 turns the flag on: a missing parameter, 0 or 2 all give false, and a
      // value that is not a Number fails the cast above.
      boolean logToLearningAsContact =  (logToLearningAsContactObj == null)?false:((logToLearningAsContactObj.intValue() == 1)?true:false);
      String contactStatusCode = (String)getParameterValue(parameters,"UACIContactStatusCode"); // optional 
      // perform validations and get treatments
      //
      List<TreatmentData> targetTreatmentList = getTreatmentsToLog(context, trackingCode, trackingCodeType, contactStatusCode);
      // With a blank status code or the learning flag set this gives LogContact; a code known to
      // neither configuration source gives None, though getTreatmentsToLog already returns an
      // empty list for such a non-null code.
      ContactStatusCodeAction action = getContactTypeAction(contactStatusCode, logToLearningAsContact);
      // Because the learning flag alone already forces LogContact, this is true exactly when the
      // action resolved to LogContact.
      boolean countedAsContact = (action == ContactStatusCodeAction.LogContact || logToLearningAsContact);
      // The call is made even when getTreatmentsToLog returned an empty list after adding an
      // advisory message.
      ServicesManager.getServicesInstance().logContactAndLearning(session, targetTreatmentList, contactStatusCode, action, countedAsContact,
            contactTime, parameters);
      // The logged treatments are handed on as an array together with the counted flag and the
      // LogCH action type.
      return handleLoggedTreatments(EventActionEnum.LogCH, countedAsContact, context, targetTreatmentList.toArray(new TreatmentData[]{}));
   }
   
   /**
    * Collects the treatments one contact event should log, in a fixed order: validate the status
    * code, then take one of three cases by tracking code: a non-blank offer code, a blank code
    * meaning the session's last recommended list, or a non-blank treatment code. Each failure adds
    * an advisory message and returns Collections.emptyList(), which is immutable, so callers must
    * not add to the result. A non-blank code of any other type adds nothing and returns an empty
    * list with no message.
    */
   List<TreatmentData>getTreatmentsToLog(EventHandlingContext context, final String trackingCode, final int trackingCodeType, String contactStatusCode)
   {
      // NOTE, if you update this, you should also update 
      //       LogResponseEventAction.getTreatmentToLog
      //       (to reflect other cases besides token and recommended token) 
      //
      InteractSession session = (InteractSession)context.getSession();
      // 1st validate the contact status code 
      //
      if (contactStatusCode != null)
      {
         // An unknown status code stops the method before any treatment lookup, reported as a
         // warning rather than an error.
         ContactStatusCodeAction contactTypeAction = getConfiguredContactType(contactStatusCode);
         if (contactTypeAction == null)
         {
            String msg = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LOG_TO_CONTACT_REQUESTED_BUT_CONTACT_STATUS_CODE_INVALID, session.getId(), contactStatusCode);
            String detailMsg = new StringBuilder().append("Session Id: ").append(session.getId()).toString();
            context.getMessages().addAdvisoryMessage(Response.STATUS_WARNING,AdvisoryMessageCodes.LOG_TO_CONTACT_REQUESTED_BUT_CONTACT_STATUS_CODE_INVALID,msg,detailMsg);
            logger.info(msg + " - " + detailMsg);
            
            return Collections.emptyList();
         }
      }
      // 2nd store the list of treatments to log
      //
      List<TreatmentData> targetTreatmentList = new ArrayList<TreatmentData>();
      // Example of the split: type OfferCode with "OC1" enters here, type TreatmentCode with "T1"
      // falls to the final else, and a blank code of any type goes to the recommended-list branch.
      if (trackingCodeType != TrackingCodeType.TreatmentCode.ordinal() && !StringUtils.isBlank(trackingCode))
      {
         // Non blank tracking code that is not a treatment code; only offer codes are handled.
         // For an offer code, the treatments are loaded first when the session does not
         // know the offer yet, then the treatment for the offer is retrieved.
         //
         if(trackingCodeType == TrackingCodeType.OfferCode.ordinal())
         {
            IOfferCode offerCode = OfferUtil.getOfferCode(trackingCode);
            TreatmentData treatment = session.findByOfferCode(offerCode);
            if (treatment == null)
            {
               // The session is searched again only when load returned a non-empty collection; the
               // treatment is still taken from findByOfferCode, not from that collection.
               Collection<TreatmentData> trmtLst = TreatmentDataManager.getInstance().load(session.getAudienceId(), offerCode);
               if (trmtLst != null && !trmtLst.isEmpty())
                  treatment = session.findByOfferCode(offerCode);
            }
            // Still not found after loading: an error advisory names the session id and tracking
            // code, and nothing is logged.
            if (treatment == null)
            {
               String[] args = {session.getId(), trackingCode};
               String msg = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LOG_TO_CONTACT_REQUESTED_BUT_TRACKING_CODE_INVALID, args);
               String detailMsg = new StringBuilder().append("Session Id: ").append(session.getId()).toString();
               context.getMessages().addAdvisoryMessage(Response.STATUS_ERROR,AdvisoryMessageCodes.LOG_TO_CONTACT_REQUESTED_BUT_TRACKING_CODE_INVALID,msg,detailMsg);
               logger.warn(msg + " - " + detailMsg);
               return Collections.emptyList();
            }
            targetTreatmentList.add(treatment);
         }
      }
      else if (StringUtils.isBlank(trackingCode))
      {
         // Tracking code was null/empty:
         // find the treatment for each recommended code
         //
         if (logger.isDebugEnabled()) logger.debug(session.getId(), "logging to CH for last recommended list of offers:"+session.getId());
         
         // Example: a list of T1, T2, T3 where the session does not know T2 yields T1 and T3;
         // unknown codes are skipped with only a debug log, so a partial list is still logged.
         List<String> lastRecommendList = session.getLastRecommendedList();
         // A null or empty list means no offers were recommended in this session, reported as a
         // warning.
         if(lastRecommendList== null || lastRecommendList.size() == 0)
         {
            // ISSUE ADVISORY MESSAGE 
            String msg = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LOG_TO_CONTACT_REQUESTED_BUT_NO_OFFERS_WERE_SERVED);
            String detailMsg = new StringBuilder().append("Session Id: ").append(session.getId()).toString();
            context.getMessages().addAdvisoryMessage(Response.STATUS_WARNING,AdvisoryMessageCodes.LOG_TO_CONTACT_REQUESTED_BUT_NO_OFFERS_WERE_SERVED,msg,detailMsg);
            logger.info(msg + " - " + detailMsg);
            
            return Collections.emptyList();
         }
         for (String trmtCode: lastRecommendList)
         {
            TreatmentData trmtData = session.findByTreatmentCode(trmtCode);
            if(trmtData != null)
            {
               targetTreatmentList.add(trmtData);      
            }
            else
            {
               if (logger.isDebugEnabled())
               { 
                  logger.debug("Cannot find treatment for code " + trmtCode);
               }
            }
         }    
      } 
      else // non blank tracking code of type treatment code
      {
         // A treatment code must match a treatment already in the session; unlike offer codes,
         // nothing is loaded on a miss.
         TreatmentData treatment = session.findByTreatmentCode(trackingCode);
         if (treatment == null)
         {
            String[] args = {session.getId(), trackingCode};
            String msg = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LOG_TO_CONTACT_REQUESTED_BUT_TRACKING_CODE_INVALID, args);
            String detailMsg = new StringBuilder().append("Session Id: ").append(session.getId()).toString();
            context.getMessages().addAdvisoryMessage(Response.STATUS_ERROR,AdvisoryMessageCodes.LOG_TO_CONTACT_REQUESTED_BUT_TRACKING_CODE_INVALID,msg,detailMsg);
            logger.warn(msg + " - " + detailMsg);
            return Collections.emptyList();
         }
         targetTreatmentList.add(treatment);
      }
      return targetTreatmentList;
   }
   
   private static ContactStatusCodeAction getConfiguredContactType(String contactStatusCode) 
   {
      // The services configuration wins; the deployment cache is consulted only when the
      // configuration has no mapping, and null means the code is unknown to both.
      ContactStatusCodeAction contactType = ConfigurationManager.getInstance().getServicesBean().getActionForContactStatusCode(contactStatusCode);
      if (contactType == null)
      {
         contactType = DeploymentCacheManager.getInstance().getContactStatusAction(contactStatusCode);
      }
      return contactType;   
   }
   
   /**
    * Example: a blank code with any flag, or the flag set with any code, gives LogContact; an
    * unmapped code "X" with the flag off gives None, and a mapped code gives its configured
    * action.
    */
   public static ContactStatusCodeAction getContactTypeAction(String contactStatusCode, boolean logToLearningAsContact)
   {
      ContactStatusCodeAction contactType = ContactStatusCodeAction.None;
      if (logToLearningAsContact || StringUtils.isBlank(contactStatusCode))
      {
         contactType = ContactStatusCodeAction.LogContact;
      }
      else
      {
         contactType = getConfiguredContactType(contactStatusCode);
         if (contactType == null)
            contactType = ContactStatusCodeAction.None;
      }
      return contactType;
   }
}
