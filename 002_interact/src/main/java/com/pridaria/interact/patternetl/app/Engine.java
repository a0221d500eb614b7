/*
 * Runs the pattern report ETL engine from the command line and dispatches one of the start, stop,
 * forcestop or conf commands. main parses the arguments, loads the Spring context, then checks the
 * configuration name and credentials when no config-file system property is set. startEngine loops
 * over sleep, then execute(), then sleep, while a listener thread waits on the loopback comm port
 * for a shutdown key. The listener and the loop share the volatile shutDownRequested flag, the
 * volatile currentJob and the shutdownSignal latch. The stop commands write a key to that port
 * from a second process.
 */
package com.pridaria.interact.patternetl.app;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;
import com.pridaria.interact.patternetl.app.conf.ConfigurationManager;
import com.pridaria.interact.patternetl.app.conf.FileConfigurationWriter;
import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.patternetl.exception.InvalidConfigException;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.exception.ReportAggergationRunningException;
import com.pridaria.interact.patternetl.job.PatternReportETLJob;
import com.pridaria.interact.patternetl.notifications.IJobProgress;
import com.pridaria.interact.patternetl.report.AggregationStatusChecker;
import com.pridaria.interact.patternetl.util.AuthenticationHelper;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.patternetl.util.MessagesUtil;
import com.pridaria.interact.util.PlatformAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Engine to perform Pattern State ETL.
 * 
 *
 */
public class Engine {

	private static final InteractLogger logger = InteractLogger.getLogger(Engine.class);
	
	/**
	 * Replaced by each execute() whose configuration refresh succeeds; the listener thread reads
	 * the comm port from it only once, when it binds.
	 */
	private IConfiguration engineConf;
	
	// Properties to temporary hold job (if shutdown signal is received) and last known user and configuration name.
	private volatile PatternReportETLJob currentJob = null;
	/**
	 * Written by the listener thread and read by the run loop; nothing resets it to false.
	 */
	private volatile boolean shutDownRequested = false;
	/**
	 * Empty when the engine is built from the config-file property; execute() then refreshes with
	 * the default configuration instead of a named one.
	 */
	private final String affUser;
	private final String configName;
	/**
	 * Count of one, so a single countDown wakes the timed await in run() early, and any later
	 * await returns at once.
	 */
	private final CountDownLatch shutdownSignal = new CountDownLatch(1);
	
	/**
	 * Engine constructor.
	 * 
	 * @throws InvalidConfigException 
	 */
	public Engine() throws InvalidConfigException {
		engineConf = ConfigurationManager.refreshConfiguration();
		affUser = "";
		configName = "";
	}
	
	/**
	 * Engine constructor for given username and configuration name.
	 * 
	 * @param configName
	 * @param affUser
	 * @throws InvalidConfigException
	 */
	public Engine(String configName, String affUser) throws InvalidConfigException {
		engineConf = ConfigurationManager.refreshConfiguration(configName, affUser);
		this.affUser = affUser;
		this.configName = configName;
	}
	
	/**
	 * Entry method for running Engine.
	 *  
	 * @param args
	 */
	public static void main(String[] args) {
		
		GeneralUtil.show(LogLevel.INFO, args);
		EngineArgs peargs = EngineArgs.extractArgs(args);
		
		// An empty property value is treated the same as an unset one.
		String configFilePath = System.getProperty(EngineConstants.ENGINE_CONFIG_FILE);
		if (configFilePath == null || configFilePath.length() == 0) {
			configFilePath = null;
		}
		
		ClassPathXmlApplicationContext appContext = null;
		Engine engine = null;
		try {
			
			if (configFilePath == null) {
				String[] configLocations = new String[] {
						"classpath:manager-service.xml",
						"classpath:manager-persistence.xml",
						"classpath:manager-persistence-StandAlone.xml"
				};
				appContext = new ClassPathXmlApplicationContext(configLocations);
				
				// A missing command or "help" prints usage and exits with 0 before any credential
				// check.
				if ( peargs.getCommand() == null || (peargs.getCommand().compareToIgnoreCase(EngineConstants.CMDOPTION_HELP) == 0) ) {
					GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.commandhelp"));
					System.exit(0);
				}
				String configName = peargs.getConfigName();
				if(configName == null || configName.isEmpty()) {
					GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.misingconfigname"));
					System.exit(EngineConstants.ERR_MISS_CONFIGNAME);
				}
				boolean pass = initialize();
				if (!pass) {
					System.exit(EngineConstants.ERR_FAIL_AUTH);
				}
				// Ensure that we have first username and password
				// If password is not available, prompt
				AuthenticationHelper authHelper = new AuthenticationHelper();
				// The first check needs only a username, because it sets the user locale and loads
				// the named configuration before the configuration can say whether a password is
				// required.
				if( ! peargs.isValidCredentials( false) ) {
					pass = authHelper.acceptAffiniumUserandPasswordFromConsole(peargs, false);
				}
				
				String userName = peargs.getUserName();
				if ( userName != null && !userName.isEmpty()) {
					MessagesUtil.setUserSpecificLocale(peargs.getUserName());
				}
				
				engine = new Engine(peargs.getConfigName(), peargs.getUserName());
				boolean requireAuth = engine.engineConf.isRequireAuthentication();
				// The password is demanded only when the loaded configuration requires
				// authentication.
				if (! peargs.isValidCredentials( requireAuth ) ) {
					pass = authHelper.acceptAffiniumUserandPasswordFromConsole(peargs, requireAuth);
				}
				// Time to authenticate
				boolean authenticated = ( pass ? 
						!requireAuth || PlatformAuthenticator.authenticate(peargs.getUserName(), peargs.getPassword())
						: false );
				// For example, with pass true and requireAuth false this is true without calling
				// PlatformAuthenticator; with pass false it is false whatever the configuration
				// says.
				if ( ! authenticated ) {
					GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.autheticationerror"));
					System.exit(EngineConstants.ERR_FAIL_AUTH);
				}
			} else {
				logger.info("Starting PatternStateETL using the configuration settings in file "
			                + configFilePath);
				// The config-file path skips credential checks, and the engine keeps empty user
				// and configuration names.
				engine = new Engine();
			}

		
		} catch (InvalidConfigException e) {
			GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.configurationinvalid"));
			System.exit(EngineConstants.ERR_MISS_CONFIGNAME);
		}
		
		if (engine == null) {
			logger.error("Unable to initializing PatterStateETL engine");
			System.exit(EngineConstants.ERR_MISS_CONFIGNAME);
		} else if (peargs.getCommand().compareToIgnoreCase(EngineConstants.CMDOPTION_START) == 0){
			engine.startEngine();
		} else if (peargs.getCommand().compareToIgnoreCase(EngineConstants.CMDOPTION_STOP) == 0) {
			engine.stopEngine();
		} else if (peargs.getCommand().compareToIgnoreCase(EngineConstants.CMDOPTION_FORCESTOP) == 0) {
			engine.forceStopEngine();
		} else if (peargs.getCommand().compareToIgnoreCase(EngineConstants.CMDOPTION_CONFIG) == 0) {
			engine.configureEngine();
		} else {
			GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.commandhelp"));
		}
		
		// An explicit exit also ends the non-daemon listener thread left by startEngine.
		System.exit(0);
	}

	/**
	 * Stop engine.
	 */
	public void stopEngine() {
		logger.debug("In stopEngine");
		// A comm port that can still be bound on loopback means no engine is listening, so no key
		// is sent.
		if(!EngineUtil.checkETLEngineInstance(engineConf.getCommPort())) {
    		GeneralUtil.show(LogLevel.INFO, MessagesUtil.createMsg("uaci.patstateetl.servernotrunning")); 
    	}	
    	else
    	{
    		EngineUtil.stopETLEngine(engineConf.getCommPort(), false);
    	}
	}
	
	/**
	 * Forcefully stop engine.
	 */
	public void forceStopEngine() {
		logger.debug("In forceStopEngine");
		if(!EngineUtil.checkETLEngineInstance(engineConf.getCommPort())) {
    		GeneralUtil.show(LogLevel.INFO, MessagesUtil.createMsg("uaci.patstateetl.servernotrunning")); 
    	}	
    	else
    	{
    		// The forced key makes the listener also cancel the job in progress instead of letting
    		// it finish.
    		EngineUtil.stopETLEngine(engineConf.getCommPort(), true);
    	}
	}
	
	/**
	 * Initialize engine.
	 * 
	 * @return
	 */
	private static boolean initialize() {
		InteractLogger.initialize();
		return true;
	}
	
	/**
	 * Configure engine.
	 * 
	 */
	public void configureEngine() {
		logger.debug("In configureEngine");
		FileConfigurationWriter writer;
		try {
			writer = new FileConfigurationWriter(
					ConfigurationManager.getProperties(), engineConf);

			// The configuration is written only when the writer accepts a new password.
			if(writer.acceptNewPasswordFromUser())
			{
				writer.writeEvPatReportETLEngineConf();
			}
		} catch (InvalidConfigException e) {
			logger.error("Error in saving configuration.", e);
		}
	}
	
	/**
	 * Start engine.
	 */
	public void startEngine() {
		logger.debug("In startEngine");
		// run() blocks this thread until shutdown; an already-bound port is taken to mean that
		// another instance is running.
		if(!EngineUtil.checkETLEngineInstance(engineConf.getCommPort())) {
			run();
    	}	
    	else
    	{
    		logger.warn("EvPatETL is already running (port)" + engineConf.getCommPort());
    	}
	}
	
	/**
	 * Helper method for performing actual engine related work related.
	 */
	private void run() {
		// With firstRun set, getSleepTimeInMillis may return 0 so the first ETL starts at once.
		boolean firstRun = true;
		
		// Listen for shutdown signal.
		startShutdownListener();
		
		while (!shutDownRequested) {
			long sleepTimeInMillis = EngineUtil.getSleepTimeInMillis(firstRun, engineConf);
			
			// -1 is returned when the preferred start or end time cannot be parsed.
			if (sleepTimeInMillis == -1L) {
				logger.error("Error occurred while scheduling Event Pattern ETL. Quitting...");
				break;
			}

			logger.info("Sleeping for " + sleepTimeInMillis
					+ " milliseconds before starting execution of event pattern report ETL");

			try {
				if (sleepTimeInMillis > 0L) {
					// For a 30-minute interval this waits 1,800,000 ms unless a shutdown key
					// counts the latch down first; an interrupt is ignored and the flag check
					// below decides.
					shutdownSignal.await(sleepTimeInMillis, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
			}

			// if shutdown signal is sent while sleeping exit while ETL
			if (shutDownRequested) {
				break;
			}

			firstRun = false;

			// Start execution
			logger.info("Starting execution of event pattern report ETL ");
			// A failed cycle does not stop the loop; the next cycle is scheduled as usual.
			if (execute()) {
				logger.info("Execution of event pattern report ETL");
			} else {
				logger.error("Executing event pattern report ETL");
			}
			
			// if shutdown signal is sent return without waiting for next cycle.
			if (shutDownRequested) {
				break;
			}
		}
		
		logger.info("execution of event pattern report ETL is interrupted.");
	}
	
	/**
	 * Helper method to execute Event Pattern ETL. This method will also wait till Event Pattern report aggregation completes.
	 */
	private boolean execute() {
		
		long beginTime = System.currentTimeMillis();
		logger.debug("Creating a Pattern Report ETL job.");
		
		logger.debug("Refresh configuration before ETL run.");
		
		// Ensure that we load configuration for last given configuration name and user name. 
		IConfiguration newConfig = null;
		try {
			// Null or empty names select the default configuration, which is the case for engines
			// built with the no-argument constructor.
			if(affUser == null || configName == null || affUser.isEmpty() || configName.isEmpty()) {
				newConfig = ConfigurationManager.refreshConfiguration();
			} else {
				newConfig = ConfigurationManager.refreshConfiguration(configName, affUser);
			}
		} catch (Exception e) {
			logger.error("Error in refreshing configuration, ETL will be performed using last known configuration", e);
		}
		// On a failed refresh the previous configuration stays in use.
		if (newConfig != null) {
			engineConf = newConfig;
		}
		
		// Wait till Event Pattern report aggregation completes.
		IJobProgress jobTracker = null;
		try {
			// Either exception skips this cycle without creating a job.
			new AggregationStatusChecker(engineConf).WaitForReportAggregationCompletion();
		} catch (ReportAggergationRunningException e) {
			logger.error("Cannot perform ETL as report aggregation is running.");
			return false;
		} catch (InterruptedException e) {
			logger.error("Cannot perform ETL as report aggregation is running.", e);
			return false;
		}

		try {
			// Create ETL job then start the same.
			currentJob = new PatternReportETLJob(engineConf);
			jobTracker = currentJob.begin();
		} catch (MigrationDAOException e) {
			currentJob = null;
			logger.error("Error in starting Pattern Report ETL job.", e);
			return false;
		}

		// Wait till job is finished.
		try {
			// An interrupt is only logged; control still reaches end().
			jobTracker.waitTillJobCompletion(0L);
		} catch (InterruptedException e) {
			logger.debug("Error in waiting Pattern Report ETL job till completion.", e);
		}

		// Runs after normal completion, interruption or cancellation alike.
		currentJob.end();
		
		long endTime = System.currentTimeMillis();
		logger.info("ETL job completed in miliseconds:" + (endTime - beginTime));
		return true;
	}
	
	/**
	 * Helper method to start listening for shutdown signal.
	 */
	private void startShutdownListener() {

		Thread listeningThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ServerSocket server = null;
				try {
					// Binding this port on loopback is also what makes checkETLEngineInstance in
					// other processes report a running instance.
					server = new ServerSocket(engineConf.getCommPort(), 0, InetAddress.getByName(null));
					while (!server.isClosed()) {
						Socket client = null;
						InputStream is = null;
						try {
							client = server.accept();
							is = client.getInputStream();

							// Read the shutdown signal from socket.
							byte[] receivedKey = new byte[EngineConstants.SHUTDOWN_KEY.getBytes(EngineConstants.TEXT_ENCODING).length];
							is.read(receivedKey);
							String receivedKeyAsString = new String(
									receivedKey, EngineConstants.TEXT_ENCODING);

							// Any other bytes are ignored, and the loop accepts the next
							// connection.
							if (EngineConstants.SHUTDOWN_KEY.equals(receivedKeyAsString)) {
								logger.info("Received request to stop Event Pattern ETL process.");

								shutDownRequested = true;
								shutdownSignal.countDown();
								// Leaving the loop lets the outer finally close the server socket,
								// which frees the port.
								break;
							} else if (EngineConstants.FORCE_SHUTDOWN_KEY
									.equals(receivedKeyAsString)) {
								logger.info("Received request to forcefully stop Event Pattern ETL process.");
								shutDownRequested = true;
								shutdownSignal.countDown();

								// If the job is running then cancel the same.
								PatternReportETLJob job = currentJob;
								if (job != null) {
									job.cancel();
								}

								break;
							}
						} catch (IOException e) {
							logger.debug(e);
						} finally {
							if (is != null) {
								is.close();
							}
							if (client != null) {
								client.close();
							}
						}
					}
				} catch (IOException e) {
					logger.debug(e);
				} finally {
					if (server != null) {
						try {
							server.close();
						} catch (IOException e) {
							logger.debug(e);
						}
					}
				}
			}
		});
		
		// Start shutdown listener.
		listeningThread.setName("Event Pattern ETL engine shutdown listener");
		listeningThread.start();

	}

}
