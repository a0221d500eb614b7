/*
 * Contract for a learning algorithm that ranks treatments using historical data and a free-form
 * parameter map. The types chain together: the Double list from computeOfferAcceptanceProbability
 * fits the probability argument of getOfferWeights, and the weight list that returns fits
 * computeScore.
 */
package com.pridaria.interact.treatment.optimization.v2;

import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.LearningException;

import java.util.List;
import java.util.Map;

public interface ILearningAlgorithmManager {
	
	 public List<Double> computeOfferAcceptanceProbability(List<ITreatment> treatmentList, ILearningHistoricalData histData, Map<String, Object> parameters);
	 
	 public List<Double> getOfferWeights(List<ITreatment> treatmentList, List<Double> onlineLearningProbability, ILearningHistoricalData histData, Map<String, Object> parameters);
	 
	 public List<Double> computeScore(List<ITreatment> treatmentList, List<Double> offerWeights);
	  
	 /**
	  * Unlike the other methods, this one also takes client arguments and a debug flag, and it can
	  * throw LearningException.
	  */
	 public List<ITreatment> optimizeRecommendList(ILearningHistoricalData histData, List<ITreatment> recommendList, IClientArgs clientArgs, Map<String, Object> parameters, boolean debug)
	            throws LearningException;

}
