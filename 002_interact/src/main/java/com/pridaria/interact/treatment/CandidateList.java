package com.pridaria.interact.treatment;

import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepZone;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.List;
import java.util.Set;

/**
 * CandidateList interface is used to define the candidate list
 * of treatments that is passed to the optimizing algorithm.
 * The list is split into learning and non-learning treatments.
 */
public interface CandidateList 
{
	/**
	 * Adds a treatment to the candidate list
	 * @param treatment treatment included in the candidate list
	 */
	public void add(ITreatment treatment);
	
	/**
	 * Add any treatments that should be removed from the candidate list
	 * The treatments to be removed are specified by their offer code
	 * This method records the offer codes so the treatments are
	 * removed from the candidate list prior to the list
	 * being returned by {@link #getAllTreatments()}
	 * @param offerCodes the offerCodes to remove
	 */
	public void removeTreatments(Set<IOfferCode> offerCodes);
	
	/**
	 * Gets all of the treatments, learning and non-learning
	 * Treatments listed in the filtered list won't be
	 * returned from this call
	 */
	public List<ITreatment> getAllTreatments();
	
	/**
	 * Forces learning off on the personalized treatments and
	 * returns them, excluding those listed in the filtered list.
	 */
	public List<ITreatment> getAllTreatmentsModifiedWithNoLearning();
	
	/**
	 * Turns learning on for the personalized treatments using the learning
	 * model configured at zone level, and returns them, excluding those
	 * listed in the filtered list.
	 */
	
	public List<ITreatment> getAllTreatmentsModifiedWithZoneLevelLearning();
	
	/**
	 * Gets the non-learning treatments
	 * Non-learning treatments are also filtered here such that
	 * treatments listed in the filtered list won't be
	 * returned from this call
	 */
	public List<ITreatment> getNonLearningTreatments();
	
	/**
	 * Gets the learning treatments
	 * Learning treatments are also filtered here such that
	 * treatments listed in the filtered list won't be
	 * returned from this call
	 */
	public List<ITreatment> getLearningTreatments();
	
	/**
	 * The percentage of the time that random selection should be made.
	 * If there is no value defined on the zone, or if no zone is
	 * defined in the candidate list, then this will fall back to
	 * the interact channel and then to the learning configuration
	 */
	public Float getPercentRandom();
	
	/**
	 * The resolution type of child rule groups in this zone
	 */
	public Integer getRuleGroupResolutionType();
    
    /**
     * Gets whether the candidate list is mixed on whether
     * any of these treatments has learning or not
     */
    public boolean isLearningModeSettingMixed();
    
    /**
     * Is learning enabled for the zone
     */
    public boolean isLearningEnabledForTheZone();
    
	/**
	 * The zone that this candidate list is made for
	 * Null if no zone was used to make the candidate list
	 */
	public DepZone getZone();
	
	/**
	 * The interaction point that this candidate list is made for
	 * Null if no interaction point was used to make the candidate list
	 */
	public DepIntPoint getInteractionPoint();
}
