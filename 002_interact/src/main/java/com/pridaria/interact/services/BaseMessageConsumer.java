package com.pridaria.interact.services;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.services.jmx.MsgTypeStats;

import java.util.concurrent.ExecutorService;

/**
 * Base class for Interact MessageConsumer.
 */
public abstract class BaseMessageConsumer {

    /** logger. */
    protected InteractLogger logger = InteractLogger.getLogger(getClass());

    /** The message to consume. */
    protected IConsumableMessage msg;

    /** The MessageSvc to call the consume API on. */
    protected IConsumableMessageSvc svc;

    /** The log debug messages. */
    private Boolean logDebugMsgs;

    /** the start time of the message consume. */
    private long startTime;

    /** The thread pool. */
    private ExecutorService threadPool;

    /** The message type statistics holder. */
    private MsgTypeStats msgTypeStats;

    /**
     * Instantiates a new base message consumer.
     * 
     * @param msg
     *            msg
     * @param svc
     *            svc
     * @param threadPool
     *            thread Pool
     * @param msgTypeStats
     *            msgTypeStats
     * @param logDebugMsgs
     *            logDebugMsgs
     */
    protected BaseMessageConsumer(IConsumableMessage msg, IConsumableMessageSvc svc, ExecutorService threadPool,
            MsgTypeStats msgTypeStats, Boolean logDebugMsgs
    ) {
        this.msg = msg;
        this.svc = svc;
        this.logDebugMsgs = logDebugMsgs;
        this.threadPool = threadPool;
        this.msgTypeStats = msgTypeStats;
    }

    /**
     * Thread method.
     */
    public void run() {

        // Any Throwable is logged rather than propagated, so the worker thread survives a failing
        // message.
        try {
            this.init();
            this.consumeMessage();
        }
        catch (Throwable t) {
            logger.error("Caught exception in " + this.getClass() + " thread", t);
        }
        finally {
            // Statistics are recorded whether consumeMessage succeeded or threw.
            this.term();
        }
    }

    /**
     * Consume the message.
     */
    protected abstract void consumeMessage();

    /**
     * Initializes the message consumer.
     */
    private void init() {
        this.startTime = System.currentTimeMillis();
        // A null flag leaves the logger's current setting unchanged.
        if (logDebugMsgs != null) {
            InteractLogger.setLogCfs(logDebugMsgs);
        }
    }

    /**
     * Terminates the message consumer.
     */
    protected void term() {
        int messageCount = 0;
        // The count stays 0 when the message carries no data.
        if (this.msg.getMessageData() != null) {
            messageCount = this.msg.getMessageData().getMessageCount();
        }
        // Statistics are optional, so a null holder skips the update.
        if (this.msgTypeStats != null) {
            this.msgTypeStats.update(System.currentTimeMillis() - this.startTime, messageCount, this.threadPool);
        }
    }
}
