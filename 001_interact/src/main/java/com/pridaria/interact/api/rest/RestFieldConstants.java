/*
 * Holds the string keys used as field names in the REST request and response JSON, so each
 * spelling is defined in one place. Several keys are only one or two letters long, and one short
 * value is shared by two constants.
 */
package com.pridaria.interact.api.rest;

/**
 * Contains only static final strings; changing a value changes the key that every user of that
 * constant reads or writes.
 */
public final class RestFieldConstants {

	public static final String API_VERSION="version";
	
	public static final String OFFER_LISTS = "offerLists";
	
	public static final String OFFERS = "offers";
	
	public static final String PROFILE="profile";
	public static final String ATTRIBUTES="attributes";
	public static final String SCORE="score";
	public static final String TREATMENT_CODE="treatmentCode";
	public static final String OFFER_CODE="code";
	/**
	 * Same value n as PARAMETER_NAME, so a lookup through either constant matches the same key.
	 */
	public static final String OFFER_NAME="n";				//compact
	public static final String OFFER_DESCRIPTION="desc";	//compact
	public static final String DEFAULT_STRING="defaultString";
	public static final String MESSAGES="messages";
	
	public static final String DETAIL_MESSAGE="detailMsg";
	
	public static final String MESSAGE="msg";
	public static final String MESSAGE_LEVEL="msgLevel";
	public static final String MESSAGE_CODE="msgCode";
	public static final String STATUS_CODE="statusCode";
	public static final String RESPONSES="responses";
	public static final String BATCH_STATUS_CODE="batchStatusCode";
	public static final String RELY_ON_EXISTING_SESSION="relyOnExistingSession";
	public static final String DEBUG="debug";
	
	/**
	 * Single-letter key like its compact neighbours, though it carries no compact marker.
	 */
	public static final String PARAMETER_VALUE="v";
	public static final String PARAMETER_TYPE="t";			//compact
	public static final String PARAMETER_NAME="n";			//compact	
	public static final String EVENT_NAME="event";
	public static final String NUMBER_REQUESTED="numberRequested";
	public static final String INTERACTION_POINT_NAME="ip";
	public static final String PARAMETERS="parameters";
	
	
	public static final String AUDIENCE_ID = "audienceID";
	
	public static final String AUDIENCE_LEVEL = "audienceLevel";
	public static final String INTERACTIVE_CHANNEL_NAME="ic";	//compact
	public static final String ACTION = "action";
	
	/**
	 * The key is the plural commands, although the constant name is singular.
	 */
	public static final String COMMAND="commands";
	
	/**
	 * The key is spelled sessionId, which differs from the UACISessionID parameter name in
	 * ReservedFields.
	 */
	public static final String SESSION_ID="sessionId";
	
	public static final String DUPLICATION_POLICY="dupPolicy";
	
	
	public static final String GET_OFFER_REQUESTS="getOfferRequests";
	
	public static final String OFFER_ATTRIB_REQ="offerAttribReq";
	
	public static final String VALID_DUP_POLICIES = "validDupPolicies";
	
	public static final String CHILD_REQUIREMENTS="childOfferAttrReqs";
	
}
