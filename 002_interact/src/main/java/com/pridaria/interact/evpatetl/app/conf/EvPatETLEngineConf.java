package com.pridaria.interact.evpatetl.app.conf;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes;
import com.unica.manager.utils.PasswordManager;
import com.pridaria.interact.evpatetl.dao.config.EvPatETLJobSetting;
import com.pridaria.interact.evpatetl.dao.jdbc.ConnectionData;
import com.pridaria.interact.evpatetl.exception.ETLEngineConfigException;
import com.pridaria.interact.evpatetl.loader.EvPatETLLoaderConfig;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class EvPatETLEngineConf {

    /**
     * Holds every key from the file. The prompting and save methods write encrypted credentials
     * back into this same object.
     */
    private Properties props = null;									// Stores properties loaded from file

    private int communicationPort = -1;                                 // Stores communication port read from property file
    private String prefStartTime;										// Specifies the preferred start time of the Evpat ETL process in 24 hours format
    private String prefEndTime;											// Specifies the preferred end time of the Evpat ETL process in 24 hours format
    private boolean runOnceADay = false;								// Specifies if the Evpat ETL process to be run only once a day within the preferred start and end times
    /**
     * Stays at 1 unless the file gives a value that parses to something other than -1.
     */
    private int processSleepIntervalInMinutes = 1;						// Default time interval between two successive moves of the dispatcher to the next runtime source in minutes

    private int queueLength = 10000;                                    // Use this as queue length if not specified by user
    private EvPatETLJobSetting etlJbSettings = new EvPatETLJobSetting();// Stores max job historical data import concurrency level and maximum JDBC insert Batch size and Fetch size

    // runtime environments data source data Map
    // All the connection data of configured Runtime environments are stored in map. The key is the order in which runtime data sources are used
    private Map<Integer, ConnectionData> runtimeDS = new LinkedHashMap<>();
    private ConnectionData targetConData = null;

    private final static Logger logger = Logger.getLogger(EvPatETLEngineConf.class);

    /**
     * Loading must run before initializing, because every read in initializeConfig goes through
     * the props object that readConfigFile creates.
     */
    public EvPatETLEngineConf() throws ETLEngineConfigException {

        readConfigFile();
        initializeConfig();
    }

    // Returns preferred start time for ETL app as defined in the property file
    public String getPreferredStartTime() {
        return prefStartTime;
    }

    // Returns preferred end time for ETL app as defined in the property file
    public String getPreferredEndTime() {
        return prefEndTime;
    }

    // Specifies if the consumer process to be run only once a day. returns true or false depending on the ETL configurations
    public boolean runOnceADay() {
        return runOnceADay;
    }

    // Returns socket port from which ETL app will listen for expiry historical data requests.
    public int getCommPort() {
        return communicationPort;
    }

    // Returns Max elements a process queue can have as configured by the user.
    public int getQueueLength() {
        return queueLength;
    }

    // Returns configured Target database connection data.
    public ConnectionData getTargetConnectionData() {
        return targetConData;
    }

    // Returns configured import historical data concurrency level and jdbc batch size data settings.
    public EvPatETLJobSetting getETLJobsettings() {
        return etlJbSettings;
    }

    // Returns no of elements in runtime data source map
    public int getNumberOfRuntimes() {
        return runtimeDS.size();
    }

    // Returns time interval between dispatching events to next ETL process
    public int getProcessSleepIntervalInMinutes() {
        return processSleepIntervalInMinutes;
    }

    // Returns Map iterator for the runtime data sources configured
    public Iterator<ConnectionData> getRuntimeConnectionData() {
        // Values come back in ascending index order, because entries are inserted for index 1, 2,
        // 3 and so on.
        return runtimeDS.values().iterator();
    }

    // Adds username and encrypted password back to the properties object
    // Also adds the username and password property pair to the property file property object if it is not found as the user set it
    private void setUserNamePasswdProperties(String usernameProperty, String passwdProperty, ConnectionData conData) throws ETLEngineConfigException {

        // The password is encrypted before anything is stored. If encryption fails, neither the
        // user nor the password property is changed.
        String encryptedPasswd = null;
        try {
            encryptedPasswd = PasswordManager.getInstance().encrypt(conData.getPassword());
        } catch(Exception e) {
            throw new ETLEngineConfigException("Error in encypting password", e);
        }

        props.setProperty(usernameProperty, conData.getUserName());
        props.setProperty(passwdProperty, encryptedPasswd);
    }

    // Prompt for username and password for all the databases for the user and sets it encrypted in props object.
    public boolean acceptNewPasswordFromUser() throws ETLEngineConfigException {

        // Runtimes are prompted first, in index order, and the target database last. A null
        // runtime entry is passed over silently.
        boolean bIsAnyPasswdUpdated = false;

        // Prompt for Runtime environment DataSources
        Set<Integer> runTimeOrderSet = runtimeDS.keySet();
        Iterator<Integer> it = runTimeOrderSet.iterator();

        while(it.hasNext()) {
            Integer runTimeId = it.next();
            ConnectionData conData = runtimeDS.get(runTimeId);
            if(conData != null && acceptPasswordFromConsole(conData)) {
                setUserNamePasswdProperties(EvPatETLEngineConfConstants.getRtDSUserPropertyName(runTimeId), EvPatETLEngineConfConstants.getRtDSPasswordPropertyName(runTimeId), conData);
                bIsAnyPasswdUpdated = true;
            }
        }

        // Prompt for Target Database credentials and write to property file object
        if(acceptPasswordFromConsole(targetConData)) {
            setUserNamePasswdProperties(EvPatETLEngineConfConstants.getTargetDSUserPropertyName(), EvPatETLEngineConfConstants.getTargetDSPasswordPropertyName(), targetConData);
            bIsAnyPasswdUpdated = true;
        }

        // Changes live only in props. Nothing reaches disk until writeEvPatReportETLEngineConf is
        // called.
        return bIsAnyPasswdUpdated;
    }

    // Read Username and password from Console and store in ConnectionData object.
    private boolean acceptPasswordFromConsole(ConnectionData conData) throws ETLEngineConfigException {

        // System.console() is null when stdin or stdout is redirected, so configuring credentials
        // needs an interactive terminal.
        Console console = System.console();
        if(console == null) {
            throw new ETLEngineConfigException("To configure please run from a console.");
        }

        boolean passwdAccepted = false;

        try {
            // The data source name becomes part of the format string passed to readLine. A name
            // containing a '%' can throw IllegalFormatException, which makes this method return
            // false.
            String username = console.readLine("Please enter user name for " + conData.getName() + ": ");
            char[] passChars  = console.readPassword("Please enter password for " + conData.getName() + ": ");
            // The password chars are turned into a String here, and that String is what
            // ConnectionData receives.
            conData.updateUserNamePasswd(username, new String(passChars));
            passwdAccepted = true;
        } catch (IllegalFormatException e) {
            if(logger.isDebugEnabled())
            logger.debug("Error in accepting user name and password", e);
        } catch (IOError e) {
            if(logger.isDebugEnabled())
            logger.debug("Error in accepting user name and password", e);
        }

        // False means the input failed and conData was left unchanged. The caller then skips
        // writing properties for that source.
        return passwdAccepted;
    }

    // Writes configuration key value pairs to Evpat Report ETL conf location.
    public void writeEvPatReportETLEngineConf() throws ETLEngineConfigException {

        // This is the same system property the file was loaded from, so the file is overwritten in
        // place.
        String configFilePath = System.getProperty("com.ibm.interact.evpatetl.conf");

        try {
            // Properties.store rewrites the whole file. It writes a timestamp header and does not
            // keep the original comments or key order.
            props.store(new FileOutputStream(configFilePath), null);
        } catch (FileNotFoundException e) {
            throw new ETLEngineConfigException("Cannot save Configuration file location to: " + configFilePath, e);
        } catch (IOException e) {
            throw new ETLEngineConfigException("Cannot save Configuration file location to: " + configFilePath, e);
        }
    }

    // Loads Evpat ETL Engine Configuration from property file
    private void readConfigFile() throws ETLEngineConfigException {

        InputStream is = null;
        // The path must be given as a JVM system property, for example
        // -Dcom.ibm.interact.evpatetl.conf=<path>.
        String configFilePath = System.getProperty("com.ibm.interact.evpatetl.conf");

        // If no location found throw exception
        if(null == configFilePath || 0 == configFilePath.length()) {
            throw new ETLEngineConfigException("Configuration file location is not provided. Please set enviroment variable: com.ibm.interact.evpatetl.conf");
        }

        // The filesystem path is tried first. Any failure to open it falls through to a class-path
        // lookup using the same string.
        try {
            // Load properties from external file
            File f = new File(configFilePath);
            is = new FileInputStream(f);
        }
        catch (Exception e) {
            // In case external file cannot be looked up, this could be default in the conf
            is = null;
        }

        try {
            if ( is == null ) {
                // Try to load it from the class-path
                is = this.getClass().getResourceAsStream(configFilePath);
            }
        } catch (Exception e) {
            throw new ETLEngineConfigException("Configuration file cannot be loaded: " + configFilePath);          
        }

        props = new Properties();
        try {
            props.load(is);
        } catch (IOException e) {
            throw new ETLEngineConfigException("Configuration file cannot be loaded: " + configFilePath, e);
        }
    }

    // Initializes Evpat Report ETL Engine conf data as read from property file
    void initializeConfig() throws ETLEngineConfigException {

        // Order matters here. The port is mandatory, optional values fall back to their defaults,
        // and the target is read before the runtimes, so a bad target type fails before any
        // runtime is read.
        int temp = -1;

        // Define communication port. Throw error if not configured.
        communicationPort = getIntegerProperty(EvPatETLEngineConfConstants.getCommunicationPortPropertyName());
        // A missing or unparsable port comes back as -1 and is rejected. An explicit -1 in the
        // file is treated the same as missing.
        if(communicationPort == -1) {
            throw new ETLEngineConfigException("Missing Communication Port number from configuration file");
        }

        prefStartTime = props.getProperty(EvPatETLEngineConfConstants.getPrefStartTimePropertyName());
        prefEndTime = props.getProperty(EvPatETLEngineConfConstants.getPrefEndTimePropertyName());

        runOnceADay = getBooleanProperty(EvPatETLEngineConfConstants.getRunOnceADayPropertyName());

        // Read process sleep interval in minutes property
        temp = getIntegerProperty(EvPatETLEngineConfConstants.getProcessSleepIntervalInMinutesPropertyName());
        // A value of -1 means missing or not a number, so the default of 1 minute is kept.
        if(temp != -1) {
            processSleepIntervalInMinutes = temp;
        }

        readTargetConnectionData();				// Read target environment connection data

        readRuntimeConnectionData();			// Read runtime environments connection data

        readETLJobSettings();							// Read historical data job related settings
    }

    // Returns properly parsed integer value for the property passed. Else returns -1
    int getIntegerProperty(String propName) {

        // -1 is the "not set" marker. Callers cannot tell a configured -1 apart from a missing
        // key.
        int propValue = -1;

        try {
            String propString = props.getProperty(propName);
            // A missing key passes null, and parseInt then throws NumberFormatException, so the
            // result is -1. A value with a trailing space, such as "5 ", also gives -1.
            propValue = Integer.parseInt(propString);
        } catch(NumberFormatException e) {
            // no action needs to be taken
        }

        return propValue;
    }

    // Returns properly parsed boolean value for the property passed. Else returns false
    boolean getBooleanProperty(String propName) {

        boolean propValue = false;

        String propString = props.getProperty(propName);
        // Only "yes" or "true", in any case, give true. Values like "1", "on" or "y", and a
        // missing key, all give false.
        propValue = (propString != null) ? ((propString.compareToIgnoreCase("yes") == 0) || (propString.compareToIgnoreCase("true") == 0)) : false;

        return propValue;
    }

    // Read target container conneciton data
    private void readTargetConnectionData() throws ETLEngineConfigException {

        // The target is built only once. A second call keeps the existing object.
        if(targetConData == null) {
            String passwd = "";
            try {
                // If decryption fails, or the key is missing, only a warning is logged and the
                // empty password is kept. The failure shows up later, at connect time.
                passwd = PasswordManager.getInstance().decrypt(props.getProperty(EvPatETLEngineConfConstants.getTargetDSPasswordPropertyName()));
            } catch(Exception e) {
                logger.warn("Error in decrypting password while reading configuration.", e);
            }
            targetConData = new ConnectionData("TargetDS", props.getProperty(EvPatETLEngineConfConstants.getTargetDSDriverPropertyName()), props.getProperty(EvPatETLEngineConfConstants.getTargetDSServerurlPropertyName()), props.getProperty(EvPatETLEngineConfConstants.getTargetDSUserPropertyName()), passwd);

            DatabaseTypes.SUPPORTED_DB_TYPES dbType = DatabaseTypes.getDBTypeAsEnum(props.getProperty(EvPatETLEngineConfConstants.getTargetDatabaseTypePropertyName()));
            // Only SQL Server, Oracle and DB2 are accepted as the target type. Any other value, or
            // a missing one, stops configuration.
            if(dbType == DatabaseTypes.SUPPORTED_DB_TYPES.SQLSERVER || dbType == DatabaseTypes.SUPPORTED_DB_TYPES.ORACLE || dbType == DatabaseTypes.SUPPORTED_DB_TYPES.DB2) {
                targetConData.setDbType(dbType);
            } else {
                throw new ETLEngineConfigException("Invalid target databasetype");
            }
        }
    }

    // Read runtime environments connection data
    private void readRuntimeConnectionData() throws ETLEngineConfigException {

        logger.debug("In readRuntimeConnectionData");
        // A missing or non-numeric count gives -1, which is rejected just like 0.
        int numberOfRTSources = getIntegerProperty(EvPatETLEngineConfConstants.getNumberOfRuntimeDSPropertyName());
        if(numberOfRTSources <= 0) {
            throw new ETLEngineConfigException("Wrong Runtime datasources configuration");
        }

        // Read connection data for individual runtime sources as defined in property file
        for(int index = 1; index <= numberOfRTSources; index++) {

            String runtimeDSName = props.getProperty(EvPatETLEngineConfConstants.getRtDSServergroupPropertyName(index));

            // Every runtime index up to the count must have a non-empty name. The first gap
            // throws, so later indices are never read.
            if(runtimeDSName == null || runtimeDSName.length() == 0) {
                throw new ETLEngineConfigException("Wrong Runtime datasources configuration. No Runtime datasource name defined for: " + index);
            }

            String passwd = "";
            try {
                // As with the target, a decrypt failure leaves the password empty instead of
                // stopping startup.
                passwd = PasswordManager.getInstance().decrypt(props.getProperty(EvPatETLEngineConfConstants.getRtDSPasswordPropertyName(index)));
            } catch(Exception e) {
                logger.warn("Error in decrypting password while reading configuration.", e);
            }
            ConnectionData conn = new ConnectionData(runtimeDSName, props.getProperty(EvPatETLEngineConfConstants.getRtDSDriverPropertyName(index)),
                                                     props.getProperty(EvPatETLEngineConfConstants.getRtDSServerurlPropertyName(index)),
                                                     props.getProperty(EvPatETLEngineConfConstants.getRtDSUserPropertyName(index)), passwd);
            runtimeDS.put(index, conn);
        }
    }

    // Read historical data import related settings
    private void readETLJobSettings() throws ETLEngineConfigException {

        // Each setting below is applied only when it parses. Otherwise whatever default
        // EvPatETLJobSetting holds is kept.
        int temp = -1;

        // Read JDBC fetch size from the property file
        temp = getIntegerProperty(EvPatETLEngineConfConstants.getMaxJDBCFetchBatchSizePropertyName());
        if(temp != -1) {
            etlJbSettings.setFetchSize(temp);
        }

        // Read ETL job concurrency level from property file
        temp = getIntegerProperty(EvPatETLEngineConfConstants.getETLJobConcurrencyPropertyName());
        if(temp != -1) {
            etlJbSettings.setEtljobConcurrency(temp);
        }

        // Read JDBC batch size from the property file
        temp = getIntegerProperty(EvPatETLEngineConfConstants.getMaxInsertBatchSizePropertyName());
        if(temp != -1) {
            etlJbSettings.setMaxInsertSize(temp);
        }

        // Read Processing queue length from property file
        temp = getIntegerProperty(EvPatETLEngineConfConstants.getProcessingQueueLengthPropertyName());
        if(temp != -1) {
            etlJbSettings.setProcessingQueueLength(temp);
        }

        // Read external loader usage configuration from property file
        etlJbSettings.setUserExternalLoader(getBooleanProperty(EvPatETLEngineConfConstants.getUseLoaderPropertyName()));

        // In case of external loader set, read all the configuration data
        if(etlJbSettings.isUserExternalLoader()) {
            readLoaderConfiguration();
        }
    }

    // Reads loader attributes from properties file. If external loader is used it loads its configuration.
    private void readLoaderConfiguration() throws ETLEngineConfigException {

        // Create EvPator ETL Loader configuration object
        // @param (dbName, commandForAppend, controlTempForAppend, delimForAppend, delimAtEndForAppend, userLocaleDP )
        EvPatETLLoaderConfig loaderConfig = new EvPatETLLoaderConfig(props.getProperty(EvPatETLEngineConfConstants.getLoadDbNamePropertyName()),
                                                                     props.getProperty(EvPatETLEngineConfConstants.getLoadCmdForAppendPropertyName()),
                                                                     props.getProperty(EvPatETLEngineConfConstants.getLoadControlTempForAppendPropertyName()),
                                                                     props.getProperty(EvPatETLEngineConfConstants.getLoadDelimForAppendPropertyName()),
                                                                     getBooleanProperty(EvPatETLEngineConfConstants.getLoadDelimAtendForAppendPropertyName()),
                                                                     getBooleanProperty(EvPatETLEngineConfConstants.getLoadUserLocaleDpPropertyName()));

        // Set data directory as configured in the configuration file
        loaderConfig.setLoaderStagingDirectory(props.getProperty(EvPatETLEngineConfConstants.getLoadStagingDirPropertyName()));

        // Set loader database type as configured by user
        loaderConfig.setLoaderDatabaseType(props.getProperty(EvPatETLEngineConfConstants.getLoadDbTypePropertyName()));

        // Set loader database schema for target databases like DB2 if present
        loaderConfig.setLoaderDatabaseSchema(props.getProperty(EvPatETLEngineConfConstants.getLoadDbSchemaPropertyName()));

        // Set loader configuration in ETL job setting
        etlJbSettings.setLoaderConfig(loaderConfig);
    }
}
