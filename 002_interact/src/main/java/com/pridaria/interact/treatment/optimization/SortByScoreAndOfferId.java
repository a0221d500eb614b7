/*
 * Orders treatments by learning score from larger to smaller, then by offer id from larger to
 * smaller, and records each compared treatment's score under "SCORE".
 */
package com.pridaria.interact.treatment.optimization;

import java.io.Serializable;
import java.util.Comparator;

public class SortByScoreAndOfferId implements Comparator<com.pridaria.interact.treatment.optimization.v2.ITreatment>, Serializable{ 
	private static final long serialVersionUID = 1L;
	@Override
	 public int compare(com.pridaria.interact.treatment.optimization.v2.ITreatment treatment1, com.pridaria.interact.treatment.optimization.v2.ITreatment treatment2){  
    
         Double score1 = treatment1.getLearningScore();
         Double score2= treatment2.getLearningScore();
         
         treatment1.setActualValueUsed("SCORE", score1);
         treatment2.setActualValueUsed("SCORE", score2);
         // A positive difference means treatment2 scores higher, so treatment1 goes after it; e.g.
         // scores 0.2 and 0.5 give 0.3, returning 1.
         double compare = (score2 - score1);
         if (compare == 0) { // check the offer id
        	 // Operands are swapped so larger ids come first; ids 7 and 9 put 9 first.
        	 return (new Long(treatment2.getOffer().getOfferId())).compareTo(new Long(treatment1.getOffer().getOfferId())); // sort the offer from high to low
         }
         else if (compare > 0){  // sort scores from larger to smaller
              return 1; 
         } 
         else{ 
              return -1; 
         } 
    } 
}
