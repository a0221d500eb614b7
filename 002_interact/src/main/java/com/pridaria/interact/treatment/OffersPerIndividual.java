package com.pridaria.interact.treatment;

import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.Map;

/*
 * This class is used to represent the OffersPerIndividual filter.  It is just 
 * a category of ScoreOverride.  So much of the functionality is inherited from 
 * ScoreOverride.
 */
 public class OffersPerIndividual extends ScoreOverride implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	public OffersPerIndividual(Map<String, Object> scoreOverrideMap, IAudienceID audienceId)
	{
		// The audience id's component names become reserved, so they are left out of the
		// parameterization map.
		super(scoreOverrideMap,  ( audienceId == null ) ? null : audienceId.getComponentNames());
	}
 }
