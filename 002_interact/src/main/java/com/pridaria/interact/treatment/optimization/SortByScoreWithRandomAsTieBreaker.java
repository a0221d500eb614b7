package com.pridaria.interact.treatment.optimization;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders treatments by score from larger to smaller. Ties are broken by the
 * position of the treatment in the list given to the constructor, or by its
 * identity hash code if it is not in that list.
 */
public class SortByScoreWithRandomAsTieBreaker implements
        Comparator<com.pridaria.interact.treatment.optimization.v2.ITreatment>,
        Serializable {

    private static final long serialVersionUID = 1L;
    private Map<com.pridaria.interact.treatment.optimization.v2.ITreatment, Integer> originalOrderMap;

    public SortByScoreWithRandomAsTieBreaker(List<com.pridaria.interact.treatment.optimization.v2.ITreatment> recList) {

        // A null list gives an empty map, so every tie then falls back to identity hash codes.
        int size = (recList == null)? 0 : recList.size();
        originalOrderMap = new HashMap<com.pridaria.interact.treatment.optimization.v2.ITreatment, Integer>(size);

        if (recList != null) {
            int idx = 0;
            for (com.pridaria.interact.treatment.optimization.v2.ITreatment trmt : recList) {
                // If the list holds equal treatments, the later position overwrites the earlier
                // one.
                originalOrderMap.put(trmt, idx++);
            }
        }
    }


    @Override
    public int compare(com.pridaria.interact.treatment.optimization.v2.ITreatment treatment1,
            com.pridaria.interact.treatment.optimization.v2.ITreatment treatment2) {

        Double score1 = treatment1.getLearningScore();
        Double score2 = treatment2.getLearningScore();

        treatment1.setActualValueUsed("SCORE", score1);
        treatment2.setActualValueUsed("SCORE", score2);
        double compare = (score2 - score1);

        if (compare == 0) { // equal scores: fall back to the original order
        	
        	// List positions and identity hash codes are compared on the same scale, so a
        	// treatment not in the list may sort before or after one that is.
        	int identity1 = (originalOrderMap.containsKey(treatment1))? 
        			// position in the original list
        			originalOrderMap.get(treatment1) :           
        			// treatment not in the original list
        			System.identityHashCode(treatment1);        
        	int identity2 = (originalOrderMap.containsKey(treatment2))? 
        			originalOrderMap.get(treatment2) : 
        			System.identityHashCode(treatment2);        
            // This never returns 0, even when a treatment is compared with itself, so the
            // comparator breaks the Comparator contract on ties.
            return( identity1 >= identity2 )? 1: -1;
        }
        else if (compare > 0) { // sort scores from larger to smaller

            return 1;

        }
        else {
            return -1;
        }
    }
}
