/*
 * A read-only view of one contact-history record, implemented by ContactData and read field by
 * field by the loader service when it writes staging and sub-table rows.
 */
package com.pridaria.interact.services.contact;

import com.pridaria.interact.services.IConsumableHistoryMessageData;

import java.util.Date;
import java.util.Map;

public interface IContactData extends IConsumableHistoryMessageData{

	public String getTreatmentCode();

	public long getOfferId();

	public Long getCampaignId();
	
	public long getCellId();

	public Date getContactDate();

	public int getContactType();
	
	public String getContactStatusCode();

	public Map<Long,Object> getContactOfferAttrib();

	public Date getEffectiveDate();

	public Date getExpirationDate();

	public int getSelectionMethod();

}
