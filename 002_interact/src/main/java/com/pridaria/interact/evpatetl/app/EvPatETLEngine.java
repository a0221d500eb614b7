package com.pridaria.interact.evpatetl.app;

import com.pridaria.interact.evpatetl.app.conf.EvPatETLEngineConf;
import com.pridaria.interact.evpatetl.dao.jdbc.ConnectionData;
import com.pridaria.interact.evpatetl.exception.ETLEngineConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class performs server-side management for the event pattern report ETL task.
 * The server-side management includes
 * 1. Starting up and shutting down the server
 * 2. Automatically scheduling the actual ETL task
 * 3. Configuring the ETL engine
 * 
 */
public class EvPatETLEngine {
    private final static Logger logger = Logger.getLogger(EvPatETLEngine.class);

    private final EvPatETLEngineConf engineConf;
    private final EvPatETLTaskTracker taskProgress = new EvPatETLTaskTracker();
    /**
     * Counted down once by the shutdown listener so a scheduled sleep ends at once.
     */
    private final CountDownLatch shutdownSignal = new CountDownLatch(1);

    private ExecutorService threadExecutor = null;
    
    public EvPatETLEngine() throws ETLEngineConfigException {
        engineConf = new EvPatETLEngineConf();
    }

    /**
     * The main entry point for the EvPatETLEngine.
     * 
     * Run the engine using one of the following 3 options:
     * --------------------------------------------
     * conf
     * start
     * stop
     * --------------------------------------------
     * 
     */
    public static void main(String[] args) {
        final EvPatETLEngine engine;
        try {
            engine = new EvPatETLEngine();
        } catch (ETLEngineConfigException e) {
            e.printStackTrace();
            return;
        }
        // With no argument the engine starts; an unknown argument does nothing.
        if (args.length == 0 || args[0].compareToIgnoreCase(EvPatETLEngineConstants.CMDOPTION_START) == 0) {
            engine.startEngine();
        } else if (args[0].compareToIgnoreCase(EvPatETLEngineConstants.CMDOPTION_CONFIG) == 0) {
            engine.configureEngine();
        } else if (args[0].compareToIgnoreCase(EvPatETLEngineConstants.CMDOPTION_STOP) == 0) {
            engine.stopEngine();
        }
    }

    /**
     * Triggers shutdown of an existing ETL engine on the same host.
     */
    public void stopEngine() {
        logger.debug("In stopEngine");
        // Only sends the stop key when the port is held, which is taken to mean an engine is
        // running.
        if (EvPatETLEngineUtil.checkETLEngineInstance(engineConf.getCommPort())) {
            EvPatETLEngineUtil.stopETLEngine(engineConf.getCommPort());
        }
    }

    /**
     * Configures the attributes of the ETL engine
     */
    public void configureEngine() {
        logger.debug("In configureEngine");
        try {
            if (engineConf.acceptNewPasswordFromUser()) {
                engineConf.writeEvPatReportETLEngineConf();
            }
        } catch (ETLEngineConfigException e) {
            logger.error("Error in saving configuration.", e);
        }
    }

    /**
     * Starts the ETL service.
     * 
     * If there is an existing engine running (since only one engine gets
     * launched on an host) then it shall not be started.
     */
    public void startEngine() {
        logger.debug("In startEngine");
        // The check binds the same loopback port the shutdown listener uses, so a second start on
        // this host finds it taken.
        if (!EvPatETLEngineUtil.checkETLEngineInstance(engineConf.getCommPort())) {
            // no instance is currently running... so go ahead.
            run();
        } else {
            logger.warn("EvPatETL is already running (port)" + engineConf.getCommPort());
        }
    }

    /**
     * Coordinates the execution of the ETL engine.
     * It schedules, executes and listens and handles possible shut down scenarios. 
     * 
     */
    private void run() {
        boolean firstRun = true;
        // The listener is started first so it holds the port before any work begins.
        startShutdownListener();
        // The pool size limits how many runtime servers are processed at the same time.
        threadExecutor = Executors.newFixedThreadPool(engineConf.getETLJobsettings().getEtljobConcurrency());
        while (!taskProgress.isCancelled()) {
            long sleepTimeInMillis = EvPatETLEngineUtil.getSleepTimeInMillis(firstRun, engineConf);
            // -1 means the preferred start or end time could not be parsed, so the loop stops.
            if (sleepTimeInMillis == -1) {
                logger.error("Error occurred while scheduling Event Pattern ETL. Quitting...");
                break;
            } else {
                logger.info("Sleeping for " + sleepTimeInMillis + " milliseconds before starting execution of event pattern report ETL");
                try {
                    if (sleepTimeInMillis > 0) {
                        // Waits on the latch, not a plain sleep, so a stop request wakes the loop
                        // early.
                        shutdownSignal.await(sleepTimeInMillis, TimeUnit.MILLISECONDS);

                        // Returns immediately if the await() above has returned due to the latch reached zero. 
                        if (taskProgress.isCancelled()) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    if (taskProgress.isCancelled()) {
                        break;
                    }
                }
                // After the first pass, later sleeps follow the normal interval or daily schedule.
                firstRun = false;
                // lets do it.
                logger.info("Starting execution of event pattern report ETL ");

                // Runs in this thread and blocks until every job has finished.
                if (execute()) {
                    logger.info("Execution of event pattern report ETL");
                } else {
                    logger.error("Executing event pattern report ETL");
                }
                // stop right after the run if a shutdown was requested meanwhile
                if (taskProgress.isCancelled()) {
                    break;
                }
            }
        }
        logger.info("execution of event pattern report ETL is interrupted.");
        // Lets running jobs finish but accepts no new ones.
        this.threadExecutor.shutdown();
    }

    /**
     * Submits individual tasks to the executor service, collects the results of the execution and returns the result.
     * 
     * @return true if success; false otherwise
     */
    private boolean execute() {
        long beginTime = System.currentTimeMillis();
        logger.debug("Submitting execution for Event Report ETL jobs for provided runtime datasources/server groups");
        List<Future<Void>> futureTasksToWait = new LinkedList<Future<Void>>();
        Iterator<ConnectionData> it = engineConf.getRuntimeConnectionData();
        while (it.hasNext()) {
            // One job per runtime connection; all of them share the tracker so they see a cancel.
            Future<Void> future = threadExecutor.submit(new EvPatReportETLJob(engineConf, it.next(), engineConf.getTargetConnectionData(), taskProgress));
            futureTasksToWait.add(future);
        }

        boolean ifAllTaskCompleted = true;
        for (Future<Void> futureTask : futureTasksToWait) {
            try {
                // Waits for each job in turn; a failed job marks the run failed but the others are
                // still waited for.
                futureTask.get();
            } catch (CancellationException e) {
                logger.warn(e);
                ifAllTaskCompleted = false;
            } catch (InterruptedException e) {
                logger.warn(e);
                ifAllTaskCompleted = false;
            } catch (ExecutionException e) {
                logger.warn(e);
                ifAllTaskCompleted = false;
            }
        }
        System.out.println("ETL job completed in miliseconds:" + (System.currentTimeMillis() - beginTime));
        return ifAllTaskCompleted;
    }

    /**
     * The 'Stop' and 'Start' commands are actually executed in different processes.
     * So the start engine process creates a new thread on a separate port
     * which can shut down the engine by listening.
     */
    private void startShutdownListener() {

        Thread listeningThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerSocket server = null;
                try {
                    // Bound to loopback only, so stop requests can only come from the same host.
                    server = new ServerSocket(engineConf.getCommPort(), 0, InetAddress.getLoopbackAddress());
                    while (!server.isClosed()) {
                        Socket client = null;
                        InputStream is = null;
                        try {
                            client = server.accept();
                            is = client.getInputStream();
                            // Reads exactly as many bytes as the key has in its encoding; other
                            // data is ignored and the next client is accepted.
                            byte[] receivedKey = new byte[EvPatETLEngineConstants.SHUTDOWN_KEY.getBytes(EvPatETLEngineConstants.TEXT_ENCODING).length];
                            is.read(receivedKey);
                            String receivedKeyAsString = new String(receivedKey, EvPatETLEngineConstants.TEXT_ENCODING);
                            if (EvPatETLEngineConstants.SHUTDOWN_KEY.equals(receivedKeyAsString)) {
                                logger.info("Received request to stop Event Pattern ETL process.");
                                // The tracker is set before the latch is released, so the woken
                                // loop sees the cancel.
                                taskProgress.cancelTask();
                                shutdownSignal.countDown();
                                break;
                            }
                        } catch (IOException e) {
                            logger.debug(e);
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                            if (client != null) {
                                client.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    logger.debug(e);
                } finally {
                    try {
                        if (server != null) {
                            server.close();
                        }
                    } catch (IOException e) {
                        logger.warn(e);
                    }
                }
            }
        });

        listeningThread.setName("Event Pattern ETL engine shutdown listener");
        listeningThread.start();
    }
}
