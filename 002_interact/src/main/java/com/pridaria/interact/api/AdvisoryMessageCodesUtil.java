package com.pridaria.interact.api;

import com.unica.manager.utils.i18n.I18nUtility;
import com.pridaria.interact.runtime.DefaultLocale;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class AdvisoryMessageCodesUtil {
	// languages whose messages get re-encoded from ISO-8859-1 to UTF-8
	public static String advisoryMessageEncodingOverrides = System.getProperty("Interact.advisoryMessageEncodingOverrides", "");

    private static final String RESOURCE_KEY_PREFIX = "uaci.advisoryMessageCode.";

    /**
     * Constructs the resource key used to look up properties containing customer-visible strings.
     * 
     * @param messageCode the integer code unique for each type of message
     * @return the resource key used to look up properties containing customer-visible strings
     */
    private static String getRsrcKey(int messageCode) { return RESOURCE_KEY_PREFIX + String.valueOf(messageCode); }
    
	static {
		// Registers the bundle once per class load, before the first createMsg call.
		I18nUtility.addMessageBundles("interactmessages");
	}
	
	/**
	 * Builds the message for the given code from the key "uaci.advisoryMessageCode.<code>", using
	 * the process-wide default locale.
	 */
	public static String createMsg(int messageCode, String... parms) {
		Locale locale = DefaultLocale.getInstance().getLocale();

		String ret = I18nUtility.format(getRsrcKey(messageCode), parms, locale);
		
		boolean bOverrideEncoding = (advisoryMessageEncodingOverrides.length() > 0) ? advisoryMessageEncodingOverrides.contains(locale.getLanguage()) : false;
        if (bOverrideEncoding) {
           // re-encode the already-formatted message
           try {
			 // Reinterprets text that was read as ISO-8859-1 bytes as UTF-8. Text that was already
			 // correct would be garbled if it went through here.
			 return new String(ret.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return ret;
		} }
        else {
        	return ret;
        }
	}
}
