package com.pridaria.interact.monitoring;

import java.util.Locale;

/**
 * The LocaleConfig is a JMX MBean that exposes a locale string. "getLocale"
 * returns the current locale string, initially the JVM default locale.
 * "changeLocale" enables it to be changed to a locale available in the JRE.
 * 
 */
public class LocaleConfig extends AbstractMonitorObject implements LocaleConfigMBean {

	/**
	 * Changed only through changeLocale, and only to a name found among the JRE's available
	 * locales.
	 */
	private String _localeString;

	/**
	 * Constructor
	 */
	public LocaleConfig() {
		// Exposed to JMX under the "Locale" group.
		this.setGroupName("Locale");
		_localeString = Locale.getDefault().toString();
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void reset() {
	}

	@Override
	public boolean sendJMXNotification() {
		// This bean never raises JMX notifications.
		return false;
	}

	/**
	 * This method returns the current locale string. For example,
	 * en_US indicates the english, US locale.
	 * 
	 * @return a local string
	 */
	@Override
	public String getLocale() {
		return _localeString;
	}

	/**
	 * This method takes a supplied locale string and, if it is a valid locale,
	 * changes it. Otherwise, it returns a message
	 * indicating the locale is not supported.
	 * 
	 * @param locale
	 * @return message indicating success or failure
	 */
	@Override
	public String changeLocale(String locale) {
		String response;
		if (isValidLocale(locale)) {
			// Only the stored string changes; the JVM default locale is left untouched.
			_localeString = locale;
			response = "Locale changed to: " + locale;
		} else {
			response = "Unsupported Locale. Locale not changed.";
		}
		return response;

	}

	/**
	 * This private method takes a supplied locale string and attempt to match it
	 * to the possible locales on the java environment. If the supplied locale
	 * matches an available locale, it is supported. Otherwise, it is unsupported
	 * and the method returns false.
	 * 
	 * @param locale
	 * @return true if supported, false if not.
	 */
	private boolean isValidLocale(String locale) {
		boolean validLocale = false;
		// An exact match against Locale.toString() values is required, so a form like "en-US" is
		// rejected while "en_US" is accepted.
		Locale[] locales = Locale.getAvailableLocales();
		// A null locale is never valid.
		if (locale != null) {
			for (int i = 0; i < locales.length; i++) {
				if (locale.equals(locales[i].toString())) {
					validLocale = true;
					break;
				}
			}
		}
		return validLocale;
	}

	/**
	 * Does nothing.
	 */
	public void aggregate(IMonitorObject monitoredObj) {
	}
}
