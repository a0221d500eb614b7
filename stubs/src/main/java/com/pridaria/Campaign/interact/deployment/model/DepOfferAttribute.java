// Stand-in for the design-time product's deployment model (not in this tree): the value of one attribute on an offer.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.Date;

/** An offer's value for one attribute; which of the three values applies follows the attribute type. */
public class DepOfferAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long attributeId;
	private DepAttributeEntity templateAttribute;
	private String stringValue;
	private float numberValue;
	private Date datetimeValue;

	public Long getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}

	public DepAttributeEntity getTemplateAttribute() {
		return templateAttribute;
	}

	public void setTemplateAttribute(DepAttributeEntity templateAttribute) {
		this.templateAttribute = templateAttribute;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public float getNumberValue() {
		return numberValue;
	}

	public void setNumberValue(float numberValue) {
		this.numberValue = numberValue;
	}

	public Date getDatetimeValue() {
		return datetimeValue;
	}

	public void setDatetimeValue(Date datetimeValue) {
		this.datetimeValue = datetimeValue;
	}

	/** A separate copy of this value; the template attribute is copied too. */
	public DepOfferAttribute createNewInstance() {
		DepOfferAttribute copy = new DepOfferAttribute();
		copy.attributeId = attributeId;
		if (templateAttribute != null) {
			copy.templateAttribute = templateAttribute.copy();
		}
		copy.stringValue = stringValue;
		copy.numberValue = numberValue;
		copy.datetimeValue = datetimeValue == null ? null : new Date(datetimeValue.getTime());
		return copy;
	}
}
