package com.pridaria.interact.testclient;

/**
 * This holds all the constants for TestClient.java and all related code
 * 
 * 
 */
public final class Constants {
	/*
	 * DIAGNOSTIC CONSTANTS
	 */

	/** diagnostic - only get the status */
	public static final String PARAM_GET_STATUS_ONLY = "getStatusOnly";

	/** test client - is the request addressed to the test client ? */
	public static final String TEST_CLIENT = "tc";

	/*
	 * EXEC CELLS
	 */

	/** local - Which commands should send requests? */
	public static final String PARAM_CHECKED_STARTSESSION = "checkStartSession";

	/** local - Which commands should send requests? */
	public static final String PARAM_CHECKED_POSTEVENT = "checkPostEvent";

	/** local - Which commands should send requests? */
	public static final String PARAM_CHECKED_GETOFFERS = "checkGetOffers";

	/** local - Which commands should send requests? */
	public static final String PARAM_CHECKED_GETOFFERS_MULTI_IPS = "checkGetOffersForMultiIPs";
	
	/** local - Which commands should send requests? */
	public static final String PARAM_CHECKED_GETPROFILE = "checkGetProfiles";

	/** local - Which commands should send requests? */
	public static final String PARAM_CHECKED_SETAUDIENCE = "checkSetAudience";

	/** local - Which commands should send requests? */
	public static final String PARAM_CHECKED_ENDSESSION = "checkEndSession";

	/** local - Which commands should send requests? */
	public static final String PARAM_CHECKED_SETDEBUG = "checkSetDebug";

	/** local - Which commands should send requests? */
	public static final String PARAM_CHECKED_GETVERSION = "checkGetVersion";

	/*
	 * OUTBOUND CONSTANTS
	 */
	/** continue - interaction point name */
	public static final String PARAM_IC_NAME = "ic";

	/** set-audience - audience level */
	public static final String PARAM_AUDIENCE_LEVEL = "audienceLevel";

	/** set-audience - audience ID */
	public static final String PARAM_AUDIENCE_ID = "audienceId";
	
	/**set-audience - audience level */
	public static final String PARAM_SET_AUD_AUDIENCE_LEVEL = "sa_audienceLevel";

	/** set-audience - audience ID */
	public static final String PARAM_SET_AUD_AUDIENCE_ID = "sa_audienceId";

	/** start-session - debug parameter */
	public static final String PARAM_SS_ISDEBUG = "ss_isDebug";
	
	/** get-offers - debug parameter */
	public static final String PARAM_ISDEBUG = "isDebug";

	/** start session - rely on old session? */
	public static final String PARAM_RELYONEXISTINGSESSION = "relyOnOldSession";

	/** start session - session ID (returned) */
	public static final String PARAM_SS_SESSION_ID = "ss_sessionId";

	/** post-event - session ID (outbound, returned) */
	public static final String PARAM_PE_SESSION_ID = "pe_sessionId";

	/** get-offers - session ID (outbound, returned) */
	public static final String PARAM_GO_SESSION_ID = "go_sessionId";

	/** get-profileRecords - session ID (outbound, returned) */
	public static final String PARAM_GOP_SESSION_ID = "gop_sessionId";

	/** get-profiles - session ID (outbound, returned) */
	public static final String PARAM_GP_SESSION_ID = "gp_sessionId";

	/** set-audience - session ID */
	public static final String PARAM_SA_SESSION_ID = "sa_sessionId";

	/** end-session - session ID */
	public static final String PARAM_ES_SESSION_ID = "es_sessionId";

	/** set-debug/handshake - session ID */
	public static final String PARAM_SD_SESSION_ID = "sd_sessionId";

	/** continue/start session - parameters */
	public static final String PARAM_PARAMETERS = "parameters";

	/** set-audience - parameters */
	public static final String PARAM_SA_PARAMETERS = "sa_parameters";

	/** start-session - parameters */
	public static final String PARAM_SS_PARAMETERS = "ss_parameters";

	/** get-offers - number of offers */
	public static final String PARAM_OFFERS_REQUESTED = "offersRequested";

	/** get-offers - request detail enumeration */
	public static final String PARAM_REQUEST_DETAIL = "requestDetail";

	/** get-offers - I point - name=value,name2=value2... */
	public static final String PARAM_GO_IPOINT = "go_ipoint";

	/** post-event - event details */
	public static final String PARAM_EVENT = "event";

	/** global - serviceUrl */
	public static final String PARAM_SERVICEURL = "serviceUrl";

	/*
	 * MISC OTHER CONSTANTS
	 */

	/** api */
	public static final String PARAM_API = "api";

	/** load pattern states from DB on start session call */
	public static final String PARAM_LOAD_PATTERN_STATES_FROM_DB = "loadFromDB";

	/** delimiter for parameter name value pairs */
	public static final String NVP_DELIM = ",";

	/** delimiter for parameter list of name value pairs */
	public static final String NVP_LIST_DELIM = ";";

}
