package com.pridaria.interact.services.response;

import com.pridaria.interact.services.IConsumableHistoryMessageData;

import java.util.Date;

/**
 * The interface for response data messages
 */
public interface IResponseData extends IConsumableHistoryMessageData {

	/**
	 * @return the response date
	 */
	public Date getResponseDate();

	/**
	 * The numeric response type. It is written to the ResponseType column, next to the string
	 * code.
	 */
	int getResponseType();

	/**
	 * @return the response type code
	 */
	public String getResponseTypeCode();
	
	/**
	 * @return the treatment code
	 */
	public String getTreatmentCode();
	
	/**
	 * Written to the RTSelectionMethod column by ResponseExternalLoaderService.
	 */
	int getSelectionMethod();

}
