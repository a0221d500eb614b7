/*
 * A mutable record for one contact-history entry: cell, campaign, offer, treatment code, contact,
 * effective and expiration dates, contact type and status, and offer attribute values keyed by
 * attribute id. Audience id, selection method and user-defined variables come from the inherited
 * history message data. Setters fill the record, consumers read it through the IContactData
 * getters, and toString renders the whole record on one line for logging.
 */
package com.pridaria.interact.services.contact;

import com.pridaria.interact.services.BaseConsumableHistoryMessageData;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class ContactData extends BaseConsumableHistoryMessageData implements IContactData{
	
	private long  _cellId;
	/**
	 * Boxed, so unlike the primitive cell and offer ids, which default to 0, the campaign id can
	 * be null.
	 */
	private Long  _campaignId;
	private Date  _contactDate;
	/**
	 * Attribute id to value. toString and the loader iterate this map without a null check, so it
	 * must be set before either is called.
	 */
	private Map<Long, Object> _offerAttributes;
	/**
	 * Primitive, so it reads 0 until setContactType is called.
	 */
	private int _contactType;
    private String _contactStatusCode;
	private long _offerId;
	private String _treatmentCode;
	private Date _expirationDate;
	private Date _effectiveDate;
	
	public ContactData(){
	}

	@Override
	public long getCellId() {
		return _cellId;
	}

	@Override
	public Long getCampaignId() {
		return _campaignId;
	}

	@Override
	public Date getContactDate() {
		return _contactDate;
	}
	
	@Override
	public Map<Long, Object> getContactOfferAttrib() {
		return _offerAttributes;
	}

	@Override
	public int getContactType() {
		return _contactType;
	}

	@Override
	public String getContactStatusCode() {
		return _contactStatusCode;
	}
	
	public void setContactStatusCode(String contactStatusCode) {
		_contactStatusCode = contactStatusCode;
	}

	@Override
	public long getOfferId() {
		return _offerId;
	}

	@Override
	public String getTreatmentCode() {
		return _treatmentCode;
	}

	@Override
	public Date getEffectiveDate() {
		return _effectiveDate;
	}

	@Override
	public Date getExpirationDate() {
		return _expirationDate;
	}

	public void setCellId(long cellId) {
		this._cellId = cellId;
	}

	public void setCampaignId(Long campaignId) {
		this._campaignId = campaignId;
	}

	public void setContactDate(Date contactDate) {
		this._contactDate = contactDate;
	}

	public void setOfferAttributes(Map<Long, Object> offerAttributes) {
		this._offerAttributes = offerAttributes;
	}

	public void setContactType(int contactType) {
		this._contactType = contactType;
	}

	public void setOfferId(long offerId) {
		this._offerId = offerId;
	}

	public void setTreatmentCode(String treatmentCode) {
		this._treatmentCode = treatmentCode;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this._effectiveDate = effectiveDate;
	}
	
	public void setExpirationDate(Date expirationDate) {
		this._expirationDate = expirationDate;
	}
	
	@Override
	public String toString(){
		// Builds "name:value" pairs separated by spaces and wraps them in star markers.
		StringBuffer sb = new StringBuffer();
		sb.append("***ContactData***:");
		sb.append(" audienceId:"); sb.append(getAudienceId());
		sb.append(" _cellId:"); sb.append(_cellId);
		sb.append(" _campaignId:"); sb.append(_campaignId);
		sb.append(" _contactType:"); sb.append(_contactType);
		sb.append(" _offerId:"); sb.append(_offerId);
                sb.append(" _contactDate:"); sb.append(_contactDate);
                sb.append(" _treatmentCode:"); sb.append(_treatmentCode);
		sb.append(" _expirationDate:"); sb.append(_expirationDate);
		sb.append(" _effectiveDate:"); sb.append(_effectiveDate);
		sb.append(" selectionMethod:"); sb.append(getSelectionMethod());
		// Each key is unboxed to long and used to look up its value, giving pairs such as " attrId
		// 7:abc".
		for(long attrIdObj : _offerAttributes.keySet() ){
		    sb.append(" attrId ").append(attrIdObj).append(":"); sb.append(_offerAttributes.get(attrIdObj));
		}
		sb.append(" userDefinedVars:");
		// Each user variable prints as key:value, followed by the value's runtime class in
		// parentheses. A null value prints "null" with no class, and 5 prints "x:5
		// (java.lang.Integer)".
		Set<Map.Entry<String, Object>> userEntries = getUserDefinedVars().entrySet();
		for(Map.Entry<String,Object> entry: userEntries){
			sb.append(" ").append(entry.getKey()).append(":");
			Object value = entry.getValue();
			sb.append(value);
			if(value != null){
				sb.append(" (").append(value.getClass().getName()).append(")");
			}
		}
		sb.append("******");
		return sb.toString();
	}
}
