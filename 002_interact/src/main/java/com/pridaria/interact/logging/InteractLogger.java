/*
 * Wraps a log4j2 logger so callers can attach a session ID, carried as a marker, and route
 * messages to custom CFS levels; it also manages process-wide log4j setup. initialize applies a
 * configuration file named by a system property or the runtime settings, and shutdown stops
 * database logging and lets initialize run again. A per-thread flag set through setLogCfs makes
 * every logging call on that thread use the CFS variant of its level. When session-level debug is
 * on, that flag also turns debug checks on. Warnings, errors, fatal messages and generic log calls
 * carry a version prefix, and warnings and errors bump the exception monitor's counters.
 */
package com.pridaria.interact.logging;

import com.pridaria.interact.InteractVersion;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.monitoring.InteractExceptionMonitorObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class InteractLogger {
	private static final ClassLoader classLoader = InteractLogger.class.getClassLoader();
	private static boolean enableSessionLevelDebug = false;
    /**
     * Each thread starts outside CFS mode, and only setLogCfs on that same thread changes its
     * value.
     */
    private static ThreadLocal<Boolean> logCfs = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Runs once until shutdown clears the flag, and it shares the class lock with shutdown so the
     * two never interleave. Any exception while locating or applying the file leaves log4j on the
     * configuration it already has.
     */
    public static synchronized void initialize(){
		if (initialized.get()) return;

		System.out.println("Interact initializing logging...");
        try {
			if(ConfigurationManager.getInstance() != null) {
				Boolean enableSessionLevelDebug = ConfigurationManager.getInstance().getRuntimeBean().getEnableSessionLevelDebug();
				InteractLogger.setEnableSessionLevelDebug(enableSessionLevelDebug);
			}

			String log4jConfigFile  = getLogConfigLocation();
			// A path that does not exist is set to null so the default-setting message below is
			// printed.
			if (!StringUtils.isBlank(log4jConfigFile)){
				File cfgFile = new File(log4jConfigFile);
				if (cfgFile.exists()) {
					LoggerContext context = (LoggerContext) LogManager.getContext(false);
					context.setConfigLocation(cfgFile.toURI());
				}
				else {
					log4jConfigFile = null;
				}
			}
			if (StringUtils.isBlank(log4jConfigFile)){
				System.out.println(">>>>>> No log4j config file is found - rely on the default setting");
			}
        } catch(Exception e){
        	System.out.println(">>>>>> Loading log configuration file failed - rely on the default setting");
        	e.printStackTrace();
		}

		String logFileName = InteractLogger.getLogfileName();
		if (!StringUtils.isEmpty(logFileName)) {
			System.out.println(">>>>>> Interact will be logging to the following file:" + logFileName);
		}
		initialized.set(true);
	}

	/**
	 * The system property takes precedence over the runtime setting. A relative path is prefixed
	 * with the home directory, taken from the INTERACT_HOME system property or else the
	 * environment variable. For example, "conf/log4j2.xml" with home "/opt/app" becomes
	 * "/opt/app/conf/log4j2.xml" on Unix-like systems. An invalid path is still returned, and the
	 * caller checks again. If there is no property and no loaded configuration, or the setting is
	 * null, a NullPointerException is thrown and initialize catches it.
	 */
	private static String getLogConfigLocation(){
		String log4jConfigFile = System.getProperty("com.ibm.interact.logConfigLocation");
		if( log4jConfigFile == null ) {
			log4jConfigFile = ConfigurationManager.getInstance().getRuntimeBean().getLog4jConfig();
		}

		if(new File(log4jConfigFile).isAbsolute()) {
			// Leave log4jConfigFile as it is
		} else {
			String appHome = System.getProperty( "INTERACT_HOME" );
			if( appHome == null ) {
				appHome = System.getenv( "INTERACT_HOME" );
			}
			if( appHome != null ) {
				log4jConfigFile = appHome + File.separator + log4jConfigFile;
			} else {
				// Leave log4jConfigFile as it is.
			}
		}
		File cfgFile = new File(log4jConfigFile);
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			System.out.println(">>>>>> Interact will rely on following log4j config file:" + log4jConfigFile);
		} else {
			System.out.println("The expected logging configuration location is not valid: " + log4jConfigFile);
		}

		return log4jConfigFile;
	}

	/**
	 * Clearing the flag lets a later initialize reload the configuration.
	 */
	public static synchronized void shutdown(){
		if (!initialized.get()) return;

		DatabaseLoggingManager.shutdown();
		initialized.set(false);
	}

	/**
	 * Returns the file of the first rolling or plain file appender in the configuration's appender
	 * map, or null if there is none.
	 */
	public static String getLogfileName() {
		String filename = null;
		LoggerContext ctx = (LoggerContext) LogManager.getContext(classLoader, false);
		Configuration config = ctx.getConfiguration();
		for (Appender appender : config.getAppenders().values()) {
			if (appender instanceof RollingFileAppender) {
				RollingFileAppender fa = (RollingFileAppender) appender;
				filename = fa.getFileName();
				break;
			} else if (appender instanceof FileAppender) {
				FileAppender fa = (FileAppender) appender;
				filename = fa.getFileName();
				break;
			}
		}
		return filename;
	}

	/**
	 * Every call builds a new wrapper around the log4j logger for that class.
	 */
	public static <T> InteractLogger getLogger(Class<T> klazz){
		Logger logger = LogManager.getLogger(klazz);
        InteractLogger log = new InteractLogger(logger);
        logLogRequester(log);
		return log;
	}

	public static  InteractLogger getLogger(String className){
		Logger logger = LogManager.getLogger(className);
		InteractLogger log = new InteractLogger(logger);
		logLogRequester(log);
		return log;
	}

	/**
	 * The stack normally reads getStackTrace, logLogRequester, getLogger, then the caller, so the
	 * frame after the first getLogger frame names the class and method that asked for a logger.
	 * The line goes out at info level through the new logger.
	 */
	private static void logLogRequester(InteractLogger log){
		if(!log.isDebugEnabled()){
			return;
		}
		StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
		int index = -1;
		for(StackTraceElement element : stackElements){
			index++;
			if(element.getClassName().equals(InteractLogger.class.getName()) && element.getMethodName().equals("getLogger")){
				break;
			}
		}
		StackTraceElement callingElements = stackElements[index+1];
		log.info("Getting logger: " +  callingElements.getClassName() + "." + callingElements.getMethodName());
	}

	/**
	 * Climbs the parent chain until some logger's level maps to a LogLevel. Returns null for a
	 * null argument or when no ancestor maps.
	 */
	public static LogLevel getLoggingLevel(InteractLogger logger) {
		if(logger == null){
			return null;
		}
		LogLevel lvl = logger.getLevel();
		if(lvl != null){
			return lvl;
		}
		logger = logger.getParent();
		while(logger != null){
			lvl = logger.getLevel();
			if(lvl != null){
				break;
			}
			logger = logger.getParent();
		}
		return lvl;
	}

	private Logger _logger;
	private InteractLogger(Logger logger){
		_logger = logger;
	}

	public Logger getRawLogger(){
		return _logger;
	}

	/**
	 * Each call wraps the parent in a new instance, and the root logger yields null.
	 */
	public InteractLogger getParent(){
		org.apache.logging.log4j.core.Logger parent = ((org.apache.logging.log4j.core.Logger)_logger).getParent();
		return (parent == null) ? null : new InteractLogger((Logger)parent);
	}

	/**
	 * getLoggerConfig returns the nearest configured ancestor, so for logger a.b.c with only a
	 * configured it returns a's config. Changing that config would affect everything under a, so
	 * an additive config dedicated to a.b.c is added first. updateLoggers then makes live loggers
	 * pick up the new level.
	 */
	public void setLevel(LogLevel level) {
		LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		LoggerConfig loggerConfig = config.getLoggerConfig(_logger.getName());
		if (!loggerConfig.getName().equals(_logger.getName())) {
			loggerConfig = new LoggerConfig(_logger.getName(), level.getRawLevel(), true);
			config.addLogger(_logger.getName(), loggerConfig);
		}
		loggerConfig.setLevel(level.getRawLevel());
		ctx.updateLoggers();
	}

	public static boolean isLogCfs() {
		if (logCfs.get() != null) {
			return logCfs.get();
		}
		return false;
	}
	
	public static void setLogCfs(boolean logCfs) {
		InteractLogger.logCfs.set(logCfs);
	}
	
	/**
	 * A thread in CFS mode reports debug as enabled when session-level debug is on, even if the
	 * logger's own level filters debug.
	 */
	public boolean isDebugEnabled(){
		boolean result = false;
		if( ((enableSessionLevelDebug && isLogCfs()) || _logger.isDebugEnabled())){
			result = true;
		}
		return result;
	}

	public void debug(Throwable t){
        this.debug(null, null, t);
	}

	public void debug( String message, Throwable t){
        this.debug(null, message, t);
	}

	public void debug( String message){
        this.debug(null, message, null);
	}

    public void debug( String sessionId, String  message){
        this.debug(sessionId, message, null);
	}

	public void debug( String sessionId, String  message, Throwable t){
		if(isLogCfs()){
			// Both branches pass the session ID as the event's marker, which LogEntry reads back.
			_logger.log(LogLevel.CFS_DEBUG.getRawLevel(), (sessionId == null) ? null : new LogMarker(sessionId), message, t);
		} else {
			_logger.debug((sessionId == null) ? null : new LogMarker(sessionId), message, t);
		}
	}

	/**
	 * Maps log4j's level to a LogLevel by its name.
	 */
	public LogLevel getLevel(){
		return LogLevel.getLevel(_logger.getLevel().name());
	}

	public boolean isTraceEnabled(){
		return _logger.isDebugEnabled();
	}

	public void trace(Throwable t){
        this.trace(null, null, t);
	}

	public void trace( String message, Throwable t){
        this.trace(null, message, t);
	}

	public void trace( String message){
		this.trace(null, message, null);
	}

	public void trace( String sessionId, String  message){
		this.trace(sessionId, message, null);
	}

	public void trace( String sessionId, String  message, Throwable t){
		if(isLogCfs()){
			_logger.log(LogLevel.CFS_TRACE.getRawLevel(), (sessionId == null) ? null : new LogMarker(sessionId), message, t);
		} else {
			_logger.trace((sessionId == null) ? null : new LogMarker(sessionId), message, t);
		}
	}

	public boolean isInfoEnabled(){
		return _logger.isInfoEnabled();
	}

	public void info(Throwable t){
        this.info(null, null, t);
	}

	public void info( String message, Throwable t){
		this.info(null, message, t);
	}

	public void info( String message){
		this.info(null, message, null);
	}

    public void info( String sessionId, String  message){
        this.info(sessionId, message, null);
	}

	public void info( String sessionId, String  message, Throwable t){
		if(isLogCfs()){
			_logger.log(LogLevel.CFS_INFO.getRawLevel(), (sessionId == null) ? null : new LogMarker(sessionId), message, t);
		} else {
			_logger.info((sessionId == null) ? null : new LogMarker(sessionId), message, t);
		}
	}

	public boolean isWarnEnabled(){
		return _logger.isWarnEnabled();
	}

	public void warn(Throwable t){
        this.warn(null, null, t);
	}

	public void warn( String message, Throwable t){
        this.warn(null, message, t);
	}

	public void warn( String message){
        this.warn(null, message, null);
	}

	public void warn( String sessionId, String  message){
		this.warn(sessionId, message, null);
	}

	/**
	 * The warning counter rises on every call, whether or not the configured level lets the
	 * message through.
	 */
	public void warn( String sessionId, String  message, Throwable t){
		message = InteractLogger.prependVersion(message);
		if( isLogCfs()){
			_logger.log(LogLevel.CFS_WARN.getRawLevel(), (sessionId == null) ? null : new LogMarker(sessionId), message, t);
		} else {
			_logger.warn((sessionId == null) ? null : new LogMarker(sessionId), message, t);
		}
		InteractExceptionMonitorObject.getInstance().increaseWarningCount();
	}

	public boolean isErrorEnabled(){
		return _logger.isErrorEnabled();
	}

	public void error(Throwable t){
		this.error(null, null, t);
	}

	public void error( String message, Throwable t){
        this.error(null, message, t);
	}

	public void error( String message){
        this.error(null, message, null);
	}

	public void error( String sessionId, String  message){
		this.error(sessionId, message, null);
	}

	/**
	 * As with warn, the error count rises on every call, regardless of the configured level.
	 */
	public void error( String sessionId, String  message, Throwable t){
		message = InteractLogger.prependVersion(message);
		if( isLogCfs()){
			_logger.log(LogLevel.CFS_ERROR.getRawLevel(), (sessionId == null) ? null : new LogMarker(sessionId), message, t);
		} else {
			_logger.error((sessionId == null) ? null : new LogMarker(sessionId), message, t);
		}

		InteractExceptionMonitorObject.getInstance().increaseErrorCount();
	}

	public boolean isFatalEnabled(){
		return _logger.isFatalEnabled();
	}

	public void fatal(Throwable t){
        this.fatal(null, null, t);
	}

	public void fatal( String message, Throwable t){
        this.fatal(null, message, t);
	}

	public void fatal( String message){
        this.fatal(null, message, null);
	}

    public void fatal( String sessionId, String  message){
        this.fatal(sessionId, message, null);
	}

	/**
	 * Fatal messages get the version prefix but bump no monitor counter.
	 */
	public void fatal( String sessionId, String  message, Throwable t){
		message = InteractLogger.prependVersion(message);
		if( isLogCfs()){
			_logger.log(LogLevel.CFS_FATAL.getRawLevel(), (sessionId == null) ? null : new LogMarker(sessionId), message, t);
		} else {
			_logger.fatal((sessionId == null) ? null : new LogMarker(sessionId), message, t);
		}
	}

	public void log(LogLevel severity, String message){
		this.log(severity, null, message, null);
	}
	
	public void log(LogLevel severity, String message, Throwable t){
		this.log(severity, null, message, t);
	}

    public void log(LogLevel severity,String sessionId, String  message){
        this.log(severity, sessionId, message, null);
	}

	public void log(LogLevel severity, String sessionId, String message, Throwable t){
		// Every message gets the version prefix here, whatever its severity.
		message = InteractLogger.prependVersion(message);
		boolean isError;
		if( isLogCfs()){
			// CFS levels rise in number with severity, so CFS_ERROR and CFS_FATAL are the CFS
			// errors; ERROR and FATAL count as well.
			isError = severity == LogLevel.CFS_ERROR || severity == LogLevel.CFS_FATAL
					|| severity == LogLevel.ERROR || severity == LogLevel.FATAL;
			_logger.log(severity.getRawLevel(), (sessionId == null) ? null : new LogMarker(sessionId), message, t);
		} else {
			// log4j's standard levels grow less severe as the number rises (FATAL 100, ERROR 200,
			// WARN 300), so ERROR and FATAL pass this test and WARN does not.
			isError = severity.intLevel() <= Level.ERROR.intLevel();
			_logger.log(severity.getRawLevel(), (sessionId == null) ? null : new LogMarker(sessionId), message, t);
		}

		if (isError) {
			InteractExceptionMonitorObject.getInstance().increaseErrorCount();
		}
	}

	public static boolean isEnableSessionLevelDebug() {
		return enableSessionLevelDebug;
	}

	public static void setEnableSessionLevelDebug(
			boolean enableSessionLevelDebug) {
		InteractLogger.enableSessionLevelDebug = enableSessionLevelDebug;
	}

	/**
	 * Produces "(v." plus the full version string plus ") " plus the message. A null message
	 * becomes the text null after the prefix.
	 */
	protected static String prependVersion(String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("(v.").append(InteractVersion.getFullVersionString()).append(") ");
		sb.append(message);
		message = sb.toString();
		return message;
	}

}
