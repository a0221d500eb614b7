package com.pridaria.interact.evpatetl.app;

/**
 * This file has the different constant strings used by the event pattern ETL operations 
 */
public final class EvPatETLEngineConstants {

    /* Command line prompt and arguments*/
    public final static String CMDOPTION_START = "start";
    public final static String CMDOPTION_STOP = "stop";
    public final static String CMDOPTION_CONFIG = "conf";

    /**
     * The system property variable that refers to the ETL engine config directory path
     */
    public final static String ENGINE_CONFIG_VAR = "com.ibm.interact.evpatetl.conf";

    /**
     * The stop command sends these bytes and the shutdown listener compares them.
     */
    public final static String SHUTDOWN_KEY = "EventPattern_Report_ETL_Stop";
    /**
     * Both sides must use this same encoding so the byte counts match.
     */
    public final static String TEXT_ENCODING = "utf-8";

    public final static String EVPATETL_SQLSCRIPTFILEPREFIX = "aci_evpattab";
    public final static String ETLINSTALL_DIR_VAR= "com.ibm.interact.evpatetl.installdir";
}
