package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.LearningException;
import com.pridaria.interact.treatment.optimization.v2.ILearning;
import com.pridaria.interact.treatment.optimization.v2.ILearningAlgorithmManager;
import com.pridaria.interact.treatment.optimization.v2.ILearningDataManager;
import com.pridaria.interact.treatment.optimization.v2.ILearningHistoricalData;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

/**
 * Learning entry point that hands work to the injected managers; subclasses supply the rest of
 * ILearning.
 */
public abstract class NaiveBayesImpl implements ILearning{
	private final InteractLogger logger = InteractLogger.getLogger(NaiveBayesImpl.class);

	@Resource(name="learningDataManager")
	protected ILearningDataManager dataManager;
	@Resource(name="learningAlgorithmManager")
	protected ILearningAlgorithmManager algorithmManager;
	@Resource
	protected LearningConfigurationManager learningConfigManager;

	@Resource
	protected LearningAttributeValueManager attributeValueManager;

	@Resource
	protected LearningCacheManager learningCacheManager;
	
	protected NaiveBayesImpl() {
		
	}
		
	/**
	 * This method initializes any internal state required by the learning library.
	 * @param config Learning config details
	 */
	@Override
	public void initialize(ILearningConfig config, boolean debug) throws LearningException {
		logger.debug("Calling LearningService.initialize");
		
		// The cache manager is set up first, so the managers after it can use its state; keep this
		// order.
		learningCacheManager.initialize(config);
		attributeValueManager.initialize(config);
		learningConfigManager.initialize();		
		dataManager.initialize();
		
		logger.debug("Calling LearningService.initialize completed.");
	}
	

	/**
	 * This method re-initializes any internal state required by the learning library.
	 * @param config Learning config details
	 */
	@Override
	public void reinitialize(ILearningConfig config, boolean debug) throws LearningException {
		logger.debug("Calling LearningService.reinitialize");
		
		learningCacheManager.reinitialize(config);
		attributeValueManager.reinitialize(config);
		learningConfigManager.reinitialize();
		dataManager.reinitialize();
		
		logger.debug("Calling LearningService.reinitialize completed.");
	}
	

	/**
	 * This method releases any internal resources held by the learning library.
	 */		
	@Override
	public void shutdown(ILearningConfig config, boolean debug) throws LearningException {
		// Only the data and attribute value managers are shut down here; the cache and
		// configuration managers are left as they are.
		dataManager.shutdown();
		attributeValueManager.shutdown();
	}

	
	/**
	 * This method is used to recompute the score for every offer in the provided list
	 * and re-rank the offers accordingly.
	 * @param recList List of offers from default selection method
	 * @param clientArgs client arguments
	 * @param session InteractSession
	 * @param debug Set to false in general. True if need to print debugging statements.
	 * @return List of re-ranked offers
	 */	
	@Override
	public List<ITreatment> optimizeRecommendList(List<ITreatment> recList,
			IClientArgs clientArgs, IInteractSession session, boolean debug) throws LearningException {
		// Starts from the static attributes, then adds the attributes of every treatment whose
		// learning is on and that has a model.
		Set<String> learningAttributes = attributeValueManager.getStaticLearningAttributes();
		for (ITreatment trmt : recList) {
			if (LearningMode.LearningOn.equals(trmt.getLearningMode()) && trmt.getLearningModel() != null ) {
				Set<String> attributesForTrmt = trmt.getLearningModel().getAttributes();
				// addAll writes into the set returned by getStaticLearningAttributes, so that
				// returned set is modified in place.
				learningAttributes.addAll(attributesForTrmt);
			}
		}
		// Attribute values are fetched once for the combined set and shared by every treatment in
		// the list.
		Map<String, Object> learningAttributeValues = attributeValueManager.getLearningAttributeMapToCompute(session, learningAttributes);

		return algorithmManager.optimizeRecommendList(learningConfigManager.getHistoricalLearningData(), recList, clientArgs, learningAttributeValues, debug);
	}

	
	/**
	 * This method is responsible for logging learning events. For the provided 
	 * offer being shown in context of a customer and session, the event details (i.e. present/accept) 
	 * are added to the learning configuration manager.
	 * @param context The attribute movement context whether present or accept
	 * @param offer The offer being shown
	 * @param session InteractSession
	 */	
	@Override
	public void logEvent(ILearningContext context, IOffer offer,
			IClientArgs clientArgs, IInteractSession session, boolean debug) throws LearningException {
		if (logger.isDebugEnabled()) {
			logger.debug("Log learning event for offer " + offer.getOfferCode() + " with context " + context.getLearningContext());
		}
		
		Map<String, Object> learningAttributes = attributeValueManager.getLearningAttributeMapToLogEvent(session, offer.getOfferId(), context.getLearningContext());
		// context 1 is a present event, context 2 is an accept event
		learningConfigManager.addEvent(offer.getOfferId(), learningAttributes, 1 == context.getLearningContext(), 2 == context.getLearningContext(), debug);
	}
	
	public static List<ITreatment> removeDuplicateOffersAndSetSelectionMethod(List<ITreatment> treatments, Integer selectionMethod){
		return LearningAlgorithmManager.removeDuplicateOffersAndSetSelectionMethod(treatments, selectionMethod);
	}
	
	public List<Double> getOfferAcceptanceProbability(List<ITreatment> treatments, IInteractSession session) {
		return algorithmManager.computeOfferAcceptanceProbability(treatments,
				learningConfigManager.getHistoricalLearningData(),
				getLearningAttributeMap(session));
	}
	
	public List<Double> getAdjustedOfferAcceptanceProbability(List<ITreatment> treatments, List<Double> acceptProbabilities, IInteractSession session) {
		return algorithmManager.getOfferWeights(treatments,
				acceptProbabilities,
				learningConfigManager.getHistoricalLearningData(), 
				getLearningAttributeMap(session));
	}
	/**
	 * Combines the treatments with the probabilities, usually those from the two methods above,
	 * into final scores.
	 */
	public List<Double> getFinalScore(List<ITreatment> treatments, List<Double> acceptProbabilities) {
		return algorithmManager.computeScore(treatments, acceptProbabilities);
	}
	
	public static List<ITreatment> rankOffers(List<ITreatment> treatments, List<Double> scores){
		// Uses tie-break method 1 when no method is given.
		return LearningAlgorithmManager.rankOffers(treatments, scores, 1);
	}

	public static List<ITreatment> rankOffers(List<ITreatment> treatments, List<Double> scores, int offerTieBreakMethod){
		return LearningAlgorithmManager.rankOffers(treatments, scores, offerTieBreakMethod);
	}


	/**
	 * Returns a map containing the known contact attributes of the customer. This would be
	 * used for computation while re-ranking the recommended list.
	 */	
	public Map<String, Object> getLearningAttributeMap(IInteractSession session) {
		// Unlike optimizeRecommendList, this uses no attribute set, so treatment-specific
		// attributes are not added here.
		return attributeValueManager.getLearningAttributeMapToCompute(session);
	}
	/**
	 * Returns the ILearningHistoricalData instance that can be used to query the definition of learning
	 * attribute.
	 */
	public ILearningHistoricalData getHistoricalData(){
		return this.learningConfigManager.getHistoricalLearningData();
	}

}
