package com.pridaria.interact.api;

import com.ibm.unica.detect.interact.client.StateData;
import com.pridaria.interact.detectintegration.RemotePatternEvaluationUtils;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Map;

/**
 * A task that loads the pattern states for the audience of a session
 * and refreshes the remote pattern states.
 *
 */
public class EventPatternStateLoader extends BasePatternStateLoader 
{
    private final InteractSession session;
    private final DeploymentCache deploymentCache;
    private final EventPatternStateManager patternStateMgr;
    private ResponseImpl response = null;
    /**
     * Read once per class load from the system property. Only begin and end depend on it; record
     * is always called.
     */
    private static boolean bEnableHTMISubsystemRecording = Boolean.getBoolean("Interact.HTMI.EventPatternStateLoader");

    public EventPatternStateLoader(InteractSession session, DeploymentCache deploymentCache) {
       this.session = session;
       this.deploymentCache = deploymentCache;
       this.patternStateMgr = EventPatternStateManager.getInstance();
    }

    @Override
	public PatternStatesForAudience call() throws Exception 
    {
    	try
    	{
    		if (bEnableHTMISubsystemRecording)
    			Performance.begin(Performance.EventPatternStateLoader_call_SUBSYSTEM_BEGIN);
    		IAudienceID audienceId = session.getAudienceId();

    		// The timestamp is reset before each stage so each metric covers only that stage.
    		long ts = System.currentTimeMillis();
    		PatternStatesForAudience patternStates =
    				patternStateMgr.getPatternStates(audienceId);
    		
    		Performance.record(Performance.EventPatternStateLoader_call_getPatternStates);

    		APIDetailStatsBean.getInstance().logMetrics("processAudience.getPatternStates", MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - ts);

    		Performance.record(Performance.EventPatternStateLoader_call_LogPatternStateMetrics);

    		//update states from Detect Server for remote state pattern
    		ts = System.currentTimeMillis();
    		// Runs after the local load, so the remote sync works on states that have already been
    		// loaded. An exception here reaches the caller and no states are returned.
    		refreshRemotePatternStates(deploymentCache, session);

    		Performance.record(Performance.EventPatternStateLoader_call_refreshRemotePatternStates);

    		APIDetailStatsBean.getInstance().logMetrics("processAudience.updateDetectPatternStates", MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - ts);

    		Performance.record(Performance.EventPatternStateLoader_call_LogDetectPatternStateMetrics);

    		// The object returned is the one read before the refresh; the refresh is expected to
    		// have updated the same states through the manager.
    		return patternStates;
    	}
		finally 
    	{
    		if (bEnableHTMISubsystemRecording)
    			Performance.end(Performance.EventPatternStateLoader_call_SUBSYSTEM_END);
    	}
    }

    /**
     * update current status for Remote Event Pattern from Detect Server
     * 
     * @param deploymentCache
     * @param session
     */
    private void refreshRemotePatternStates(DeploymentCache deploymentCache, InteractSession session) {
        
    	try
    	{
    		// The finally block records 3109 even when the method returns early.
    		Performance.record(Performance.EventPatternStateLoader_refreshRemotePatternStates_Begin);
    		// if no detect configuration, skip the following logic
    		if (deploymentCache.getDetectConfig() == null) {
    			return;
    		}
    		// retrieve all remote pattern defined in current deployment
    		Map<String, IStatefulEventPattern> remoteIdToPatternMap = deploymentCache.getAllRemoteEventPatterns();
    		Performance.record(Performance.EventPatternStateLoader_refreshRemotePatternStates_getAllRemoteEventPatterns);

    		// if no remote statefull pattern defined in current deployment, skip
    		// the following logic
    		if (remoteIdToPatternMap == null || remoteIdToPatternMap.isEmpty()) {
    			return;
    		}
    		// fetch current status for all remote states from Detect Server
    		response = new ResponseImpl();
    		StateData[] remoteStates = RemotePatternEvaluationUtils.fetchAllStatesCurrentStatus(session, response);
    		Performance.record(Performance.EventPatternStateLoader_refreshRemotePatternStates_fetchAllStatesCurrentStatus);

    		// sync the remote states current status with Interact states
    		EventPatternStateManager.getInstance().refreshRemoteEventPatternStatus(remoteIdToPatternMap, remoteStates,
    				session);
    	}
    	finally
    	{
    		Performance.record(Performance.EventPatternStateLoader_refreshRemotePatternStates_End);
    	}

    }
    
    /**
     * Add all advisory messages previously collected during the state
     * synchronization process.
     * 
     * @param res
     *            the Response object to update with the existing advisory
     *            messages.
     */
    @Override
    public void addAdvisoryMessages(ResponseImpl res) {
        // Does nothing unless the remote fetch ran and a target response was given.
        if (response != null && res != null) {

            AdvisoryMessage[] messages = response.getAdvisoryMessages();
            if (messages != null && messages.length != 0) {
                for (int index = 0; index < messages.length; index++) {
                    ResponseImpl.addMessage(res, messages[index]);
                }
            }

        }
    }
}
