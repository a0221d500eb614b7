package com.pridaria.interact.treatment.optimization;

import java.util.List;
import java.util.Map;

/**
 * Interface for any type of Interact optimizer. 
 */
@Deprecated
public interface IOptimizer {

    /**
     * Initializes the optimizer. This method will be called once during
     * application start up to perform any necessary instantiation.
     * 
     * @param config optimizer configuration information
     * @throws OptimizerException thrown when there is an error initializing the
     *             optimizer.
     */
    public void initialize(Map<String, String> config)
            throws OptimizerException;

    /**
     * Signals the optimizer to perform an orderly shutdown. This method will be
     * called once during application shut down to allow the optimizer to
     * perform any necessary cleanup.
     * 
     * @param config optimizer configuration information
     */
    public void shutdown(Map<String, String> config);

    /**
     * Receives the current recommend list and returns an optimized list.
     * 
     * The recommend list size indicates the maximum size of the list to be
     * returned.
     * 
     * @param recommendListSize Number of offers to be returned by the call.
     * @param treatments a list of treatments to be optimized.
     * @param sessionData Interact session data.
     * @return a optimized collection of treatments.
     */
    public List<ITreatment> optimizeRecommendList(int recommendListSize,
            List<ITreatment> treatments, IInteractSessionData sessionData);

    /**
     * Records a contact for the given offer.
     */
    public void addContact(long offerCode, IInteractSessionData sessionData,
            boolean isOfferCalledWithoudLearningContext);

    /**
     * Records an accept for the given offer.
     */
    public void addAccept(long offerCode, IInteractSessionData sessionData,
            boolean isOfferCalledWithoudLearningContext);
}
