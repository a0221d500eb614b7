package com.pridaria.interact.api;

/**
 * Represents a response from the integrated system; this object is returned as part of calling a service on the interactive channel.
 * 
 */
public interface Response
{
	/** Request completed, no errors or warnings. */
	public static final int STATUS_SUCCESS = 0;
	/** Some warnings happened, but the request returned other valid data. */
	public static final int STATUS_WARNING = 1;
	/** Catastrophic failure happened and no valid data is contained in this object. */
	public static final int STATUS_ERROR = 2;

	/**
	 * Gets the advisory messages returned from the server; can be null if no messages exist.
	 * @return Returns the advisoryMessages.
	 */
	public AdvisoryMessage[] getAdvisoryMessages();

	/**
	 * Gets the version of the API.
	 * @return Returns the apiVersion.
	 */
	public String getApiVersion();

	/**
	 * Gets the first offer list result set of this response.
	 * @return null or the first offer list result set
	 * @see #getAllOfferLists()
	 */
	public OfferList getOfferList();

	/**
	 * Gets all offer list result sets returned from the server.
	 * @return Returns the offerList result sets.
	 * @see #getOfferList()
	 */
	public OfferList[] getAllOfferLists();

	/**
	 * Gets the profile snapshot for this profile. If no profile was requested, this object is null.
	 * @return Returns the profileRecord.
	 */
	public NameValuePair[] getProfileRecord();

	/**
	 * Gets the server-assigned session identifier for this session.
	 * @return Returns the sessionID.
	 */
	public String getSessionID();

	/**
	 * Gets the status code for this request.
	 * @return Returns the statusCode.
	 */
	public int getStatusCode();
}
