package com.pridaria.interact.runtime;

/**
 * The class defines the constants for the field names reserved for the Interact runtime.
 * 
 * These fields are either reserved for accessing the internal data of runtime,
 * for example, {@link #DEFAULT_PARM_NAME_IC_NAME}, 
 * or for passing in context, for example {@link #FLOWCHART_NAME_TO_EXECUTE}, 
 */
public class ReservedFields {

	/**
	 * For an event, one parameter is responsible for identifying the type of 
	 * response that was expected from that event. 
	 * 
	 * Default parameter name: <b>UACIResponseTypeCode</b>
	 */
	public static final String DEFAULT_PARM_NAME_RESPONSE_TYPE_CODE = "UACIResponseTypeCode";
	
	/**
	 * For an event, one parameter is responsible for controlling whether the 
	 * event should be logged to learning. 
	 * 
	 * Default parameter name: <b>UACILogToLearning</b>
	 */
	public static final String DEFAULT_PARM_NAME_LOG_TO_LEARNING = "UACILogToLearning";
	
	/**
	 * For an action or offer, one parameter is used for tracking if needed. 
	 * 
	 * Default parameter name: <b>UACIOfferTrackingCode</b>
	 */
	public static final String DEFAULT_PARM_NAME_OFFER_TRACKING_CODE = "UACIOfferTrackingCode";
	
	/**
	 * For an action or offer, one parameter is used for specifying the tracking code type. 
	 * 
	 * Default parameter name: <b>UACIOfferTrackingCodeType</b>
	 */
	public static final String DEFAULT_PARM_NAME_OFFER_TRACKING_CODE_TYPE = "UACIOfferTrackingCodeType";

	/**
	 * For the execution context, it provides an area for holding on the parameter state of the 
	 * request. This parameter name specifies the name of interactive channel. 
	 * 
	 * Default parameter name: <b>UACIInteractiveChannelName</b>
	 * 
	 */
	public static final String DEFAULT_PARM_NAME_IC_NAME = "UACIInteractiveChannelName";
	
	/**
	 * For the execution context, it provides an area for holding on the parameter state of the 
	 * request. This parameter name specifies the name of interaction point. 
	 * 
	 * Default parameter name: <b>UACIInteractionPointName</b>
	 * 
	 */
	public static final String DEFAULT_PARM_NAME_IP_NAME = "UACIInteractionPointName";
	
	/**
	 * For the execution context, it provides an area for holding on the parameter state of the 
	 * request. This parameter name specifies the ID of interactive channel. 
	 * 
	 * Default parameter name: <b>UACIInteractiveChannelID</b>
	 * 
	 */
	public static final String DEFAULT_PARM_NAME_IC_ID = "UACIInteractiveChannelID";
	
	/**
	 * For the execution context, it provides an area for holding on the parameter state of the 
	 * request. This parameter name specifies the ID of interaction point. 
	 * 
	 * Default parameter name: <b>UACIInteractionPointID</b>
	 * 
	 */
	public static final String DEFAULT_PARM_NAME_IP_ID = "UACIInteractionPointID";
	
	/**
	 * For the execution context, it provides an area for holding on the parameter state of the 
	 * request. This parameter name specifies the name of event. 
	 * 
	 * Default parameter name: <b>UACIEventName</b>
	 * 
	 */
	public static final String DEFAULT_PARM_NAME_EVENT_NAME = "UACIEventName";
	
	/**
	 * For the execution context, it provides an area for holding on the parameter state of the 
	 * request. This parameter name specifies the ID of event. 
	 * 
	 * Default parameter name: <b>UACIEventID</b>
	 * 
	 */
	public static final String DEFAULT_PARM_NAME_EVENT_ID = "UACIEventID";
	
	/**
	 * This parameter specifies the session ID of the request. 
	 * 
	 * Default parameter name: <b>UACISessionID</b>
	 * 
	 */
	public static final String DEFAULT_PARM_NAME_SESSION_ID = "UACISessionID";
	
	/**
	 * This parameter is used to identify which custom logger table is targeted.
	 * 
	 * Default parameter name: <b>UACICustomLoggerTableName</b>
	 * 
	 */
	public static final String CUSTOM_LOGGER_TABLE_NAME = "UACICustomLoggerTableName";
	
	/**
	 * This parameter is used by a client to specify the name of flowchart that this request 
	 * wants to execute. 
	 * 
	 * Default parameter name: <b>UACIExecuteFlowchartByName</b>
	 * 
	 */
	public static final String FLOWCHART_NAME_TO_EXECUTE = "UACIExecuteFlowchartByName";
	
	/**
	 * This parameter is used by a client to specify the target SQL template that will be 
	 * used to retrieve the offers. 
	 * 
	 * Default parameter name: <b>UACIOffersBySQLTemplate</b>
	 * 
	 */
	public static final String OFFERS_BY_SQL_TEMPLATE = "UACIOffersBySQLTemplate";
	
	/**
	 * This parameter is used by a client to specify the SQL statement used to query offers. 
	 * 
	 * Default parameter name: <b>UACIQueryOffersBySQL</b>
	 * 
	 */
	public static final String QUERY_OFFERS_BY_SQL = "UACIQueryOffersBySQL";
	
	/**
	 * This parameter is used by a client to specify associated cell code.
	 * 
	 * Default parameter name: <b>UACICellCode</b>
	 * 
	 */
	public static final String CELL_CODE = "UACICellCode";
	
	/**
	 * This parameter is used by a client to specify associated cell name.
	 * 
	 * Default parameter name: <b>UACICellName</b>
	 * 
	 */
	public static final String CELL_NAME = "UACICellName";
	
	/**
	 * This parameter is used to request dimension table fields associated with an attribute
	 * 
	 * Default parameter name: <b>UACIGetProfileShowDimFields</b>
	 */
	public static final String UACI_GETPROFILE_SHOW_DIM_FIELDS = "UACIGetProfileShowDimFields";
	
	/**
	 * This parameter is used to request database attribute fields for getProfile
	 * 
	 * Default parameter name: <b>UACIProfileFields</b>
	 */
	public static final String UACI_GETPROFILE_FIELD_NAMES = "UACIProfileFields";
	
	/**
	 * This parameter specifies whether prior blacklist should be purged on load.
	 * 
	 * Default parameter name: <b>UACIPurgePriorBlackListOnLoad</b>
	 * 
	 */
	public static final String PURGE_PRIOR_BLACKLIST_ON_LOAD = "UACIPurgePriorBlackListOnLoad";
	
	/**
	 * This parameter specifies whether prior whitelist should be purged on load.
	 * 
	 * Default parameter name: <b>UACIPurgePriorWhiteListOnLoad</b>
	 * 
	 */
	public static final String PURGE_PRIOR_WHITELIST_ON_LOAD = "UACIPurgePriorWhiteListOnLoad";
	
	/**
	 * This parameter specifies whether to merge the pattern states. 
	 * 
	 * Default parameter name: <b>UACIMergePatternStates</b>
	 * 
	 */
	public static final String MERGE_PATTERN_STATES = "UACIMergePatternStates";
	
	/**
	 * This parameter specifies whether to save the pattern states.
	 * 
	 * Default parameter name: <b>UACISavePatternStates</b>
	 * 
	 */
	public static final String SAVE_PATTERN_STATES = "UACISavePatternStates";
	
	/**
	 * This parameter specifies whether to show the pattern states.
	 * 
	 * Default parameter name: <b>UACIShowPatternStates</b>
	 * 
	 */
	public static final String SHOW_PATTERN_STATES = "UACIShowPatternStates";
	
	/**
	 * This variable is used internally to facilitate the remote pattern state functionality
	 * <b>Internal_BaseEventType</b>
	 * 
	 */
	public static final String BASE_EVENT_TYPE = "Internal_BaseEventType";
	
	/**
	 * This variable is used internally to facilitate the remote pattern state functionality
	 * <b>Internal_TargetTreatment</b>
	 * 
	 */
	public static final String TARGET_TREATMENT = "Internal_TargetTreatment";
	
	/**
	 * 
	 * This variable is used internally to facilitate the remote pattern state functionality
	 * <b>Internal_TargetOfferCode</b>
	 * 
	 */
	public static final String TARGET_OFFER_CODE = "Internal_TargetOfferCode";
	
	/**
	 * This variable is used internally to facilitate the remote pattern state functionality
	 * <b>Internal_TargetOfferAttribute</b>
	 * 
	 */
	public static final String TARGET_OFFER_ATTRIBUTE = "Internal_TargetOfferAttribute";
	
	/**
	 * 
	 * This variable is used internally to facilitate the remote pattern state functionality
	 * <b>Internal_RemotePatternPostEventTime</b>
	 * 
	 */
	public static final String REMOTE_PATTERN_POSTEVENT_TIME = "Internal_RemotePatternPostEventTime";
}
