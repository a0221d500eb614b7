/*
 * Holds a batch result: an array of per-command Response objects and one batch status code.
 * setResponses stores the array and raises the batch code to the highest code found among its
 * entries; writeExternal and readExternal carry the code, then the array.
 */
package com.pridaria.interact.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class that contains the batch response contents.
 */
public class BatchResponseImpl implements BatchResponse, Externalizable {
	
	//
	// Constants
	//
	public static final long serialVersionUID = 0x02L;
	
	//
	// Attributes
	//
	
    private String sessionId;
    private int statusCode;
	private Response responses[];
	
	@Override
	public Response[] getResponses() {
		return(responses);
	}
	
	/**
	 * The code only ever rises here: starting from its current value (0 unless setBatchStatusCode
	 * ran first), entries with codes 1, 2 and 0 leave it at 2.
	 */
	public void setResponses(Response[] responses) {
		this.responses = responses;
		
		//
		// Iterate over the list of responses and raise the batch
		// status code to the highest status code found.
		//
		if(responses == null || responses.length == 0)
			return;
		
		for(int idx=0; idx<responses.length; idx++) {
			Response resp = responses[idx];
			if(resp.getStatusCode() > statusCode)
				statusCode = resp.getStatusCode();
		}
	}
	
	public String getSessionId() {
		return(sessionId);
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	@Override
	public int getBatchStatusCode() {
		return(statusCode);
	}
	
	public void setBatchStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		
		// Must read in the same order as writeExternal: the int, then the array.
		statusCode = in.readInt();
		responses = (Response[]) in.readObject();
		
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		
		out.writeInt(statusCode);
		out.writeObject(responses);
		
	}
	

}
