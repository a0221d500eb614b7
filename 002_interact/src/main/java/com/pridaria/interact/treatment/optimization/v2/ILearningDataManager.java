package com.pridaria.interact.treatment.optimization.v2;

/**
 * Lifecycle hooks for a learning data manager.
 */
public interface ILearningDataManager {
	
    /**
     * Here you should perform initialization of your data manager
     * 
     */
	public void initialize();
    /**
     * Here you should perform reinitialization of your data manager
     * 
     */
	public void reinitialize();

    /**
     * Here you should perform cleanup logic of your data manager
     * 
     */
	public void shutdown();

}
