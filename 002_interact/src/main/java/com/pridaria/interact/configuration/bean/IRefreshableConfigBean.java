/*
 * Contract for config beans that initialize, refresh on demand, log themselves and accept one
 * change-notification callback.
 */
package com.pridaria.interact.configuration.bean;

public interface IRefreshableConfigBean {

    void initialize();

    boolean refresh(boolean forceUpdate);

    void setBeanChangeNotification(IRefreshableConfigBeanNotification notification);

    void log();
}
