/*
 * Exposes learning optimizer statistics as JMX read-only attributes, pairing tracked durations
 * with call counts for recommend, accept, contact and other logging, plus random versus non-random
 * call counts.
 */
package com.pridaria.interact.treatment.optimization;

/**
 * JMX interface for the learning optimizer statistics.  Used for external monitoring.
 *
 */
public interface OptimizerStatsMBean {

	public long getLearningOptimizerRecommendDuration();

	public long getLearningOptimizerRecommendCalls();

	public long getLearningOptimizerAcceptTrackingDuration();

	public long getLearningOptimizerAcceptCalls();

	public long getLearningOptimizerContactTrackingDuration();

	public long getLearningOptimizerContactCalls();
	
	public long getLearningOptimizerLogOtherTrackingDuration();
	
	public long getLearningOptimizerLogOtherCalls();
	
	public long getLearningOptimizerRandomCalls();
	
	public long getLearningOptimizerNonRandomCalls();	

	/**
	 * Under standard JMX naming rules, reset is exposed as an operation rather than as an
	 * attribute.
	 */
	public void reset();
}
