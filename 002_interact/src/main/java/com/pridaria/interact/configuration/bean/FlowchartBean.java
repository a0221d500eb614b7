/*
 * Reads the flowchart engine settings (thread pool sizes and timeouts, inbound queue size, session
 * variable prefix, date format, sample hash algorithm) from the "flowchart" configuration node. It
 * also reads every external callout beneath that node. initialize reads each value once and
 * creates one ExternalCalloutBean per callout subkey, handing it the same partition, reader and
 * errors. getFlowchartConfig then turns the stored values and the callout beans into a
 * FlowchartConfig. Most getters dereference fields set in initialize, so initialize must run
 * first.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.configuration.validation.GreaterThanZeroIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlowchartBean implements ConfigBean {

    private static InteractLogger logger = InteractLogger.getLogger(FlowchartBean.class);
	
    /**
     * Subkeys under "flowchart|External Callouts" as returned by getBeanKeys; may be null when the
     * reader returns none.
     */
    private List<String> externalCallouts;
    private StringValue defaultDateFormat;

    private IntValue idleFlowchartThreadTimeoutInMinutes;
    private IntValue idleProcessBoxThreadTimeoutInMinutes;
    private IntValue maxSizeOfFlowchartEngineInboundQueue;
    private IntValue maxNumberOfFlowchartThreads;
    private IntValue maxNumberOfProcessBoxThreads;
    private IntValue maxNumberOfProcessBoxThreadsPerFlowchart;
    private IntValue minNumberOfFlowchartThreads;
    private IntValue minNumberOfProcessBoxThreads;
    /**
     * Read as a dropdown value, unlike the other string settings.
     */
    private StringValue sampleHashAlgorithm;
    private StringValue sessionVarPrefix;
    /**
     * Created once and only appended to, so each initialize call adds one bean per callout subkey.
     */
    private List<ExternalCalloutBean> externalCalloutBeanList = new ArrayList<ExternalCalloutBean>();
 
    
    /**
	 * Constructor
	 */
	public FlowchartBean() {
	}
    	
    @Override
    public List getDependencies(){
    	return Collections.emptyList();
    }
	
    @Override
	public String getSubkeyEnumerationPath(){
    	// Returns null, whereas ExternalCalloutBean returns the node whose subkeys it is created
    	// for.
    	return null;
    }

	@Override
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource, ConfigErrors errors) 
		throws ConfigurationException, EnvironmentException{
		
		// The same node ExternalCalloutBean reads beneath, so each key here becomes the subKey of
		// one callout bean below.
		externalCallouts = reader.getBeanKeys(partitionName, new PropertyPath ("flowchart|External Callouts"));
		
		// Each numeric setting is read with a GreaterThanZeroIntValidator, and every read shares
		// the caller's errors object.
		idleFlowchartThreadTimeoutInMinutes = reader.getIntValue(new PropertyPath("flowchart|idleFlowchartThreadTimeoutInMinutes"), 
					partitionName, new GreaterThanZeroIntValidator(), errors);
		idleProcessBoxThreadTimeoutInMinutes = reader.getIntValue(new PropertyPath("flowchart|idleProcessBoxThreadTimeoutInMinutes"), 
				partitionName, new GreaterThanZeroIntValidator(), errors);
		maxSizeOfFlowchartEngineInboundQueue = reader.getIntValue(new PropertyPath("flowchart|maxSizeOfFlowchartEngineInboundQueue"), 
				partitionName, new GreaterThanZeroIntValidator(), errors);
		maxNumberOfFlowchartThreads = reader.getIntValue(new PropertyPath("flowchart|maxNumberOfFlowchartThreads"), 
				partitionName, new GreaterThanZeroIntValidator(), errors);
		maxNumberOfProcessBoxThreads = reader.getIntValue(new PropertyPath("flowchart|maxNumberOfProcessBoxThreads"), 
				partitionName, new GreaterThanZeroIntValidator(), errors);
		maxNumberOfProcessBoxThreadsPerFlowchart = reader.getIntValue(new PropertyPath("flowchart|maxNumberOfProcessBoxThreadsPerFlowchart"), 
				partitionName, new GreaterThanZeroIntValidator(), errors);
		minNumberOfFlowchartThreads = reader.getIntValue(new PropertyPath("flowchart|minNumberOfFlowchartThreads"), 
				partitionName, new GreaterThanZeroIntValidator(), errors);
		minNumberOfProcessBoxThreads = reader.getIntValue(new PropertyPath("flowchart|minNumberOfProcessBoxThreads"), 
				partitionName, new GreaterThanZeroIntValidator(), errors);
		sessionVarPrefix = reader.getStringValue(new PropertyPath("flowchart|sessionVarPrefix"), 
				partitionName, null, errors);
		sampleHashAlgorithm = reader.getDropdownValue(new PropertyPath("flowchart|sampleHashAlgorithm"), 
				partitionName, null, errors);
		defaultDateFormat = reader.getStringValue(new PropertyPath("flowchart|defaultDateFormat"), 
				partitionName, null, errors);
		
		// Callouts are built after the flowchart settings; with subkeys A and B, the list ends
		// with two beans in that order.
		if (externalCallouts != null) {
			for(String externalCalloutSubKey : externalCallouts) {
				ExternalCalloutBean externalCalloutBean = new ExternalCalloutBean();
				externalCalloutBean.initialize(externalCalloutSubKey, partitionName, reader, otherBeanSource, errors);
				externalCalloutBeanList.add(externalCalloutBean);
			}
		}
	}
	
    @Override
	public boolean isUnderPartition(){
		return false;
  }
    
	public List<String> getExternalCallouts() {
		return externalCallouts;
	}

	public int getIdleFlowchartThreadTimeoutInMinutes() {
		// Calls getValue on a field set in initialize, so it throws NullPointerException before
		// initialize has run; the other IntValue getters behave the same way.
		return idleFlowchartThreadTimeoutInMinutes.getValue();
	}
	
	public int getIdleProcessBoxThreadTimeoutInMinutes() {
		return idleProcessBoxThreadTimeoutInMinutes.getValue();
	}
	
	public int getMaxSizeOfFlowchartEngineInboundQueue() {
		return maxSizeOfFlowchartEngineInboundQueue.getValue();
	}
	
	public int getMaxNumberOfFlowchartThreads() {
		return maxNumberOfFlowchartThreads.getValue();
	}
	
	public int getMaxNumberOfProcessBoxThreads() {
		return maxNumberOfProcessBoxThreads.getValue();
	}
	
	public int getMaxNumberOfProcessBoxThreadsPerFlowchart() {
		return maxNumberOfProcessBoxThreadsPerFlowchart.getValue();
	}
	
	public int getMinNumberOfFlowchartThreads() {
		return minNumberOfFlowchartThreads.getValue();
	}
	
	public int getMinNumberOfProcessBoxThreads() {
		return minNumberOfProcessBoxThreads.getValue();
	}
	
	public String getSessionVarPrefix() {
		return sessionVarPrefix.getValue();
	}
	
	public String getDefaultDateFormat() {
		return defaultDateFormat.getValue();
	}
	
	public String getSampleHashAlgorithm(){
		// The only getter that checks for an unset field; it returns null instead of throwing.
		if(sampleHashAlgorithm != null){
			return sampleHashAlgorithm.getValue();
		}else{
			return null;
		}
	}
	
	public void setSessionVarPrefix(String prefix){
		// Overrides the value read in initialize; later getFlowchartConfig calls see the new
		// prefix.
		sessionVarPrefix = new StringValue(null,prefix);
	}
	
	/**
	 * Builds a fresh FlowchartConfig on each call, rebuilding the callout configs from the beans
	 * in list order; callouts A and B yield two ExternalCalloutConfigs in that order.
	 */
	public FlowchartConfig getFlowchartConfig(){
		List<ExternalCalloutConfig> externalCalloutConfigList = new ArrayList<ExternalCalloutConfig>();
		
		if(externalCalloutBeanList != null){
			for(ExternalCalloutBean externalCalloutBean : externalCalloutBeanList){
				externalCalloutConfigList.add(externalCalloutBean.getExternalCalloutConfig());
			}
		}
		// Arguments are positional, so their order must match the FlowchartConfig constructor. The
		// raw subkey list may be null, while the config list is never null, though it may be
		// empty.
		FlowchartConfig flowchartConfig = new FlowchartConfig(
				externalCallouts,
				externalCalloutConfigList,
				getDefaultDateFormat(),
				getIdleFlowchartThreadTimeoutInMinutes(), 
				getIdleProcessBoxThreadTimeoutInMinutes(), 
				getMaxSizeOfFlowchartEngineInboundQueue(), 
				getMaxNumberOfFlowchartThreads(), 
				getMaxNumberOfProcessBoxThreads(), 
				getMaxNumberOfProcessBoxThreadsPerFlowchart(), 
				getMinNumberOfFlowchartThreads(), 
				getMinNumberOfProcessBoxThreads(), 
				getSampleHashAlgorithm(),
				getSessionVarPrefix());
		
		return flowchartConfig;
	}
}
