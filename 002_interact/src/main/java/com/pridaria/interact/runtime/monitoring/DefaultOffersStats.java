/*
 * Keeps two running counters for default-offer loading, the summed load duration and the number of
 * calls, and exposes them as a monitoring bean. initialize() creates the shared instance and
 * registers it with MonitoringService; getInstance() returns null until then. Callers add to the
 * counters through the increase methods, reset() zeroes both, and poll period changes are passed
 * on to the servlet context's default offer monitor.
 */
package com.pridaria.interact.runtime.monitoring;

import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.monitoring.AbstractMonitorObject;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.runtime.InteractServletContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Monitoring bean that keeps track of performance stats of default offers load time
 */
public class DefaultOffersStats extends AbstractMonitorObject implements DefaultOffersStatsMBean {

  private static DefaultOffersStats _defaultOffersStats;

  /**
   * AtomicLong lets concurrent callers add to the counters without locking.
   */
  private AtomicLong _loadDefaultOffersDuration;
  private AtomicLong _defaultOffersCalls;

  public DefaultOffersStats() {
    _loadDefaultOffersDuration = new AtomicLong(0);
    _defaultOffersCalls = new AtomicLong(0);
    setTypeName("Services");
    setGroupName("Default Offers Statistics");
  }

  @Override
  public boolean sendJMXNotification() {
    return false;
  }

  @Override
  public long getLoadDefaultOffersDuration() {
    return _loadDefaultOffersDuration.get();
  }

  @Override
  public long getDefaultOffersCalls() {
    return _defaultOffersCalls.get();
  }

  @Override
  public void reset() {
    _loadDefaultOffersDuration.set(0);
    _defaultOffersCalls.set(0);
  }

  /**
   * The duration is summed, not stored, so an average comes from dividing by the call count: three
   * calls totalling 450 give 150 each.
   */
  public void increaseDefaultOffersDuration(long loadDefaultOffersDuration) {
    _loadDefaultOffersDuration.addAndGet(loadDefaultOffersDuration);
  }

  public void increaseDefaultOffersCalls() {
    _defaultOffersCalls.incrementAndGet();
  }

  public static DefaultOffersStats getInstance() {
    return _defaultOffersStats;
  }

  @Override
  public void updatePollPeriod(long pollPeriod) {
    InteractServletContext.getInstance().getDefaultOfferMonitor().setPollPeriod(pollPeriod);
  }

  public static void initialize() throws MonitoringException {
    _defaultOffersStats = new DefaultOffersStats();
    MonitoringService.getInstance().register(_defaultOffersStats);
  }
}
