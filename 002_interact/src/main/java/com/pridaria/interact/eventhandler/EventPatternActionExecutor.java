package com.pridaria.interact.eventhandler;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ThreadPoolConfig;
import com.pridaria.interact.eventhandler.eventactions.ActionInvoker;
import com.pridaria.interact.eventhandler.eventpatterns.PatternEvaluator;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Executes pattern evaluations and actions asynchronously.
 *
 */
public class EventPatternActionExecutor 
{
	/**
	 * Volatile is needed for double-checked locking, so that other threads see a fully published
	 * instance.
	 */
	private static volatile EventPatternActionExecutor _instance = null;
	private ExecutorService executor;
	
	/**
	 * Used to get an instance of the EventPatternActionExecutor
	 */
	public static EventPatternActionExecutor getInstance()
	{
		if (_instance == null)
		{
			synchronized (EventPatternActionExecutor.class)
			{
				if (_instance == null)
				{
					EventPatternActionExecutor instance = new EventPatternActionExecutor();
					// Initialization runs inside the lock, before the field is assigned, so
					// other threads only see an instance whose executor already exists.
					instance.initialize();
					_instance = instance;
				}
			}
		}
	
		return _instance;
	}
	
	/**
	 * Singleton class thus private default constructor
	 */
	private EventPatternActionExecutor(){}
	
	/**
	 * Shuts down the executor.
	 */
	public synchronized static void shutdown()
	{
		// Does nothing before the first getInstance call. The instance is kept afterwards, so
		// later submits are rejected by the stopped executor.
		if ( _instance != null && _instance.executor != null)
		{
			_instance.executor.shutdown();
		}
	}
	
	/**
	 * Initialize the executor
	 */
	private synchronized void initialize ()
	{
		ThreadPoolConfig cfg = ConfigurationManager.getInstance().getServicesBean().getEventHandlingThreadPoolCfg();
		
		// Do we have a config if not then default to a cached thread pool.
		if (cfg == null)
		{
			// With no configuration, the pool is unbounded and creates threads as needed.
			executor = Executors.newCachedThreadPool();
		}
		else // we do so configure the pool from it.
		{
			// The queue is bounded by the configured capacity. Extra threads up to the maximum
			// start only once it is full, and tasks beyond that are rejected with
			// RejectedExecutionException.
			BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(cfg.getQueueCapacity());
			executor = new ThreadPoolExecutor(cfg.getCorePoolSize(), cfg.getMaxPoolSize(), cfg.getKeepAliveTimeSecs(), TimeUnit.SECONDS, queue);
		}
	}
		
	public void submitPattern(PatternEvaluator pattern)
	{
		executor.submit(pattern);
	}
	
	public void submitAction(ActionInvoker action)
	{
		executor.submit(action);
	}
}
