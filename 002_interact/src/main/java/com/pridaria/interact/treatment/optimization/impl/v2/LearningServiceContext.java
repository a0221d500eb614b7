/*
 * Sets up learning aggregation when Spring hands over the application context. It keeps the
 * context, picks the aggregator bean named "aggregatorV" followed by the configured learning
 * version, attaches it to the aggregationWorker bean, and registers the aggregator's monitoring
 * MBean when there is one. Version 1 combined with sample method v2 only logs a warning, and the
 * lookup goes ahead unchanged.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringService;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Get ApplicationContext of LearningService IOC, set /pass reference to other objects in LearningService.
 */

@Component("learningContext")
public class LearningServiceContext implements ApplicationContextAware {
	
	//	Initialize logger
	private static final InteractLogger _logger = InteractLogger.getLogger(LearningServiceContext.class);
	
    public static final String SAMPLE_METHODE_V1 = "v1";
    
    public static final String SAMPLE_METHODE_V2 = "v2";
    
    public static final String VERSION_1 = "1";
    
    public static final String VERSION_2 = "2";
	
	private ApplicationContext appContext;

	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		
		this.appContext = context;
		
		//get aggregation method
		String version = ConfigurationManager.getInstance().getLearningBean().getVersion();
		String sampleMethod = ConfigurationManager.getInstance().getLearningBean().getSampleMethod();
		// The version is used untrimmed here, unlike in the check below; for example, version "2"
		// gives the bean name aggregatorV2.
		String beanName = "aggregatorV" + version;
		
		if(version != null && version.trim().equalsIgnoreCase(VERSION_1) && sampleMethod != null && sampleMethod.trim().equalsIgnoreCase( SAMPLE_METHODE_V2)) {
			_logger.warn("Sampling method " + SAMPLE_METHODE_V2 + " is not supported with aggregator v1, sampling method " + SAMPLE_METHODE_V1  + " will be used instead.");
		}
		
		// If no bean has the built name, getBean throws and the exception propagates out of this
		// callback.
		LearningAggregatorThread aggregationWorker = (LearningAggregatorThread) context.getBean("aggregationWorker");
		AbstractLearningAggregator aggregator = (AbstractLearningAggregator) context.getBean(beanName);
		
		aggregationWorker.setAggregator(aggregator);
		
		// Only MonitoringException is caught, so a failed registration is logged while the
		// aggregator stays attached to the worker.
		try {
			//register aggregator MBean
			LearningAggregation mbean = aggregator.getMBean();
			
			if(mbean != null) {
				mbean.setAggregator(aggregator.getClass().getSimpleName());
				MonitoringService.getInstance().register(mbean);
				_logger.info("Registered learning aggregation MBean "  + mbean.getClass().getName());
			}
		} catch (MonitoringException e) {
			_logger.error("Error registering "   + aggregator.getClass().getName() + " for JMX moniroting");
		}
		
        _logger.info("Using learning aggregation "  + aggregator.getClass().getName());
	}

	/**
	 * @return the appContext
	 */
	public ApplicationContext getAppContext() {
		return appContext;
	}

}
