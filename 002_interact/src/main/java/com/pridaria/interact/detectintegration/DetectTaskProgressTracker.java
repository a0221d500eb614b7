/*
 * Tracks the health of calls to the detect service and can switch the task off after repeated
 * failures. initialize builds a duration-based analyzer from the auto-reconnect configuration,
 * attaches the notifier that sends the platform notice, and subscribes to configuration changes.
 * beanChanged later re-initializes the same analyzer with the new values. isEnabled first requires
 * the detect integration to be on; then, when auto-reconnect is on and an analyzer exists, it asks
 * the analyzer whether the task may continue. Success and failure reports reach the analyzer only
 * under those same two conditions, so with auto-reconnect off, failures never disable the task.
 */
package com.pridaria.interact.detectintegration;

import com.pridaria.interact.configuration.ConfigurationMonitorService;
import com.pridaria.interact.configuration.bean.DetectAutoReconnectBean;
import com.pridaria.interact.configuration.bean.IRefreshableConfigBean;
import com.pridaria.interact.configuration.bean.IRefreshableConfigBeanNotification;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.task.tracker.DurationBasedTaskProgressAnalyzer;
import com.pridaria.interact.task.tracker.TaskProgressTracker;

public class DetectTaskProgressTracker extends TaskProgressTracker implements IRefreshableConfigBeanNotification
{
    public final static String TASK_NAME = "OpDetection Service" ;
    private final InteractLogger logger = InteractLogger.getLogger(TaskProgressTracker.class);
	
	public DetectTaskProgressTracker() {
		super(TASK_NAME);
	}
	
	/**
	 * The configuration is read again on every call; a missing bean or missing data counts as
	 * auto-reconnect being off.
	 */
	private boolean isAutoReconnectEnabled()
    {
		DetectAutoReconnectBean bean = ConfigurationMonitorService.getInstance().getDetectAutoReconnectBean() ;
		DetectAutoReconnectData detectData = (bean!=null) ? bean.getData() : null ;
		if ( detectData != null )
		{
			return detectData.enableAutoReconnect  ;
		}
		else
		{
			return false ;
		}
	}
    
    @Override
    public boolean isEnabled()
    {
    	boolean bCanContinue = RemotePatternEvaluationUtils.IsDetectIntegrationEnabled() ;
    	if( bCanContinue == false )
    	{
    		if ( logger.isDebugEnabled())
    		{
    			logger.debug("DetectTaskProgressTracker is not enabled since detect integration is disabled.");
    		}
    		return bCanContinue ;
    	}
    	// Because the configuration is checked on every call, turning auto-reconnect off makes the
    	// task enabled again even if the analyzer has stopped it.
    	if ( getTaskProgressAnalyzer() != null &&  isAutoReconnectEnabled() ) 
    	{
    		bCanContinue = getTaskProgressAnalyzer().canContinue() ;
    		if( bCanContinue == false )
        	{
        		if ( logger.isDebugEnabled())
        		{
        			logger.debug("DetectTaskProgressTracker is not enabled since detect task analyzer has disabled the task.");
        		}
        		return bCanContinue ;
        	}
    	}
    	return bCanContinue ;
    }
    
    // Report to analyzer on success
    @Override
    public void reportSuccess()
    {
    	// Detect Auto reconnect check.
    	if ( getTaskProgressAnalyzer() != null &&  isAutoReconnectEnabled() ) 
    	{
    		getTaskProgressAnalyzer().reportSuccess(this);
    	}
    }
    
    // Report to analyzer on failure
    @Override
    public void reportFailure()
    {
    	// Detect Auto reconnect check.
    	if ( getTaskProgressAnalyzer() != null &&  isAutoReconnectEnabled() ) 
    	{
    		getTaskProgressAnalyzer().reportFailure(this);
    	}
    }

    /**
     * Without an auto-reconnect bean no analyzer is created, so every analyzer step is skipped and
     * isEnabled follows the integration flag alone.
     */
    public void initialize()
    {
    	DetectAutoReconnectBean detectBean = ConfigurationMonitorService.getInstance().getDetectAutoReconnectBean() ;
	    if ( detectBean != null )
		{
		     DetectAutoReconnectData detectData = detectBean.getData() ;
		     DurationBasedTaskProgressAnalyzer taskAnalyzer = new DurationBasedTaskProgressAnalyzer() ;
		     // Minutes are converted to milliseconds; e.g. a duration of 30 minutes gives
		     // 1,800,000 ms, and the same applies to the sleep time.
		     taskAnalyzer.initialize(detectData.durationInMinutes*60*1000, 
		    		                 detectData.sleepTimeBeforeReconnectInMinutes*60*1000, 
		    		                 detectData.consequitiveFailuresBeforeReconnect, 
		    		                 detectData.numberOfFailures) ;
		     taskAnalyzer.setTaskProgressNotifier(new DetectIntegrationProgressNotification());
		     this.setTaskProgressAnalyzer(taskAnalyzer);
		     // Registers this tracker for change notifications from the bean, which leads to
		     // beanChanged.
		     detectBean.setBeanChangeNotification(this);
		}
    }
    
    private DetectAutoReconnectData getDetectAutoReconnectData()
    {
    	DetectAutoReconnectBean detectBean = ConfigurationMonitorService.getInstance().getDetectAutoReconnectBean() ;
    	DetectAutoReconnectData detectData  = (detectBean!=null) ? detectBean.getData() : null ;
    	return detectData ;
    }
    

	@Override
	public void beanChanged(IRefreshableConfigBean bean ) 
	{
	    // Reads the current bean from the configuration service rather than using the bean passed
	    // in.
	    DetectAutoReconnectData detectData = getDetectAutoReconnectData() ;
	    
	    // Only a duration-based analyzer is re-initialized; if initialize never created one, the
	    // change is ignored.
	    DurationBasedTaskProgressAnalyzer theAnalyzer = 
        (taskProgressAnalyzer instanceof DurationBasedTaskProgressAnalyzer) ?
        (DurationBasedTaskProgressAnalyzer)taskProgressAnalyzer : null ;
	    if (( theAnalyzer != null ) && ( detectData != null ))
		{
	    	theAnalyzer.initialize(detectData.durationInMinutes*60*1000, 
	    			               detectData.sleepTimeBeforeReconnectInMinutes*60*1000, 
	    			               detectData.consequitiveFailuresBeforeReconnect, 
	    			               detectData.numberOfFailures) ;
		}
	}
}
