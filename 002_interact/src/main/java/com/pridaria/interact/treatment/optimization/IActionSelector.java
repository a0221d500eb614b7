package com.pridaria.interact.treatment.optimization;

import com.pridaria.interact.treatment.optimization.impl.OfferPerformance;

import java.util.List;
import java.util.Set;

/**
 * Selects action (offers) to serve based on offer weights.
 */
public interface IActionSelector {
     
    /**
     * Calculates and return the action selection probabilities for each offer passed in.
     * The returned probability needs to be normalized. 
     * 
     * @param treatments
     * @param weightList list of weights.
     * 
	 * @param offersPerformance
	 *            array of offers performance object which contains offer code,
	 *            response count, present count
     * @param sessionData
	 *            Interact session data.
     * @param listenerAttributeNames
     *          set of learning attributes configured for episodes belonging to the treatments
     * @return   List<Double> set of probabilities
     */
    List<Double> getOfferWeights(List<ITreatment> treatments,
             List<Double> weightList, OfferPerformance offersPerformance,
             IInteractSessionData sessionData, Set<String> listenerAttributeNames);
}
