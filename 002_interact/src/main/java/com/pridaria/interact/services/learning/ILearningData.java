package com.pridaria.interact.services.learning;

import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;

/**
 * Learning Data
 */
public interface ILearningData extends IConsumableMessageData {

   /**
    * 	Get the loaded learning context
    * 	@return 
    */
   public ILearningContext getLearningContext();
   
   /**
    * 	Get the offer
    * 	@return 
    */
   public IOffer getOffer();

   /**
    * 	Get the interact session
    * 	@return 
    */
   public IInteractSession getInteractSession();
}
