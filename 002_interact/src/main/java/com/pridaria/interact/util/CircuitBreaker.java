package com.pridaria.interact.util;

import com.pridaria.interact.logging.InteractLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper around standard java.util.concurrent executor framework.
 */
public class CircuitBreaker {

    private static final InteractLogger _logger = InteractLogger.getLogger(CircuitBreaker.class);

    public static final String THREAD_POOL_CORE_SIZE = "corePoolSize";
    public static final String THREAD_POOL_MAX_SIZE = "maxPoolSize";
    public static final String THREAD_KEEP_ALIVE_TIME = "keepAliveTimeSecs";
    public static final String QUEUE_SIZE = "queueCapacity";
    public static final String PROCESS_TIMEOUT = "processTimeoutMillis";

    /**
     * System property overriding the configured process timeout.
     */
    public static final int PROCESS_TIMEOUT_MILLIS_OVERRIDE = Integer.getInteger("CircuitBreaker.processTimeoutMillis", -1);

    /**
     * Executor service used to submit callable tasks.  If this is null, then the tasks get executed
     * synchronously (no circuit breaking).
     */
    private ThreadPoolExecutor executor;
    
    /**
     * Timeout (ms) to wait for the future to resolve its value.
     */
    private int processTimeout;
    
    /**
     * Constructor that initializes itself using the values from the given map, which should contain
     * integer values mapped to the keys defined in this class.
     * 
     * @param parameters Map of parameters, which we search for the well known keys.
     */
    public CircuitBreaker(Map<String, String> parameters) {

        // Defaults: 500 ms timeout, queue of 1000, 1 to 10 threads, 5 seconds keep-alive.
        int timeout = MiscellaneousUtils.getNonNegativeIntValueWithDefault(parameters, PROCESS_TIMEOUT, 500);
        int queueSize = MiscellaneousUtils.getNonNegativeIntValueWithDefault(parameters, QUEUE_SIZE, 1000);
        int minThreads = MiscellaneousUtils.getNonNegativeIntValueWithDefault(parameters, THREAD_POOL_CORE_SIZE, 1);
        int maxThreads = MiscellaneousUtils.getNonNegativeIntValueWithDefault(parameters, THREAD_POOL_MAX_SIZE, 10);
        int keepAlive = MiscellaneousUtils.getNonNegativeIntValueWithDefault(parameters, THREAD_KEEP_ALIVE_TIME, 5);

        if (PROCESS_TIMEOUT_MILLIS_OVERRIDE > -1) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format("Using -DCircuitBreaker.processTimeoutMillis=%d to override processTimeoutMillis from its original value of %d ms",
                        PROCESS_TIMEOUT_MILLIS_OVERRIDE, timeout));
            }
            timeout = PROCESS_TIMEOUT_MILLIS_OVERRIDE;
        }

        initialize(minThreads, maxThreads, queueSize, timeout, keepAlive);
    }
    
    /**
     * Constructor that initializes itself using the given values.
     * 
     * @param minThreads Minimum number of threads to keep active in the executor.
     * @param maxThreads Maximum number of threads that we'll allow to be spawned.
     * @param queueSize Number of tasks to queue up when all threads become busy.
     * @param timeout Timeout (ms) to wait for the future to resolve its value. 
     */
    public CircuitBreaker(int minThreads, int maxThreads, int queueSize, int timeout) {
        // Keep-alive 0 here becomes 5 seconds in initialize.
        initialize(minThreads, maxThreads, queueSize, timeout, 0);
    }

    /**
     * Sets up the timeout and the thread pool.
     *
     * @param minThreads Minimum number of threads to keep active in the executor.
     * @param maxThreads Maximum number of threads that we'll allow to be spawned.
     * @param queueSize Number of tasks to queue up when all threads become busy.
     * @param timeout Timeout (ms) to wait for the future to resolve its value.
     * @param threadKeepAlive Number of seconds to keep threads alive
     */
    private void initialize(int minThreads, int maxThreads, int queueSize, int timeout, int threadKeepAlive) {
        this.processTimeout = timeout;

        // A bounded queue; once it is full and maxThreads are busy, submit is rejected by the
        // executor's default policy.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(queueSize);

        // Zero core threads leaves executor null, so every task runs on the caller's thread with
        // no timeout.
        if (minThreads > 0) {  // no thread pool means synchronous execution
            if (maxThreads <= 0) {
                // A non-positive maximum falls back to the core size, e.g. core 4 with max 0 gives
                // a fixed pool of 4.
                maxThreads = minThreads;
            }
            if (threadKeepAlive <= 0) {
                threadKeepAlive = 5;
            }
            executor = new ThreadPoolExecutor(minThreads, maxThreads, threadKeepAlive, TimeUnit.SECONDS, queue);
        }
    }

    /**
     * Terminates this circuit breaker and its thread-pool.  Once this has been called,
     * this circuit breaker object is expired and must be recreated.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Execute the tasks given.  The result list may be a mixture of results and
     * nulls, in the case that exceptions were encountered during execution of
     * the tasks.  We enforce the processTimeout (if defined) here, so if the system
     * detects timeouts, it will do its best to cancel the tasks and log errors.
     *
     * @param tasks Interact callables to execute.
     *
     * @return List of results - each index will have the result (or null) of the
     *         task at that index from the parameter list.
     */
    public <V> List<V> submit(InteractCallable<V>... tasks) {

        if (tasks == null || tasks.length == 0) {
            // An empty immutable list; callers must not add to it.
            return Collections.emptyList();
        }

        int numberOfTasks = tasks.length;
        List<V> values = new ArrayList<V>(numberOfTasks);

        if (executor == null) {  // synchronous execution
            for (int idx = 0; idx < numberOfTasks; idx++) {
                InteractCallable<V> t = tasks[idx];
                V result = null;
                try {
                    // In synchronous mode, handleResult and handleException are never called, so
                    // the task status stays NEW.
                    result = t.call();
                }
                catch (Exception ex) {
                    _logger.warn("Error synchronously executing task #" + idx + ": " + tasks[idx].getDescription(), ex);
                }
                values.add(result);
            }
        }
        else {  // asynchronous execution

            // hand off the allotted tasks to thread-pool
            List<Future<V>> execResults = new ArrayList<Future<V>>(numberOfTasks);
            // All tasks are submitted before any wait, so they run concurrently and each waits for
            // its own timeout.
            for (InteractCallable<V> t: tasks) {
                Future<V> result = executor.submit(t);
                execResults.add(result);
            }

            // wait on each future for the task for the given allotted time

            for (int idx = 0; idx < numberOfTasks; idx++) {
                Future<V> f = execResults.get(idx);
                InteractCallable<V> t = tasks[idx];

                int timeoutForTask = t.getTimeoutInMillis();
                // A task's own positive timeout wins over processTimeout, e.g. a task timeout of 0
                // with processTimeout 500 waits 500 ms.
                int timeout = timeoutForTask > 0 ? timeoutForTask : processTimeout;

                long taskStart = System.currentTimeMillis(); 
                V value;
                try {
                    value = f.get(timeout, TimeUnit.MILLISECONDS);
                    // If handleResult throws, the catch below nulls the value and also calls
                    // handleException.
                    t.handleResult(value);
                }
                catch (Exception ex) {
                    value = null;
                    long taskExceptionTime = System.currentTimeMillis();
                    String msg =
                            String.format("Error asynchronously executing task  :  idx=%d  description=%s  timeElapsedMs=%,d  timeoutForTaskMs=%,d  processTimeoutMs=%,d  threadKeepAliveTimeMs=%,d",
                                    idx, tasks[idx].getDescription(), (taskExceptionTime - taskStart), timeoutForTask, processTimeout,
                                    executor.getKeepAliveTime(TimeUnit.MILLISECONDS));
                    _logger.warn(msg, ex);

                    if (f != null) {
                        // Interrupts a task still running after a timeout so it does not keep
                        // occupying a pool thread.
                        f.cancel(true);
                    }
                    tasks[idx].handleException(ex);
                }

                values.add(value);
            }
        }
        return values;
    }


}
