package com.pridaria.interact.treatment.optimization;

import java.util.List;
import java.util.Map;

/**
 * This interface is for learning configuration parameters.
 */
public interface ILearningConfig {
	
	/**
	 * Names of the learning configuration parameters as plain strings; the getters below return
	 * parsed values, not these names.
	 */
	public static final String UACI_CONFIDENCELEVEL = "UACIConfidenceLevel";
	public static final String UACI_RECENCYWEIGHTINGFACTOR = "UACIRecencyWeightingFactor";
	public static final String UACI_RECENCYWEIGHTINGPERIOD = "UACIRecencyWeightingPeriod";
	public static final String UACI_PERCENTRANDOM = "UACIPercentRandom";
	public static final String UACI_ENABLEPRUNING = "UACIEnablePruning";
	public static final String UACI_AGGREGATEINTERVAL = "UACIAggregateInterval";
	public static final String UACI_RAWSTATSINTERVAL = "UACIRawStatsInterval";

    /**
     * In LearningConfig each numeric getter falls back to a fixed default when the deployed value
     * is null, for example 95 for the confidence level.
     */
    public int getConfidenceLevel();

    public int getMaxAttributeNames();

    public int getMaxAttributeValues();

    public int getMinPresentCountThreshold();

    public String getOtherAttributeValue();

    public int getPercentRandomSelection();

    public float getRecencyWeightingFactor();

    public int getRecencyWeightingPeriod();
    
    /**
     * Only the attributes configured at the global level; getAllLearningAttributesForTracking also
     * includes those from other levels.
     */
    public List<ILearningAttribute> getLearningAttributes();
    
    /***
     * Returns all learning attributes (both at treatment and uaci_dep_intel_cmpg level) that will
     * be used to setup/track contacts and responses.
     * @return all learning attributes for tracking
     */
    public List<ILearningAttribute> getAllLearningAttributesForTracking();
    
    /**
     * Interval for inserting raw statistics, in minutes, read from the built-in learning settings.
     */
    public int getInsertRawStatsIntervalInMinutes();
    
    public int getAggregateStatsIntervalInMinutes();
    
	public String getDataSourceName();
	
	public String getDataSourceType();
	
	/**
	 * 
	 * @return all the parameters needed in external Learning mode. 
	 */
	public Map<String,Object> getAdditionalParameters();
	
	/**
	 * gets is pruning enabled
	 * @return enabled boolean
	 */
	public boolean isPruningEnabled();
	
	public String getSchemaName();
	
	public String getOfferTieBreakMethod();
}
