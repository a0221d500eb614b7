package com.pridaria.interact.treatment.optimization;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepInteractLearningConfig;
import com.pridaria.Campaign.interact.deployment.model.DepLearningModel;
import com.pridaria.Campaign.interact.deployment.model.DepLearningModelAttribute;
import com.pridaria.interact.api.ServiceAPIMonitorObject;
import com.pridaria.interact.configuration.ConfigChangeArea;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.DynamicConfigChangeListener;
import com.pridaria.interact.configuration.bean.OfferServingBean;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.PerformanceMeasurementEntry;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.CandidateList;
import com.pridaria.interact.treatment.TreatmentManager;
import com.pridaria.interact.treatment.optimization.impl.v2.LearningServiceFactory;
import com.pridaria.interact.treatment.optimization.v2.ILearning;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * This class is responsible for initializing, reinitializing, and shutting down the learning optimization process;
 * and also invoking the update logic for learning at the time to update contact/accept and get the next set of offers
 * to serve.
 * 
 */
public class OptimizerManager implements DynamicConfigChangeListener {

	// == Global data
	// ==================================================================================================
	private static OptimizerManager _manager = new OptimizerManager();
	private static OptimizerManager _testImpl = null;
	private static InteractLogger _logger = InteractLogger.getLogger(OptimizerManager.class);
	protected static final int VERSION_1 = 1;
	protected static final int VERSION_2 = 2;
	protected static final String NAME_OF_VERS1_INTERFACE = "com.pridaria.interact.treatment.optimization.IOptimizer";
	protected static final String NAME_OF_VERS2_INTERFACE = "com.pridaria.interact.treatment.optimization.v2.ILearning";
	protected static int LATEST_VERSION = 2;
	private static OptimizerInstanceInfo _currentOptimizerInstanceInfo;

	// == Constructors
	// =========================================================================================================
	
	/**
	 * Construct a new instance of OptimizerManager
	 */
	protected OptimizerManager() {
	}

	public class OptimizerInstanceInfo {
		private Object _object;
		private int _version;

		public OptimizerInstanceInfo(Object object, int version) {
			_object = object;
			_version = version;
		}

		public Object getObject() {
			return _object;
		}

		public int getVersion() {
			return _version;
		}
	}

	// == Supporting private data
	private static Random random = new Random();
	private static AtomicBoolean reinitMod = new AtomicBoolean(false);

	// == PUBLIC METHODS
	// ==================================================================================================
	
	/**
	 * get the instance of this class
	 * 
	 * @return instance of this class
	 */
	public static OptimizerManager getInstance() {
		if (_testImpl != null) {
			return _testImpl;
		}

		return _manager;
	}

	/**
	 * Initialize the class for unit testing a mocked impl
	 * 
	 * @param testImpl
	 *            the mocked impl
	 */
	public static void initializeUnitTestMode(OptimizerManager testImpl) {
		_testImpl = testImpl;
	}

	/**
	 * Initialize the learning optimization process
	 * 
	 * @throws SystemException
	 */
	public synchronized static void initialize() throws SystemException {

		_logger.info("calling OptimizerManager.initialize");
		reinitMod.set(false);

		// initialize OptimizerFactory to get implementor of either V1 interface or V2 interface
		Object optimizer = OptimizerFactory.getOptimizerImpl();

		// get the version of the learning interface
		int version = getVersionOfInterfaceImplemented(optimizer);

		_logger.info("OfferServing Optimization Type: "
				+ ConfigurationManager.getInstance().getOfferServingBean().getOptimizationType());

		// OptimizerInstanceInfo is a non-static inner class, so it needs an enclosing instance,
		// and a throwaway OptimizerManager provides one. The holder is static, so every
		// getInstance() result shares the optimizer chosen here.
		_currentOptimizerInstanceInfo = (new OptimizerManager()).new OptimizerInstanceInfo(optimizer, version);

		// if it's V1, initialize with the external learning parameters from the configuration.
		if (_currentOptimizerInstanceInfo.getVersion() == VERSION_1) {
			try {
				((IOptimizer) optimizer).initialize(ConfigurationManager.getInstance().getOfferServingBean()
						.getExternalLearning().getParameters());
			} catch (com.pridaria.interact.treatment.optimization.OptimizerException e) {
				throw new SystemException(InteractErrorCode.LEARNING_OPTIMIZER_FAILED_TO_INIT, null, e);
			}
		} else if (null != DeploymentCacheManager.getInstance()
				&& null != DeploymentCacheManager.getInstance().getLearningConfig()) {
			try {
				LearningConfig learningConfig = getLearningConfig(DeploymentCacheManager.getInstance(),
						ConfigurationManager.getInstance().getOfferServingBean());

				// The marketer-score and random-select impls are only prepared when learning is
				// enabled. getRecommendedList still calls them for observation mode, for
				// non-learning lists and for random selection.
				if (isAnyTypeOfLearningEnabled()) {
					// when learning is ON we always have two impls available -- one for marketer score only and one for
					// learning
					OptimizerFactory.getDefaultNonLearningOptimizer().initialize(learningConfig,
							_logger.isDebugEnabled());
					// and we have random select implementation
					OptimizerFactory.getRandomlySelectImpl().initialize(learningConfig, _logger.isDebugEnabled());
				}
				// initialize the external or built in Optimizer.
				((ILearning) optimizer).initialize(learningConfig, _logger.isDebugEnabled());
			} catch (LearningException e) {
				throw new SystemException(InteractErrorCode.LEARNING_OPTIMIZER_FAILED_TO_INIT, null, e);
			}
		}
	}

	/**
	 * Reinitialize the learning optimization process. This case is used
	 * exclusively when a deployment happens with only configuration/environment
	 * changes.
	 * 
	 * @param dcm
	 * @throws SystemException
	 */
	public synchronized static void reinitialize(DeploymentCacheManager dcm) throws SystemException {
		// only reinitialize if we're running an optimizer that implements ILearning
		if (_currentOptimizerInstanceInfo.getVersion() != VERSION_1) {
			try {
				LearningConfig learningConfig = getLearningConfig(DeploymentCacheManager.getInstance(),
						ConfigurationManager.getInstance().getOfferServingBean());
				// when learning is ON we always have two impl available -- one
				// for
				// marketer score only and one for learning
				if (isAnyTypeOfLearningEnabled()) {
					OptimizerFactory.getDefaultNonLearningOptimizer().reinitialize(learningConfig,
							_logger.isDebugEnabled());
					// and we have random select implementation to use
					OptimizerFactory.getRandomlySelectImpl().reinitialize(learningConfig, _logger.isDebugEnabled());
				}

				// external or built in Optimizer.
				((ILearning) _currentOptimizerInstanceInfo.getObject()).reinitialize(learningConfig,
						_logger.isDebugEnabled());
			} catch (LearningException e) {
				throw new SystemException(InteractErrorCode.LEARNING_OPTIMIZER_FAILED_TO_INIT, null, e);
			}
		}
	}

	/**
	 * Shutdown the learning optimization process
	 * 
	 * @throws SystemException
	 */
	public synchronized static void shutdown() throws SystemException {
		_logger.info("calling OptimizerManager.shutdown");
		if (_currentOptimizerInstanceInfo.getVersion() == VERSION_1) {
			((IOptimizer) _currentOptimizerInstanceInfo.getObject()).shutdown(ConfigurationManager.getInstance()
					.getOfferServingBean().getExternalLearning().getParameters());
		} else {
			try {
				((ILearning) _currentOptimizerInstanceInfo.getObject()).shutdown(
						getLearningConfig(DeploymentCacheManager.getInstance(), ConfigurationManager.getInstance()
								.getOfferServingBean()), _logger.isDebugEnabled());
			} catch (LearningException e) {
				throw new SystemException(InteractErrorCode.LEARNING_OPTIMIZER_FAILED_TO_SHUT_DOWN_PROPERLY, null, e);
			}
		}
	}

	/**
	 * Get an optimized list of no more than numberRequested offers from a list of available
	 * offers.
	 * 
	 * @param numberRequested
	 *            the total number of offers wanted. An implementation SHOULD
	 *            consider whether it has enough offers to satisfy the request
	 *            before it completes. This might include whether rules may have
	 *            suppressed certain answers or if there have not been enough
	 *            offers available from the candidate list to satisfy the
	 *            request.
	 * @param candidateList
	 *            is the list of available offers
	 * @param session
	 *            - the InteractSession
	 * @return the list of optimized offers
	 */

	public List<com.pridaria.interact.treatment.optimization.v2.ITreatment> getRecommendedList(int numberRequested,
			CandidateList candidateList, InteractSession session) throws SystemException {
		List<com.pridaria.interact.treatment.optimization.v2.ITreatment> result;

		// first check if to decide if going to random selection
		if (isTimeToRandomlySelect(candidateList.getPercentRandom())) {
			ClientArgs clientArgs = new ClientArgs();
			// Slot 1 of ClientArgs carries the number of offers requested. The same slot is used
			// on the V2 path below.
			clientArgs.setValue(1, numberRequested);
			try {
				result = OptimizerFactory.getRandomlySelectImpl().optimizeRecommendList(
						candidateList.getAllTreatments(), clientArgs, session, _logger.isDebugEnabled());

				OptimizerStats.getInstance().increaseRandomCalls();
			} catch (LearningException le) {
				throw new SystemException(InteractErrorCode.RANDOM_LEARNING_IMPL_FAILED_TO_RECOMMEND_OFFERS);
			}
		} else
		// not time to randomly select, do regular optimization
		if (_currentOptimizerInstanceInfo.getVersion() == VERSION_1) {
			List<com.pridaria.interact.treatment.optimization.v2.ITreatment> treatmentList = candidateList
					.getAllTreatments();
			// V1 optimizers take the old ITreatment type. Each candidate is cast across, which
			// relies on the treatments implementing both interfaces; otherwise a
			// ClassCastException is thrown.
			List<ITreatment> oldInterface = new ArrayList<ITreatment>();
			for (com.pridaria.interact.treatment.optimization.v2.ITreatment t : treatmentList) {
				oldInterface.add((ITreatment) t);
			}
			oldInterface = ((IOptimizer) _currentOptimizerInstanceInfo.getObject()).optimizeRecommendList(
					numberRequested, oldInterface, session.getSessionData());
			result = new ArrayList<com.pridaria.interact.treatment.optimization.v2.ITreatment>();
			OptimizerStats.getInstance().increaseNonRandomCalls();
			for (ITreatment t : oldInterface) {
				result.add((com.pridaria.interact.treatment.optimization.v2.ITreatment) t);
			}
		} else {
			// build the client args with the number of offers requested
			ClientArgs clientArgs = new ClientArgs();
			clientArgs.setValue(1, numberRequested);

			try {
				if (isObservationModeOnlyEnabled()) {
					// observation mode: rank by marketer score only
					_logger.debug("ObservationMode On: use marketer score and not learning");
					result = OptimizerFactory.getDefaultNonLearningOptimizer().optimizeRecommendList(
							candidateList.getAllTreatments(), clientArgs, session, _logger.isDebugEnabled());
				} else {
					long ts0 = System.currentTimeMillis();
					// A list that mixes learning and non-learning treatments is resolved by the
					// candidate list's rule-group resolution type. Otherwise the learner is used
					// only if at least one learning treatment exists.
					if (candidateList.isLearningModeSettingMixed()) {
						result = processIntermixedCandidates(candidateList, session, clientArgs);
					} else {
						if (candidateList.getLearningTreatments().size() > 0) {
							_logger.debug("Using builtin/external learning to optimize candidate list");
							result = ((ILearning) _currentOptimizerInstanceInfo.getObject()).optimizeRecommendList(
									candidateList.getAllTreatments(), clientArgs, session, _logger.isDebugEnabled());
						} else {
							_logger.debug("Using marketer score only to optimize candidate list");
							// there were no learning treatments in the list
							result = OptimizerFactory.getDefaultNonLearningOptimizer().optimizeRecommendList(
									candidateList.getAllTreatments(), clientArgs, session, _logger.isDebugEnabled());
						}
					}
					long ts1 = System.currentTimeMillis();
					// Only the V2 optimisation time is measured. Observation mode and random
					// selection are not counted under this entry.
					ServiceAPIMonitorObject.increaseMeasurementWithDuration(
							PerformanceMeasurementEntry.OptimizeWithLatestImplementation, (ts1 - ts0));
				}
				OptimizerStats.getInstance().increaseNonRandomCalls();
			} catch (LearningException le) {
				throw new SystemException(InteractErrorCode.LEARNING_OPTIMIZER_FAILED_TO_RECOMMEND_OFFERS);
			}
		}
		return result;
	}

	/**
	 * Handle the scenarios where there's at least one offer that should not be
	 * built-in/external learning optimizer. If more that one offer exists with
	 * heuristic model(s) then it's up to the optimizers what the relative order
	 * of those offers is.
	 * 
	 * @param candidateList
	 * @param session
	 * @param clientArgs
	 * @return the optimized list of treatments
	 * @throws LearningException
	 * @throws SystemException
	 */
	protected List<com.pridaria.interact.treatment.optimization.v2.ITreatment> processIntermixedCandidates(
			CandidateList candidateList, InteractSession session, ClientArgs clientArgs) throws SystemException,
			LearningException {
		// Types 2 and 4 put non-learning results first, and types 3 and 5 put learning results
		// first. Types 4 and 5 also drop later entries whose offer code already appears earlier.
		// Both optimizers get the same clientArgs, so the merged list can hold up to twice the
		// number requested.
		switch (candidateList.getRuleGroupResolutionType()) {
		case 1:
			// resolve by the learning setting at the zone level
			if (candidateList.isLearningEnabledForTheZone()) {
				_logger.debug("Intermixing candidate list based on learning setting at the zone level");
				return ((ILearning) _currentOptimizerInstanceInfo.getObject()).optimizeRecommendList(
						candidateList.getAllTreatmentsModifiedWithZoneLevelLearning(), clientArgs, session,
						_logger.isDebugEnabled());
			} else {
				_logger.debug("Intermixing candidate list based on marketer score (no learning)");
				// no learning at the zone so treat everything as it had MKS as cell
				// level setting
				return OptimizerFactory.getDefaultNonLearningOptimizer().optimizeRecommendList(
						candidateList.getAllTreatmentsModifiedWithNoLearning(), clientArgs, session,
						_logger.isDebugEnabled());
			}
		case 2:
			_logger.debug("prioritizing non-learning offers ahead of learning offers");
			List<com.pridaria.interact.treatment.optimization.v2.ITreatment> result = ((ILearning) _currentOptimizerInstanceInfo
					.getObject()).optimizeRecommendList(candidateList.getLearningTreatments(), clientArgs, session,
					_logger.isDebugEnabled());
			List<com.pridaria.interact.treatment.optimization.v2.ITreatment> result2 = OptimizerFactory
					.getDefaultNonLearningOptimizer().optimizeRecommendList(candidateList.getNonLearningTreatments(),
							clientArgs, session, _logger.isDebugEnabled());
			// The non-learning results go first and the learning results are appended after them,
			// with duplicates kept.
			return mergeLists(result2, result, false);
		case 3:
			_logger.debug("prioritizing learning offers ahead of non-learning offers");
			result = ((ILearning) _currentOptimizerInstanceInfo.getObject()).optimizeRecommendList(
					candidateList.getLearningTreatments(), clientArgs, session, _logger.isDebugEnabled());
			result2 = OptimizerFactory.getDefaultNonLearningOptimizer().optimizeRecommendList(
					candidateList.getNonLearningTreatments(), clientArgs, session, _logger.isDebugEnabled());
			return mergeLists(result, result2, false);
		case 4:
			_logger.debug("prioritizing non-learning offers ahead of learning offers and dedupe");
			result = ((ILearning) _currentOptimizerInstanceInfo.getObject()).optimizeRecommendList(
					candidateList.getLearningTreatments(), clientArgs, session, _logger.isDebugEnabled());
			result2 = OptimizerFactory.getDefaultNonLearningOptimizer().optimizeRecommendList(
					candidateList.getNonLearningTreatments(), clientArgs, session, _logger.isDebugEnabled());
			return mergeLists(result2, result, true);
		case 5:
			_logger.debug("prioritizing learning offers ahead of non-learning offers and dedupe");
			result = ((ILearning) _currentOptimizerInstanceInfo.getObject()).optimizeRecommendList(
					candidateList.getLearningTreatments(), clientArgs, session, _logger.isDebugEnabled());
			result2 = OptimizerFactory.getDefaultNonLearningOptimizer().optimizeRecommendList(
					candidateList.getNonLearningTreatments(), clientArgs, session, _logger.isDebugEnabled());
			return mergeLists(result, result2, true);
		}

		// should never get here as all possible values have a case that should
		// have a return
		throw new SystemException(InteractErrorCode.LEARNING_OPTIMIZER_FAILED_TO_RECOMMEND_OFFERS, null, null,
				"Unrecognized RuleGroupResolutionType:" + candidateList.getRuleGroupResolutionType());
	}

	/**
	 * merge the 2 lists
	 * 
	 * @param firstList
	 *            put at the front
	 * @param secondList
	 *            appended to the end of the first list
	 * @param dedupe
	 *            if true, remove any duplicates in the second list where the
	 *            offer matches one in the first list
	 * @return merged list
	 */
	protected static List<com.pridaria.interact.treatment.optimization.v2.ITreatment> mergeLists(
			List<com.pridaria.interact.treatment.optimization.v2.ITreatment> firstList,
			List<com.pridaria.interact.treatment.optimization.v2.ITreatment> secondList, boolean dedupe) {
		long ts0 = System.currentTimeMillis();
		List<com.pridaria.interact.treatment.optimization.v2.ITreatment> result = new ArrayList<com.pridaria.interact.treatment.optimization.v2.ITreatment>();
		// when the first list is empty, just return the second list
		if (null == firstList || firstList.isEmpty()) {
			result.addAll(secondList);
			return result;
		}

		result.addAll(firstList);
		// Duplicates are judged by offer code and not by treatment identity, and only against the
		// first list. Duplicates inside the second list itself are kept.
		Set<IOfferCode> offerCodes = new HashSet<IOfferCode>();

		for (com.pridaria.interact.treatment.optimization.v2.ITreatment treatment : firstList) {
			offerCodes.add(treatment.getOffer().getOfferCode());
		}
		if (secondList != null) {
			for (com.pridaria.interact.treatment.optimization.v2.ITreatment treatment : secondList) {
				if (dedupe && offerCodes.contains(treatment.getOffer().getOfferCode())) {
					// skip if it's already exist in the list (dedupe).
					continue;
				}
				result.add(treatment);
			}
		}
		long ts1 = System.currentTimeMillis();
		com.pridaria.interact.api.ServiceAPIMonitorObject.increaseMeasurementWithDuration(
				PerformanceMeasurementEntry.OptimizeMergeLists, (ts1 - ts0));
		return result;
	}

	/**
	 * 
	 * <p>
	 * This method will be called after Treatment has been delivered (Offer has been accepted) or during
	 * returnContactFeedback.
	 * </p>
	 * 
	 * @param learningContext
	 *            representing the type of event Accept, Contact, etc.
	 * @param offer
	 *            the Offer that has been delivered
	 * @param session
	 *            an SPI session that represents a customer session.
	 * @param debug
	 *            debug flag
	 */
	public void logEvent(ILearningContext learningContext, IOffer offer, IInteractSession session, boolean debug)
			throws SystemException {
		if (_currentOptimizerInstanceInfo.getVersion() == VERSION_1) {
			// For V1, context 1 records a contact and context 2 records an accept. Any other
			// context is ignored without notice.
			if (learningContext.getLearningContext() == 1) {
				((IOptimizer) _currentOptimizerInstanceInfo.getObject()).addContact(offer.getOfferId(),
						session.getSessionData(), _logger.isDebugEnabled());
			} else if (learningContext.getLearningContext() == 2) {
				((IOptimizer) _currentOptimizerInstanceInfo.getObject()).addAccept(offer.getOfferId(),
						session.getSessionData(), _logger.isDebugEnabled());
			}
		} else {
			try {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Log learning event for offer " + offer.getOfferCode() + " with context "
							+ learningContext.getLearningContext() + " with optimizer "
							+ _currentOptimizerInstanceInfo.getObject().getClass().getName());
				}
				((ILearning) _currentOptimizerInstanceInfo.getObject()).logEvent(learningContext, offer,
						new ClientArgs(), session, _logger.isDebugEnabled());

			} catch (LearningException le) {
				// A failure while logging an event is reported with the recommend-offers error
				// code, not an error code specific to event logging.
				throw new SystemException(InteractErrorCode.LEARNING_OPTIMIZER_FAILED_TO_RECOMMEND_OFFERS);
			}
		}
	}

	protected static int getVersionOfInterfaceImplemented(Object optimizer) throws SystemException {
		if (null == optimizer) {
			// this should never happen
			throw new SystemException(InteractErrorCode.UNKNOWN_LEARNING_INTERFACE_IMPLEMENTED);
		}

		// Only interfaces declared directly on the concrete class are checked. An optimizer that
		// gets IOptimizer or ILearning through a superclass or a subinterface is rejected as
		// unknown. The first match wins, so a class that implements both is treated as V1.
		Class<?>[] interfacesImplemented = optimizer.getClass().getInterfaces();
		for (Class<?> clazz : interfacesImplemented) {
			if (NAME_OF_VERS1_INTERFACE.equals(clazz.getName())) {
				return VERSION_1;
			} else if (NAME_OF_VERS2_INTERFACE.equals(clazz.getName())) {
				return VERSION_2;
			}
		}
		// can't match it to any interface we know about so throw an exception
		throw new SystemException(InteractErrorCode.UNKNOWN_LEARNING_INTERFACE_IMPLEMENTED);
	}

	protected static LearningConfig getLearningConfig(DeploymentCacheManager dcm, OfferServingBean configBean) {
		// The learning config is merged with the set of enabled learning-model attribute names
		// from every interactive channel in the deployment cache.
		// Before any global data is deployed there are no deployed learning settings; an empty set stands in.
		DepInteractLearningConfig dlp = dcm.getLearningConfig();
		LearningConfig result = new LearningConfig(dlp != null ? dlp : new DepInteractLearningConfig(), configBean, getAllAttributesAcrossICs());
		_logger.info(String.valueOf(result));
		return result;
	}

	// true unless the optimization type is NoLearning
	protected static boolean isAnyTypeOfLearningEnabled() {
		String optType = ConfigurationManager.getInstance().getOfferServingBean().getOptimizationType();
		// The comparison ignores case. Any other value, including null, counts as learning
		// enabled.
		if ("NoLearning".equalsIgnoreCase(optType)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * it is possible that optimization is set of built-in or external learning but that the mode of observation is set
	 * and therefore the built-in/external learning should not be used to optimize the offer list. This is a global
	 * setting.
	 * 
	 * @return true if this setting exists and is set true
	 */
	protected static boolean isObservationModeOnlyEnabled() {
		String optType = ConfigurationManager.getInstance().getOfferServingBean().getOptimizationType();
		// Observation mode is only honoured for built-in and external learning. Every other
		// optimization type returns false.
		if ("BuiltInLearning".equalsIgnoreCase(optType)) {
			return ConfigurationManager.getInstance().getOfferServingBean().getBuiltInLearning()
					.isEnableObservationModeOnly();
		} else if ("ExternalLearning".equalsIgnoreCase(optType)) {
			return ConfigurationManager.getInstance().getOfferServingBean().getExternalLearning()
					.isEnableObservationModeOnly();
		}

		return false;
	}

	protected static boolean isTimeToRandomlySelect(Float percentRandomThreshhold) {
		int threshhold = 0;
		// first get the percent random for the zone (candidate list) which
		// overrides the global setting, if it exists
		if (null != percentRandomThreshhold) {
			// The zone value wins even when it is 0, so a zone set to 0 turns random selection off
			// whatever the global setting is. intValue() truncates, so 12.9 becomes 12 and any
			// value below 1 means never.
			threshhold = percentRandomThreshhold.intValue();
		} else {
			// there was not a percentRandom setting for the zone, get the global deployment
			// level one, from the config value if it exists
			DepInteractLearningConfig globalConfig = DeploymentCacheManager.getInstance().getLearningConfig();
			Integer globalThreshhold = null != globalConfig ? globalConfig.getPercentRandomSelection() : null;
			if (null != globalThreshhold) {
				threshhold = globalThreshhold.intValue();
			}
		}

		if (threshhold > 0) {
			// With randInteger() in 1..100, "<= threshhold" fires threshhold times in 100. For
			// example, 10 selects random on about 10% of calls, and 100 or more selects it on
			// every call.
			if (randInteger() <= threshhold) {
				_logger.debug("Optimizer will be random selection");
				return true;
			}
		}

		_logger.debug("Optimizer will not be random selection");
		return false;
	}

	/**
	 * generate a random number from 1 to 100
	 * 
	 * @return a random number from 1 to 100
	 */
	protected static int randInteger() {
		int start = 1;
		int end = 100;
		// Range is the 100 integers 1..100. nextDouble() is in [0,1), so fraction is 0..99 and
		// adding start gives 1..100. The long arithmetic keeps the width exact even if start and
		// end are moved toward the int limits.
		long range = (long) end - start + 1;
		// compute a fraction of the range, 0 <= frac < range
		long fraction = (long) (range * random.nextDouble());
		int randomNumber = (int) (fraction + start);
		return randomNumber;

	}

	protected static Set<String> getAllAttributesAcrossICs() {
		Set<String> allAttrs = new HashSet<String>();
		Set<Long> ics = DeploymentCacheManager.getInstance().getICIds();
		if (null != ics) {
			for (Long icid : ics) {
				// Each channel is passed to fetchLearningModelAttributes, which dereferences it.
				// That means every id from getICIds() needs a cached channel.
				DepInteractChannel ic = DeploymentCacheManager.getInstance().getInteractiveChannel(icid);
				fetchLearningModelAttributes(ic, allAttrs);
			}
		}
		return allAttrs;
	}

	/**
	 * this method will locate all enabled learning model Attributes that belong to the IC and add them to the set
	 * passed in. The variable is passed in so that attributes can be added from more than one IC.
	 * 
	 * @param ic
	 *            - the InteractiveChannel
	 * @param uniqueLearningModelAttributes
	 *            - set of attribute names, for all learning models that are enabled.
	 */
	protected static void fetchLearningModelAttributes(DepInteractChannel ic,
			Set<String> uniqueLearningModelAttributes) {
		if (null != ic.getLearningModels()) {

			for (DepLearningModel lm : ic.getLearningModels()) {
				if (_logger.isDebugEnabled()) {
					// The model is dereferenced here for logging before the null check below, so a
					// null model throws when debug is enabled.
					_logger.debug("Processing learning model " + lm.getName() + " in IC " + ic.getName()
							+ " - enabled? " + lm.getIsEnabled());
				}
				// Only models with getIsEnabled() above 0 add their attributes. The set removes
				// names that are repeated across models and channels.
				if (null != lm && lm.getIsEnabled() > 0 && null != lm.getLearningModelAttributes()) {
					for (DepLearningModelAttribute lma : lm.getLearningModelAttributes()) {
						if (null != lma) {
							if (_logger.isDebugEnabled()) {
								_logger.debug("Adding attribute " + lma.getName() + " from learning model "
										+ lm.getName() + " in IC " + ic.getName());
							}
							uniqueLearningModelAttributes.add(lma.getName());
						}
					}
				}
			}
		}
	}

	@Override
	public boolean reinitConfigurationChanges(EnumSet<ConfigChangeArea> configurationChangeAreas) {
		boolean result = false;
		try {
			// reinitMod keeps a second overlapping call from running the reinit while one is in
			// progress. That call just skips the work and still returns true. The get and set are
			// two steps, not one compareAndSet, so two threads can both pass the check at the same
			// moment.
			if (configurationChangeAreas != null && !configurationChangeAreas.isEmpty() && !reinitMod.get()) {
				reinitMod.set(true);
				for (ConfigChangeArea configurationChangeArea : configurationChangeAreas) {
					switch (configurationChangeArea) {
					case OFFERSERVING_CONFIG:
						reinitOfferServingConfig();
						break;
					default:
						break;
					}
				}
				reinitMod.set(false);
			}
		} catch (Exception exp) {
			reinitMod.set(false);
			_logger.error("Reinit Configuration Changes for Offer Serving catch exception: " + exp.getMessage());
			// The finally block still runs after this return, so the flag is reset anyway. Callers
			// only see false. The exception itself is logged and not rethrown.
			return result;
		} finally {
			// The flag is cleared on every path, including the error path. Otherwise a single
			// failure would stop later configuration changes from ever reinitialising offer
			// serving.
			reinitMod.set(false);
		}
		result = true;
		return result;
	}

	public void reinitOfferServingConfig() {
		try {
			_logger.info("reinitializing offer serving config ...");

			// first reinit the services:
			ServicesManager.getServicesInstance();
			// The order matters here. Services are refreshed first, then the optimizer factory,
			// then the treatment manager, then this manager. Each later step reads the impls or
			// config that the earlier steps have just rebuilt.
			ServicesManager.reinitializeOfferServing();

			// then reinit OptimizerFactory
			OptimizerFactory.reinitialize();

			// then reinit Treatment Manager for offer servings.
			TreatmentManager.getInstance().reinitializeForOfferServing();

			// then reinit Optimizer Manager for offer servings.
			OptimizerManager.reinitializeForOfferServing();

			// check for the matching learning version and sampling versions
			cehckLearningAndSampleVersionMatch();
			_logger.info("reinitializing offer serving config completed");
		} catch (Exception e) {
			_logger.error("Error reinitializing offer serving config: ", e);
			throw new com.unica.campaign.core.exceptions.SystemException("Error reinitializing offer serving config: ",
					e);
		}
	}

	public synchronized static void reinitializeForOfferServing() throws SystemException {
		Object optimizer = OptimizerFactory.getOptimizerImpl();
		int version = getVersionOfInterfaceImplemented(optimizer);
		// A fresh holder is built from the current factory result, because the optimization type
		// may have changed between V1 and V2 since the last initialize.
		_currentOptimizerInstanceInfo = (new OptimizerManager()).new OptimizerInstanceInfo(optimizer, version);
		// if it's V1, initialize with the external learning parameters from the configuration.
		if (_currentOptimizerInstanceInfo.getVersion() == VERSION_1) {
			try {
				((IOptimizer) optimizer).initialize(ConfigurationManager.getInstance().getOfferServingBean()
						.getExternalLearning().getParameters());
			} catch (com.pridaria.interact.treatment.optimization.OptimizerException e) {
				throw new SystemException(InteractErrorCode.LEARNING_OPTIMIZER_FAILED_TO_INIT, null, e);
			}
		} else {
			try {
				LearningConfig learningConfig = getLearningConfig(DeploymentCacheManager.getInstance(),
						ConfigurationManager.getInstance().getOfferServingBean());
				// when learning is ON we always have two impl available -- one for
				// marketer score only and one for learning
				if (isAnyTypeOfLearningEnabled()) {
					OptimizerFactory.getDefaultNonLearningOptimizer().reinitialize(learningConfig,
							_logger.isDebugEnabled());
					// and we have random select implementation to use
					OptimizerFactory.getRandomlySelectImpl().reinitialize(learningConfig, _logger.isDebugEnabled());
				} else {
					// when learning is OFF, shut down the NaiveBayes implementation
					LearningServiceFactory.getInstance().getNaiveBayesImpl()
							.shutdown(learningConfig, _logger.isDebugEnabled());

				}

				// external or built in Optimizer.
				((ILearning) optimizer).reinitialize(learningConfig, _logger.isDebugEnabled());
			} catch (LearningException e) {
				throw new SystemException(InteractErrorCode.LEARNING_OPTIMIZER_FAILED_TO_INIT, null, e);
			}
		}
	}

	/**
	 * Potential warning if the aggregator version is 1 and the sample version is v2
	 */
	public synchronized static void cehckLearningAndSampleVersionMatch() {
		String version = ConfigurationManager.getInstance().getLearningBean().getVersion();
		String sampleMethod = ConfigurationManager.getInstance().getLearningBean().getSampleMethod();
		// Whitespace and case are ignored on both values. Only the pairing of version 1 with
		// sample method v2 produces the warning, and nothing else is changed here.
		if (version != null && version.trim().equalsIgnoreCase("1") && sampleMethod != null
				&& sampleMethod.trim().equalsIgnoreCase("v2"))

		{
			_logger.warn("Sampling method v2 is not supported with aggregator v1, sampling method v1 will be used instead.");
		}
	}
}
