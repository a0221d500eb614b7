package com.pridaria.interact.util;

import com.unica.manager.utils.PasswordManager;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.security.RTTokenManager;

/**
 * Checks a user name and password against the platform's users, the same way the API token
 * check does (unknown, locked or expired users and wrong passwords are refused).
 */
public class PlatformAuthenticator
{
	private static final InteractLogger _logger = InteractLogger.getLogger(PlatformAuthenticator.class);

	private PlatformAuthenticator()
	{
	}

	public static boolean authenticate(String username, String password)
	{
		// Any non-null result from validateCredentials counts as success; the returned value
		// itself is not kept.
		boolean authenticated = RTTokenManager.getInstance().validateCredentials(username, password) != null;
		// The guard skips building the message when debug is off. Only the user name and the
		// outcome are logged, never the password.
		if (_logger.isDebugEnabled())
		{
			_logger.debug("Platform authentication of user " + username + (authenticated ? " succeeded" : " failed"));
		}
		return authenticated;
	}

	/**
	 * @param encrypted true when both values come in the platform's password encryption, as the
	 *            design-time server sends them; a value that does not decrypt is refused.
	 */
	public static boolean authenticate(String username, String password, boolean encrypted)
	{
		if (!encrypted)
		{
			return authenticate(username, password);
		}
		String clearUsername;
		String clearPassword;
		try
		{
			// Both values are decrypted before either is checked, so a failure on either one
			// refuses the login without a partial check.
			clearUsername = PasswordManager.getInstance().decrypt(username);
			clearPassword = PasswordManager.getInstance().decrypt(password);
		}
		catch (Exception e)
		{
			// The exception is logged, but not the values that failed to decrypt.
			_logger.error("Unable to decrypt the credentials sent for authentication", e);
			return false;
		}
		return authenticate(clearUsername, clearPassword);
	}
}
