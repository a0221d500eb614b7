// Stand-in for the design-time product's deployment model (not in this tree): an offer with its attributes, constraints and suppression rules.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** An offer as deployed. */
public class DepOffer implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String description;
	private List<String> offerCodes = new ArrayList<String>();
	private int effectiveDateFlag;
	private int expirationDateFlag;
	private Date createDate;
	private Date updateDate;
	private List<DepOfferAttribute> attributeList = new ArrayList<DepOfferAttribute>();
	private List<Long> constraintIDs = new ArrayList<Long>();
	private List<DepOfferSuppression> suppressionList = new ArrayList<DepOfferSuppression>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getOfferCodes() {
		return offerCodes;
	}

	public int getEffectiveDateFlag() {
		return effectiveDateFlag;
	}

	public void setEffectiveDateFlag(int effectiveDateFlag) {
		this.effectiveDateFlag = effectiveDateFlag;
	}

	public int getExpirationDateFlag() {
		return expirationDateFlag;
	}

	public void setExpirationDateFlag(int expirationDateFlag) {
		this.expirationDateFlag = expirationDateFlag;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public List<DepOfferAttribute> getAttributeList() {
		return attributeList;
	}

	public List<Long> getConstraintIDs() {
		return constraintIDs;
	}

	public List<DepOfferSuppression> getSuppressionList() {
		return suppressionList;
	}

	@Override
	public String toString() {
		return "Offer[id=" + id + ", name=" + name + ", codes=" + offerCodes + "]";
	}
}
