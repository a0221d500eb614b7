package com.pridaria.interact.services.response;

import com.pridaria.interact.services.BaseConsumableHistoryMessageData;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Contains the raw data information of a response
 */
public class ResponseData extends BaseConsumableHistoryMessageData implements IResponseData {
	// private instance variables
	private Date _responseDate;
	/**
	 * Defaults to 0 until set.
	 */
	private int _responseType;
	private String _responseTypeCode;
	private String _treatmentCode;
	
	/**
	 * Constructor
	 */
	public ResponseData() {}
	
	/**
	 * @return the response date
	 */
	public Date getResponseDate(){
		return _responseDate;
	}
	
	/**
	 * @return the reponse type enumerator
	 */
	public int getResponseType(){
		return _responseType;
	}

	/**
	 * @return the response type code
	 */
	public String getResponseTypeCode(){
		return _responseTypeCode;
	}
	
	/**
	 * @return the treatment code
	 */
	public String getTreatmentCode(){
		return _treatmentCode;
	}
	
	/**
	 * @param responseDate response date
	 */
	public void setResponseDate(Date responseDate){
		_responseDate = responseDate;
	}

	/**
	 * @param responseType response type enumerator
	 */
	public void setResponseType(int responseType){
		_responseType = responseType;
	}
	
	/**
	 * @param responseTypeCode response type code
	 */
	public void setResponseTypeCode(String responseTypeCode){
		_responseTypeCode = responseTypeCode;
	}
	
	/**
	 * @param treatmentCode treatment code
	 */
	public void setTreatmentCode(String treatmentCode){
		_treatmentCode = treatmentCode;
	}
	
	/**
	 * userDefinedVars must not be null, or this throws a NullPointerException. Each non-null value
	 * is followed by its class name, for example " age:42 (java.lang.Integer)", so type mix-ups
	 * are easy to spot.
	 */
	public String toString(){

		// build up the output string
		StringBuffer sb = new StringBuffer();
		sb.append("***ResponseData***:");
		sb.append(" audienceId:");
		sb.append(getAudienceId());
		sb.append(" responseDate:");
		sb.append(this._responseDate);
		sb.append(" responseType:");
		sb.append(this._responseType);
		sb.append(" responseTypeCode:");
		sb.append(this._responseTypeCode);
		sb.append(" treatmentCode:");
		sb.append(this._treatmentCode);
		sb.append(" selectionMethod:");
		sb.append(this.getSelectionMethod());

		// get the user defined vars
		sb.append(" userDefinedVars:");
		Map<String, Object> userDefinedMap = getUserDefinedVars();
		Set<Entry<String, Object>> userDefinedEntrySet = userDefinedMap.entrySet();
		Iterator<Entry<String, Object>> userDefinedEntrySetIterator = userDefinedEntrySet.iterator();
		while( userDefinedEntrySetIterator.hasNext() ){
			Entry<String, Object> userDefinedVar = userDefinedEntrySetIterator.next();
			sb.append(" ")
			.append(userDefinedVar.getKey())
			.append(":");

			Object o = userDefinedVar.getValue();
			sb.append(o);

			if( o != null){
				sb.append(" (")
				.append(o.getClass().getName())
				.append(")");
			}
		}

		sb.append("******");
		return sb.toString();
	}
}
