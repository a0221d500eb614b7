/*
 * Formats localized advisory messages for one user. The constructor fixes the locale once, from
 * that user's stored preferences or else from the process default locale, and every later
 * createMsg call on the instance uses it. Messages are looked up by a key built from the numeric
 * code, and for languages listed in a system property the formatted text is re-decoded from
 * ISO-8859-1 bytes as UTF-8.
 */
package com.pridaria.interact.api;

import com.unica.manager.security.AffiniumUser;
import com.unica.manager.security.BaseSecurityManager;
import com.unica.manager.utils.i18n.I18nUtility;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DefaultLocale;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class AdvisoryMessageCodesUtilWithLocale 
{
	private static InteractLogger _logger = InteractLogger.getLogger(AdvisoryMessageCodesUtilWithLocale.class);
	private Locale _locale = null;
	
	// languages whose messages get re-encoded from ISO-8859-1 to UTF-8
	public static String advisoryMessageEncodingOverrides = System.getProperty("Interact.advisoryMessageEncodingOverrides", "");

    /**
     * Keys are this prefix plus the code, e.g. code 5 gives "uaci.advisoryMessageCode.5".
     */
    private static final String RESOURCE_KEY_PREFIX = "uaci.advisoryMessageCode.";

    public AdvisoryMessageCodesUtilWithLocale(String userName)
	{
    	// Registered before the user lookup, so the bundle is added even when that lookup throws.
    	I18nUtility.addMessageBundles("interactmessages");
    	try
    	{
    		AffiniumUser affiniumUser = BaseSecurityManager.getInstance().createAffiniumUser(userName);
    		// Preferences are loaded only if not yet initialized, so the locale read below has
    		// data behind it.
    		if( !affiniumUser.isUserPreferencesInitialized() ) 
    			affiniumUser.populateUserPreferences();
    		_locale = affiniumUser.getUserLocale();
    		
    		if( _locale == null)
    		{
    			_logger.debug("Could not obtain valid local from affinium user:" + userName);
    			_locale = DefaultLocale.getInstance().getLocale();
    			_logger.debug("Relying on system default locale instead:" + _locale.toString());
    		}
    		
    	}catch (Exception e) 
    	{
    		// Any exception while resolving the user falls back to the default locale, so after
    		// construction _locale holds either the user's or the default locale.
    		_logger.warn("Error trying to initialize user preferences for user: " + userName + " Exception:", e );
    		_logger.warn("Using system default locale due to the previous error");
    		_locale = DefaultLocale.getInstance().getLocale();
		}
	}
    
    /**
     * Constructs the resource key used to look up properties containing customer-visible strings.
     * 
     * @param messageCode the integer code unique for each type of message
     * @return the resource key used to look up properties containing customer-visible strings
     */
    private String getRsrcKey(int messageCode) { return RESOURCE_KEY_PREFIX + String.valueOf(messageCode); }
    
	
	
	public String createMsg(int messageCode, String... parms) {

		String ret = I18nUtility.format(getRsrcKey(messageCode), parms, _locale);
		
		// The override test is a substring check on the language code, e.g. a property of "ja,ko"
		// matches a Japanese locale's "ja"; an empty property turns re-decoding off, and the
		// property is read once at class load.
		boolean bOverrideEncoding = (advisoryMessageEncodingOverrides.length() > 0) ? advisoryMessageEncodingOverrides.contains(_locale.getLanguage()) : false;
        if (bOverrideEncoding) {
           // re-encode the already-formatted message
           try {
			 // Encoding to ISO-8859-1 and decoding those bytes as UTF-8 restores text whose UTF-8
			 // bytes had been read as Latin-1; characters outside Latin-1 turn into '?' first.
			 return new String(ret.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If either charset were unavailable, the unconverted message is returned.
			e.printStackTrace();
			return ret;
		} }
        else {
        	return ret;
        }
	}

}
