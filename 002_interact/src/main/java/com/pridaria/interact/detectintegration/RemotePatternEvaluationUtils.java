/*
 * Static helpers link an Interact session to a remote pattern evaluation server through a
 * StreamServletClient. Each of the three server calls follows the same path. It checks that the
 * shared task tracker is enabled, looks up the deployment cache for the session's interactive
 * channel and requires its detect configuration. It then gets a client for the configured server
 * URL and sends the deployment configuration ID, cache version number, audience level and audience
 * component values. Each call's duration and outcome go to an optional per-channel stats monitor
 * and to the shared tracker, and errors are logged and turn into a null result.
 * IsDetectIntegrationEnabled reads configuration on its own, and none of the other methods here
 * consult it.
 */
package com.pridaria.interact.detectintegration;

import com.ibm.unica.detect.interact.client.EventData;
import com.ibm.unica.detect.interact.client.InteractServletException;
import com.ibm.unica.detect.interact.client.StateData;
import com.ibm.unica.detect.interact.client.StreamServletClient;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepDetectConfig;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.api.AdvisoryMessageUtil;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.ResponseImpl;
import com.pridaria.interact.configuration.ConfigurationMonitorService;
import com.pridaria.interact.configuration.bean.DetectConfigurationBean;
import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.InteractEventPattern;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSession;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * RemotePatternEvaluationUtils is a utility class for Advanced Patterns (Detect) integration.
 * It provides method to get property that if is there detect integration configured. It provides method
 * to get event pattern current status or notify new events to the advanced patterns server. These
 * methods return null without calling the server if detect integration is not enabled.
 * 
 */
public final class RemotePatternEvaluationUtils {   
   
   private static final Logger logger = Logger.getLogger(RemotePatternEvaluationUtils.class);
   
   /**
    * Built once during class initialization and shared by every caller and thread; isEnabled()
    * gates all three server calls, and each call that reaches the server reports success or
    * failure back to it.
    */
   public static final DetectTaskProgressTracker taskTracker = initializeTaskTracker();
   
   /**
    * Runs from the static initializer of taskTracker, so initialize() has completed before any
    * method of this class can read the field.
    */
   private static DetectTaskProgressTracker initializeTaskTracker()
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("RemotePatternEvaluationUtils.initializeTaskTracker");
      }
      DetectTaskProgressTracker task = new DetectTaskProgressTracker();
      task.initialize();
      return task;
   }

   /**
    * Reads the advanced patterns setting from the detect configuration. If the configuration or its
    * data is not available, Advanced Patterns (Detect) integration is treated as enabled.
    * @return value of the advanced patterns setting in configuration, or true if it is not available.
    */
   public static boolean IsDetectIntegrationEnabled()
   {
      // Starts as true so that a missing configuration bean, or a bean without data, counts as
      // enabled rather than disabled.
      boolean enabled = true;
      DetectConfigurationBean detectBean = ConfigurationMonitorService.getInstance().getDetectConfigurationBean();
      if((detectBean != null)&&(detectBean.getData() != null))
      {
         // The field name is read exactly as the configuration data class spells it.
         enabled = detectBean.getData().enableAdvanecdPattern;
      }
      return enabled;
   }
   
    /**
     * POSTs Interact event data to advanced patterns and get status of all the states of the DPE deployed on the
     * advanced patterns server.
    * @param interactsession Interact Session Instance.
    * @param event event instance reported by client.
    * @param eventTimeStamp time stamp of the event entered by the client.
    * @param messageUtils message utility object for advisory message service.
    * @return Event Pattens status after the system processes the event. Returns null in case of errors.
    */
   public static StateData[] notifyEventToRemoteEventPatternEvaluator(InteractSession interactsession, EventDefinition event,
         Date eventTimeStamp, AdvisoryMessageUtil messageUtils)
   {
      // The tracker, not IsDetectIntegrationEnabled, decides whether the server is called; when it
      // is disabled nothing is logged at error level and no stats or tracker results are recorded.
      if (taskTracker.isEnabled() == false)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Advanced Patterns/Detect integration is not enabled. Returning from notifyEventToRemoteEventPatternEvaluator");
         }
         return null;
      }
      // The session must be non-null here, since its channel name is read for the error message; a
      // null event ends the call before any cache lookup or client creation.
      if (event == null)
      {
         logger.error("Internal error: null event provided in notifyEventToRemoteEventPatternEvaluator for IC :"+interactsession.getInteractiveChannelName());
         return null;
      }
      
      // The cache for the session's channel must exist; only its detect configuration is checked
      // for null.
      DeploymentCache depCache = DeploymentCacheManager.getInstance().getDeploymentCache(interactsession.getInteractiveChannelId());
      DepDetectConfig  detectConfig = depCache.getDetectConfig();
      if (detectConfig == null)
      {
         logger.error("Internal error: did not find detect configuration in Deployment Cache for IC:"+interactsession.getInteractiveChannelName());
         return null;
      }
      StreamServletClient client;
      try {
            // If the factory throws, the method returns before the timed try block, so neither the
            // stats monitor nor the tracker records anything for this call.
            client = DetectStreamServletClientFactory.getService(detectConfig.getServerURL());
      } catch (Exception e) {
            logger.error("Unable to create Detect Stream servlet client; message=" + e.getLocalizedMessage(),e);
            if(messageUtils != null)
            {
               String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_CREATING_OPDETECTION_RT_SERVICE);
               messageUtils.addAdvisoryMessage(Response.STATUS_WARNING, AdvisoryMessageCodes.ERROR_CREATING_OPDETECTION_RT_SERVICE, message, e.getMessage());
               // The advisory text is logged a second time only when a message sink was passed in.
               logger.error(message, e);
            }            
            return null;
      }
        
      // Stays null unless the server call returns normally, which makes null the result on every
      // failure path below.
      StateData[] stateStatus = null;
      IAudienceID audienceId = interactsession.getAudienceId();      
      // Starts as true and is cleared only after the server call returns, so any exception in the
      // try block leaves it true for the finally block.
      boolean bFailed = true;
      long begintime = 0;
      long endtime = 0;
      try{         
         if(logger.isDebugEnabled())
            logger.debug("Posting event to detect for session id:"+interactsession.getId()+" Event id:"+event.getId());
         EventData evData = new EventData();
         evData.setId(event.getId());  
         // A missing timestamp defaults to the time of posting; only the local parameter is
         // replaced, and the caller's reference is unchanged.
         if(eventTimeStamp == null)
         {
            eventTimeStamp = new java.util.Date();
         }
         // The server receives the timestamp as milliseconds since the epoch.
         evData.setTimeStamp(eventTimeStamp.getTime());
         
         begintime = System.currentTimeMillis();
         // Exactly one event is posted per call, wrapped in a single-element array; the deployment
         // configuration ID and cache version number identify the deployment, and the audience
         // level with its component values converted to Object[] identify the audience whose state
         // is updated.
         stateStatus = client.postEventsAndGetStateData(
               depCache.getDetectConfig().getDeploymentConfigurationID(), 
               depCache.getVersionNumber(), 
               audienceId.getAudienceLevel(), 
               audienceId.getComponentValues().toArray(), 
               new EventData[] { evData });
         bFailed = false;
         endtime = System.currentTimeMillis();
      }catch(InteractServletException e){
         // InteractServletException carries a return code and an internal exception, and both are
         // logged; the SystemException is built with the post-event error code only to be logged,
         // never thrown.
         endtime = System.currentTimeMillis();
         logger.error("Unable to post event to detect; session=" + interactsession.getId() +" code=" + e.getReturnCode() + ", message=" + e.getLocalizedMessage(), e);
         logger.error("Error in posting event to detect: ", e.getInternalException());
         logger.error("Error in posting event to detect: ", new SystemException(InteractErrorCode.ERROR_DETECT_POSTEVENTFAILURE));
         // The failure is added as a warning, not an error, and the method returns null rather
         // than throwing to the caller.
         if(messageUtils != null)
         {
            String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_POSTING_EVENT_TO_OPDETECTION,interactsession.getId(),interactsession.getInteractiveChannelName(),event.getName());
            messageUtils.addAdvisoryMessage(Response.STATUS_WARNING, AdvisoryMessageCodes.ERROR_POSTING_EVENT_TO_OPDETECTION, message, e.getMessage());
         }
      }catch(Throwable t){
         // Any other Throwable, including Errors and runtime exceptions from reading the audience
         // ID, is caught here and ends in a null result.
         endtime = System.currentTimeMillis();
         logger.error("Unable to post event to detect; session=" + interactsession.getId(), t);
         logger.error("Error in posting event to detect: ", new SystemException(InteractErrorCode.ERROR_DETECT_POSTEVENTFAILURE));
         if(messageUtils != null)
         {
               String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_POSTING_EVENT_TO_OPDETECTION,interactsession.getId(),interactsession.getInteractiveChannelName(),event.getName());
               messageUtils.addAdvisoryMessage(Response.STATUS_WARNING, AdvisoryMessageCodes.ERROR_POSTING_EVENT_TO_OPDETECTION, message, t.getMessage());
         }
      }finally{
         // Runs after success and after either catch, so every call that got past client creation
         // is timed and counted once; channels without a registered monitor are skipped.
         DetectInteractionStats mon = DetectInteractionMonitorRegistry.instance.getDetectInteractionMonitor(interactsession.getInteractiveChannelId());
         if(mon != null)
         {
            // Elapsed time is endtime minus begintime; for example, begintime 1000 and endtime
            // 1250 record a 250 ms call with failed set to false.
            mon.m_PostEventsAndGetStateDataCallsStat.addCallDetails(endtime-begintime, bFailed);   
         }
         // Each completed or failed server attempt feeds the shared tracker, whose state decides
         // whether later calls from any session reach the server.
         if (bFailed)
         {
            taskTracker.reportFailure();
         }
         else
         {
            taskTracker.reportSuccess();
         }
         
         if(logger.isDebugEnabled())
         {            
            logger.debug("Finished Posting event to detect for session id:"+interactsession.getId()+" Event id:"+event.getId());
            logger.debug("Post event call completed in " + (endtime-begintime) + " miliseconds");
         }
      }
      // Returns the server's array as received, or null if the call failed.
      return stateStatus;
   }
   
   /**
    * Calls Advanced Patterns fetchAllStates API to fetch current status for all event pattern states.
    * @param interactsession an interact session
    * @param response a response object
    * @return An array of state status where each state status provides current status and 
    *         state id. Returns null if integration is not enabled or in cases where there
    *         was an error in calling the server.
    */
   public static StateData[]
   fetchAllStatesCurrentStatus(InteractSession interactsession, ResponseImpl response) 
   {
      // Uses the same tracker gate as the event-posting path; a disabled tracker returns null with
      // only a debug message.
      if (taskTracker.isEnabled() == false)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Advanced Patterns/Detect integration is not enabled. Returning from fetchAllStatesCurrentStatus");
         }
         return null;
      }
      // As with event posting, the channel's cache must exist, and only its detect configuration
      // is null-checked.
      DeploymentCache depCache = DeploymentCacheManager.getInstance().getDeploymentCache(interactsession.getInteractiveChannelId());
      DepDetectConfig  detectConfig = depCache.getDetectConfig();
      if (detectConfig == null)
      {
         logger.error("Internal error: did not find detect configuration in Deployment Cache for IC:"+interactsession.getInteractiveChannelName());         
         return null;
      }
      
      StreamServletClient client;
      try {
            // Client creation failures return null before timing starts, so they are not reported
            // to the tracker or the stats monitor.
            client = DetectStreamServletClientFactory.getService(detectConfig.getServerURL());
      } catch (Exception e) {
            logger.error("Unable to create Detect Stream servlet client; message=" + e.getLocalizedMessage(),e);
            if(response != null)
            {
               String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_CREATING_OPDETECTION_RT_SERVICE);
               // Warnings go onto the caller's response through the static helper, and only when a
               // response object was passed.
               ResponseImpl.addMessage(response, Response.STATUS_WARNING, AdvisoryMessageCodes.ERROR_CREATING_OPDETECTION_RT_SERVICE, message, e.getMessage());
               logger.error(message, e);
            }
            return null;
      }
      
      StateData[] stateStatus = null;
      IAudienceID audienceId = interactsession.getAudienceId();      
      // Cleared only after getAllStateData returns, so the finally block reports failure for any
      // exception.
      boolean bFailed = true;
      long begintime = 0;
      long endtime = 0;
      try{         
         if(logger.isDebugEnabled())
            logger.debug("Getting updated status of all event pattern states.");
         begintime = System.currentTimeMillis();
         // Unlike event posting, no event is sent; the server is asked only for the current state
         // of every pattern state for this audience within the identified deployment.
         stateStatus = client.getAllStateData(
               depCache.getDetectConfig().getDeploymentConfigurationID(), 
               depCache.getVersionNumber(),
               audienceId.getAudienceLevel(), 
               audienceId.getComponentValues().toArray());
         // endtime is taken before the flag is cleared here; the order has no effect because
         // neither statement can throw.
         endtime = System.currentTimeMillis();
         bFailed = false;
      }catch(InteractServletException e){
         endtime = System.currentTimeMillis();
         logger.error("Unable to call getAllStateData detect API; session=" + interactsession.getId() +" code=" + e.getReturnCode() + ", message=" + e.getLocalizedMessage(), e);         
         logger.error("Error in calling getAllStateData detect API: ", e.getInternalException());
         logger.error("Error in calling getAllStateData detect API: ", new SystemException(InteractErrorCode.ERROR_DETECT_GETALLSTATEFAILURE));
         if(response != null)
         {
            // Here audienceId is non-null, since the client call read its level before throwing
            // this exception.
            String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_GETTING_EVENTPAT_STATES_FROM_OPDETECTION,interactsession.getId(),interactsession.getInteractiveChannelName(),audienceId.toString());
            ResponseImpl.addMessage(response, Response.STATUS_WARNING, AdvisoryMessageCodes.ERROR_GETTING_EVENTPAT_STATES_FROM_OPDETECTION, message, e.getMessage());
         }
      }catch(Throwable t){
         endtime = System.currentTimeMillis();
         logger.error("Error while calling getAllStateData detect API; session=" + interactsession.getId(), t);
         logger.error("Error calling getAllStateData detect API: ",  new SystemException(InteractErrorCode.ERROR_DETECT_GETALLSTATEFAILURE));
         if(response != null)
         {
            // String.valueOf is used because this path can be reached through a
            // NullPointerException from a null audience ID, where toString() would throw again
            // inside the catch.
            String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_GETTING_EVENTPAT_STATES_FROM_OPDETECTION,interactsession.getId(),interactsession.getInteractiveChannelName(),String.valueOf(audienceId));
            ResponseImpl.addMessage(response, Response.STATUS_WARNING, AdvisoryMessageCodes.ERROR_GETTING_EVENTPAT_STATES_FROM_OPDETECTION, message, t.getMessage());
         }
      }finally{
         DetectInteractionStats mon = DetectInteractionMonitorRegistry.instance.getDetectInteractionMonitor(interactsession.getInteractiveChannelId());
         if(mon != null)
         {
            // The elapsed time and outcome go to the monitor's getAllStateData statistic, kept
            // apart from the post-event statistic.
            mon.m_GetAllStateDataStat.addCallDetails(endtime-begintime, bFailed);   
         }
         if (bFailed)
         {
            taskTracker.reportFailure();
         }
         else
         {
            taskTracker.reportSuccess();
         }
         
         if(logger.isDebugEnabled())
         {
            logger.debug("Finished updated status of all event pattern states.");
            logger.debug("getAllStateData call completed in " + (endtime-begintime) + " miliseconds");
         }
      }
      // Null on any failure; otherwise the array returned by the server.
      return stateStatus; 
   }
  
   /**
    * Calls advanced patterns fetchState API to fetch the current analysis of an 
    * event  pattern state from the advanced patterns server.
    * @param evPattern an event pattern instance
    * @param session an interact session
    * @return Event Pattern Status of the input trigger name on Advanced Patterns server. Returns 
    *  status corresponding to CONDITION_NOT_MET in case no state data is returned by
    *         advanced patterns. Returns null if integration is not enabled
    *         or in cases where there was an error in calling the server.
    */
   public static EventPatternStatus fetchCurrentStatus(InteractEventPattern evPattern, IInteractSession session){
      // The same tracker gate as the other calls; nothing is logged above debug level when it is
      // disabled.
      if (taskTracker.isEnabled() == false)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Advanced Patterns/Detect integration is not enabled. Returning from fetchCurrentStatus");
         }
         return null;
      }
      // The parameter type is the session interface, but only an InteractSession carries the
      // channel and audience data needed here; null or any other implementation returns null with
      // just a debug message.
      InteractSession interactsession = (session instanceof InteractSession)?(InteractSession)session:null;
      if (interactsession == null)
      {  
         if (logger.isDebugEnabled())
         {
            logger.debug("Internal error: did not receive valid interact session reference.");
         }
         return null;
      }
      DeploymentCache depCache = DeploymentCacheManager.getInstance().getDeploymentCache(interactsession.getInteractiveChannelId());
      DepDetectConfig  detectConfig = depCache.getDetectConfig();
      // A missing detect configuration is only debug-logged on this path, whereas the other two
      // methods log it as an error.
      if (detectConfig == null)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Internal error: did not find detect configuration in Deployment Cache.");
         }
         return null;
      }
      StreamServletClient client;
      try {
            // With no message sink or response parameter, a client creation failure is only
            // logged, and it is not reported to the tracker.
            client = DetectStreamServletClientFactory.getService(detectConfig.getServerURL());
      } catch (Exception e) {
            logger.error("Unable to create Detect Stream servlet client; message=" + e.getLocalizedMessage(),e);
            return null;
      }
      if(logger.isDebugEnabled())
         logger.debug("Fetching eventpattern state from detect for session id:"+interactsession.getId()+" EvPattern id:"+evPattern.getId()+" Remote id:"+evPattern.getRemoteId());
      boolean bFailed = true;
      long begintime = 0;
      long endtime = 0;
      StateData[] stateData = null;
      try{
         // The audience ID is read inside the try block, so a failure while reading it is timed,
         // caught below and counted as a failed call.
         IAudienceID audienceId = interactsession.getAudienceId(); 
         begintime = System.currentTimeMillis();
         // Asks for the state of just this pattern, identified by its remote ID, for the session's
         // audience in the cached deployment.
         stateData = client.getStateDataByTriggerIds(
               depCache.getDetectConfig().getDeploymentConfigurationID(), 
               depCache.getVersionNumber(), 
               audienceId.getAudienceLevel(),
               audienceId.getComponentValues().toArray(), 
               new String[] {evPattern.getRemoteId()});
         endtime = System.currentTimeMillis();
         bFailed = false;
      }catch(InteractServletException e){
         endtime = System.currentTimeMillis();
         logger.error("Unable to fetch EventPattern Status; session=" + interactsession.getId() +" code=" + e.getReturnCode() + ", message=" + e.getLocalizedMessage(), e);         
         logger.error("Error fetching event pattern status from detect: ",e.getInternalException());
         logger.error("Error fetching event pattern status from detect: ",
                             new SystemException(InteractErrorCode.ERROR_DETECT_GETSTATEDATAFAILURE));
         // Returning from the catch still runs the finally block first, so the failure is recorded
         // in the monitor and tracker before null reaches the caller.
         return null;
     
      }catch(Throwable t){
         endtime = System.currentTimeMillis();
         logger.error("Unable to fetch EventPattern Status; session=" + interactsession.getId(),t);
         logger.error("Error fetching event pattern status from detect: ",
                              new SystemException(InteractErrorCode.ERROR_DETECT_GETSTATEDATAFAILURE));
         return null;
      }finally{
         DetectInteractionStats mon = DetectInteractionMonitorRegistry.instance.getDetectInteractionMonitor(interactsession.getInteractiveChannelId());
         if(mon != null)
         {
            mon.m_GetStateDataByTriggerIdsStat.addCallDetails(endtime-begintime, bFailed);   
         }
         if (bFailed)
         {
            taskTracker.reportFailure();
         }
         else
         {
            taskTracker.reportSuccess();
         }
         
         if(logger.isDebugEnabled())
         {
            logger.debug("Finished Fetching eventpattern state from detect for session id:"+interactsession.getId()+" EvPattern id:"+evPattern.getId()+" Remote id:"+evPattern.getRemoteId());
            logger.debug("getStateDataByTriggerIds call completed in " + (endtime-begintime) + " miliseconds");
         }
      }
      // Only the first returned entry is used, since a single trigger ID was requested.
      if ((stateData != null)&&(stateData.length > 0))
      {
         // The integer state is cast to byte before mapping, keeping only its low 8 bits, so
         // getStatus receives the value in the range -128 to 127.
         return EventPatternStatus.getStatus((byte)stateData[0].getState());            
      }
      else
      {
         // A null or empty array from a successful call is read as the condition not being met,
         // not as an error, so callers get a status rather than null.
         return EventPatternStatus.CONDITION_NOT_MET;
      }
   }

}
