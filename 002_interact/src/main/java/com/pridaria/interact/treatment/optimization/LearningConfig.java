package com.pridaria.interact.treatment.optimization;

import com.pridaria.Campaign.interact.deployment.model.DepInteractLearningConfig;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.configuration.bean.OfferServingBean;
import com.pridaria.interact.logging.InteractLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class represents the learning configuration for a deployment. 
 * Most of these values fall under the category Learning tab in the deployment window. This class 
 * reads the values specified during deployment from the deployed file and populates
 * this class.
 */
public class LearningConfig implements ILearningConfig{
	
	private static InteractLogger _logger = InteractLogger
			.getLogger(LearningConfig.class);
	
	private OfferServingBean _osb;
	
	private List<ILearningAttribute> _globallyConfiguredLearningAttributes = 
			new ArrayList<ILearningAttribute>();
	
	private List<ILearningAttribute> _allAttributesForTracking =
			new ArrayList<ILearningAttribute>();

    /**
     * Read once when the class loads; changing the system property later has no effect until the
     * class is loaded again.
     */
    public static final boolean bMaxLearningValueOverrideEnabled = 
            (System.getProperty("Learning.MAX_VALUE", null) != null);
    /**
     * A non-numeric Learning.MAX_VALUE makes Double.valueOf throw during class initialization, so
     * LearningConfig cannot be loaded at all. Without the property the cap is Double.MAX_VALUE,
     * meaning no cap.
     */
    public static final double MAX_VALUE = 
            (bMaxLearningValueOverrideEnabled) ? 
                    Double.valueOf(System.getProperty("Learning.MAX_VALUE")) :
                        Double.MAX_VALUE;

    private int _confidenceLevel;
    private int _maxAttributeNames;
    private int _maxAttributeValues;
    private boolean _isEnablePruning;
    private String _otherAttributeValue;
    private int _minPresentCountThreshold;
    private int _percentRandom;
    private int _recencyWeightingPeriod;
    private float _recencyWeightingFactor;
    
    private final int defaultConfidenceLevel = 95;
    private final int defaultMaxAttributeNames = 10;
    private final int defaultMaxAttributeValues = 5;
    private final int defaultMinPresentCountThreshold = 0;
    private final int defaultPercentRandom = 5;
    private final int defaultRecencyWeightingPeriod = 120;
    private final float defaultRecencyWeightingFactor = 0.15f;

    
    /**
     * Turns a null boxed Integer from the deployment into the default; a non-null value, zero
     * included, is kept as given.
     */
    private int getIntValueWithDefault(Integer value, int defaultVal) {
    	if (value == null) {
    		return defaultVal;
    	}
    	return value.intValue();
    }
    
    /**
     * Read the values specified during deployment and populate this class.
     * @param dlp
     * @param configBean The ics configuration from Interact runtime.ds
     * @param allLearningAttributesAcrossICs - all attributes across all ICs.
     */
    public LearningConfig(DepInteractLearningConfig dlp, OfferServingBean configBean, Set<String> allLearningAttributesAcrossICs) {
    	_osb = configBean;
    	
    	// Each null deployment value falls back to its default: for example, a missing confidence
    	// level becomes 95 and a missing percent random becomes 5.
    	_confidenceLevel = getIntValueWithDefault(
    			dlp.getConfidenceLevel(), defaultConfidenceLevel);
    	
    	_maxAttributeNames = getIntValueWithDefault(
    			dlp.getMaxAttributeNames(), defaultMaxAttributeNames);
    	
    	_maxAttributeValues = getIntValueWithDefault(
    			dlp.getMaxAttributeValues(), defaultMaxAttributeValues);
    	
    	_isEnablePruning = dlp.isEnablePruning(); // is type boolean - no default needed
    	
    	// There is no default here, so this may stay null when the deployment does not set it.
    	_otherAttributeValue = dlp.getOtherAttributeValue();
    	
    	_minPresentCountThreshold = getIntValueWithDefault(
    			dlp.getMinPresentCountThreshold(), defaultMinPresentCountThreshold);
    	
    	_percentRandom = getIntValueWithDefault(
    			dlp.getPercentRandomSelection(), defaultPercentRandom);
    	
    	_recencyWeightingPeriod = getIntValueWithDefault(
    			dlp.getRecencyWeightingPeriod(), defaultRecencyWeightingPeriod);
    	
    	// The getter is called twice, so it must return the same value on both calls for the null
    	// check to cover the conversion.
    	_recencyWeightingFactor = (dlp.getRecencyWeightingFactor() == null) ? 
    			defaultRecencyWeightingFactor : dlp.getRecencyWeightingFactor().floatValue();
    	
    			
    	/* Globally configured learning attributes */
    	for (String attrName : dlp.getLearningAttributes()) {
    		LearningAttribute att = new LearningAttribute();
    		att.setName(attrName);
    		_globallyConfiguredLearningAttributes.add(att);
    	}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Global learning attributes: " +
					_globallyConfiguredLearningAttributes.toString());
		}		

		// Global attributes come first in the tracking list, followed by the IC attributes.
		_allAttributesForTracking.addAll(_globallyConfiguredLearningAttributes);
		
		/* Learning attributes from ICs, not duplicate */
		Set<LearningAttribute> uniqueAttributeSet = new HashSet<LearningAttribute>();
		for (String attrName : allLearningAttributesAcrossICs) {
			LearningAttribute att = new LearningAttribute();
    		att.setName(attrName);
    		uniqueAttributeSet.add(att);

		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Learning attributes from ICs: " + 
					uniqueAttributeSet.toString());
		}
		_allAttributesForTracking.addAll(uniqueAttributeSet);
		if (_logger.isDebugEnabled()) {
			_logger.debug("Learning attributes: " + 
					_allAttributesForTracking.toString());
		}
    }

    /**
     * The <code>parameters</code> property specifies a set of parameter for 
     * a custom plugin.
     *
     * @return A non-null Map of parameters
     */
    @Override
    public Map<String, Object> getAdditionalParameters() {
        // A fresh copy is built on each call, so callers may modify the result without affecting
        // the configuration. The values are Strings widened to Object.
        HashMap<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, String> entry: _osb.getExternalLearning()
                .getParameters().entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * This interval should match the AggregateStatsIntervalInMinutes setting.
     *
     * @return Returns the aggregateStatsIntervalInMinutes.
     */
    @Override
    public int getAggregateStatsIntervalInMinutes() {
        // This value is read from the live configuration bean on each call, not captured at
        // construction.
        return _osb.getBuiltInLearning()
            .getAggregateStatsIntervalInMinutes();
    }

    /**
     * Confidence level configured when Learning is deployed.
     *
     * @return Returns the confidenceLevel.
     */
    @Override
    public int getConfidenceLevel() {
        return _confidenceLevel;
    }

    /**
     * This interval should match the InsertRawStatsIntervalInMinutes setting.
     *
     * @return Returns the insertRawStatsIntervalInMinutes.
     */
    @Override
    public int getInsertRawStatsIntervalInMinutes() {
        return _osb.getBuiltInLearning()
            .getInsertRawStatsIntervalInMinutes();
    }

    /**
     * List of global (or application level) contact object profile attributes to use for learning model. 
     * 
     * These are typically demographic data. During deployment, these data needs to be configured. Current values override any existing data as well.
     *
     * @return Returns the globallyConfiguredLearningAttributes.
     */
    @Override
    public List<ILearningAttribute> getLearningAttributes() {
        // The internal list itself is returned, not a copy, so changes by a caller alter this
        // configuration.
        return _globallyConfiguredLearningAttributes;
    }

    /**
     * Collect at most maxAttributeNames of most interests from a given contact. For example, "Age" is interested more often by most prospects, more than "Last Name" or "Address line".
     *
     * @return Returns the maxAttributeNames.
     */
    @Override
    public int getMaxAttributeNames() {
        return _maxAttributeNames;
    }

    /**
     * From previous attributes name, each up to maxAttributeValues.
     * This only applies to category attributes like "Sex" that store fixed values.
     *
     * @return Returns the maxAttributeValues.
     */
    @Override
    public int getMaxAttributeValues() {
        return _maxAttributeValues;
    }

    /**
     * Offers with less than minPresentCountThreshold in the last calculation period is not included while scoring. This prevent offers with little history is included.
     *
     * @return Returns the minPresentCountThreshold.
     */
    @Override
    public int getMinPresentCountThreshold() {
        return _minPresentCountThreshold;
    }

    /**
     * For the categorical attributes (e.g. age=20, gender=M"), leave the constants that have been seen before this value intact. 
     * However anything that is not seen before will be mapped to this string constant.
     *
     * @return Returns the otherAttributeValue.
     */
    @Override
    public String getOtherAttributeValue() {
        return _otherAttributeValue;
    }

    /**
     * Percentage of time to serve a random offer (0-100). The default is 5%.
     *
     * @return Returns the percentRandom.
     */
    @Override
    public int getPercentRandomSelection() {
        return _percentRandom;
    }

    /**
     * How much weight to give to the recency of data. 
	 * This represents the relative weight given to the most recent data vs the earlier data. 
	 * For example, if this value is set to 0.4, it means the relative weight of the most recent data would 
	 * be twice that of the oldest data (recency weighting period). Portion of the model that is computed 
	 * using more recent data as opposed to existing model is weighted as a factor of the range of the weighting period, 
	 * e.g. for if the weighting period is 90 days, and the expected scan interval is 30 days, then 1/3 of the model is 
	 * computed on new data, 2/3 on previous results. The range of weighting is therefore controlled by this formula, 
	 * along with the quantity of available data.
     *
     * @return Returns the recencyWeightingFactor.
     */
    @Override
    public float getRecencyWeightingFactor() {
        return _recencyWeightingFactor;
    }

    /**
     * Number of calendar days of Interaction History data (the fact tables) to use in creating model.
     *
     * @return Returns the recencyWeightingPeriod.
     */
    @Override
    public int getRecencyWeightingPeriod() {
        return _recencyWeightingPeriod;
    }

    /**
     * Learning tables's data source name.
     *
     * @return Returns the learningTablesDataSourceName.
     */
    @Override
    public String getDataSourceName() {
        // Every call looks up the current runtime configuration, so the result follows
        // configuration reloads rather than the deployment.
        ConfigurationManager configurationManager = ConfigurationManager
            .getInstance();
        DataSourceConfig dataSourceConfig = configurationManager
            .getRuntimeBean().getLearningTablesDataSource();
        return dataSourceConfig.getJndiName();
    }
    
    /**
     * Type of the learning tables data source like — DB2UDB, ORACLE
     */
	@Override
	public String getDataSourceType() {
        ConfigurationManager configurationManager = ConfigurationManager
            .getInstance();
        DataSourceConfig dataSourceConfig = configurationManager
            .getRuntimeBean().getLearningTablesDataSource();
        return dataSourceConfig.getType();
	}

    /**
     * Whether pruning strategy for reducing sparseness should be employed
     *
     * @return Returns the enablePruning.
     */
    @Override
    public boolean isPruningEnabled() {
        return _isEnablePruning;
    }

    /**
     * Learning tables's schema name.
     *
     * @return Returns the schemaName.
     */
    @Override
    public String getSchemaName() {
        ConfigurationManager configurationManager = ConfigurationManager
            .getInstance();
        DataSourceConfig dataSourceConfig = configurationManager
            .getRuntimeBean().getLearningTablesDataSource();
        return dataSourceConfig.getSchema();
    }

    /**
     * Return the attributes that Learning can use for tracking
     * purposes.
     *
     * @return This is the set of all Learning attributes
     */
    @Override
    public List<ILearningAttribute> getAllLearningAttributesForTracking() {
        // The internal list itself is returned, not a copy; it holds the global attributes plus
        // the IC attributes that are not duplicates of each other.
        return _allAttributesForTracking;
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append(super.toString());
    	sb.append("[ LearningConfig [ ");
    	sb.append(" recencyWeightingFactor:");
    	sb.append(_recencyWeightingFactor);
    	sb.append(" _recencyWeightingPeriod:");
    	sb.append(_recencyWeightingPeriod);
    	sb.append(" percentRandom");
    	sb.append(_percentRandom);
    	sb.append(" _minPresentCountThreshold");
    	sb.append(_minPresentCountThreshold);
    	sb.append(" _otherAttributeValue");
    	sb.append(_otherAttributeValue);
    	sb.append(" _isEnablePruning");
    	sb.append(_isEnablePruning);
    	sb.append(" _maxAttributeValues");
    	sb.append(_maxAttributeValues);
    	sb.append(" _maxAttributeNames");
    	sb.append(_maxAttributeNames);
    	sb.append(" _confidenceLevel");
    	sb.append(_confidenceLevel);
    	sb.append(" _globallyConfiguredLearningAttributes [");
    	for (ILearningAttribute attr : _globallyConfiguredLearningAttributes) {
    		sb.append(attr);
    	}
    	sb.append("]");
    	sb.append(" _allAttributesForTracking [");
    	for (ILearningAttribute attr : _allAttributesForTracking) {
    		sb.append(attr);
    	}
    	sb.append("]");
    	sb.append("]");
    	
    	return sb.toString();
    }

	@Override
	public String getOfferTieBreakMethod() {
		return _osb.getOfferTieBreakMethod();
	}
}
