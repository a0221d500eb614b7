// Stand-in for the platform's message formatting utility (not in this tree): classpath resource bundles.
package com.unica.manager.utils.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Looks message keys up in the registered resource bundles (classpath properties). A key no bundle
 * holds is returned as it is, followed by its arguments, so the information is never lost.
 */
public final class I18nUtility {

    private static final Set<String> bundleNames = new CopyOnWriteArraySet<String>();
    private static volatile Locale currentLocale;

    private I18nUtility() {
    }

    public static void addMessageBundles(String bundleName) {
        bundleNames.add(bundleName);
    }

    /** True when the bundle was registered or is on the classpath. */
    static boolean isKnownBundle(String bundleName) {
        return bundleNames.contains(bundleName) || getBundle(bundleName, Locale.ROOT) != null;
    }

    /** Sets the locale used when a call names none. */
    public static void setLocale(Locale locale) {
        currentLocale = locale;
    }

    /** Looks in every registered bundle. */
    public static String format(String key, Object[] params, Locale locale) {
        for (String bundleName : bundleNames) {
            String pattern = getPattern(bundleName, key, locale);
            if (pattern != null) {
                return apply(pattern, params, locale);
            }
        }
        return unresolved(key, params);
    }

    public static String format(String key, Object[] params, String bundleName, Locale locale) {
        String pattern = getPattern(bundleName, key, locale);
        return pattern == null ? unresolved(key, params) : apply(pattern, params, locale);
    }

    public static String format(String key, Object[] params, String bundleName) {
        return format(key, params, bundleName, getLocale());
    }

    public static String format(String key, String bundleName) {
        return format(key, null, bundleName, getLocale());
    }

    private static Locale getLocale() {
        Locale locale = currentLocale;
        return locale == null ? Locale.getDefault() : locale;
    }

    private static String getPattern(String bundleName, String key, Locale locale) {
        ResourceBundle bundle = getBundle(bundleName, locale == null ? getLocale() : locale);
        if (bundle == null || !bundle.containsKey(key)) {
            return null;
        }
        return bundle.getString(key);
    }

    private static ResourceBundle getBundle(String bundleName, Locale locale) {
        try {
            return ResourceBundle.getBundle(bundleName, locale);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private static String apply(String pattern, Object[] params, Locale locale) {
        if (params == null || params.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, locale == null ? getLocale() : locale).format(params);
    }

    private static String unresolved(String key, Object[] params) {
        return (params == null || params.length == 0) ? key : key + " " + Arrays.toString(params);
    }
}
