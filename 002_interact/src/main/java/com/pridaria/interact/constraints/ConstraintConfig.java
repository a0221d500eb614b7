/*
 * Exposes two constraint settings through the ConstraintConfigMBean monitoring interface and keeps
 * them in step with the constraints bean held by ConfigurationManager, which is the real store.
 * Setters parse the text, keep a copy and push it to that bean. Getters re-read the bean and
 * refresh the copy, so the field initial values show only until the first get or set.
 */
package com.pridaria.interact.constraints;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.monitoring.AbstractMonitorObject;

public class ConstraintConfig 
		extends AbstractMonitorObject
		implements ConstraintConfigMBean
{
	private int maxDistributionPerIntervalPerInstanceFactor = 100;
	private int maxOfferAllocationInMemoryPerInstance = 1000;
	
	
	public ConstraintConfig()
	{
		// Type and group name under which StatsManager registers this object with
		// MonitoringService.
		super.setTypeName("Offer Constraints");
		super.setGroupName("Configuration");
	}
	

	public void reset(){
		//currently we dont store stats for constraint config..
	}
	
	
	public boolean sendJMXNotification(){
		return false;
		
	}

	@Override
	public String setMaxDistributionPerIntervalPerInstanceFactor(String factor) {
		// Non-numeric text throws NumberFormatException here, before the bean is touched, so a bad
		// value changes nothing.
		maxDistributionPerIntervalPerInstanceFactor = Integer.valueOf(factor).intValue();
		ConfigurationManager.getInstance().getConstraintsBean()
										.setMaxDistributionPerIntervalPerInstanceFactor(maxDistributionPerIntervalPerInstanceFactor);
		// Echoes the raw input, so "080" is stored as 80 but reported as 080.
		return "maxDistributionPerIntervalPerInstanceFactor set successfully to:" + factor;
		
	}


	/**
	 * ConstraintManager.adjustMaxPerInterval reads this as a percentage: 80 with a max per
	 * interval of 50 gives (int)(0.8 * 50) = 40.
	 */
	@Override
	public int getMaxDistributionPerIntervalPerInstanceFactor() {
		// invoke the actual do not rely on cache..
		maxDistributionPerIntervalPerInstanceFactor = ConfigurationManager.getInstance().getConstraintsBean()
																							.getMaxDistributionPerIntervalPerInstanceFactor();
		return maxDistributionPerIntervalPerInstanceFactor;
	}


	@Override
	public int getMaxOfferAllocationInMemoryPerInstance() {
		// invoke the actual do not rely on cache..
		maxOfferAllocationInMemoryPerInstance = ConfigurationManager.getInstance().getConstraintsBean()
																							.getMaxOfferAllocationInMemoryPerInstance();
		return maxOfferAllocationInMemoryPerInstance;
	}


	@Override
	public String setMaxOfferAllocationInMemoryPerInstance(String maxAllocation) {
		maxOfferAllocationInMemoryPerInstance = Integer.valueOf(maxAllocation).intValue();
		ConfigurationManager.getInstance().getConstraintsBean()
											.setMaxOfferAllocationInMemoryPerInstance(maxOfferAllocationInMemoryPerInstance);
		return "maxOfferAllocationInMemoryPerInstance set successfully to:" + maxAllocation;
		
	}
	
	

}
