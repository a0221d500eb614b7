package com.pridaria.interact.treatment.optimization;

import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.monitoring.AbstractMonitorObject;
import com.pridaria.interact.monitoring.MonitoringService;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The Class OptimizerStats.
 */
public class OptimizerStats extends AbstractMonitorObject implements
        OptimizerStatsMBean {

    /**
     * Stays null until initialize or initializeUnitTestImpl runs, so getInstance returns null
     * before that.
     */
    private static OptimizerStats _optimizerStats;

    /**
     * Each counter is atomic on its own, but there is no lock across them, so a call count and its
     * duration can briefly disagree when read together.
     */
    private AtomicLong _acceptCalls = new AtomicLong(0); // #accept calls.
    private AtomicLong _acceptDuration = new AtomicLong(0); // sum of time spent during #accept calls.
    private AtomicLong _contactCalls = new AtomicLong(0); // #contact calls.
    private AtomicLong _contactDuration = new AtomicLong(0); // sum of time spent during #contact calls.
    private AtomicLong _logOtherCalls = new AtomicLong(0); // #logOther calls.
    private AtomicLong _logOtherDuration = new AtomicLong(0); // sum of time spent during #logOther calls.
    private AtomicLong _recommendCalls = new AtomicLong(0); // #recommend calls.
    private AtomicLong _recommendDuration = new AtomicLong(0); // sum of time spent during #recommend calls.
    private AtomicLong _randomCalls = new AtomicLong(0); // #random calls.
    private AtomicLong _nonRandomCalls = new AtomicLong(0); // #non-random calls.

    /**
     * Instantiates a new optimizer stats.
     */
    public OptimizerStats() {
        super();
        setGroupName("Learning Optimizer Statistics");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerAcceptCalls() {    
        return _acceptCalls.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerAcceptTrackingDuration() {
        return _acceptDuration.get();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerContactCalls() {
        return _contactCalls.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerContactTrackingDuration() {
        return _contactDuration.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerRecommendCalls() {
        return _recommendCalls.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerRecommendDuration() {
        return _recommendDuration.get();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerLogOtherTrackingDuration() {
        return _logOtherDuration.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerLogOtherCalls() {
        return _logOtherCalls.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerRandomCalls() {
        return _randomCalls.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLearningOptimizerNonRandomCalls() {
        return _nonRandomCalls.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Each counter is reset separately, so a reader running at the same time may see some
        // counters already reset and others not yet.
        _acceptCalls.set(0);
        _acceptDuration.set(0);
        _contactCalls.set(0);
        _contactDuration.set(0);
        _logOtherCalls.set(0);
        _logOtherDuration.set(0);
        _recommendCalls.set(0);
        _recommendDuration.set(0);
        _randomCalls.set(0);
        _nonRandomCalls.set(0);
    }

    /**
     * Increase accept calls.
     */
    public void increaseAcceptCalls() {
        _acceptCalls.incrementAndGet();
    }

    /**
     * Increase accept duration.
     * 
     * @param duration the duration to add
     */
    public void increaseAcceptDuration(long duration) {
        // The duration is added as given; its unit is set by the caller and is not checked here.
        _acceptDuration.addAndGet(duration);
    }

    /**
     * Increase contact calls.
     */
    public void increaseContactCalls() {
        _contactCalls.incrementAndGet();
    }

    /**
     * Increase contact duration.
     * 
     * @param duration the duration to add
     */
    public void increaseContactDuration(long duration) {
        _contactDuration.addAndGet(duration);
    }

    /**
     * Increase LogOtherTransaction calls.
     */
    public void increaseLogOtherCalls() {
        _logOtherCalls.incrementAndGet();
    }

    /**
     * Increase LogOtherTransaction duration.
     * 
     * @param duration the duration to add
     */
    public void increaseLogOtherDuration(long duration) {
        _logOtherDuration.addAndGet(duration);
    }

    /**
     * Increase getRecommendations calls.
     */
    public void increaseRecommendCalls() {
        _recommendCalls.incrementAndGet();
    }

    /**
     * Increase getRecommendations duration.
     * 
     * @param duration the duration to add
     */
    public void increaseRecommendDuration(long duration) {
        _recommendDuration.addAndGet(duration);
    }

    /**
     * Increase random calls.
     */
    public void increaseRandomCalls() {
        _randomCalls.incrementAndGet();
    }

    /**
     * Increase non-random calls.
     */
    public void increaseNonRandomCalls() {
        _nonRandomCalls.incrementAndGet();
    }

    /* (non-Javadoc)
     * @see com.pridaria.interact.monitoring.AbstractMonitorObject#sendJMXNotification()
     */
    @Override
    public boolean sendJMXNotification() {
        // Returning false means this monitor object never sends JMX notifications.
        return false;
    }

    /**
     * Gets the single instance of OptimizerStats.
     * 
     * @return single instance of OptimizerStats
     */
    public static OptimizerStats getInstance() {
        return _optimizerStats;
    }

    /**
     * Initialize.
     * 
     * @throws MonitoringException the monitoring exception
     */
    public static void initialize() throws MonitoringException {
        // Calling this again creates a new instance and registers it as well. The earlier instance
        // is replaced here but is not unregistered.
        _optimizerStats = new OptimizerStats();
        MonitoringService.getInstance().register(_optimizerStats);
    }
    
    /**
     * Initialize for junit test.
     * 
     * @param localOptimizerStats the instance to use
     * @throws MonitoringException the monitoring exception
     */
    public static void initializeUnitTestImpl(OptimizerStats localOptimizerStats) throws MonitoringException {
        // Unlike initialize, this does not register the instance with MonitoringService.
        _optimizerStats = localOptimizerStats;
    }
}
