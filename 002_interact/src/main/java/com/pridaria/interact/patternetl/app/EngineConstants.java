/*
 * Holds the values shared by the engine's parts: command words matched by the argument parser and
 * Engine.main, the shutdown keys that stopETLEngine writes and the engine's listener compares,
 * text encoding, and process exit codes.
 */
package com.pridaria.interact.patternetl.app;

/**
 * Set of constats used in engine.
 * 
 */
public final class EngineConstants {

  // Constant strings for command line option of engine.
  public static final String CMDOPTION_USERNAME = "-u";
  public static final String CMDOPTION_PASSWORD = "-p";
  public static final String CMDOPTION_CONFIGNAME = "-c";
  public static final String CMDOPTION_START = "start";
  public static final String CMDOPTION_STOP = "stop";
  public static final String CMDOPTION_FORCESTOP = "forcestop";
  public static final String CMDOPTION_CONFIG = "conf";
  public static final String CMDOPTION_HELP = "help";
  
  public static final String ENGINE_CONFIG_FILE = 
		  				"com.ibm.interact.evpatetl.conf";
  // Shutdown keys.
  public static final String SHUTDOWN_KEY = "KEY_STOP";
  /**
   * Must keep the same UTF-8 byte length as SHUTDOWN_KEY, because the listener sizes its read
   * buffer from SHUTDOWN_KEY.
   */
  public static final String FORCE_SHUTDOWN_KEY = "KEY_FRST";
  
  // Text encoding used.
  public static final String TEXT_ENCODING = "utf-8";
  
  // Other constants.
  public static final String EVPATETL_SQLSCRIPTFILEPREFIX = "aci_evpattab";
  public static final String ETLINSTALL_DIR_VAR = "com.ibm.interact.evpatetl.installdir";
  public static final String SERVERL_URL_ELEMENT_PATH = "Affinium|Manager|navigation|serverURL";
  public static final String PATSTATEETL_MSGS_BUNDLE = "patternstateetl";
  
  // Return codes
  public static final int ERR_FAIL_AUTH = 1;
  /**
   * Used as the exit code for an invalid configuration and for failed engine creation, as well as
   * for a missing configuration name.
   */
  public static final int ERR_MISS_CONFIGNAME = 2;
}
