package com.pridaria.interact.monitoring;

import com.pridaria.interact.api.filter.PerformanceStatFilter;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.MonitoringBean;
import com.pridaria.interact.configuration.bean.PersistenceTargetConfig;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.SystemUsage.Usage;
import com.pridaria.interact.runtime.InteractServletContext;
import com.pridaria.interact.util.BaseInteractCallable;
import com.pridaria.interact.util.CircuitBreaker;
import com.pridaria.interact.util.MutableInteger;
import com.pridaria.interact.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * StatsPublisher publishes the JMX stats to a set of output implementations
 * using a CircuitBreaker.
 */
public class StatsPublisher {

    private static final InteractLogger _logger = InteractLogger.getLogger(StatsPublisher.class);

    /**
     * Convenience method returning the singleton instance.
     */
    public static StatsPublisher getInstance() {
        return _instance;
    }

    /**
     * Pairs a target's configuration with its loaded receiver and its count of consecutive
     * failures. The count is kept outside the receiver, so it survives as long as this wrapper
     * does.
     */
    private static class TargetWrapper {
        private final PersistenceTargetConfig config;
        private final IJMXOutputReceiver impl;
        private final MutableInteger errorCount;

        public TargetWrapper(PersistenceTargetConfig config, IJMXOutputReceiver impl, MutableInteger errorCount) {
            this.config = config;
            this.impl = impl;
            this.errorCount = errorCount;
        }

        /**
         * With a limit of 3, the target stops receiving updates after three failures in a row. A
         * success in between resets the count to 0.
         */
        public boolean isActive() {
            return errorCount.get() < config.getContinuousErrorsForAbort();
        }
    }
    private static final StatsPublisher _instance = new StatsPublisher();

    private Map<String, TargetWrapper> targetMap;

    private StatsPublisher() {
        targetMap = new HashMap<String, TargetWrapper>();
    }

    /**
     * Reloads the list of persistence targets and ensures that each target
     * implementation is current.
     */
    private synchronized void refreshPersistenceTargets() {
        // Runs under the instance lock. targetMap is a plain HashMap that only this method adds to
        // or removes from.
        MonitoringBean configBean = ConfigurationManager.getInstance().getMonitoringBean();
        Map<String, PersistenceTargetConfig> currentlyConfiguredTargets = configBean.getPersistenceTargets();

        // remove old targets
        Iterator<Entry<String, TargetWrapper>> iter = targetMap.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, TargetWrapper> e = iter.next();
            String targetName = e.getKey();
            // A null target map removes every loaded target. Each one is shut down before it
            // leaves the map.
            if (currentlyConfiguredTargets == null || !currentlyConfiguredTargets.containsKey(targetName)) {
                TargetWrapper target = e.getValue();
                // shutdown target before removing
                target.impl.shutdown();
                iter.remove();
            }
        }

        // add new targets, or replace existing ones 
        if (currentlyConfiguredTargets != null && !currentlyConfiguredTargets.isEmpty()) {
            for (Entry<String, PersistenceTargetConfig> e : currentlyConfiguredTargets.entrySet()) {
                String targetName = e.getKey();
                PersistenceTargetConfig targetConfig = e.getValue();
                // A name mapped to null is neither loaded nor removed, so a target already loaded
                // under that name keeps running with its old configuration.
                if (targetConfig == null) {
                    continue;
                }
                TargetWrapper existingTarget = targetMap.get(targetName);
                // Relies on PersistenceTargetConfig.equals. An unchanged target keeps its instance
                // and its error count.
                if (existingTarget != null && existingTarget.config.equals(targetConfig)) {
                    // if already loaded and config didn't change, don't instantiate the target again
                    continue;
                }
                // The new instance goes into the map before the old one is shut down. If loading
                // or initialize throws, the old target stays in place with its old configuration.
                try {
                    IJMXOutputReceiver targetImpl = ReflectionUtils.loadClass(targetConfig.getClassname(), targetConfig.getClasspath(),IJMXOutputReceiver.class, null);
                    targetImpl.initialize(targetConfig.getParameters());
                    TargetWrapper target = new TargetWrapper(targetConfig, targetImpl, new MutableInteger(0));
                    targetMap.put(targetName, target);

                    // replace old target if necessary
                    if (existingTarget != null) {
                        // shutdown old target
                        existingTarget.impl.shutdown();
                    }
                }
                catch (Exception ex) {
                    // A failing target is only logged, and the remaining targets still load.
                    _logger.error("Error instantiating monitoring output target " + e.getKey(), ex);
                }
            }
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Current output targets: " + targetMap.keySet());
        }
    }
    
    /**
     * Sends a regular update of the runtime stats to all active targets.
     * @param usage Runtime stats object
     * @param updatesSinceLastJMX Indicates how many updates have been published previously
     */
    public void sendUpdate(Usage usage, int updatesSinceLastJMX) {
        dump(usage, updatesSinceLastJMX, false);
    }

    /**
     * Indicates that the server is shutting down. 
     * Shuts down all the target output implementations.
     * @param usage Runtime stats object
     */
    public void shutdown(Usage usage) {
        dump(usage, 0, true);
    }

    private void dump(Usage usage, int updatesSinceLastJMX, boolean termination) {
        // resync list of persistence targets if configuration was modified at run time
        if (!termination) {
            // Termination skips the reload, so the targets shut down are exactly those already
            // loaded.
            refreshPersistenceTargets();
        }
        if (targetMap == null || targetMap.isEmpty()) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("No active output targets");
            }
            return;
        }

        List<PublishWorker> dumpTasks = new ArrayList<PublishWorker>();

        // Fetched at most once per dump and shared by every target whose JMX cycle is due.
        Map<String, Map<String, Object>> jmxSweep = null;
        for (Entry<String, TargetWrapper> e : targetMap.entrySet()) {
            String receiverName = e.getKey();
            TargetWrapper target = e.getValue();
            // Inactive targets get no worker, but they are still shut down on termination.
            if (!target.isActive()) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Target " + receiverName + " failed too many times, so no more updates will be sent to it.");
                }
                continue;
            }

            PersistenceTargetConfig config = target.config;
            IJMXOutputReceiver receiver = target.impl;
            // With 5 inclusion cycles, updates 0, 5, 10 and so on carry the JMX sweep. Zero or
            // negative cycles never include it, and neither does termination.
            boolean includeJmxForTarget = !termination && config.getJMXInclusionCycles() > 0 && updatesSinceLastJMX % config.getJMXInclusionCycles() == 0;
            if (includeJmxForTarget && jmxSweep == null) {
                jmxSweep = MonitoringService.getInstance().getJMXSweep();
            }
            // A new token is created per receiver on every dump, and its string form is sent with
            // the output.
            ValidationToken token = JMXStatsMessageManager.getInstance().createToken(receiverName);

            PublishWorker worker = new PublishWorker(token.getToken(), receiverName, receiver, usage, includeJmxForTarget ? jmxSweep : null);
            worker.setTimeoutInMillis(config.getTimeout());
            dumpTasks.add(worker);
        }

        int numberOfReceivers = dumpTasks.size();

        // size the circuit breaker by the number of receivers so all of them run at the same time
        CircuitBreaker executor = new CircuitBreaker(numberOfReceivers, numberOfReceivers, numberOfReceivers, 0);
        executor.submit(dumpTasks.toArray(new PublishWorker[0]));
        executor.shutdown();

        if (termination) {
            // Covers every loaded target, including ones that were inactive.
            for (TargetWrapper target : targetMap.values()) {
                target.impl.shutdown();
            }
        }
    }

    /**
     * One worker per receiver per dump. Its outcome updates the error count of the target
     * currently stored under its name.
     */
    private class PublishWorker extends BaseInteractCallable<Void> {
        private final String token;
        private final String receiverName;
        private final IJMXOutputReceiver receiver;
        private final Usage usage;
        private final Map<String, Map<String, Object>> jmxDump;

        public PublishWorker(String token, String receiverName, IJMXOutputReceiver receiver, Usage usage, Map<String, Map<String, Object>> jmxDump) {
            super(receiverName);
            this.token = token;
            this.receiverName = receiverName;
            this.receiver = receiver;
            this.usage = usage;
            this.jmxDump = jmxDump;
        }

        @Override
        public Void call() throws Exception {

            // We use the InteractServletContext "run-time instance name" value as the application name, since we're recording runtime stats
            // Additionally, use the PerformanceStatFilter as the url identifier for recording runtime stats
            receiver.output(InteractServletContext.RUN_TIME_INSTANCE_NAME, PerformanceStatFilter.getUrl(), token, usage, jmxDump);
            return null;
        }

        @Override
        public void handleResult(Void v) {
            super.handleResult(v);
            MutableInteger errors = targetMap.get(receiverName).errorCount;
            // Resetting on success makes the count mean consecutive failures.
            errors.reset();
        }

        @Override
        public void handleException(Exception ex) {
            super.handleException(ex);
            TargetWrapper target = targetMap.get(receiverName);
            MutableInteger errors = target.errorCount;
            PersistenceTargetConfig monitor = target.config;

            // Reaching the limit makes isActive false, so later dumps stop scheduling this target.
            if (errors.incrementAndGet() >= monitor.getContinuousErrorsForAbort()) {
                _logger.error("Continuously failed " + errors.get() + " times for writing stats to " + receiverName + " - stop sending updates to it");
            }
        }
    }
}
