/*
 * Holds the treatments offered for one interaction point, zone or interact channel, together with
 * selection settings resolved when the object is built. Each constructor fixes ip and zone and
 * then calls gatherZoneLevelSettings, which resolves percent random, rule group resolution type,
 * the zone learning flag and the learning model. It falls back from zone to interact channel to
 * global configuration. add sorts each treatment into the complete list and into either the
 * learning or the non-learning list. removeTreatments only records offer codes, and every getter
 * builds a fresh list that skips those codes at read time, so removals also hide treatments added
 * later.
 */
package com.pridaria.interact.treatment;

import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepInteractLearningConfig;
import com.pridaria.Campaign.interact.deployment.model.DepLearningModel;
import com.pridaria.Campaign.interact.deployment.model.DepZone;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CandidateListImpl implements CandidateList 
{
	/**
	 * Holds every non-null added treatment in insertion order; the two lists below split the same
	 * treatments by learning mode at the time of add.
	 */
	private List<ITreatment> _completeList = new ArrayList<ITreatment>();
	private List<ITreatment> _learningOnlyList = new ArrayList<ITreatment>();
	private List<ITreatment> _nonLearningOnlyList = new ArrayList<ITreatment>();
	/**
	 * Offer codes are only ever added here, never removed, and are checked on each read rather
	 * than by deleting treatments from the lists.
	 */
	private Set<IOfferCode> _filteredList = new HashSet<IOfferCode>();
	private final DepIntPoint ip;
	private final DepZone zone;
	private Float _percentRandom = null;
	private Integer _ruleGroupResolutionType = null;
	/**
	 * Boxed so that null means unresolved while gatherZoneLevelSettings runs; that method always
	 * leaves it non-null, which keeps the unboxing in isLearningEnabledForTheZone from failing.
	 */
	private Boolean _isLearningEnabledForTheZone;
	
	/**
	 * Set only when the zone or channel level turns learning on; otherwise it stays null.
	 */
	private DepLearningModel _depLearningModel;
	
	/**
	 * The copy keeps the same target and resolved settings but holds no treatments and no filtered
	 * offer codes.
	 */
	public CandidateListImpl createEmptyCopy()
	{
		CandidateListImpl copy = new CandidateListImpl(this);
		return copy;
	}
	
	/**
	 * Creates a new instance that is empty - but retains any settings
	 * configured at the copy parameter
	 */
	private CandidateListImpl(CandidateListImpl copy)
	{
		this.ip = copy.ip;
		this.zone = copy.zone;
		this._percentRandom = copy._percentRandom;
		this._ruleGroupResolutionType = copy._ruleGroupResolutionType;
		this._isLearningEnabledForTheZone = copy._isLearningEnabledForTheZone;
		this._depLearningModel = copy._depLearningModel;
	}
	
	/**
	 * Creates a CandidateList for an interact channel, which means
	 * using default settings configured at the interact channel level
	 */
	public CandidateListImpl(DepInteractChannel ic)
	{
		this.ip = null;
		this.zone = null;
		this.gatherZoneLevelSettings(null, ic);
	}
	
	public CandidateListImpl(DepIntPoint ip)
	{
		this.ip = ip;
		// A null ip gives a null zone and a null channel, so every setting then comes from the
		// global fallbacks.
		DepZone zone = ip == null ? null : ip.getZone();
		this.zone = zone;
		this.gatherZoneLevelSettings(zone, zone == null ? null : zone.getInteractChannel());
	}
	
	public CandidateListImpl(DepZone zone)
	{
		this.ip = null;
		this.zone = zone;
		this.gatherZoneLevelSettings(zone, zone == null ? null : zone.getInteractChannel());
	}
	
	@Override
	public void add(ITreatment treatment) 
	{
		if(treatment != null)
		{
			_completeList.add(treatment);
			// The mode is read once here, so a later change to a treatment's mode, such as one
			// made by getAllTreatmentsModifiedWithNoLearning, does not move it between the two
			// lists.
			if(treatment.getLearningMode() == LearningMode.LearningOn)
			{
				_learningOnlyList.add(treatment);
			}
			else
				_nonLearningOnlyList.add(treatment);
		}
	}
	
	@Override
	public void removeTreatments(Set<IOfferCode> offerCodes)
	{
		// A null or empty set is ignored.
		if(offerCodes != null && !offerCodes.isEmpty())
		{
			_filteredList.addAll(offerCodes);
		}
	}

	@Override
	public List<ITreatment> getAllTreatments() 
	{
		List<ITreatment> result = new ArrayList<ITreatment>();
		for(ITreatment treatment : _completeList)
		{
			// Membership uses HashSet lookup, so filtering depends on the equality and hash of the
			// offer code objects.
			if(_filteredList.contains(treatment.getOffer().getOfferCode()))
				continue;
			result.add(treatment);
		}
		return result;
	}
	
	@Override
	public List<ITreatment> getAllTreatmentsModifiedWithNoLearning() {
		List<ITreatment> result = new ArrayList<ITreatment>();
		for(ITreatment treatment : _completeList)
		{
			// Only PersonalizedTreatment entries are returned and other types are dropped; matched
			// treatments are changed in place, so every holder of them sees the change.
			if(treatment instanceof PersonalizedTreatment && !_filteredList.contains(treatment.getOffer().getOfferCode()))
			{
				PersonalizedTreatment pt =((PersonalizedTreatment)treatment); 
				pt.setLearningMode(LearningMode.LearningOff);
				pt.setLearningModel(null);
				result.add(treatment);
			}
		}
		return result;
	}

	@Override
	public List<ITreatment> getAllTreatmentsModifiedWithZoneLevelLearning() {
		List<ITreatment> result = new ArrayList<ITreatment>();
		for(ITreatment treatment : _completeList)
		{
			if(treatment instanceof PersonalizedTreatment && !_filteredList.contains(treatment.getOffer().getOfferCode()))
			{
				PersonalizedTreatment pt =((PersonalizedTreatment)treatment); 
				pt.setLearningMode(LearningMode.LearningOn);
				// If the resolved settings never turned learning on, this model is null, so
				// treatments get learning on with a null model.
				pt.setLearningModel(_depLearningModel);
				result.add(treatment);
			}
		}
		return result;
	}

	
	@Override
	public List<ITreatment> getNonLearningTreatments()
	{
		List<ITreatment> result = new ArrayList<ITreatment>();
		for(ITreatment treatment : _nonLearningOnlyList)
		{
			if(_filteredList.contains(treatment.getOffer().getOfferCode()))
				continue;
			result.add(treatment);
		}
		return result;
	}
	
	@Override
	public List<ITreatment> getLearningTreatments()
	{
		List<ITreatment> result = new ArrayList<ITreatment>();
		for(ITreatment treatment : _learningOnlyList)
		{
			if(_filteredList.contains(treatment.getOffer().getOfferCode()))
				continue;
			result.add(treatment);
		}
		return result;
	}

	@Override
	public Float getPercentRandom() 
	{
		return _percentRandom;
	}

	@Override
	public Integer getRuleGroupResolutionType() 
	{
		return _ruleGroupResolutionType;
	}
	
	@Override
    public boolean isLearningModeSettingMixed()
	{
	    // True only when both lists are non-empty; filtered offer codes are not considered here.
	    return (_learningOnlyList.size() > 0 && _nonLearningOnlyList.size() > 0);
	}
	
	@Override
	 public boolean isLearningEnabledForTheZone() 
	 {
		 return _isLearningEnabledForTheZone;
	 }
	
	@Override
	public DepZone getZone()
	{
		return this.zone;
	}
	
	@Override
	public DepIntPoint getInteractionPoint()
	{
		return this.ip;
	}

	/**
	 * Each later level fills only values still null, so the zone wins over the channel and the
	 * channel wins over the global defaults.
	 */
	private void gatherZoneLevelSettings(DepZone zone, DepInteractChannel ic)
	{
		if(zone != null)
		{
			_percentRandom = zone.getPercentRandom();
			_ruleGroupResolutionType = zone.getRuleGroupResolutionType();

			if(zone.getLearningMode() != null) {
				// The stored mode is an integer compared with enum ordinals; a value matching
				// neither LearningOn nor LearningOff leaves the flag null so a later level
				// decides.
				if (zone.getLearningMode().intValue() == LearningMode.LearningOn.ordinal()) {
					_isLearningEnabledForTheZone = true;
					_depLearningModel = zone.getLearningModel();

				} else if (zone.getLearningMode().intValue() == LearningMode.LearningOff.ordinal()) {
					_isLearningEnabledForTheZone = false;
				}
			}
		}
		
		if(ic != null) {
			if(_percentRandom == null) {
				_percentRandom = ic.getPercentRandom();
			}
			// For example, a zone with no learning mode and a channel whose mode equals
			// LearningOn's ordinal gives true and takes the channel's learning model.
			if(_isLearningEnabledForTheZone == null && ic.getLearningMode() != null) {
				if (ic.getLearningMode().intValue() == LearningMode.LearningOn.ordinal()) {
					_isLearningEnabledForTheZone = true;
					_depLearningModel = ic.getLearningModel();
				} else if (ic.getLearningMode().intValue() == LearningMode.LearningOff.ordinal()) {
					_isLearningEnabledForTheZone = false;
				}
			}
			if(_ruleGroupResolutionType == null) {
				_ruleGroupResolutionType = ic.getRuleGroupResolutionType();
			}
		}
		
		if(_isLearningEnabledForTheZone == null){ // Mixed learning mode or no default: learning is on only for built-in or external learning
			String optimizerType =  ConfigurationManager.getInstance().getOfferServingBean().getOptimizationType();
            // The comparison is case-insensitive; any other optimizer type, including null, yields
            // false.
            if("BuiltInLearning".equalsIgnoreCase(optimizerType) ||
                    "ExternalLearning".equalsIgnoreCase(optimizerType)){
                _isLearningEnabledForTheZone = true;
            }
            else{
                _isLearningEnabledForTheZone = false;
            }
		}
		
		if(_percentRandom == null)
		{
			DepInteractLearningConfig learningConfig = DeploymentCacheManager.getInstance().getLearningConfig();
			Integer globalPercentRandom = learningConfig == null ? null : learningConfig.getPercentRandomSelection();
			// The global value is an integer percent, so 5 becomes 5.0f; with no learning config
			// or no value, percent random stays null.
			_percentRandom = globalPercentRandom == null ? null : globalPercentRandom.floatValue();
		}
		if(_ruleGroupResolutionType == null)
		{
			// Used when neither the zone nor the channel supplies a resolution type.
			_ruleGroupResolutionType = 1;
		}
	}
}
