/*
 * Lazily created singleton that owns one ConstraintStats and one ConstraintConfig, registers both
 * with MonitoringService and forwards timing values to the stats object.
 * ConstraintManager.initialize calls initialize after ConstraintStateManager is set up.
 */
package com.pridaria.interact.constraints;

import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.monitoring.MonitoringService;

public class StatsManager
{
	private static StatsManager _testImpl = null;	
	private static volatile StatsManager _manager = null;
	private static Object MUTEX = new Object();
	private ConstraintStats _constraintStats = new ConstraintStats();
	private ConstraintConfig _constraintConfig = new ConstraintConfig();
	
	protected StatsManager()
	{
		// prevent other classes from creating instance.		
	}
	
	public static StatsManager getInstance()
	{
		// A non-null test instance set through initializeUnitTestMode takes precedence over the
		// real singleton; setting null goes back to it.
		if(_testImpl != null)
		{
			return _testImpl;
		}
		
		// Double-checked locking; _manager is volatile, so a thread outside the lock does not see
		// a partly built instance.
		if (_manager == null)
		{
			synchronized(MUTEX)
			{
				if (_manager == null)
				{
					_manager = new StatsManager();
				}
			}
		}
		
		return _manager;
	}
	
	public static void initializeUnitTestMode(StatsManager testImpl)
	{
		_testImpl = testImpl;
	}
	
	public synchronized void initialize() throws MonitoringException
	{
		// register all our stats stuff with monitoring service..
		MonitoringService.getInstance().register(_constraintStats);
		// If the first registration throws MonitoringException, this one is skipped and the
		// exception goes to the caller.
		MonitoringService.getInstance().register(_constraintConfig);
		
	}
	
	
	public void logOverallConstraintExecution(long time){
		_constraintStats.processOverAllConstraintLogic(time);
	}
	
	public void logOnlyDBExecutionTime(long time) {
		
		_constraintStats.processDbAccessOnly(time);
	}
	
	
}
