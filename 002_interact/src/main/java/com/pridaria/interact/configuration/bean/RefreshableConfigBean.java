/*
 * Gives config beans one replaceable change listener. A subclass calls sendBeanChangeNotification,
 * which passes this bean to the listener if one is set. Any Throwable from the listener is logged
 * and swallowed, so the notifying code carries on.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.logging.InteractLogger;

public abstract class RefreshableConfigBean implements IRefreshableConfigBean 
{

    private IRefreshableConfigBeanNotification _notification=null;
    
    private final InteractLogger logger=InteractLogger.getLogger(RefreshableConfigBean.class);
    
    @Override
    public void setBeanChangeNotification(IRefreshableConfigBeanNotification notification)
    {
        // Replaces any earlier listener; passing null turns notification off.
        _notification=notification;
    }

    protected void sendBeanChangeNotification()
    {
        try
        {
            if(_notification!=null)
                _notification.beanChanged(this);
        }
        catch(Throwable t)
        {
            logger.error("Error in sending DetectAutoReconnectBean bean change notification",t);
        }
    }
}
