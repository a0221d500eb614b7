// Stand-in for the pattern-evaluation server's client interface (not in this tree).
package com.ibm.unica.detect.interact.client;

public interface StreamServletClient {

    StateData[] postEventsAndGetStateData(long deploymentConfigurationId, int deploymentVersion,
            String audienceLevel, Object[] audienceId, EventData[] events) throws InteractServletException;

    StateData[] getAllStateData(long deploymentConfigurationId, int deploymentVersion,
            String audienceLevel, Object[] audienceId) throws InteractServletException;

    StateData[] getStateDataByTriggerIds(long deploymentConfigurationId, int deploymentVersion,
            String audienceLevel, Object[] audienceId, String[] triggerIds) throws InteractServletException;
}
