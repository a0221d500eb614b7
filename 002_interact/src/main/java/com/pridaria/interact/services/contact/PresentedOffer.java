/*
 * A serializable IOffer carrying only id, code, name and attribute values, which are kept in a map
 * keyed by both attribute id and name. The copying constructor reuses the source's attributes if
 * they are already this type. Otherwise it rebuilds them by resolving each attribute name to its
 * deployed definition id. Every other IOffer method returns null, zero or does nothing.
 */
package com.pridaria.interact.services.contact;

import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferAttributes;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.util.IdAndNameKeyedMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PresentedOffer implements IOffer, Serializable {

	private static final long serialVersionUID = -8840912332337168057L;

	private long offerId;
	private IOfferCode offerCode;
	private String offerName;
	private PresentedOfferAttributes offerAttributes;

	/**
	 * The attribute map stays null until setAttributes is called. getParameterNames then returns
	 * an empty set, and getOfferAttributesById throws NullPointerException.
	 */
	public PresentedOffer() {
		this.offerAttributes = new PresentedOfferAttributes();
	}

	public PresentedOffer(IOffer offer, DeploymentCache deploymentCache) {
		this.offerAttributes = new PresentedOfferAttributes();
		this.offerId = offer.getOfferId();
		this.offerCode = offer.getOfferCode();
		this.offerName = offer.getOfferName();
		
		IOfferAttributes attrs = offer.getOfferAttributes();
		// Shares the attributes object with the source offer, so a later setAttributes call here
		// also changes the source's attributes.
		if (attrs instanceof PresentedOfferAttributes) {
			this.offerAttributes = (PresentedOfferAttributes)attrs;
		} else if (attrs != null) {
			offerAttributes.attributeMap = new IdAndNameKeyedMap<Object>();
			Set<String> offerAttributeParameterNames = attrs.getParameterNames();
			for (String attributeName : offerAttributeParameterNames) {
				DepAttributeDef attributeDef =  DeploymentCacheManager.getInstance().getOfferAttributeDef(attributeName);
				// Names without a deployed definition are dropped, because no id exists to key
				// them.
				if (attributeDef != null) {
					Object value = attrs.getValue(attributeName);
					// attributeMap was created just before this loop.
					offerAttributes.attributeMap.put(attributeDef.getId(), attributeName, value);
				}
			}
		}
	}


	public void setOfferId(long offerId) {
		this.offerId = offerId;
	}

	@Override
	public long getOfferId() {
		return offerId;
	}

	public void setOfferCode(IOfferCode offerCode) {
		this.offerCode = offerCode;
	}

	@Override
	public IOfferCode getOfferCode() {
		return offerCode;
	}
	public void setOfferName(String offerName) {
		this.offerName = offerName;
	}

	@Override
	public String getOfferName() {
		return offerName;
	}

	@Override
	public String getOfferDescription() {
		return null;
	}

	/**
	 * Replaces the whole map rather than merging into it.
	 */
	public void setAttributes(IdAndNameKeyedMap<Object> attributeMap) {
		offerAttributes.attributeMap = attributeMap;
	}

	@Override
	public IOfferAttributes getOfferAttributes() {
		return offerAttributes;
	}
	
	/**
	 * Returns the id-keyed view of the attribute map.
	 */
	public Map<Long, Object> getOfferAttributesById() {
		return offerAttributes.attributeMap.getMapById();
	}
	
	public IdAndNameKeyedMap<Object> getAllOfferAttributes() {
		return offerAttributes.attributeMap;
	}

	@Override
	public Date getCreateDate() {
		return null;
	}

	@Override
	public Date getUpdateDate() {
		return null;
	}

	@Override
	public int getEffectiveDateFlag() {
		return 0;
	}

	@Override
	public int getExpirationDateFlag() {
		return 0;
	}

	@Override
	public EventDefinition getSuppressionRule() {
		return null;
	}

	@Override
	public List<Long> getConstraintIDs() {
		return null;
	}

	@Override
	public int getOfferMarkedAsIneligible() {
		return 0;
	}

	@Override
	public void setOfferMarkedAsIneligible(int hasOfferBeenMarkedAsIneligible) {
		// nothing to do here...		
	}

	/**
	 * A null map reads as empty: no parameter names, and null for every value.
	 */
	private static class PresentedOfferAttributes implements IOfferAttributes, Serializable {

		private static final long serialVersionUID = 1706426241163666256L;
		private IdAndNameKeyedMap<Object> attributeMap;

		@Override
		public Set<String> getParameterNames() {
			return attributeMap == null ? Collections.EMPTY_SET : attributeMap.getMapByName().keySet();
		}

		@Override
		public Object getValue(String parameterName) {
			return attributeMap == null ? null : attributeMap.getValueByName(parameterName);
		}
	}
}
