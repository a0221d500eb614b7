/*
 * Management interface that reads two integer limits and sets each from a String, with setters
 * returning a String.
 */
package com.pridaria.interact.constraints;

public interface ConstraintConfigMBean {
	int getMaxDistributionPerIntervalPerInstanceFactor();
	String setMaxDistributionPerIntervalPerInstanceFactor(String factor);
	
	int getMaxOfferAllocationInMemoryPerInstance();
	String setMaxOfferAllocationInMemoryPerInstance(String maxAllocation);
}
