/*
 * Holds the message identifiers that callers pass to MessagesUtil.createMsg, all under the
 * uaci.patstateetl prefix. Only the string values reach MessagesUtil, so renaming a constant
 * changes nothing at runtime, while editing a value changes which message is requested. Values are
 * used exactly as written, spelling included.
 */
package com.pridaria.interact.patternetl.util;

/**
 * Class having constants for messages which are used in {@link MessagesUtil}
 */
public class MsgConstants {
	
	public static final String MSG_MISSINGCONFIG = "uaci.patstateetl.misingconfigname";
	public static final String MSG_AUTHERROR = "uaci.patstateetl.autheticationerror";
	public static final String MSG_PROMPTUSERNAME = "uaci.patstateetl.promptusername";
	public static final String MSG_PROMPTPASSWORD = "uaci.patstateetl.promptpassword";
	public static final String MSG_MISSINGCONSOLE = "uaci.patstateetl.missconsole";
	public static final String MSG_FAILCONNECTURL = "uaci.patstateetl.failtoconnect";
	public static final String MSG_INVALIDSTARTTIMEFORMAT = "uaci.patstateetl.invalidstarttimeformat";
	public static final String MSG_INVALIDENDTIMEFORMAT = "uaci.patstateetl.invalidendtimeformat";
	public static final String MSG_CONFMISSPORT = "uaci.patstateetl.missingportnuminconfig";
	public static final String MSG_CONFINVALID = "uaci.patstateetl.configurationinvalid";
	public static final String MSG_USERDSNOACCESS = "uaci.patstateetl.userdoesnothaveaccesstodb";
	public static final String MSG_ERRACCESSDS = "uaci.patstateetl.exceptionwhileaccessingdatasource";
	public static final String MSG_CONFMISSSERVERURL = "uaci.patstateetl.missingserverurl";
	public static final String MSG_INTERNALERR = "uaci.patstateetl.internalerror";
	/**
	 * MSG_CMDHELP identifies the command help text, distinct from the error and prompt messages
	 * around it.
	 */
	public static final String MSG_CMDHELP = "uaci.patstateetl.commandhelp";
	public static final String MSG_REQSTOP = "uaci.patstateetl.reqserverstop";
	public static final String MSG_PATETLNOTRUN = "uaci.patstateetl.servernotrunning";
	public static final String MSG_REPORTAGGRUNNING = "uaci.patstateetl.reportaggregationrunning";
}
