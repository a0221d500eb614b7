package com.pridaria.interact.patternetl.util;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;
import com.pridaria.interact.patternetl.app.EngineArgs;

import java.io.Console;
import java.io.IOError;

/**
 * Asks on the console for the platform user name and password that were not given on the
 * command line.
 */
public class AuthenticationHelper {

	private static final InteractLogger logger = InteractLogger.getLogger(AuthenticationHelper.class);

	/**
	 * Prompts for the user name when it is missing and, if asked to, for the password when it is
	 * missing, and stores the answers in the arguments.
	 * 
	 * @param peargs - the parsed command line
	 * @param needPassword - whether a password is needed too
	 * @return false when there is no console or the input could not be read
	 */
	public boolean acceptAffiniumUserandPasswordFromConsole(EngineArgs peargs, boolean needPassword) {
		Console console = System.console();
		if (console == null) {
			GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg(MsgConstants.MSG_MISSINGCONSOLE));
			return false;
		}
		try {
			String userName = peargs.getUserName();
			// An empty user name on the command line is treated as missing and prompted for.
			if (userName == null || userName.isEmpty()) {
				userName = console.readLine("%s", MessagesUtil.createMsg(MsgConstants.MSG_PROMPTUSERNAME));
				// readLine gives null at end of input, e.g. when input is closed.
				if (userName == null) {
					return false;
				}
				// A name given at the prompt is trimmed, and it is stored even if the password
				// prompt later fails.
				peargs.setUserName(userName.trim());
			}
			// Only a null password is prompted for, so an empty password given on the command line
			// is kept.
			if (needPassword && peargs.getPassword() == null) {
				char[] password = console.readPassword("%s", MessagesUtil.createMsg(MsgConstants.MSG_PROMPTPASSWORD));
				if (password == null) {
					return false;
				}
				// The password is stored as a String.
				peargs.setPassword(new String(password));
			}
		} catch (IOError e) {
			logger.debug("Error in accepting user name and password", e);
			return false;
		}
		return true;
	}
}
