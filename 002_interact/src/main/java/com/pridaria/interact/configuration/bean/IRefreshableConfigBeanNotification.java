/*
 * Callback whose beanChanged method receives the refreshable config bean that sent it.
 */
package com.pridaria.interact.configuration.bean;

public interface IRefreshableConfigBeanNotification {
    void beanChanged(IRefreshableConfigBean sender);
}
