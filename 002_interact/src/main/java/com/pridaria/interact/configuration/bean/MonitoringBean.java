/*
 * Reads the monitoring section of the configuration. It covers the JMX endpoint (protocol, local
 * host name, port and security flag), the enabled activity subscriber targets and the optional
 * multicast coordination settings. Each enabled target becomes a PersistenceTargetConfig stored
 * under its configuration key; disabled targets are skipped. initialize must run before
 * getProtocol or getEnableSecurity, which unwrap values assigned there. The setters can later
 * replace the protocol and security flag.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.configuration.validation.RangeIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.monitoring.GraphiteJMXOutputReceiver;
import com.pridaria.interact.monitoring.JMXDatabaseOutput;
import com.pridaria.interact.monitoring.JMXLoggerOutput;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MonitoringBean extends BaseConfigBean {
	private StringValue protocol;
	private String host;
	private int port;
	private BooleanValue enableSecurity;

	/**
	 * Keyed by each subscriber's configuration key. It holds only the targets whose enabled flag
	 * is true.
	 */
	private Map<String, PersistenceTargetConfig> persistenceConfigMap = new HashMap<String, PersistenceTargetConfig>();

	private boolean enabledCoordination;
	private Map<String, ActivitySubscriberConfig> subscribers = new HashMap<String, ActivitySubscriberConfig>();
	/**
	 * Read from heartbeatPeriodInSecs. It stays 0 when the activitySubscribers section is absent.
	 */
	private int updatePeriodInSecs;
	private int maxMessageSizeInBytes;
	private String multicastIP;
	private int multicastPort;

	public boolean isEnabledCoordination() {
		return enabledCoordination;
	}

	public Map<String, ActivitySubscriberConfig> getSubscribers() {
		return subscribers;
	}

	public int getUpdatePeriodInSecs() {
		return updatePeriodInSecs;
	}

	public int getMaxMessageSizeInBytes() {
		return maxMessageSizeInBytes;
	}

	@Override
	public List<ConfigBean> getDependencies() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public String getSubkeyEnumerationPath() {
		return null;
	}

	@Override
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource,
			ConfigErrors errors) throws ConfigurationException,
			EnvironmentException {
		protocol = reader.getDropdownValue(new PropertyPath("monitoring|protocol"),
				partitionName, errors);
		// The host comes from the machine the code runs on, not from configuration.
		host = getLocalHostName();
		// The configured port is checked against 1024–65535. getPort may still replace it with a
		// system property value.
		port = getPort(reader.getIntValue(new PropertyPath("monitoring|port"),
				partitionName, new RangeIntValidator(1024, 65535), errors));
		enableSecurity = reader.getBooleanValue(
				new PropertyPath("monitoring|enableSecurity"), partitionName, errors);
		String persistenceTargetsPath = "monitoring|activitySubscribers";
		if (reader.hasElement(
				new PropertyPath(persistenceTargetsPath), partitionName)) {
			updatePeriodInSecs = reader.getIntValue(
					new PropertyPath(persistenceTargetsPath + "|heartbeatPeriodInSecs"),
					partitionName, 0, null, errors).getValue();
			List<String> targets = reader.getBeanKeys(partitionName,
					new PropertyPath(persistenceTargetsPath));
			for (String t : targets) {
				String targetPath = persistenceTargetsPath + "|" + t + "|";
				// This flag is read with a null partition and a default of false, so a target that
				// lacks the setting is treated as disabled.
				boolean enabled = reader.getBooleanValue(
						new PropertyPath(targetPath + "enabled"), null, false, errors)
						.getValue();
				if(!enabled) {
					continue;
				}

				String type = reader.getDropdownValue(
						new PropertyPath(targetPath + "type"), partitionName, errors)
						.getValue();
				// Entries under the target's "Parameter Data" node become the parameters handed to
				// the target.
				Map<String, String> parameterMap = getParameters(
						reader, partitionName, targetPath + "Parameter Data", errors);
				String className;
				String classPath = null;
				// For a Custom target, className and classPath are removed from the map, so they
				// are not also passed on as ordinary parameters. If either is missing, remove
				// yields null.
				if ("Custom".equals(type)) {
					className = parameterMap.remove("className");
					classPath = parameterMap.remove("classPath");
				} else {
					// Built-in types map to fixed receiver classes. Any other type value falls
					// back to the logger output, and classPath stays null.
					if ("RelationalDB".equals(type)) {
						className = JMXDatabaseOutput.class.getName();
					} else if ("Graphite".equals(type)) {
						className = GraphiteJMXOutputReceiver.class.getName();
					} else {
						className = JMXLoggerOutput.class.getName();
					}
				}
				// These three limits are read with no validator, so any integer passes through
				// unchanged.
				int errorsForAbort = reader.getIntValue(
						new PropertyPath(targetPath + "continuousErrorsForAbort"),
						partitionName, null, errors).getValue();
				int timeout = reader.getIntValue(
						new PropertyPath(targetPath + "timeoutInMillis"), partitionName,
						null, errors).getValue();
				int jmxInclusionCycles = reader.getIntValue(
						new PropertyPath(targetPath + "jmxInclusionCycles"),
						partitionName, null, errors).getValue();
				PersistenceTargetConfig targetConfig = new PersistenceTargetConfig(className,
						classPath, errorsForAbort, timeout, jmxInclusionCycles, parameterMap);
				persistenceConfigMap.put(t, targetConfig);
			}
		}
		// When the coordination node exists, coordination defaults to enabled. When it is absent,
		// coordination is off, multicastIP stays null and multicastPort stays 0.
		if (reader.hasElement(new PropertyPath("monitoring|coordination"),
				partitionName)) {
			enabledCoordination = reader.getBooleanValue(
					new PropertyPath("monitoring|coordination|enabled"), partitionName,
					true, errors).getValue();
			multicastIP = reader.getStringValue(
					new PropertyPath("monitoring|coordination|multicastIP"),
					partitionName, null, errors).getValue();
			multicastPort = reader.getIntValue(
					new PropertyPath("monitoring|coordination|multicastPort"),
					partitionName, 0, null, errors).getValue();
		} else {
			enabledCoordination = false;
		}
	}

	public String getProtocol() {
		return protocol.getValue();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean getEnableSecurity() {
		return enableSecurity.getValue();
	}

	/**
	 * Falls back to "localhost" when the local host lookup fails.
	 */
	private static String getLocalHostName()  {
		String hostname = "localhost";
		InetAddress addr;
		try {
			addr = InetAddress.getLocalHost();
			hostname = addr.getHostName();
		} catch (UnknownHostException e) {
			//do nothing
		}
		return hostname;
	}

	/**
	 * A non-blank interact.jmx.monitoring.port system property takes precedence. For example,
	 * setting it to 9999 yields 9999 whatever the configuration says, and that value skips the
	 * 1024–65535 range check. Integer.parseInt throws NumberFormatException on non-numeric text.
	 */
	private static int getPort(IntValue inputPort) {
		String definedPort = System.getProperty("interact.jmx.monitoring.port");
		if(StringUtils.isNotBlank(definedPort)) {
			return Integer.parseInt(definedPort);
		}
		return inputPort.getValue();
	}

	/**
	 * The setters wrap the value with a null first argument. They replace whatever initialize
	 * read.
	 */
	public void setProtocol(String p) {
		protocol = new StringValue(null, p);
	}

	public void setEnableSecurity(boolean s) {
		enableSecurity = new BooleanValue(null, s);
	}

	public Map<String, PersistenceTargetConfig> getPersistenceTargets() {
		return persistenceConfigMap;
	}

	public String getMulticastIP() {
		return multicastIP;
	}

	public int getMulticastPort() {
		return multicastPort;
	}

}
