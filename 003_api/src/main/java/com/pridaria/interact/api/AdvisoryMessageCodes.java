/*
 * Declares integer message codes as public static final ints, grouped by value: 1 to 68 for API
 * status and error conditions, 101 to 139 for codes used in log messages, and 1001 for a label
 * used in advisory message details. An AdvisoryMessageImpl carries one such value in its
 * messageCode field, separate from its status level, and serializes it with writeInt, so every
 * value must stay unique and keep its number once in use. Because these are compile-time
 * constants, their values are copied into the classes that use them, so a changed value only takes
 * effect there after those classes are recompiled.
 */
package com.pridaria.interact.api;

/**
 * This is the class that contains system-defined status
 * and error message codes  for the Interact API.
 *
 * Provided are advisory message codes associated to messages logged at
 * the API client and/or provided in the advisory message set in a Response object.
 */
public class AdvisoryMessageCodes {
	 
	//
	// The following are Interact API  message codes.
	//
	public static final int INVALID_SESSION_ID = 1;
	/**
	 * From 1 the codes rise one at a time with no gaps or repeats, so a number identifies a code
	 * but says nothing about severity, which an advisory message holds in its own status level.
	 */
	public static final int ERROR_TRYING_TO_ABORT_SEGMENTATION = 2;
	public static final int INVALID_INTERACTIVE_CHANNEL = 3;
	public static final int INVALID_EVENT_NAME = 4;
	public static final int INVALID_INTERACTION_POINT = 5;
	public static final int ERROR_WHILE_MAKING_INITIAL_SEGMENTATION_REQUEST = 6;
	public static final int SEGMENTATION_RUN_FAILED = 7;
	public static final int PROFILE_LOAD_FAILED = 8;
	public static final int OFFER_SUPPRESSION_LOAD_FAILED = 9;
	public static final int COMMAND_METHOD_UNRECOGNIZED = 10;
	public static final int ERROR_TRYING_TO_POST_EVENT_PARAMETERS = 11;
	
	/**
	 * The blank line above does not open a new range; numbering carries straight on from 11 to 12.
	 */
	public static final int LOG_SYSTEM_EVENT_EXCEPTION = 12;
	public static final int LOG_USER_EVENT_EXCEPTION = 13;
	public static final int ERROR_TRYING_TO_LOOK_UP_EVENT = 14;
	public static final int ERROR_TRYING_TO_LOOK_UP_INTERACTIVE_CHANNEL = 15;
	public static final int ERROR_TRYING_TO_LOOK_UP_INTERACTION_POINT = 16;
	public static final int RUNTIME_EXCEPTION_ENCOUNTERED = 17;
	public static final int ERROR_TRYING_TO_EXECUTE_ASSOCIATED_ACTION = 18;
	public static final int ERROR_TRYING_RUN_FLOWCHART = 19;
	public static final int FLOWCHART_FAILED = 20;
	public static final int FLOWCHART_ABORTED = 21;
	public static final int FLOWCHART_NEVER_RUN = 22;
	public static final int FLOWCHART_STILL_RUNNING = 23;
	public static final int ERROR_WHILE_READING_PARAMETERS = 24;
	public static final int ERROR_WHILE_LOADING_RECOMMENDED_OFFERS = 25;
	public static final int ERROR_WHILE_LOGGING_DEFAULT_TEXT_STATISTICS = 26;	
	public static final int SCORE_OVERRIDE_LOAD_FAILED = 27;
	public static final int NULL_AUDIENCE_ID = 28;
	public static final int UNRECOGNIZED_AUDIENCE_LEVEL = 29;
	public static final int MISSING_AUDIENCE_FIELD = 30;
	public static final int INVALID_AUDIENCE_FIELD_TYPE = 31;
	public static final int UNSUPPORTED_AUDIENCE_FIELD_TYPE = 32;
	public static final int TIMEOUT_REACHED_ON_GET_OFFERS_CALL = 33;
	public static final int INTERACT_INITIALIZATION_NOT_COMPLETED_SUCCESSFULLY = 34;
	public static final int SESSION_ID_UNDEFINED = 35;
	public static final int INVALID_NUMBER_OF_OFFERS_REQUESTED = 36;
	/**
	 * Although it is listed among errors, the severity of this code comes from the status level of
	 * the message that carries it, not from its value.
	 */
	public static final int NO_SESSION_EXIST_BUT_WILL_CREATE_NEW_ONE = 37;
	public static final int AUDIENCE_ID_NOT_FOUND_IN_PROFILE_TABLE = 38;
	public static final int LOG_CUSTOM_LOGGER_EVENT_EXCEPTION = 39;
	public static final int SPECIFIED_FLOWCHART_FOR_EXECUTION_DOES_NOT_EXIST = 40;
	public static final int AUDIENCE_NOT_DEFINED_IN_CONFIGURATION = 41;
	public static final int UNABLE_TO_LOAD_OFFERS_BY_RAW_SQL = 42;
	public static final int INVALID_DUPLICATION_POLICY_TO_GET_OFFERS = 43;
	/**
	 * 44 closes this block; the next block resumes at 45 rather than starting a fresh range.
	 */
	public static final int ERROR_SAVE_EVENT_PATTERN_STATE = 44;
	//
	// The following are status messages related to event pattern evaluation
	//
	public static final int INVALID_EXPRESSION = 45;
	/**
	 * Event pattern codes share the single sequence (45 to 56), so only this table tells which
	 * block a code belongs to.
	 */
	public static final int EMPTY_EXPRESSION = 46;
	public static final int ERROR_TRYING_TO_EVALUATE_PATTERN = 47;
	public static final int ERROR_LOADING_PATTERN = 48;
	public static final int ERROR_OBTAINING_LOCK_FOR_SESSION = 49;
	public static final int ERROR_OBTAINING_LOCK_FOR_PATTERN_STATE = 50;
	public static final int ERROR_CREATING_OPDETECTION_RT_SERVICE = 51;
	public static final int ERROR_GETTING_EVENTPAT_STATES_FROM_OPDETECTION = 52;
	public static final int ERROR_POSTING_EVENT_TO_OPDETECTION = 53;
	public static final int ERROR_CONTACT_OPDETECTION = 54;
	public static final int INFO_OPDETECTION_WONT_CONTACT_FOR_PERIOD = 55;
	public static final int ERROR_MISSING_EVENT_PARAMETER = 56;
	
	/**
	 * This block holds 57 to 62, plus 68 declared in the middle, so declaration order here is not
	 * value order.
	 */
	public static final int LOG_TO_CONTACT_REQUESTED_BUT_NO_OFFERS_WERE_SERVED = 57;
	public static final int LOG_TO_CONTACT_REQUESTED_BUT_TRACKING_CODE_INVALID = 58;
	public static final int SIM_BATCH_RESPONSE_FAILED = 59;
	/**
	 * 68 is the first number after the authentication codes, which end at 67, so in value it does
	 * not follow its 59 neighbour; giving 68 to another constant would make two conditions
	 * indistinguishable.
	 */
	public static final int SIM_BASIC_BATCH_RESPONSE_FAILED = 68;
	public static final int LOG_TO_RESPONSE_REQUESTED_BUT_TRACKING_CODE_INVALID = 60;
	public static final int LOG_TO_CONTACT_REQUESTED_BUT_CONTACT_STATUS_CODE_INVALID = 61;
	public static final int LOG_TO_RESPONSE_REQUESTED_BUT_RESPONSE_TYPE_CODE_INVALID = 62;
	
	/**
	 * Authentication failures take 63 to 67; since 68 is already used above, the next free value
	 * below 101 is 69.
	 */
	public static final int ERROR_AUTHENTICATION_FAILED_TOKEN_UNAVAILABLE = 63;
	public static final int ERROR_AUTHENTICATION_FAILED_SESSIONID_UNAVAILABLE = 64;
	public static final int ERROR_AUTHENTICATION_FAILED_TOKEN_SESSION_MISMATCH = 65;
	public static final int ERROR_AUTHENTICATION_FAILED_TOKEN_CREDENTIALS_UNAVAILABLE = 66;
	public static final int ERROR_AUTHENTICATION_FAILED_GENERATING_TOKEN = 67; // unable to generate token
	
	
	//
	// The following are "SIM advisory messages" used in log messages. The message
	// code must be greater than 100.
	//
	public static final int MSG_RESPONSE_FOR_COMMAND = 101;
	/**
	 * 101 to 132 run in order with no gaps, keeping these log codes clear of the 1 to 68 range.
	 */
	public static final int MSG_STATUS_CODE = 102;
	public static final int MSG_API_VERSION = 103;
	public static final int MSG_SESSION_ID = 104;
	public static final int MSG_ADVISORY_MESSAGE = 105;
	public static final int MSG_MESSAGE_CODE = 106;
	public static final int MSG_MESSAGE = 107;
	public static final int MSG_DETAILED_MESSAGE = 108;
	public static final int MSG_STATUS_LEVEL = 109;
	public static final int MSG_NO_ADVISORY_MESSAGE = 110;
	public static final int MSG_NO_PROFILE_RECORD = 111;				
	public static final int MSG_OFFERS_FOR_INTERACTION_POINT = 112;
	public static final int MSG_DEFAULT_TEXT = 113;
	public static final int MSG_RECOMMENDED_OFFER = 114;
	public static final int MSG_OFFER_SCORE = 115;
	public static final int MSG_OFFER_NAME = 116;
	public static final int MSG_OFFER_DESCRIPTION = 117;
	public static final int MSG_OFFER_CODE = 118;
	public static final int MSG_OFFER_PARAMETERS = 119;
	public static final int MSG_TREATMENT_CODE = 120;
	public static final int MSG_NO_RECOMMENDED_OFFERS = 121;
	public static final int MSG_NO_OFFER_LIST = 122;
	public static final int MSG_NAME = 123;	
	public static final int MSG_TYPE = 124;	
	public static final int MSG_DATE_VALUE = 125;
	public static final int MSG_STRING_VALUE = 126;
	public static final int MSG_NUMERIC_VALUE = 127;
	public static final int MSG_NO_VALID_RECEIVER_GATEWAY = 128;
	public static final int MSG_INVALID_RECEIVER = 129;
	public static final int MSG_INVALID_GATEWAY = 130;
	public static final int MSG_SENT_TO_RECEIVER = 131;
	public static final int MSG_NO_CONFIGURED_RECEIVER = 132;
	/**
	 * 133 to 139 continue the same sequence after 132 without a new header, so they fall in the
	 * above-100 range too; a new code appended here would take 140.
	 */
	public static final int INVALID_PARAMETER_FORMAT= 133;
	public static final int INVALID_AUDIENCEID_FORMAT = 134;
	public static final int INVALID_PARAMETER_VALUE = 135;
	public static final int INVALID_AUDIENCEID_VALUE = 136;
	public static final int INVALID_PARAMETER_TYPE= 137;
	public static final int INVALID_AUDIENCEID_TYPE = 138;
	public static final int INVALID_BUILDT_IN_PARAMETER_TYPE = 139;
	//
	// The following are label codes and/or messages used in the advisory message details
	//
	
	public static final int LABEL_PERSISTENT_DERIVED_FIELD = 1001;
	
}
