/*
 * Reuses the built-in Naive Bayes learner for event logging and lifecycle calls, but builds its
 * own ranking from that learner's separate steps. Those steps run in sequence: remove duplicate
 * offers, compute acceptance probabilities, turn them into final scores, and rank by those scores.
 * Each step's output feeds the next. Nothing is stored between calls.
 */
package com.pridaria.interact.samples.learning.v2;

import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.LearningException;
import com.pridaria.interact.treatment.optimization.impl.v2.LearningServiceFactory;
import com.pridaria.interact.treatment.optimization.impl.v2.NaiveBayesImpl;
import com.pridaria.interact.treatment.optimization.v2.ILearning;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.List;

/*
 * The purpose of this sample is to show how to leverage the learning logic included with the Interact runtime without having 
 * to re-implement the entire algorithm. This sample returns the output of 3 methods on the naive bayes implementation and 
 * returns the list back in descending order of the highest final score value
 * 
 */
public class ChangeBehaviorOfExistingLearningSample implements ILearning {

	@Override
	public void initialize(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling initialize for ChangeBehaviorOfExistingLearningSample");
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.initialize(config, seg);
	}

	@Override
	public void reinitialize(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling reinitialize for ChangeBehaviorOfExistingLearningSample");
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.reinitialize(config, seg); 
	}

	@Override
	public void logEvent(ILearningContext context, IOffer offer, IClientArgs clientArgs, IInteractSession session, boolean offerChanged) throws LearningException {
		System.out.println("Calling logEvent for ChangeBehaviorOfExistingLearningSample");		
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.logEvent(context, offer, clientArgs, session, offerChanged);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ITreatment> optimizeRecommendList(List<ITreatment> recList, IClientArgs clientArgs, IInteractSession session, boolean offerChanged) throws LearningException {
		System.out.println("Calling optimizeRecommendList for ChangeBehaviorOfExistingLearningSample");
		// The cast is needed because the step methods below are called on NaiveBayesImpl rather
		// than through ILearning. If the factory returned another type, this line would throw
		// ClassCastException.
		NaiveBayesImpl learning = (NaiveBayesImpl)LearningServiceFactory.getInstance().getNaiveBayesImpl();
		// Deduplication and ranking are static on NaiveBayesImpl, while the probability and score
		// steps are instance calls on the learner fetched above.
		List<ITreatment> dedupedList = NaiveBayesImpl.removeDuplicateOffersAndSetSelectionMethod(recList, 3);
		// Probabilities come from dedupedList, not recList, and are passed back with dedupedList
		// in the next two calls, so all three steps must use the same list.
		List<Double> offerProbabilities = learning.getOfferAcceptanceProbability(dedupedList, session);
		// Unlike MiscFunctionsExposedFromExistingLearningSample, no
		// getAdjustedOfferAcceptanceProbability step runs here. The raw probabilities go straight
		// into the final score.
		List<Double> finalScores = learning.getFinalScore(dedupedList, offerProbabilities);
		// clientArgs and offerChanged are not used anywhere in this ranking.
		List<ITreatment> rankedTreatments = NaiveBayesImpl.rankOffers(dedupedList, finalScores);
		return rankedTreatments;
	}

	@Override
	public void shutdown(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling shutdown for ChangeBehaviorOfExistingLearningSample");
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.shutdown(config, seg); 
	}

}
