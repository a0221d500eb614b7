/*
 * Formats localized messages from the "patternstateetl" bundle, which the static block registers
 * once when the class is initialized, so it is in place before any createMsg call. Both createMsg
 * overloads catch every exception, log it as an error and return the failedToLoadString constant,
 * so callers never see a formatting failure. setUserSpecificLocale looks up a user's preferences
 * and hands their locale to I18nUtility.setLocale, logging failures only at debug level.
 */
package com.pridaria.interact.patternetl.util;

import com.unica.manager.security.AffiniumUser;
import com.unica.manager.security.UserManager;
import com.unica.manager.utils.i18n.I18nUtility;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Locale;

public class MessagesUtil {
	
	private static final InteractLogger logger = InteractLogger.getLogger(MessagesUtil.class);
	private static final String failedToLoadString = "";

	static {
		I18nUtility.addMessageBundles("patternstateetl");
	}
	
	/**
	 * Passes the parameters through to I18nUtility.format with the bundle name; the
	 * single-argument overload below does the same without parameters.
	 */
	public static String createMsg(String message, String... parms) {
		try {
			return I18nUtility.format(message, parms, "patternstateetl");
		} catch (Exception e) {
			logger.error("Failed to load string resource.", e);
		}
		return failedToLoadString;
	}

	/**
	 * Returns formatted message
	 * @param message - parameterized message
	 * @return - formatted message depending upon the locale
	 */
	public static String createMsg(String message) {
		try {
			return I18nUtility.format(message, "patternstateetl");
		} catch (Exception e) {
			logger.error("Failed to load string resource.",e);
		}

		return failedToLoadString;
	}

	/**
	 * Does nothing when createAffiniumUser returns null; populateUserPreferences must run before
	 * getUserLocale so the locale comes from the loaded preferences.
	 */
	public static void setUserSpecificLocale(String userName) {
		try {
			AffiniumUser affiniumUser = UserManager.getInstance().createAffiniumUser(userName);
			if (affiniumUser != null) {
				affiniumUser.populateUserPreferences();
				Locale languageLocaleForCurrentUser = affiniumUser.getUserLocale();
				I18nUtility.setLocale(languageLocaleForCurrentUser);
			}
		} catch (Exception e) {
			logger.debug("Error in setting user specific locale.", e);
		}
	}
}
