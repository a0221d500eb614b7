/*
 * Turns one cross-session response row, given as a column-name-to-value map, into a consumable
 * history message. The constructor walks the columns once and matches known names ignoring case.
 * It casts numeric columns from Double into typed fields and copies every unmatched, non-null
 * column into user-defined vars. After the loop it chooses the offer id and builds an AudienceIdV2
 * from the row's values for each audience component. The raw map is kept, so getSeqNumber and
 * getTreatmentCode can read columns later.
 */
package com.pridaria.interact.services.xsessionresponse;

import com.pridaria.interact.runtime.types.TrackingCodeType;
import com.pridaria.interact.services.BaseConsumableHistoryMessageData;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.AudienceIdV2;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * A class that implements the data fields that we wish to report using.
 */
public class XSessionResponseData extends BaseConsumableHistoryMessageData
	implements IXSessionResponseData
{
	private Date _responseDate;
	private Date _contactDate;
	private String _trackingCode;
	private int _trackingCodeType;
	/**
	 * Stays -1 when the row has no OFFERID or OFFERIDMATCH column, or when the column that wins
	 * holds null.
	 */
	private long _offerId = -1;
	private int _responseType;
	private String _responseTypeCode;
	private long _icId;
	/**
	 * Holds the row passed to the constructor, and is null after the no-arg constructor.
	 */
	protected Map<String,Object> _xSessionResponseDataMap;

	public XSessionResponseData(){}

	/**
	 * audienceDefinition must be non-null, because its level and component names are read. Numeric
	 * columns must hold Double and date columns Date, or the casts throw ClassCastException.
	 */
	public XSessionResponseData(Map<String,Object> xSessionResponseDataMap, AudienceId audienceDefinition)
	{
		_xSessionResponseDataMap = xSessionResponseDataMap;
		// A fresh id at the same level, filled below with this row's values rather than the
		// definition's values.
		AudienceId audienceId = new AudienceId(audienceDefinition.getAudienceLevel());
		boolean offerMatchFound = false;
		// The two offer candidates are held until the loop ends, because keySet gives no fixed
		// column order and OFFERIDMATCH must win whichever comes first.
		Double offerId = null;
		Double offerIdMatch = null;

		Set<String> colunmNames = xSessionResponseDataMap.keySet();
		for(String colunmName: colunmNames)
		{
			if(colunmName.equalsIgnoreCase(IXSessionResponseData.TRACKING_CODE_COLUMN))
			{
				setTrackingCode((String) xSessionResponseDataMap.get(colunmName));
			}
			else if(colunmName.equalsIgnoreCase(IXSessionResponseData.TRACKING_CODE_TYPE_COLUMN))
			{
				// Doubles are truncated by intValue, so a stored 3.0 becomes type 3.
				setTrackingCodeType(((Double) xSessionResponseDataMap.get(colunmName)).intValue());
			}
			else if(colunmName.equalsIgnoreCase(IXSessionResponseData.RESPONSE_DATE_COLUMN))
			{
				setResponseDate((Date) xSessionResponseDataMap.get(colunmName));
			}
			else if(colunmName.equalsIgnoreCase(IXSessionResponseData.CONTACT_DATE_COLUMN))
			{
				setContactDate((Date) xSessionResponseDataMap.get(colunmName));
			}
			else if(colunmName.equalsIgnoreCase(IXSessionResponseData.OFFER_ID_TYPE_COLUMN))
			{
				offerId = (Double) xSessionResponseDataMap.get(colunmName);
			}
			else if(colunmName.equalsIgnoreCase(IXSessionResponseData.RESPONSE_TYPE_COLUMN))
			{
				setResponseType(((Double) xSessionResponseDataMap.get(colunmName)).intValue());
			}
			else if(colunmName.equalsIgnoreCase(IXSessionResponseData.RESPONSE_TYPE_CODE_COLUMN))
			{
				setResponseTypeCode((String) xSessionResponseDataMap.get(colunmName));
			}
			else if(colunmName.equalsIgnoreCase(IXSessionResponseData.INTERACTIVE_CHANNEL_ID_COLUMN))
			{
				Double icId =(Double) xSessionResponseDataMap.get(colunmName);
				// A null ICID leaves the channel id at its default 0.
				if(icId != null) setInteractiveChannelId(icId.longValue());
			}
			else if (colunmName.equalsIgnoreCase(IXSessionResponseData.RT_SELECTION_METHOD_COLUMN)) {
				Double selectionMethod = (Double)xSessionResponseDataMap.get(colunmName);
				if (selectionMethod != null) setSelectionMethod(selectionMethod.intValue());
			}
			else if(colunmName.equalsIgnoreCase(IXSessionResponseData.LEARNING_MODE))
			{
				Double learningMode = (Double) xSessionResponseDataMap.get(colunmName);
				if(learningMode != null) addUserDefinedVars("RTLearningMode", learningMode.intValue());
			}
			else if(colunmName.equalsIgnoreCase(IXSessionResponseData.LEARNING_MODEL))
			{
				Double learningModelId = (Double) xSessionResponseDataMap.get(colunmName);
				if(learningModelId != null) addUserDefinedVars("RTLearningModelID", learningModelId.longValue());
			}
			else if (colunmName.equalsIgnoreCase("OFFERIDMATCH")) {
				offerIdMatch = (Double) xSessionResponseDataMap.get(colunmName);
				offerMatchFound = true;
			}
			else if(colunmName.equalsIgnoreCase("TREATMENTCODEMATCH") ||
					colunmName.equalsIgnoreCase(IXSessionResponseData.SEQ_NUMBER_COLUMN) ||
					colunmName.equals(XSessionResponseData.MARK_COLUMN))
			{
				// we skip these columns as they are used in processing and not meant to be added to user defined vars
			}
			else if(audienceDefinition.getComponentValue(colunmName) != null)
			{
				// we skip colums that also occur in the audience id because they are handled below
				continue;
			}
			else if(xSessionResponseDataMap.get(colunmName) != null)
			{
				addUserDefinedVars(colunmName, xSessionResponseDataMap.get(colunmName));
			}
		}

		// OFFERIDMATCH takes precedence whenever it is present. With OFFERID=12.0 and
		// OFFERIDMATCH=null, the offer id stays -1, not 12.
		if (offerMatchFound) {
			if (offerIdMatch != null) {
				setOfferId(offerIdMatch.longValue());
			}
		} else if (offerId != null) {
			setOfferId(offerId.longValue());
		}

		Set<String> componentNames = audienceDefinition.getComponentNames();
		for (String componentName : componentNames)
		{
			// The lookup uses the upper-cased component name as an exact key, unlike the
			// case-insensitive loop. A row key in lower or mixed case therefore gives this
			// component a null value.
			audienceId.addAudienceIdComponent(componentName, xSessionResponseDataMap.get(componentName.toUpperCase()));
		}
		AudienceIdV2 newAudID = AudienceIdV2.create(audienceId);
		newAudID.setLoadedFromProfile(true);
		setAudienceId(newAudID);
	}

	@Override
	public Date getResponseDate()
	{
		return _responseDate;
	}

	@Override
	public int getResponseType()
	{
		return _responseType;
	}

	@Override
	public String getResponseTypeCode()
	{
		return _responseTypeCode;
	}

	@Override
	public int getTrackingCodeType()
	{
		return _trackingCodeType;
	}

	@Override
	public String getTrackingCode()
	{
		return _trackingCode;
	}

	@Override
	public long getOfferId()
	{
		return _offerId;
	}

	@Override
	public long getInteractiveChannelId()
	{
		return _icId;
	}

	public void setResponseDate(Date responseDate)
	{
		_responseDate = responseDate;
	}

	public void setContactDate(Date contactDate)
	{
		_contactDate = contactDate;
	}

	@Override
	public Date getContactDate()
	{
		return _contactDate;
	}

	public void setResponseType(int responseType)
	{
		_responseType = responseType;
	}

	public void setResponseTypeCode(String responseTypeCode)
	{
		_responseTypeCode = responseTypeCode;
	}

	public void setTrackingCodeType(int trackingCodeType)
	{
		_trackingCodeType = trackingCodeType;
	}

	public void setTrackingCode(String trackingCode)
	{
		_trackingCode = trackingCode;
	}

	public void setOfferId(long offerId)
	{
		_offerId = offerId;
	}

	public void setInteractiveChannelId(long icId)
	{
		_icId  = icId;
	}

	@Override
	public String getTreatmentCode()
	{
		// The tracking code counts as a treatment code only when its type equals the TreatmentCode
		// ordinal. Otherwise the TREATMENTCODEMATCH column is read by exact key, and null is
		// returned if that column is absent.
		if(TrackingCodeType.TreatmentCode.ordinal() == _trackingCodeType) {
			return _trackingCode;
		}
		else if (_xSessionResponseDataMap.containsKey("TREATMENTCODEMATCH")){
			return (String) _xSessionResponseDataMap.get("TREATMENTCODEMATCH");
		}
		else {
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("***XSessionResponseData***:");
		sb.append(" audienceId:");
		sb.append(getAudienceId());
		sb.append(" responseDate:");
		sb.append(_responseDate);
		sb.append(" responseType:");
		sb.append(_responseType);
		sb.append(" responseTypeCode:");
		sb.append(_responseTypeCode);
		sb.append(" trackingCode:");
		sb.append(_trackingCode);
		sb.append(" trackingCodeType:");
		sb.append(_trackingCodeType);
		sb.append(" offerId:");
		sb.append(_offerId);
		sb.append(" interactiveChannelId:");
		sb.append(_icId);
		sb.append(" selectionMethod:");
		sb.append(getSelectionMethod());
		sb.append(" userDefinedVars:");

		// Each user var is printed with its runtime class, so it is visible whether a value such
		// as RTLearningModelID was stored as an integer or a floating-point type.
		for(Map.Entry<String, Object> entry: this.getUserDefinedVars().entrySet()) {
			sb.append(" ").append(entry.getKey()).append(":");
			Object value = entry.getValue();
			sb.append(value);
			if (value != null) sb.append(" (").append(value.getClass().getName()).append(")");
		}

		sb.append("******");
		return sb.toString();
	}

	@Override
	public long getSeqNumber() {
		// SEQNUMBER is read by exact key and truncated from Double to long. -1 is returned only
		// when no map was supplied.
		if(_xSessionResponseDataMap != null)
		{
			return ((Double)_xSessionResponseDataMap.get("SEQNUMBER")).longValue();
		}
		else
		{
			return -1;
		}
	}
}
