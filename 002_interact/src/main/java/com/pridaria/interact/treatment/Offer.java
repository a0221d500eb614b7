/*
 * Holds one offer's identity, description, date flags, attributes, constraint IDs and an optional
 * suppression rule for optimization. The DepOffer constructor copies these from the deployment
 * model, and only when an attribute map is given does it build the attributes and, via
 * createRules, a suppression EventDefinition from the offer's suppression list. createNewInstance
 * produces a separate offer with fresh attributes and a read-only suppression rule, and compareTo
 * orders offers by offer ID alone. Both transient fields are skipped by serialization, so a
 * deserialized offer has no suppression rule and an ineligible marker of 0.
 */
package com.pridaria.interact.treatment;

import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepOffer;
import com.pridaria.Campaign.interact.deployment.model.DepOfferSuppression;
import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.eventhandler.eventpatterns.InteractEventPattern;
import com.pridaria.interact.runtime.types.EventType;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferAttributes;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This is the optimization version of offers
 */
public class Offer implements IOffer, Serializable, Comparable<Offer>{

	private static final long serialVersionUID = 8704623204304768703L;
	private OfferCode _offerCode;
	private long _offerId;
	private String _offerName;
	private String _offerDescription;
	private int _effectiveDateFlag;
	private int _expirationDateFlag;
	private OfferAttributes _offerAttributes;
	private Date _createDate;
	private Date _updateDate;
	/**
	 * Starts empty, but the DepOffer constructor replaces it with the list returned by the
	 * deployment model.
	 */
	private List<Long> _constraintIDs = new ArrayList<Long>();
	/**
	 * Transient, so it reads 0 after deserialization until setOfferMarkedAsIneligible is called.
	 */
	private transient int offerMarkedAsIneligible = 0;
	private transient EventDefinition _suppressionRule; // Rule defining the events that suppress this offer
	
	/**
	 * This is a POJO class only
	 */
	public Offer()
	{
		super();
	}
	
	/**
	 * Creates and copies attributes from the depOffer object
	 * @param depOffer DepOffer model object
	 * @param attrMap  The AttributeMap from the Deployment object, which 
	 *                 maps AttrIDs, into DepAttributeDef objects.
	 */
	public Offer(DepOffer depOffer, Map<Long, DepAttributeDef> attrMap)
	{
		_offerId = depOffer.getId();
		_offerName = depOffer.getName();
		_offerDescription = depOffer.getDescription();
		_offerCode = new OfferCode(depOffer.getOfferCodes());
		_effectiveDateFlag = depOffer.getEffectiveDateFlag();
		_expirationDateFlag = depOffer.getExpirationDateFlag();
		_createDate = depOffer.getCreateDate();
		_updateDate = depOffer.getUpdateDate();
		_constraintIDs = depOffer.getConstraintIDs();
		// Without an attribute map, both the attributes and the suppression rule stay null.
		if (attrMap != null) {
			_offerAttributes = new OfferAttributes(depOffer.getAttributeList(), attrMap);
			
			_suppressionRule = createRules (depOffer, attrMap);
		}
		
	}

	// Create Suppression rule
	private EventDefinition createRules(DepOffer offer, Map<Long, DepAttributeDef> attrMap) {
		List<DepOfferSuppression> suppressionRules = offer.getSuppressionList();
		// No suppression entries means no rule is built, so getSuppressionRule returns null.
		if (suppressionRules == null || suppressionRules.size() == 0)
			return null;
		
		// The event ID is the negated offer ID, so offer 42 gives -42, and the name is the offer
		// name followed by .SuppressionRule.
		EventDefinition evt = new EventDefinition(offer.getId() * -1,// negated offer id
												  offer.getName() + ".SuppressionRule",
												  EventType.Other,
												  0, //timeWindow
												  null, //signalFile
												  null, //eventParams
												  true);
		for(DepOfferSuppression depRule : suppressionRules)
		{
			// Every suppression entry is added to the same event definition, so all entries share
			// one rule object.
			InteractEventPattern.createOfferSuppressionRule(evt, attrMap, depRule);
		}
		return evt;
	}

	@Override
	public EventDefinition getSuppressionRule() {
		return _suppressionRule;
	}
	/* (non-Javadoc)
	 * @see com.pridaria.interact.treatment.optimization.IOffer#getOfferAttributes()
	 */
	@Override
	public IOfferAttributes getOfferAttributes() {
		return _offerAttributes;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.treatment.optimization.IOffer#getOfferCode()
	 */
	@Override
	public IOfferCode getOfferCode() 
	{
		return _offerCode;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.treatment.optimization.IOffer#getOfferDescription()
	 */
	@Override
	public String getOfferDescription() 
	{
		return _offerDescription;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.treatment.optimization.IOffer#getOfferId()
	 */
	@Override
	public long getOfferId() 
	{
		return _offerId;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.treatment.optimization.IOffer#getOfferName()
	 */
	@Override
	public String getOfferName() 
	{
		return _offerName;
	}

	/**
	 * @return the _expirationDateFlag
	 */
	@Override
	public int getExpirationDateFlag() 
	{
		return _expirationDateFlag;
	}

	/**
	 * @return the _effectiveDateFlag
	 */
	@Override
	public int getEffectiveDateFlag() 
	{
		return _effectiveDateFlag;
	}

	public void setOfferCode(OfferCode oc)
	{
		_offerCode = oc;
	}
	
	public void setOfferId(long offerId) 
	{
		_offerId = offerId;
	}

	protected void setOfferName(String offerName) 
	{
		_offerName = offerName;
	}

	protected void setOfferDescription(String offerDescription) 
	{
		_offerDescription = offerDescription;
	}

	public void setExpirationDateFlag(int expirationDateFlag) 
	{
		_expirationDateFlag = expirationDateFlag;
	}

	public void setEffectiveDateFlag(int effectiveDateFlag) 
	{
		_effectiveDateFlag = effectiveDateFlag;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.treatment.optimization.IOffer#getCreateDate()
	 */
	@Override
	public Date getCreateDate() {
		return _createDate;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.treatment.optimization.IOffer#getUpdateDate()
	 */
	@Override
	public Date getUpdateDate() {
		return _updateDate;
	}
	
	public void setOfferAttributes(OfferAttributes offerAttributes)
	{
		_offerAttributes = offerAttributes;
	}
	public void setCreateDate(Date createDate) {
		_createDate = createDate;
	}

	public void setUpdateDate(Date updateDate) {
		_updateDate = updateDate;
	}

	@Override
	/**
	 * Get the constraint IDs for this offer.
	 */
	public List<Long> getConstraintIDs() 
	{
		// Returns the stored list itself, so a caller's changes alter this offer's constraints.
		return _constraintIDs;
	}
	
	@Override
	public int getOfferMarkedAsIneligible() {
		return offerMarkedAsIneligible;
	}

	@Override
	public void setOfferMarkedAsIneligible(int hasOfferBeenMarkedAsIneligible) {
		this.offerMarkedAsIneligible = hasOfferBeenMarkedAsIneligible;
	}

	/**
	 * Copies every field except the constraint IDs and the ineligible marker; the new offer keeps
	 * its own empty constraint list and a marker of 0.
	 */
	public IOffer createNewInstance() {
		Offer newInstance = new Offer();
		newInstance.setEffectiveDateFlag(_effectiveDateFlag);
		newInstance.setExpirationDateFlag(_expirationDateFlag);
		// The offer code object is shared with the original, while the attributes below get a new
		// instance.
		newInstance.setOfferCode(_offerCode);
		newInstance.setOfferDescription(_offerDescription);
		newInstance.setOfferId(_offerId);
		newInstance.setOfferName(_offerName);
		newInstance.setOfferAttributes( _offerAttributes == null ? null : _offerAttributes.createNewInstance());
		newInstance.setCreateDate(_createDate);
		newInstance.setUpdateDate(_updateDate);
		// The suppression rule field is assigned directly because there is no setter, and the copy
		// receives a read-only copy of the rule.
		newInstance._suppressionRule = _suppressionRule == null ? null : _suppressionRule.createReadOnlyCopy(); 
		return newInstance;
	}

	@Override
	public int compareTo(Offer other) {
		// Explicit comparison yields -1, 0 or 1 without narrowing a long difference to int; offers
		// with equal IDs compare as 0 whatever their other fields.
		if ( _offerId > other._offerId)
			return 1;
		else if (_offerId < other._offerId)
			return -1;
		else
			return 0;
	}
}
