package com.pridaria.interact.htmi;

import com.pridaria.interact.logging.InteractLogger;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Thread Dump Countdown or TDC class.
 * 
 * Help capture thread dumps only for those threads that take
 * more than the configured number of ms to complete.
 * 
 * Typical usage:
 * 
 * ThreadDumpCountdown tdc = new ThreadDumpCountdown("Interact.HTMI.TDC.MyMethodName.duration");
 * tdc.start();
 * 
 *     // do some thread intensive operations
 *     
 * tdc.cancel();    // be sure to cancel the thread countdown before it can fire.
 */
public class ThreadDumpCountdown implements Runnable {

	private static InteractLogger log = InteractLogger.getLogger(ThreadDumpCountdown.class);
	
	/** 
	 * Controls this entire Thread Dump Countdown subsystem. Default is OFF.
	 * The JVM parameter is read once when the class is loaded; changing it later has no effect. 
	 */
	private static boolean tdcEnabled = Boolean.getBoolean("Interact.HTMI.TDC.Enabled");	
	
	/** 
	 * Controls how deep in the stack we'll dump in any of the locked threads.
	 * Default is 40.
	 */
	private static int defaultStackDepth = Integer.getInteger("Interact.HTMI.TDC.StackDepth", 40);
	
	/** 
	 * Controls how deep in the lock chain we'll go to follow the locks.
	 * Default is 5.
	 */
	private static int defaultLockDepth = Integer.getInteger("Interact.HTMI.TDC.LockDepth", 5);

	/** 
	 * Size of the pre-sized thread pool.
	 * Default is 40.
	 */
	private static int defaultThreadPoolSize = Integer.getInteger("Interact.HTMI.TDC.ThreadPoolSize", 40);

	/** 
	 * Initial size of the dump buffer.
	 * Default is 4096.
	 */
	private static int defaultDumpBufferSize = Integer.getInteger("Interact.HTMI.TDC.BufferSize", 4096);
	
	// Selects execute() over submit() when handing this task to the pool.
	private static boolean bUseExecuteInsteadOfSubmit = true;

	/** Only one of these per JVM */
	private static ThreadMXBean bean = ManagementFactory.getThreadMXBean();
	
	private static AtomicInteger atomicThreadIndex = new AtomicInteger();
	
	/** This is factory that generates the threads */
	private static ExecutorService executor = (!tdcEnabled) ? null : Executors.newFixedThreadPool(defaultThreadPoolSize, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				String threadName = "HTMI-TDC-" + atomicThreadIndex.incrementAndGet();
				Thread newPoolThread = new Thread(r, threadName);
				return newPoolThread;
			}
		});
	
	private static HashMap<String,Long> cachedDurations = new HashMap<String,Long>(10);
	
	private Thread threadCountdown = null;
	private long observedThreadId = -1;
	private String observedThreadNameAtStart = "";
	private boolean bCancelled = false;
	
	// Non-Static Settings for THIS individual TDC instance.
	private int MAX_STACK_DEPTH = defaultStackDepth;
	private int MAX_LOCK_DEPTH = defaultLockDepth;
	private StringBuffer outputBuffer = new StringBuffer(defaultDumpBufferSize);	
	private String countdownName = "";
	private long countdownDurationMs = -1;
	
	/**
	 * Constructor.
	 * 
	 * This reads the EXAMPLE:  'Interact.HTMI.TDC.MyMethodName.duration' JVM parameter.  
	 * If this value is not present, the dumps initiated by this object will have
	 * this value set as -1 ms and therefore no Thread Dump will be taken and reported.
	 * 
	 * @param countdownDurationJVMParameter the JVM parameter that specifies the duration this 
	 *                            TDC is running before it performs the Thread Dump.
	 */
	public ThreadDumpCountdown(String countdownDurationJVMParameter) {
		if (! tdcEnabled)
			return;
		
		countdownName = countdownDurationJVMParameter;
		if (cachedDurations.containsKey(countdownDurationJVMParameter))
			countdownDurationMs = cachedDurations.get(countdownDurationJVMParameter);
		else {
			// The cache is a plain static HashMap shared across threads without locking; a missing
			// or unparsable property gives -1, which disables the dump.
			countdownDurationMs = Long.getLong(countdownDurationJVMParameter, -1);        // Cached so each parameter is read only once.
			cachedDurations.put(countdownDurationJVMParameter, countdownDurationMs);
		}	
	}
	
	/**
	 * Throw it into the pool.
	 */
	public void start() {
		if (! tdcEnabled)
			return;
		
		observedThreadId = Thread.currentThread().getId();
		observedThreadNameAtStart = Thread.currentThread().getName();
		// With a negative duration nothing is queued, but the watched thread's id and name are
		// still recorded.
		if (countdownDurationMs < 0)
			return;
		
		outputBuffer.append(String.format("Thread being watched was blocked for more than %d ms.", countdownDurationMs));
		// When the feature is enabled the executor is non-null, since it is created only under
		// tdcEnabled.
		if (bUseExecuteInsteadOfSubmit)
			executor.execute(this);
		else
		    executor.submit(this);
	}

	public void cancel() {
		if (! tdcEnabled)
			return;
		
		// Also covers a countdown that is still queued and has not started running yet.
		bCancelled = true;
		if (threadCountdown != null) {
			try {
				threadCountdown.interrupt();
			}
			catch (Exception e) { }   // Ignore and release immediately.
		}
	}
	
	public void sleepCallingThread(long durationMs) {
		try { Thread.sleep(durationMs); }
		catch (InterruptedException e) { }
	}
	
	public void run() {
		if (! tdcEnabled)
			return;
		
		// The countdown thread is published before sleeping so cancel() can interrupt it; if
		// cancel runs before this assignment the countdown runs to the end.
		if (bCancelled)
			return;
		
		threadCountdown = Thread.currentThread();
		try {
			// The pool has a fixed size, so a countdown can wait in the queue, and the watched
			// thread can run past the configured duration before the sleep even starts.
			Thread.sleep(countdownDurationMs);
		}
		catch (InterruptedException e) {
			// tdc.cancel() was called before the countdown expired.
			threadCountdown = null;
			return;
		}
			
		// The countdown expired before the observed block finished; dump it.
		
		threadCountdown = null;
		try {
			dumpWaitingThread(outputBuffer, observedThreadId);
		}
		catch (Exception e) {
			outputBuffer.append("ERROR:  Exception encountered from dumpWaitingThread()... \n" + e.toString());
		}
		log.info(outputBuffer.toString());
	}
	
	private void dumpWaitingThread(StringBuffer buf, long threadIdToMonitor) {
		// Asks for locked monitors and synchronizers; a JVM that lacks that support throws, which
		// run() catches and logs.
		ThreadInfo[] tis = bean.getThreadInfo(bean.getAllThreadIds(), true, true);
		buf.append(String.format("\n"+
				                 "    JVM Parameter:   -D%s=%d\n"+
				                 "    Thread (Start):  '%s' - [%d]", countdownName, countdownDurationMs, observedThreadNameAtStart, observedThreadId));
		for (ThreadInfo ti : tis) {
			if (ti.getThreadId() == threadIdToMonitor) {                             // found the observed thread; dump it and its lock owners.
				dumpLockedThreadHierarchy(buf, tis, ti, MAX_LOCK_DEPTH, MAX_STACK_DEPTH, 0);
				break;
			}
		}
	}
	
	// recursively follow the lock owners, dumping each thread, up to lockDepth levels; each level is indented further.
	private void dumpLockedThreadHierarchy(StringBuffer buf, ThreadInfo[] tis, ThreadInfo fti, int lockDepth, int stackDepth, int indentLevel) {
		dumpThread(buf,fti, stackDepth, indentLevel);
		
		// lockDepth counts down to zero, limiting how many owner hops are followed, which guards
		// against lock cycles.
		if (lockDepth == 0)
			return;
		
		long nextTID = fti.getLockOwnerId();
		if (nextTID == -1)           // not blocked on a lock owned by another thread
			return;
		
		for (ThreadInfo ti : tis) {   // find the owner.
			if (ti.getThreadId() == nextTID) {
				dumpLockedThreadHierarchy(buf, tis, ti, lockDepth-1, stackDepth, indentLevel+1);
				return;
			}
		}
	}
	
	private void dumpThread(StringBuffer buf, ThreadInfo ti, int stackDepth, int indentLevel) {
		try {
			// The pad string is 76 spaces, so substring fails beyond indent level 19; the catch
			// below records that error.
			String indent = (indentLevel <= 0) ? "" : "                                                                            ".substring(0,indentLevel*4);
			
			buf.append(String.format("\n%s    Thread (Now):    '%s' - [%d] - %s ", indent, ti.getThreadName(), ti.getThreadId(), ti.getThreadState()));
			if (ti.getLockInfo() != null) {
				buf.append(String.format("\n%s    Waiting On:      %s", indent, ti.getLockInfo().toString()));
				buf.append(String.format("\n%s    Blocked By:      %s - [%d] - %s", indent, ti.getLockOwnerName(), ti.getLockOwnerId(), ti.getLockName()));
			}
	
			for (LockInfo li : ti.getLockedSynchronizers()) {
				buf.append(String.format("\n%s    Locked Syncs:    %s", indent, li.toString()));
			}
	
			for (LockInfo li : ti.getLockedMonitors()) {
				buf.append(String.format("\n%s    Locked Monitors: %s", indent, li.toString()));
			}
			StackTraceElement[] elements = ti.getStackTrace();
			for(int i=0; i<stackDepth && i<elements.length; i++) {
				buf.append(String.format("\n%s    %s", indent, elements[i].toString()));
				// The check is skipped for the first seven frames, then output stops at the first
				// HttpServlet.java frame.
				if (i > 6 && "HttpServlet.java".equals(elements[i].getFileName())) {   // stop once the servlet entry frame is reached
					buf.append(String.format("\n%s    <snip>", indent));
					return;
				}
			}	
		}
		catch (Exception e) {
			buf.append("ERROR:  Error processing stacktrace in dumpThread()... \n" + e.toString());
		}
	}
	
	@SuppressWarnings("unchecked")
	public static LinkedHashMap<String, Object> getJvmParameters() {
		LinkedHashMap<String, Object>jvmParameters = new LinkedHashMap<String, Object>();
		
		jvmParameters.put("Interact.HTMI.TDC.Enabled", Boolean.valueOf(tdcEnabled));
		if (tdcEnabled) {
			jvmParameters.put("Interact.HTMI.TDC.ThreadPoolSize", defaultThreadPoolSize);
			jvmParameters.put("Interact.HTMI.TDC.BufferSize", defaultDumpBufferSize);
			jvmParameters.put("Interact.HTMI.TDC.LockDepth", defaultLockDepth);
			jvmParameters.put("Interact.HTMI.TDC.StackDepth", defaultStackDepth);
		}
	    // Any Interact.HTMI.TDC.* system property, including per-method durations, is added;
	    // already-set keys are overwritten with the raw property value.
	    for(Map.Entry<Object, Object> p : System.getProperties().entrySet()) {
	       String keyName = "" + p.getKey();
	       if (keyName.startsWith("Interact.HTMI.TDC.")) {
	    	   jvmParameters.put(keyName, p.getValue());    	   
	       }
	    }
	    return jvmParameters;
	}
}
