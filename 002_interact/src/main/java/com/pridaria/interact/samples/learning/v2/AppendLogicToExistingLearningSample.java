/*
 * Wraps the built-in Naive Bayes learner and puts two filters in front of it. Events for offers
 * whose OFFER_TYPE attribute is DO_NOT_LOG never reach the learner. Treatments whose offer has
 * OFFER_CATEGORY DO_NOT_CONSIDER are stripped before the shortened list goes to the same learner
 * for ranking. No state is kept in fields; each method fetches the learner from
 * LearningServiceFactory when it runs.
 */
package com.pridaria.interact.samples.learning.v2;

import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.LearningException;
import com.pridaria.interact.treatment.optimization.impl.v2.LearningServiceFactory;
import com.pridaria.interact.treatment.optimization.v2.ILearning;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.List;

/*
 * The purpose of this sample is to show how to leverage the learning logic included with the Interact runtime without having 
 * to re-implement the entire algorithm. This sample skips logging events for offers marked with OFFER_TYPE=DO_NOT_LOG, removes any 
 * offers marked with OFFER_CATEGORY=DO_NOT_CONSIDER from the list of recommended offers and then leverages the built-in naive bayes 
 * classifier after that 'cleaned up' list is ready.
 * 
 */
public class AppendLogicToExistingLearningSample implements ILearning {

	@Override
	public void initialize(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling initialize for AppendLogicToExistingLearningSample");
		// The factory lookup is repeated in every method instead of being held in a field, so each
		// call reaches whatever learner the factory returns at that moment.
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.initialize(config, seg);
	}

	@Override
	public void reinitialize(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling reinitialize for AppendLogicToExistingLearningSample");
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.reinitialize(config, seg); 
	}

	@Override
	public void logEvent(ILearningContext context, IOffer offer, IClientArgs clientArgs, IInteractSession session, boolean offerChanged) throws LearningException {
		System.out.println("Calling logEvent for AppendLogicToExistingLearningSample");		
		// A null value fails the test below, and the event is logged as usual. A non-String value
		// would throw ClassCastException at this cast.
		String offerAttributeValue = (String)offer.getOfferAttributes().getValue("OFFER_TYPE");
		// Matching ignores case, so do_not_log also suppresses the event. Returning here means the
		// Naive Bayes learner never sees it.
		if (offerAttributeValue != null && offerAttributeValue.equalsIgnoreCase("DO_NOT_LOG")) {
			return;
		}
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.logEvent(context, offer, clientArgs, session, offerChanged);
	}

	@Override
	public List<ITreatment> optimizeRecommendList(List<ITreatment> recList, IClientArgs clientArgs, IInteractSession session, boolean offerChanged) throws LearningException {
		System.out.println("Calling optimizeRecommendList for AppendLogicToExistingLearningSample");
		// Removal happens in recList itself, so the caller's list changes too. After a removal the
		// next treatment shifts down into index x, and x-- makes the loop test that index again.
		// With [A, B, C] and B flagged, B is removed at x=1, x drops to 0, the loop raises it to
		// 1, and C is checked.
		for (int x = 0; x < recList.size(); x++) {
			ITreatment treatment =  recList.get(x);
			IOffer offer = treatment.getOffer();
			String offerAttributeValue = (String)offer.getOfferAttributes().getValue("OFFER_CATEGORY");
			if (offerAttributeValue != null && offerAttributeValue.equalsIgnoreCase("DO_NOT_CONSIDER")) {
				recList.remove(x);
				x--;
			}
		}

		// The Naive Bayes ranking receives only the treatments that passed the filter above.
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		return learning.optimizeRecommendList(recList, clientArgs, session, offerChanged); 
	}

	@Override
	public void shutdown(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling shutdown for AppendLogicToExistingLearningSample");
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		learning.shutdown(config, seg); 
	}

}
