/*
 * Management interface with a readable and writable category, plus one operation for each logging
 * level: info, debug, warn, error, fatal and trace.
 */
package com.pridaria.interact.monitoring;

public interface Log4jConfigMBean {
    public void activateInfo();
    public void activateDebug();
    public void activateWarn();
    public void activateError();
    public void activateFatal();
    public void activateTrace();
    public String getCategory();
    public void setCategory(String category);
}
