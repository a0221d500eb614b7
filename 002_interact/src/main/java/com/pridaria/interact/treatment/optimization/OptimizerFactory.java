package com.pridaria.interact.treatment.optimization;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.exceptions.OptimizerFactoryNotInitializedException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.impl.DefaultOptimizerImpl;
import com.pridaria.interact.treatment.optimization.impl.v2.LearningServiceFactory;
import com.pridaria.interact.treatment.optimization.impl.v2.RandomlySelectImpl;
import com.pridaria.interact.treatment.optimization.v2.ILearning;
import com.pridaria.interact.util.PluginUtil;

import java.io.Serializable;

/**
 * Factory that provides the learning optimizer implementation selected by the
 * configured optimization type.
 */
public class OptimizerFactory {

	private static InteractLogger _logger = InteractLogger.getLogger(OptimizerFactory.class);

	/**
	 * Holds either an ILearning or an externally loaded plugin object, hence the Object type. It
	 * is not volatile, so the double-checked lock in getOptimizerImpl relies on that field alone.
	 */
	private static Object _optimizer = null;
	private static ILearning _defaultNonLearningOptimizer = new DefaultOptimizerImpl();
	private static Class<?> _class = null;
	
    // randomly selection implementation
    private static ILearning _ramdomImpl = new RandomlySelectImpl();

	protected final static Object MUTEX = new Object();
	
	
	/**
	 * Method initialize.
	 * Initializes the provider for this factory class.
	 * @throws SystemException
	 */
	protected static void initialize() throws SystemException{

	    String calloutName = null;
	    String className = null;
        
		try {

			// The match on "NoLearning" and "BuiltInLearning" ignores case. Any other value, null
			// included, is treated as external learning.
			final String optType = ConfigurationManager.getInstance()
            .getOfferServingBean().getOptimizationType();

			if ("NoLearning"
					.equalsIgnoreCase(optType)) {
				_optimizer = _defaultNonLearningOptimizer;
			} else if ("BuiltInLearning"
					.equalsIgnoreCase(optType)) {
			    calloutName = "Built-in Learning";
			    _optimizer = LearningServiceFactory.getInstance().getNaiveBayesImpl();
			} else {
				// External Learning
			        calloutName = "External Learning";
				className = ConfigurationManager.getInstance()
				.getOfferServingBean().getExternalLearning()
								.getClassName();
				String classPath = ConfigurationManager.getInstance()
						.getOfferServingBean().getExternalLearning()
						.getClassPath();

				final Class<?> externalOptimizer = PluginUtil.getExternalClass(calloutName, className, classPath);
				
				// Only IllegalAccessException and InstantiationException are wrapped below; any
				// other failure from loading or constructing the class propagates as is.
				_optimizer = externalOptimizer.newInstance();
			}

		} catch (IllegalAccessException e) {
			throw new SystemException(InteractErrorCode.EXTERNAL_PLUGIN_INSTANTIATE_ERROR, new Serializable[]{className, calloutName}, e);
		} catch (InstantiationException e) {
			throw new SystemException(InteractErrorCode.EXTERNAL_PLUGIN_INSTANTIATE_ERROR, new Serializable[]{className, calloutName}, e);
		}

	}


	/**
	 * Method getOptimizerImpl.
	 * Returns the implementation of ILearning interface. The factory will
	 * first determine if it has already created the Object and return it.
	 * If it has not, then it will read ics configuration, figure out if this is
	 * no learning, built in learning or external learing, and construct the
	 * Object and return it. It will also fail if in some case who class 
	 * name cannot be determined.
	 * @return Object - ILearning interface implementation 
	 * @throws SystemException
	 */
	public static Object getOptimizerImpl() throws SystemException{
		
		// The field is checked again inside the lock so that only one thread calls initialize when
		// several find it null at once.
		if (_optimizer == null) {
			synchronized(MUTEX) {
				if (_optimizer == null) {
					initialize();
				}
			}
		}
		
		// Reached if initialize left the optimizer null, for example when the built-in learning
		// factory returns null.
		if (_optimizer==null) {
			throw new OptimizerFactoryNotInitializedException(
					InteractErrorCode.OPTIMIZER_FACTORY_NOT_INITIALIZED);
		} 
		
		return _optimizer;
		
	}

	/**
	 * Return default learning optimizer implementation
	 * @return the non-learning optimizer
	 */
	public static ILearning getDefaultNonLearningOptimizer() {
		return _defaultNonLearningOptimizer;
	}
	
	public static ILearning getRandomlySelectImpl() {
		return _ramdomImpl;
	}
	
	/**
	 * Clears the cached optimizer so that the next call creates it again.
	 */
	public static void resetOptimizerFactory() {
		// Not synchronized with MUTEX; a concurrent getOptimizerImpl may still return the old
		// instance.
		_optimizer = null;
	}
	
    /**
     * Reinitialize the provider for this factory class. It will initialize the
     *  _optimizer member with the optimiser object as specified in 
     *  ics confguration. There can be various possibilities:
     *  - NoLearning
     *  - Learning without plugin (default learning)
     *  - Learning with a plugin.
     * @throws SystemException
     */
    public static void reinitialize() throws SystemException {
    	// This call takes no lock and replaces the optimizer even if one is already set.
    	OptimizerFactory.initialize();
	}
}
