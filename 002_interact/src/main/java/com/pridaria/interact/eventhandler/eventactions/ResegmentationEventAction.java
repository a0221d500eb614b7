/*
 * Re-runs segmentation for a session when a resegment event fires. invoke hands sessions that are
 * an InteractSession to executeFlowchart and ignores all others, returning null either way.
 * executeFlowchart opens the session through InteractSessionManager and gets the flowcharts for
 * its channel and audience level. It rebuilds the session's segmentation from them and stores the
 * session back, then closes it in a finally block. A SystemException raised meanwhile is logged
 * with an advisory message and rethrown to the caller.
 */
package com.pridaria.interact.eventhandler.eventactions;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.FlowchartUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.types.EventActionEnum;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.session.InteractSessionManager;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSession;

import java.util.List;
import java.util.Map;

public class ResegmentationEventAction extends BaseEventAction
{
   
   //-----------------------------------------------------------------------------------------------
   // Static data
   //-----------------------------------------------------------------------------------------------

   private static InteractLogger logger = InteractLogger.getLogger(ResegmentationEventAction.class);
   
   //-----------------------------------------------------------------------------------------------
   // Data members
   //-----------------------------------------------------------------------------------------------
   private static ResegmentationEventAction _instance = new ResegmentationEventAction();
   //-----------------------------------------------------------------------------------------------
   // Constructors
   //-----------------------------------------------------------------------------------------------
   public static ResegmentationEventAction getInstance()
   {
      // One eagerly created instance is shared by all resegment events.
      return _instance;
   }
   
   private ResegmentationEventAction()
   {
      // Registers the action under the Resegment name.
      super(EventActionEnum.Resegment.toString());
   } 


   //-----------------------------------------------------------------------------------------------
   // Implementations 
   //-----------------------------------------------------------------------------------------------
   
   @Override 
   public Object invoke(EventHandlingContext context)
         throws SystemException
   {    
      IInteractSession session = context.getSession();
      // just perform resegmentation if we can associate w an InteractSession 
      //
      if (session instanceof InteractSession)
      {
         Map<String,Object> parameters = context.getParameters();
         executeFlowchart((InteractSession)session, parameters);
      }
      return null;
   }
   
   //-----------------------------------------------------------------------------------------------
   // Helpers
   //-----------------------------------------------------------------------------------------------

   // Under the session lock, gets the flowcharts for the session's interactive channel and
   // audience level and reinitializes the session's segmentation with them.
   //
   private void executeFlowchart(InteractSession session, Map<String,Object> parameters)
         throws SystemException
   {
      // The deployment cache and audience id come from the session passed in, before it is opened;
      // the session read back from the manager supplies the channel id given to getFlowcharts.
      DeploymentCache deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelId());

      IAudienceID audienceId = session.getAudienceId();
      String sessionID = session.getId();
      // A null manager means the session could not be opened; the method returns before the try,
      // so close is never called for a session that was not opened.
      InteractSessionManager sessMgr = InteractSessionManager.open(sessionID);
      if(sessMgr == null)
      {
         logger.error("Unable to get the lock for resegmentation");
         return;
      }
      try
      {
         if(logger.isDebugEnabled())logger.debug(sessionID, "calling executeFlowchart for sessionID:"+sessionID);
         // The session is read back from the manager instead of using the one from the context;
         // null means it has already been removed from the cache, which is logged at info level
         // with no resegmentation.
         session = sessMgr.getSession();
         if(session != null)
         {
            List<Flowchart> flowchartsResult = FlowchartUtil.getFlowcharts(null, sessionID, deploymentCache, 
                  session.getInteractiveChannelId(), audienceId.getAudienceLevel(), parameters);
            session.initReSegmentation(audienceId, flowchartsResult);
            // The resegmented session is stored back through the manager before close runs.
            sessMgr.updateSession(session);
         }else{
            logger.info("About to resegmenting flowcharts for session "+ sessionID + " but the session was already removed from the cache");
         }
      }
      catch (SystemException e)
      {
         // The message carries the audience level and session id, and the same exception is
         // rethrown after logging.
         String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_TRYING_RUN_FLOWCHART, audienceId.getAudienceLevel(), sessionID);   
         logger.error(message, e);
         throw e;
      }
      finally{
         // Runs on success, on failure and when the session was already removed.
         InteractSessionManager.close(sessionID);
      }
   }
}
