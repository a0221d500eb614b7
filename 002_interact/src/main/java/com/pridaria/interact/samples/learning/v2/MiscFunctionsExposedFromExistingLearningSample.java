/*
 * Ranks treatments by calling the Naive Bayes learner's steps one at a time, including the
 * adjusted-probability step. It then prints diagnostic data about the session and each ranked
 * treatment before returning the ranking. The output covers the session's learning attributes and
 * each treatment's offer code and learning mode. It also covers the attribute names on the
 * treatment's learning model, its offer-level historical accept probability, and a historical
 * probability for every session attribute name/value pair. Logging and lifecycle calls pass
 * straight to the Naive Bayes learner, and nothing is stored between calls.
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
import com.pridaria.interact.treatment.optimization.v2.ILearningHistoricalData;
import com.pridaria.interact.treatment.optimization.v2.ILearningModel;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;

import java.util.List;
import java.util.Map;

/*
 * This sample prints the learning attributes of the session, the attributes of each treatment's learning model and 
 * the historical accept probabilities for each offer and attribute name/value combination. It also shows
 * that you can call the ranking steps of the learning implementation individually and in sequence. 
 * 
 */
public class MiscFunctionsExposedFromExistingLearningSample implements ILearning {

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
		// Every event reaches the learner unfiltered, unlike AppendLogicToExistingLearningSample.
		learning.logEvent(context, offer, clientArgs, session, offerChanged);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ITreatment> optimizeRecommendList(List<ITreatment> recList, IClientArgs clientArgs, IInteractSession session, boolean offerChanged) throws LearningException {
		System.out.println("Calling optimizeRecommendList for MiscFunctionsExposedFromExistingLearningSample");
		// The cast gives access to the NaiveBayesImpl step methods used below. A factory result of
		// another type would throw ClassCastException.
		NaiveBayesImpl learning = (NaiveBayesImpl)LearningServiceFactory.getInstance().getNaiveBayesImpl();
		List<ITreatment> dedupedList = NaiveBayesImpl.removeDuplicateOffersAndSetSelectionMethod(recList, 3);
		List<Double> offerProbabilities = learning.getOfferAcceptanceProbability(dedupedList, session);
		// The adjusted probabilities replace the raw ones in the final-score step, and
		// offerProbabilities is not used after this line.
		List<Double> newOfferProbabilities = learning.getAdjustedOfferAcceptanceProbability(dedupedList, offerProbabilities, session);
		List<Double> finalScores = learning.getFinalScore(dedupedList, newOfferProbabilities);
		// Ranking is finished here. Everything after only prints data, then returns this list as
		// it stands.
		List<ITreatment> rankedTreatments = NaiveBayesImpl.rankOffers(dedupedList, finalScores);
		
		//get all of the Attribute Name/Attribute Value for the session
		Map<String, Object> attributes = learning.getLearningAttributeMap(session);
		// The attribute map is read once and reused in every pass of the per-treatment loop below.
		// An empty map prints nothing either here or there.
		for(Map.Entry<String, Object> attributeAssignment : attributes.entrySet()) {
			System.out.println("attributeName:" + attributeAssignment.getKey());
			System.out.println("attributeValue:" + attributeAssignment.getValue());
		}
		
		//look at the ILearningModel
		for(ITreatment treatment : rankedTreatments) {
			// Runs once per ranked treatment, so the output follows the final order. An empty
			// ranked list skips all per-treatment output.
			System.out.println(treatment.getOffer().getOfferCode() + ":" + treatment.getLearningMode());

			// Model attributes print only when learning is on and a model is present. Other
			// treatments still get the historical probability lines below.
			if (treatment.getLearningMode().equals(LearningMode.LearningOn) && treatment.getLearningModel() != null) {
				ILearningModel lm = treatment.getLearningModel();
				//get all of the attributes on the learning model
				for (String attribute : lm.getAttributes()) {
					System.out.println("attribute:" + attribute);					
				}
			}
			
			//get the general offer acceptance probabilties
			ILearningHistoricalData history = learning.getHistoricalData();
			// Historical data is looked up by offer id rather than by treatment.
			System.out.println("historical accept probability at the offer level:");
			System.out.println(history.getAcceptProb(treatment.getOffer().getOfferId()));

			
			//get historical data for each of the attributeName:attributeValue combinations for the specific offer
			for(Map.Entry<String, Object> attributeAssignment : attributes.entrySet()) {
				System.out.println("attributeName:" + attributeAssignment.getKey());
				System.out.println("attributeValue:" + attributeAssignment.getValue());
				// Calls getAttrProbGivenAccept with this offer's id plus one session attribute
				// name and value, so one value prints for each pair in the map.
				System.out.println("historical acceptProb:" + history.getAttrProbGivenAccept(treatment.getOffer().getOfferId(), attributeAssignment.getKey(), attributeAssignment.getValue()));
			}
			
		}

		// The caller receives the same rankedTreatments object that rankOffers returned.
		return rankedTreatments;
	}

	@Override
	public void shutdown(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling shutdown for ChangeBehaviorOfExistingLearningSample");
		ILearning learning = LearningServiceFactory.getInstance().getNaiveBayesImpl();
		// Like initialize, shutdown reaches only the Naive Bayes learner.
		learning.shutdown(config, seg); 
	}

}
