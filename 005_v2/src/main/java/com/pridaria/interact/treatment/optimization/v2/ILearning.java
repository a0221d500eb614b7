package com.pridaria.interact.treatment.optimization.v2;

import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.LearningException;

import java.util.List;

/**
 * Learning engine that ranks treatment recommendation lists and records offer events.
 */
public interface ILearning
{
	/**
	 * Initializes the learning tables.
	 * 
	 * @param config this is a Java object containing the learning configuration elements.
	 * @param reset if set to True, then initialization should remove old or existing data before creating it again.
	 * 
	 * @throws LearningException When initialization of learning tables fails
	 */    
	public void initialize 
			(
				ILearningConfig config,
				boolean reset
			)
       		throws LearningException;
	
	/**
	 * Initializes the learning tables again.
	 * 
	 * @param config this is a Java object containing the learning configuration elements.
	 * @param reset if set to True, then initialization should remove old or existing data before creating it again.
	 * @throws LearningException when initialization of learning tables fails
	 */
	
	public void reinitialize 
			(
				ILearningConfig config,
				boolean reset
			)
    		throws LearningException;
	/**
	 * Frees the resources used by learning.
	 * 
	 * @param config this is a Java object containing the learning configuration elements.
	 * @param forceFlush - Boolean which forces the learning data to be flushed
	 * 
	 * @throws LearningException when learning shutdown was not successful
	 */
	public void shutdown 
			(
				ILearningConfig config,
				boolean forceFlush
			)
	   		throws LearningException;

 
	/**  
	 * Applies learning to the treatment recommendation list.
	 * 
	 * <p>Returns a new list of ranked treatments.</p>
	 * 
	 * @param treatmentList a List of ITreatment
	 * @param clientArgs a Java object which contains input parameters from the client call
	 * @param session a Java object containing the current runtime session details
	 * @param overRideScore a Flag indicating whether the learning system is to override the treatment score
	 * @return the treatment recommendation list
	 * @throws LearningException When learning results in an exception
	 */
	public List< ITreatment > optimizeRecommendList
			(
				List< ITreatment > treatmentList, 			
				IClientArgs clientArgs,
				IInteractSession session,
				boolean overRideScore
			)
    		throws LearningException;

	/**
	 * Logs an offer event to the learning history.
	 * 
	 * @param learningContext a Java object containing learning context elements
	 * @param offer a Java object containing runtime offer elements
	 * @param clientArgs a Java object which contains input parameters from the client call
	 * @param session a Java object containing the current runtime session details
	 * @param bActiveMode True if in active learning mode, false if in passive mode
	 * 
	 * @throws LearningException When logging the event fails
	 */
	public void logEvent 
			(
				ILearningContext learningContext,
				IOffer offer,
				IClientArgs clientArgs,  
				IInteractSession session,
				boolean bActiveMode
			)
    		throws LearningException;
}
