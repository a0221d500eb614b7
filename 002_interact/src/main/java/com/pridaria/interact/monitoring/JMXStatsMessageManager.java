/*
 * Runs a single background thread that samples system usage at a configured interval and hands
 * each sample, with a running count, to the stats publisher, then sends one final sample when it
 * stops. initialize creates and starts the thread once; shutdown stops it by clearing the running
 * flag, interrupting its sleep and joining. The thread clears the shared static instance as it
 * ends, so a later initialize can start a new one. A per-receiver token map lets requests be
 * checked against tokens it issued.
 */
package com.pridaria.interact.monitoring;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.MonitoringBean;
import com.pridaria.interact.logging.InteractLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class JMXStatsMessageManager extends Thread {

	private static final InteractLogger _logger = InteractLogger.getLogger(JMXStatsMessageManager.class);

	private static JMXStatsMessageManager _instance = null;
	/**
	 * Consecutive usage-sampling failures allowed before the loop aborts, read from a system
	 * property with a default of 5; failures to publish do not count.
	 */
	private static final int maxContinuousErrorCount = Integer.getInteger("com.ibm.monitor.continuousErrorsForAbort", 5);

	private StatsPublisher dumper;
	
	public static synchronized void initialize(){
		if(_instance == null){
			_instance = new JMXStatsMessageManager();
			try{
				
				SystemUsage.initialize();
				
				_instance.dumper = StatsPublisher.getInstance();
				_instance.start();
			}catch(Exception e){
				_logger.error("Error initializing JMXStatsMessageManager", e);
			}
		}
	}
	public static synchronized void shutdown(){
		// the thread clears _instance as it ends, so it is read once
		JMXStatsMessageManager instance = _instance;
		if(instance != null){
			instance.running = false;
			instance.interrupt(); 
			try {
				// Waits until run has sent the termination notice and cleared the instance.
				instance.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static JMXStatsMessageManager getInstance(){
		return _instance;
	}
	
	private ConcurrentMap<String, ValidationToken> tokenMap = new ConcurrentHashMap<String, ValidationToken>();
	private int updateInterval;

	private volatile boolean running =true;
	
	private JMXStatsMessageManager(){
		super("StatusUpdater");
		MonitoringBean monitoringBean = ConfigurationManager.getInstance().getMonitoringBean();
		// Seconds become milliseconds, so 30 gives 30000; a zero or negative setting falls back to
		// one minute.
		updateInterval = monitoringBean.getUpdatePeriodInSecs() * 1000;
		if(updateInterval <= 0) updateInterval = 60000;
	}
	public boolean isValidRequest(String url, int requestToken){
		try {
			URL sourceUrl = new URL(url);
			// The map is keyed by receiver name strings; the URL is parsed only to check its form.
			ValidationToken token = tokenMap.get(url);
			
			return (token != null && token.isValid(requestToken));
		} catch (MalformedURLException e) {
			return false;
		}
	}
	public ValidationToken createToken(String receiverName){
		// Reads the interval from the static instance, so this must run while that instance is
		// set; each token lasts one update interval.
		ValidationToken token = new ValidationToken(UUID.randomUUID().hashCode(), _instance.updateInterval);
		tokenMap.put(receiverName, token);
		return token;
	}
	@Override
	public void run() {
		long lastUpdateTime = System.currentTimeMillis();
		int errorCount = 0; // count of continuous errors
		int updateCount = 0;
		while(running){
			if(errorCount >=  maxContinuousErrorCount){
				_logger.error("Continuously failed " + errorCount + " times - abort");
				break;
			}
			long now = System.currentTimeMillis();
			// Sleeps only what remains of the interval since the last successful sample: with
			// 60000 and 15000 already elapsed it sleeps 45000. After a failed sample the elapsed
			// time exceeds the interval, so the retry happens at once.
			long sleepTime = Math.max((updateInterval - now + lastUpdateTime), 0L);
			
			SystemUsage.Usage usage;
			try {
				sleep(sleepTime);
				usage = null;
			} catch (InterruptedException ie) {
				// An interrupt from shutdown lands here; continue re-checks running, so the loop
				// ends.
				continue;
			}
			try{
				long currentTime = System.currentTimeMillis();
				usage = SystemUsage.getInstance().getUsage();
				updateCount ++ ;
				lastUpdateTime = currentTime;
				errorCount = 0;
			}catch(Exception e){
				errorCount ++;
				_logger.error("Error getting usage - " + errorCount, e);
				continue;
			}
			
			try{
				dumper.sendUpdate(usage, updateCount);
			}catch(Exception e){
				_logger.error("Error while writing usage information", e);
				continue;
			}
		}
		
		System.out.println("Shutting down");
		_logger.info("Shutting down");
		
		try{
			SystemUsage.Usage terminationUsage = SystemUsage.getInstance().getUsage();
			dumper.shutdown(terminationUsage);
		}catch(Exception e){
			_logger.error("Error sending termination notice", e);
		}
		if(_instance != null) 
			_instance = null;
		
	}
}
