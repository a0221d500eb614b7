/*
 * Prompts on the console for the user name and password of the runtime and target data sources and
 * writes them into a Properties object, then saves that object to the file named by a system
 * property. acceptNewPasswordFromUser updates each ConnectionData and its matching keys,
 * encrypting the password first; writeEvPatReportETLEngineConf must run afterwards for the new
 * values to reach the file. The Properties and IConfiguration passed in are kept by reference, so
 * updates show in the caller's objects too.
 */
package com.pridaria.interact.patternetl.app.conf;

import com.unica.manager.utils.PasswordManager;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.InvalidConfigException;
import com.pridaria.interact.patternetl.util.ConnectionData;

import java.io.Console;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.util.IllegalFormatException;
import java.util.Properties;

public class FileConfigurationWriter {

	private final Properties properties;
	private final IConfiguration config;

	private static final InteractLogger logger = InteractLogger.getLogger(FileConfigurationWriter.class);

	public FileConfigurationWriter(Properties properties, IConfiguration config) {
		super();
		this.properties = properties;
		this.config = config;
	}


	/**
	 * Encrypts before setting either key, so an encryption failure leaves both properties
	 * unchanged; the user name is stored as entered.
	 */
	private void setUserNamePasswdProperties(String usernameProperty, String passwdProperty, ConnectionData conData)  throws InvalidConfigException {
		String encryptedPasswd=null;
		try {
			encryptedPasswd = PasswordManager.getInstance().encrypt(conData.getPassword());
		} catch (Exception e) {
			throw new InvalidConfigException("Error in encypting password", e);
		}
		properties.setProperty(usernameProperty,conData.getUserName());
		properties.setProperty(passwdProperty,encryptedPasswd);
	}

	/*
	 * Get credentials from user for data sources 
	 * 
	 * @return true if update happens 
	 */
	public boolean acceptNewPasswordFromUser() throws InvalidConfigException {
		boolean bIsAnyPasswdUpdated=false;
		ConnectionData conData = config.getRuntimeConnectionData();
		// The runtime source is asked first; a failed read there does not stop the target prompt,
		// and the result is true if either was accepted.
		if (acceptPasswordFromConsole(conData)){
			setUserNamePasswdProperties(ConfigurationConstants.getRtDSUserPropertyName(), ConfigurationConstants.getRtDSPasswordPropertyName(), conData);
			bIsAnyPasswdUpdated=true;
		}

		ConnectionData targetConData = config.getTargetConnectionData();
		if(acceptPasswordFromConsole(targetConData)){
			setUserNamePasswdProperties(ConfigurationConstants.getTargetDSUserPropertyName(), ConfigurationConstants.getTargetDSPasswordPropertyName(), targetConData);
			bIsAnyPasswdUpdated=true;
		}
		return bIsAnyPasswdUpdated;
	}

	/*
	 * Method to ask user for user name and password for a data source. Note that
	 * this is a blocking operation and will wait till the user provides values. It
	 * wont be good idea to run this as part of a daemon
	 */
	private boolean acceptPasswordFromConsole(ConnectionData conData)  throws InvalidConfigException {
		Console console = System.console();
		if (console == null) {
			// Thrown before any prompt, so without a console the first call fails and no property
			// changes.
			throw new InvalidConfigException("To configure please run from a console.");
		}
		char[] passChars;
		boolean passwdAccepted = false;
		try {	
			// The data source name goes into a format string, so a name with a '%' sequence can
			// raise IllegalFormatException, caught below and reported as false.
			String username = console.readLine("Please enter user name for "+conData.getName()+": ");
			passChars = console.readPassword("Please enter password for "+conData.getName() +": ");
			conData.updateUserNamePasswd(username, new String(passChars));
			passwdAccepted=true;

		} catch (IllegalFormatException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Error in accepting user name and password", e);
			}
		} catch (IOError e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Error in accepting user name and password", e);
			}
		}
		return passwdAccepted;
	}


	public void writeEvPatReportETLEngineConf() throws InvalidConfigException{
		String configFilePath = System.getProperty("com.ibm.interact.evpatetl.conf");
		// FileOutputStream truncates any existing file, so it ends up holding exactly the current
		// properties; try-with-resources closes the stream even when store fails.
		try (FileOutputStream out = new FileOutputStream(configFilePath)) {
			properties.store(out, null);
		} catch (FileNotFoundException e) {
			throw new InvalidConfigException("Cannot save Configuration file location to: "+configFilePath,e);
		} catch (IOException e) {
			throw new InvalidConfigException("Cannot save Configuration file location to: "+configFilePath,e);
		}
	}

}
