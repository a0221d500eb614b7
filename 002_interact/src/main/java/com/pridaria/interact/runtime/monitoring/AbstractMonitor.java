package com.pridaria.interact.runtime.monitoring;

import com.pridaria.interact.logging.InteractLogger;

import java.util.Date;

/**
 * Abstract base implementation of the IMonitor interface.
 *
 */
public abstract class AbstractMonitor extends Thread implements IMonitor {

    protected final InteractLogger logger = InteractLogger.getLogger(getClass());

    /** Setting name for the start time. */
    static final String START_TIME_SETTING = "Start Time";
    /** Setting name for the stop time. */
    static final String STOP_TIME_SETTING = "Stop Time";
    /** Setting name for the poll period.
     * This is the period in seconds that poll() will be invoked.
     * If this value is -1, poll() will be called once. */
    static final String POLL_PERIOD_SETTING = "Poll Period";
    /**
     * Static, so one lock is shared by every monitor instance, not one per instance.
     */
    private static final Object MUTEX = new Object();

    private Date startTime;
    private Date stopTime;
    private long pollPeriod;

    /**
     * Default constructor.
     */
    protected AbstractMonitor() {
        // NOP
    }

    /**
     * @return the startTime
     */
    @Override
    public Date getStartTime() {
        return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(final Date startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the stopTime
     */
    @Override
    public Date getStopTime() {
        return stopTime;
    }

    /**
     * @param stopTime the stopTime to set
     */
    public void setStopTime(final Date stopTime) {
        this.stopTime = stopTime;
    }

    /**
     * @return the pollPeriod
     */
    @Override
    public long getPollPeriod() {
        return pollPeriod;
    }

    /**
     * @param pollPeriod the pollPeriod to set
     */
    public void setPollPeriod(final long pollPeriod) {
        this.pollPeriod = pollPeriod;
    }
    
    /**
     * Read and written under MUTEX through isStopThread and setStopThread.
     */
    protected Boolean stopThread = Boolean.FALSE;

    public boolean isStopThread() {
	synchronized(MUTEX) {
	    return stopThread;
	}
    }
    
    public void setStopThread(boolean stopThread){
	synchronized (MUTEX) {
	    this.stopThread = stopThread;	    
	}
    }

    /**
     * Should be overridden by derived classes to implement monitoring logic.
     */
    @Override
    public abstract void poll();

    /**
     * Required implementation of Runnable.  It is not expected that derived classes would override this.
     *
     * This implementation used getter methods of this class to retrieve state set previous to start.
     */
    @Override
    public void run() {

        if (logger.isInfoEnabled()) {
            logger.info("Starting " + toString());
        }

        // Each cycle waits for start time, polls, sleeps the poll period, then exits once past
        // stop time. The stop flag is only checked between cycles.
        while (!isStopThread()) {

            try {

                Date startTime = getStartTime();
                Date now = new Date();
                if (startTime != null && now.before(startTime)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(getName() + " sleeping until start time: " + startTime);
                    }
                    // The wait is computed once; an interrupt restarts the cycle, which recomputes
                    // the remaining wait.
                    AbstractMonitor.sleep(startTime.getTime() - now.getTime());
                }
                // Period -1 means run once: setting the stop time to now makes the later stop
                // check end the loop after this single poll.
                if (getPollPeriod() == -1) {
                    // simulate polling complete cycle
                    setStopTime(new Date());
                }
                // execute poll
                poll();
                // sleep for polling period if not exiting
                if (getPollPeriod() != -1) {
                    // The period is in seconds, e.g. 30 sleeps 30000 ms.
                    AbstractMonitor.sleep(getPollPeriod() * 1000);
                }
                // check stopTime
                Date stopTime = getStopTime();
                now = new Date();
                if (stopTime != null && now.after(stopTime)) {
                    if (logger.isInfoEnabled()) {
                        logger.info(getName() + " past stopTime: " + stopTime);
                    }
                    break;
                }

            } catch (final InterruptedException e) {
                // an interrupt cuts the current wait short and starts the next cycle
                continue;
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info("Stopping " + toString());
        }
    }

}
