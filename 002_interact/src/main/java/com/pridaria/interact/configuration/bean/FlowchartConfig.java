/*
 * Holds one snapshot of flowchart settings (callout lists, a date format, thread pool sizes and
 * idle timeouts, an inbound queue size, a hash algorithm name and a session variable prefix), all
 * set once by the constructor into final fields and read through getters. equals and hashCode
 * cover every field, while three narrower comparisons each cover one group: the flowchart
 * execution pool, the process box pool and the external callouts. getFlowchartConfigArea compares
 * a new snapshot with the previous one through configChangeOfSubArea, which combines those group
 * comparisons, and names the one group that alone changed or else reports the whole flowchart
 * area.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.configuration.ConfigChangeArea;

import java.util.List;

/**
 * POJO to hold all of the configuration values under the {@code flowchart} node
 * of the config hierarchy.
 */
public class FlowchartConfig {

  public enum FlowchartConfigChangeArea {
    EXECUTION_POOL_CONFIG,
    PROCESSBOX_THREAD_POOL_CONFIG,
    EXTERNAL_CALLOUT_CONFIG,
    ALL
  }

  /**
   * Both callout lists are stored as passed in, so the getters hand back the same list objects;
   * they are compared with List.equals, which depends on element order.
   */
  private final List<String> externalCallouts;
  private final List<ExternalCalloutConfig> externalCalloutConfigs;
  private final String defaultDateFormat;

  private final int idleFlowchartThreadTimeoutInMinutes;
  private final int idleProcessBoxThreadTimeoutInMinutes;
  /**
   * The queue size and the per-flowchart process box limit belong to none of the three groups, so
   * a change to them alone is reported as the whole area.
   */
  private final int maxSizeOfFlowchartEngineInboundQueue;
  private final int maxNumberOfFlowchartThreads;
  private final int maxNumberOfProcessBoxThreads;
  private final int maxNumberOfProcessBoxThreadsPerFlowchart;
  private final int minNumberOfFlowchartThreads;
  private final int minNumberOfProcessBoxThreads;

  /**
   * sampleHashAlgorithm, sessionVarPrefix and defaultDateFormat likewise sit outside every group
   * comparison.
   */
  private final String sampleHashAlgorithm;
  private final String sessionVarPrefix;

  /**
   * Arguments are assigned one to one with no checks, so null references and negative numbers are
   * kept as given.
   */
  public FlowchartConfig(List<String> externalCallouts,
                  List<ExternalCalloutConfig> externalCalloutConfigs,
                  String defaultDateFormat,
                  int idleFlowchartThreadTimeoutInMinutes,
                  int idleProcessBoxThreadTimeoutInMinutes,
                  int maxSizeOfFlowchartEngineInboundQueue,
                  int maxNumberOfFlowchartThreads,
                  int maxNumberOfProcessBoxThreads,
                  int maxNumberOfProcessBoxThreadsPerFlowchart,
                  int minNumberOfFlowchartThreads,
                  int minNumberOfProcessBoxThreads,
                  String sampleHashAlgorithm,
                  String sessionVarPrefix) {

    this.externalCallouts = externalCallouts;
    this.externalCalloutConfigs = externalCalloutConfigs;
    this.defaultDateFormat = defaultDateFormat;
    this.idleFlowchartThreadTimeoutInMinutes = idleFlowchartThreadTimeoutInMinutes;
    this.idleProcessBoxThreadTimeoutInMinutes = idleProcessBoxThreadTimeoutInMinutes;
    this.maxSizeOfFlowchartEngineInboundQueue = maxSizeOfFlowchartEngineInboundQueue;
    this.maxNumberOfFlowchartThreads = maxNumberOfFlowchartThreads;
    this.maxNumberOfProcessBoxThreads = maxNumberOfProcessBoxThreads;
    this.maxNumberOfProcessBoxThreadsPerFlowchart = maxNumberOfProcessBoxThreadsPerFlowchart;
    this.minNumberOfFlowchartThreads = minNumberOfFlowchartThreads;
    this.minNumberOfProcessBoxThreads = minNumberOfProcessBoxThreads;
    this.sampleHashAlgorithm = sampleHashAlgorithm;
    this.sessionVarPrefix = sessionVarPrefix;
  }

  public List<ExternalCalloutConfig> getExternalCalloutConfigs() {
    return externalCalloutConfigs;
  }

  public List<String> getExternalCallouts() {
    return externalCallouts;
  }

  public String getDefaultDateFormat() {
    return defaultDateFormat;
  }

  public int getIdleFlowchartThreadTimeoutInMinutes() {
    return idleFlowchartThreadTimeoutInMinutes;
  }

  public int getIdleProcessBoxThreadTimeoutInMinutes() {
    return idleProcessBoxThreadTimeoutInMinutes;
  }

  public int getMaxSizeOfFlowchartEngineInboundQueue() {
    return maxSizeOfFlowchartEngineInboundQueue;
  }

  public int getMaxNumberOfFlowchartThreads() {
    return maxNumberOfFlowchartThreads;
  }

  public int getMaxNumberOfProcessBoxThreads() {
    return maxNumberOfProcessBoxThreads;
  }

  public int getMaxNumberOfProcessBoxThreadsPerFlowchart() {
    return maxNumberOfProcessBoxThreadsPerFlowchart;
  }

  public int getMinNumberOfFlowchartThreads() {
    return minNumberOfFlowchartThreads;
  }

  public int getMinNumberOfProcessBoxThreads() {
    return minNumberOfProcessBoxThreads;
  }

  public String getSampleHashAlgorithm() {
    return sampleHashAlgorithm;
  }

  public String getSessionVarPrefix() {
    return sessionVarPrefix;
  }

  /**
   * Folds every field that equals compares into a 31-based running value, using 0 for a null
   * reference, so equal snapshots get equal hashes.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((defaultDateFormat == null) ? 0 : defaultDateFormat.hashCode());
    result = prime * result + ((externalCalloutConfigs == null) ? 0 : externalCalloutConfigs.hashCode());
    result = prime * result + ((externalCallouts == null) ? 0 : externalCallouts.hashCode());
    result = prime * result + idleFlowchartThreadTimeoutInMinutes;
    result = prime * result + idleProcessBoxThreadTimeoutInMinutes;
    result = prime * result + maxNumberOfFlowchartThreads;
    result = prime * result + maxNumberOfProcessBoxThreads;
    result = prime * result + maxNumberOfProcessBoxThreadsPerFlowchart;
    result = prime * result + maxSizeOfFlowchartEngineInboundQueue;
    result = prime * result + minNumberOfFlowchartThreads;
    result = prime * result + minNumberOfProcessBoxThreads;
    result = prime * result + ((sampleHashAlgorithm == null) ? 0 : sampleHashAlgorithm.hashCode());
    result = prime * result + ((sessionVarPrefix == null) ? 0 : sessionVarPrefix.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    // The exact runtime class must match, so an instance of a subclass is never equal to a plain
    // FlowchartConfig; reference fields are compared null-safely and ints by value.
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FlowchartConfig other = (FlowchartConfig) obj;
    if (defaultDateFormat == null) {
      if (other.defaultDateFormat != null)
        return false;
    } else if (!defaultDateFormat.equals(other.defaultDateFormat))
      return false;
    if (externalCalloutConfigs == null) {
      if (other.externalCalloutConfigs != null)
        return false;
    } else if (!externalCalloutConfigs.equals(other.externalCalloutConfigs))
      return false;
    if (externalCallouts == null) {
      if (other.externalCallouts != null)
        return false;
    } else if (!externalCallouts.equals(other.externalCallouts))
      return false;
    if (idleFlowchartThreadTimeoutInMinutes != other.idleFlowchartThreadTimeoutInMinutes)
      return false;
    if (idleProcessBoxThreadTimeoutInMinutes != other.idleProcessBoxThreadTimeoutInMinutes)
      return false;
    if (maxNumberOfFlowchartThreads != other.maxNumberOfFlowchartThreads)
      return false;
    if (maxNumberOfProcessBoxThreads != other.maxNumberOfProcessBoxThreads)
      return false;
    if (maxNumberOfProcessBoxThreadsPerFlowchart != other.maxNumberOfProcessBoxThreadsPerFlowchart)
      return false;
    if (maxSizeOfFlowchartEngineInboundQueue != other.maxSizeOfFlowchartEngineInboundQueue)
      return false;
    if (minNumberOfFlowchartThreads != other.minNumberOfFlowchartThreads)
      return false;
    if (minNumberOfProcessBoxThreads != other.minNumberOfProcessBoxThreads)
      return false;
    if (sampleHashAlgorithm == null) {
      if (other.sampleHashAlgorithm != null)
        return false;
    } else if (!sampleHashAlgorithm.equals(other.sampleHashAlgorithm))
      return false;
    if (sessionVarPrefix == null) {
      if (other.sessionVarPrefix != null)
        return false;
    } else if (!sessionVarPrefix.equals(other.sessionVarPrefix))
      return false;
    return true;
  }

  /**
   * Example: previous and current differ only in maxNumberOfFlowchartThreads (10 versus 20); the
   * first check finds the process box and callout groups equal and the execution pool unequal, so
   * configChangeOfSubArea returns false and FLOWCHART_EXECUTIONPOOL_CONFIG is returned. If
   * minNumberOfProcessBoxThreads also differs, each check falls to its true branch and
   * FLOWCHART_ALL_CONFIG results.
   */
  public ConfigChangeArea getFlowchartConfigArea(FlowchartConfig previousConfig) {

    ConfigChangeArea result;

    //a single sub-area is reported only when it is the sole part that differs; otherwise everything is
    if (!configChangeOfSubArea(previousConfig, ConfigChangeArea.FLOWCHART_EXECUTIONPOOL_CONFIG)) {
      result = ConfigChangeArea.FLOWCHART_EXECUTIONPOOL_CONFIG;

    } else if (!configChangeOfSubArea(previousConfig, ConfigChangeArea.FLOWCHART_PROCESSBOX_THREAD_CONFIG)) {
      result = ConfigChangeArea.FLOWCHART_PROCESSBOX_THREAD_CONFIG;

    } else if (!configChangeOfSubArea(previousConfig, ConfigChangeArea.FLOWCHART_EXTERNAL_CALLOUT_CONFIG)) {
      result = ConfigChangeArea.FLOWCHART_EXTERNAL_CALLOUT_CONFIG;

    } else {
      // Also reached when the two snapshots match in all three groups, because each sub-area check
      // then returns true, even if fields outside the groups differ.
      result = ConfigChangeArea.FLOWCHART_ALL_CONFIG;
    }

    return result;
  }

  /**
   * Returns false only when the other two groups are equal and the named group differs, meaning
   * that group is the sole change among the three; it returns true when another group also differs
   * or when the named group is unchanged too. Against itself it returns true, and against null or
   * another class it returns false before any group is checked.
   */
  public boolean configChangeOfSubArea(Object obj, ConfigChangeArea configchangeArea) {

    final boolean result;

    //basic constraints start
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }
    //basic constraints end

    //check equality of all subAreas of flowchart config
    switch (configchangeArea) {
      case FLOWCHART_EXECUTIONPOOL_CONFIG:
        if (processBoxThreadPoolConfigEquals(obj)
            && externalCalloutsConfigEquals(obj)) {
          result = executionPoolConfigEquals(obj);
        } else {
          result = true;
        }
        break;
      case FLOWCHART_PROCESSBOX_THREAD_CONFIG:
        if (executionPoolConfigEquals(obj)
            && externalCalloutsConfigEquals(obj)) {
          result = processBoxThreadPoolConfigEquals(obj);
        } else {
          result = true;
        }
        break;
      case FLOWCHART_EXTERNAL_CALLOUT_CONFIG:
        if (executionPoolConfigEquals(obj)
            && processBoxThreadPoolConfigEquals(obj)) {
          result = externalCalloutsConfigEquals(obj);
        } else {
          result = true;
        }
        break;
      // Any area other than the three flowchart sub-areas yields false.
      default:
        result = false;
        break;
    }

    return result;
  }

  /**
   * Compares only the flowchart idle timeout and the min and max flowchart thread counts.
   */
  public boolean executionPoolConfigEquals(Object obj) {

    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    FlowchartConfig other = (FlowchartConfig) obj;

    if (idleFlowchartThreadTimeoutInMinutes != other.idleFlowchartThreadTimeoutInMinutes) {
      return false;
    }

    if (maxNumberOfFlowchartThreads != other.maxNumberOfFlowchartThreads) {
      return false;
    }

    if (minNumberOfFlowchartThreads != other.minNumberOfFlowchartThreads) {
      return false;
    }

    return true;
  }

  /**
   * Compares the process box idle timeout and the min and max counts;
   * maxNumberOfProcessBoxThreadsPerFlowchart is not part of this group.
   */
  public boolean processBoxThreadPoolConfigEquals(Object obj) {

    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    FlowchartConfig other = (FlowchartConfig) obj;

    if (idleProcessBoxThreadTimeoutInMinutes != other.idleProcessBoxThreadTimeoutInMinutes) {
      return false;
    }

    if (maxNumberOfProcessBoxThreads != other.maxNumberOfProcessBoxThreads) {
      return false;
    }

    if (minNumberOfProcessBoxThreads != other.minNumberOfProcessBoxThreads) {
      return false;
    }

    return true;
  }

  /**
   * Both callout lists must match, each compared null-safely, so a null list equals only another
   * null list.
   */
  public boolean externalCalloutsConfigEquals(Object obj) {

    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    FlowchartConfig other = (FlowchartConfig) obj;

    if (externalCallouts == null) {
      if (other.externalCallouts != null) {
        return false;
      }
    } else if (!externalCallouts.equals(other.externalCallouts)) {
      return false;
    }

    if (externalCalloutConfigs == null) {
      if (other.externalCalloutConfigs != null) {
        return false;
      }
    } else if (!externalCalloutConfigs.equals(other.externalCalloutConfigs)) {
      return false;
    }

    return true;
  }
}
