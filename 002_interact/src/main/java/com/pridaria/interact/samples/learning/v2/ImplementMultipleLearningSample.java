/*
 * Chooses a ranking strategy on each call from the session data value SessionToUse. The options
 * are the marketer-score or Naive Bayes implementation from LearningServiceFactory, two custom
 * variants, or the random implementation as the fallback. Only ranking switches; initialize,
 * reinitialize, logEvent and shutdown delegate to the Naive Bayes implementation whatever the
 * session holds. No fields are kept, so each call decides afresh from its own session.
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

public class ImplementMultipleLearningSample implements ILearning {

	@Override
	public void initialize(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling initialize for ImplementMultipleLearningSample");
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.initialize(config, seg);
	}

	@Override
	public void reinitialize(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling reinitialize for ImplementMultipleLearningSample");
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.reinitialize(config, seg); 
	}

	@Override
	public void logEvent(ILearningContext context, IOffer offer, IClientArgs clientArgs, IInteractSession session, boolean offerChanged) throws LearningException {
		System.out.println("Calling logEvent for ImplementMultipleLearningSample");	
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.logEvent(context, offer, clientArgs, session, offerChanged);
	}

	@Override
	public List<ITreatment> optimizeRecommendList(List<ITreatment> recList,IClientArgs clientArgs, IInteractSession session, boolean offerChanged) throws LearningException {
		System.out.println("Calling optimizeRecommendList for ImplementMultipleLearningSample");
		// A null result, or any value not matched below, falls through every branch to the random
		// ranking. Matching ignores case, so naive_bayes also selects the Naive Bayes branch. A
		// non-String value would fail this cast.
		String learningToUse = (String) session.getSessionData().getValue("SessionToUse");
		
		if (learningToUse != null && learningToUse.equalsIgnoreCase("MARKETER_SCORE")) {
			System.out.println("ImplementMultipleLearningSample ranking by marketer score");
			// The marketer-score implementation is used here only for ranking. This class never
			// initializes it, shuts it down or passes events to it.
			ILearning byMarketerScore = LearningServiceFactory.getInstance().getDefaultNonLearningBehaviorImpl();
			return byMarketerScore.optimizeRecommendList(recList, clientArgs, session, offerChanged); 
		}
		else if (learningToUse != null && learningToUse.equalsIgnoreCase("NAIVE_BAYES")) {
			System.out.println("ImplementMultipleLearningSample ranking by naive bayes");
			ILearning byNaiveBayes = LearningServiceFactory.getInstance().getNaiveBayesImpl();
			return byNaiveBayes.optimizeRecommendList(recList, clientArgs, session, offerChanged); 
		}
		else if (learningToUse != null && learningToUse.equalsIgnoreCase("CUSTOM1")) {
			// Duplicates are removed but no scoring runs, so the remaining treatments come back
			// without any learned ranking.
			System.out.println("ImplementMultipleLearningSample ranking by custom1");
			//remove duplicate offers and set the selection method on the remaining treatments
			List<ITreatment> dedupedTreatments = NaiveBayesImpl.removeDuplicateOffersAndSetSelectionMethod(recList, 99);
			return dedupedTreatments; 
		}
		else if (learningToUse != null && learningToUse.equalsIgnoreCase("CUSTOM2")) {
			// The same list object that came in is handed back, with no deduplication or scoring.
			System.out.println("ImplementMultipleLearningSample ranking by custom2");
			//return the list unchanged
			return recList; 
		}
		else {
			System.out.println("ImplementMultipleLearningSample ranking by random");
			// This fallback also covers a missing SessionToUse value. Like the marketer-score
			// implementation, the random one is not initialized here and receives no events.
			ILearning randomLearningImpl = LearningServiceFactory.getInstance().getRandomImpl();
			return randomLearningImpl.optimizeRecommendList(recList, clientArgs, session, offerChanged); 
		}
	}

	@Override
	public void shutdown(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling shutdown for ImplementMultipleLearningSample");
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		// Shutdown reaches only the Naive Bayes implementation, matching initialize and
		// reinitialize.
		learning.shutdown(config, seg); 
	}

}
