/*
 * Sends a platform warning notice when the detect task is disabled after failures.
 * notifyTaskDisabled reads the auto-reconnect configuration and stops early if notifications are
 * off. It then builds header and body text from advisory message codes, naming the host and
 * runtime instance and the minutes until reset. The notice is multicast to users holding either of
 * the two permission ids. notifyTaskEnabled sends nothing.
 */
package com.pridaria.interact.detectintegration;

import com.unica.manager.common.ApplicationEnum;
import com.unica.manager.notification.exception.NotificationException;
import com.unica.manager.notification.service.client.NotificationHelper;
import com.unica.manager.notification.service.client.NotificationServiceLocator;
import com.unica.manager.notification.service.client.datamodel.MessageSeverity;
import com.unica.manager.notification.service.client.datamodel.Notice;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.configuration.ConfigurationMonitorService;
import com.pridaria.interact.configuration.bean.DetectAutoReconnectBean;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.InteractServletContext;
import com.pridaria.interact.task.tracker.DurationBasedTaskProgressAnalyzer;
import com.pridaria.interact.task.tracker.ITaskProgressNotification;
import com.pridaria.interact.task.tracker.ITaskProgressTracker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DetectIntegrationProgressNotification implements ITaskProgressNotification {
	
	private static final InteractLogger logger = InteractLogger.getLogger(DetectIntegrationProgressNotification.class);
	/**
	 * Filled once in the static block and shared by every instance; this class only reads it
	 * afterwards.
	 */
	private static final List<Long> permissionIds = new LinkedList<Long>();
	
	static
	{
		permissionIds.add(new Long(101L));
		permissionIds.add(new Long(6007L));
	}
	

	/**
	 * Platform notification when detect event pattern is disabled due to failures.
	 */
    @Override
    public void notifyTaskDisabled(ITaskProgressTracker task)
    {
    	DetectAutoReconnectBean bean = ConfigurationMonitorService.getInstance().getDetectAutoReconnectBean() ;
    	// With no auto-reconnect bean configured, the shared defaults decide whether a notice is
    	// sent.
    	DetectAutoReconnectData detectData = (bean!=null) ? bean.getData() : DetectAutoReconnectData.defaults ;
    	
    	// Notification is not enabled.
    	if ( detectData.sendNotification  == false )
    	{
            if ( logger.isDebugEnabled()) 
            {
                logger.debug("Advaned Patterns are Disconnected for " + InteractServletContext.RUN_TIME_INSTANCE_NAME
                		      +". Notification is not enabled.") ;
            }
            return ;
    	}
    	
        Notice notice = new Notice();
        
        // Stays 0 when the analyzer is not duration based, so the body then reports zero minutes
        // and the notice gets no expiry date.
        long resetDuration=0 ;
        DurationBasedTaskProgressAnalyzer taskAnalyzer = (task.getTaskProgressAnalyzer() instanceof DurationBasedTaskProgressAnalyzer) ?
        		(DurationBasedTaskProgressAnalyzer)task.getTaskProgressAnalyzer() : null ;
        // Integer division truncates the reset period to whole minutes; e.g. 1,800,000 ms gives 30
        // and 90,000 ms gives 1.
        if ( taskAnalyzer != null )
        {
        	// reset duration in minutes, used in the message body
        	resetDuration =  taskAnalyzer.getResetDurationInMilliSeconds()/(60*1000);
        	// The notice expires when the reset period ends, measured from the moment of sending.
        	notice.setExpiryDate(new Date(System.currentTimeMillis()+taskAnalyzer.getResetDurationInMilliSeconds())) ;
        }
        
        String machineName = null ;
        // A failed host name lookup is logged, and the instance name alone is then used below.
        try {
			 machineName = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e1) {
            logger.error("Error in readiing host name", e1);
		}
        if ( machineName != null )
        {
        	// Produces text like "host(instance)", which is inserted into the header.
        	machineName = machineName + "(" + InteractServletContext.RUN_TIME_INSTANCE_NAME + ")" ;
        }
        else
        {
        	machineName = InteractServletContext.RUN_TIME_INSTANCE_NAME ;
        }
       
        String header = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_CONTACT_OPDETECTION,machineName);
        String body = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.INFO_OPDETECTION_WONT_CONTACT_FOR_PERIOD,Long.toString(resetDuration));
        
        try {
        	// If building the message content fails, the method returns and no notice is sent.
        	notice.setDefaultLocaleContent(new NotificationHelper().createMessage(header,null,body,null)) ;
		}
		catch (NotificationException e) {
	            logger.error("Error in sending Platform notification on " + task.getName() + " disconnect.",e);
			return ;
		}
        
        notice.setApplicationId(ApplicationEnum.interact.getAppId());
        // The current time in milliseconds, as text, serves as the application token.
        notice.setApplicationToken(System.currentTimeMillis()+"");
        notice.setEnabled(true);
        notice.setSeverity(MessageSeverity.WARNING);
        try {
            // A NotificationException from delivery is logged and not rethrown.
            NotificationServiceLocator.getInstance().getNoticeService().multicastByPermission(notice,permissionIds);
        } catch (NotificationException e) {
            logger.error("Error in sending Platform notification on " + task.getName() + "disconnect.",e);
        }
    }

    /**
     * Nothing is sent when the task becomes enabled again.
     */
    @Override
    public void notifyTaskEnabled(ITaskProgressTracker task) 
    {
    }

}
