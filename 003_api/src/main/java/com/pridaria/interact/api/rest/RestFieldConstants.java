/*
 * Holds, as public static final strings, the JSON field names that the existing comments group
 * into request attributes, runtime response fields and fields for building command messages and
 * offer requests.
 */
package com.pridaria.interact.api.rest;

public final class RestFieldConstants {
    /**
     * HTTP request attributes
     */
    public static final String API_VERSION = "version";
    
    /**
     * Interact runtime response field names
     */
    public static final String OFFER_LISTS = "offerLists"; 
    public static final String OFFERS = "offers";
    public static final String PROFILE = "profile";
    public static final String ATTRIBUTES = "attributes";
    public static final String SCORE = "score";
    public static final String TREATMENT_CODE = "treatmentCode";
    public static final String OFFER_CODE = "code";
    /**
     * Has the same value "n" as PARAMETER_NAME; they are separate constants, so editing one leaves
     * the other unchanged.
     */
    public static final String OFFER_NAME = "n";
    public static final String OFFER_DESCRIPTION = "desc";
    public static final String DEFAULT_STRING = "defaultString";
    public static final String MESSAGES = "messages";
    public static final String DETAIL_MESSAGE = "detailMsg";
    public static final String MESSAGE = "msg";
    public static final String MESSAGE_LEVEL = "msgLevel";
    public static final String MESSAGE_CODE = "msgCode";
    public static final String STATUS_CODE = "statusCode";
    public static final String RESPONSES = "responses";
    /**
     * A separate key from STATUS_CODE: "batchStatusCode" is one key and "statusCode" is another,
     * so the two are not interchangeable.
     */
    public static final String BATCH_STATUS_CODE = "batchStatusCode";

	/**
	 * Intermediate fields names for generating command messages
	 */
	public static final String RELY_ON_EXISTING_SESSION = "relyOnExistingSession";
	public static final String DEBUG = "debug";
	/**
	 * This key and the two below are single letters ("v", "t", "n") for a parameter's value, type
	 * and name.
	 */
	public static final String PARAMETER_VALUE = "v";
	public static final String PARAMETER_TYPE = "t";
	public static final String PARAMETER_NAME = "n";
	public static final String EVENT_NAME = "event";
	public static final String NUMBER_REQUESTED = "numberRequested";
	public static final String INTERACTION_POINT_NAME = "ip";
	public static final String PARAMETERS = "parameters";
	public static final String AUDIENCE_ID = "audienceID";
	public static final String AUDIENCE_LEVEL = "audienceLevel";
	public static final String INTERACTIVE_CHANNEL_NAME = "ic";
	public static final String ACTION = "action";
	/**
	 * The value is the plural "commands" even though the constant's name is singular; use the
	 * value as written.
	 */
	public static final String COMMAND = "commands";
	public static final String SESSION_ID = "sessionId";

	/**
	 * Intermediate fields names for handling offers in command messages
	 */
	public static final String DUPLICATION_POLICY = "dupPolicy";
	public static final String GET_OFFER_REQUESTS = "getOfferRequests";
	public static final String OFFER_ATTRIB_REQ = "offerAttribReq";
	public static final String VALID_DUP_POLICIES = "validDupPolicies";
	public static final String CHILD_REQUIREMENTS = "childOfferAttrReqs";

    public static final String LOG_DATA = "logData";
    /**
     * Note the mixed case in "auIdParams"; keys are matched as exact strings, so the casing must
     * stay as it is.
     */
    public static final String AUID_PARAMETERS = "auIdParams";
}
