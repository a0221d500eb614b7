/*
 * Management interface for reading the locale and requesting a change, which returns a string.
 */
package com.pridaria.interact.monitoring;

public interface LocaleConfigMBean {
    public String getLocale();
    public String changeLocale(String locale);
}
