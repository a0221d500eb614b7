package com.ibm.interact.offerorchestration.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings shared by the offer orchestration gateways, keyed by a slash-separated resource path
 * (e.g. "kafka/servers"). The runtime fills it from the gateways' "OMO-" parameters when it loads
 * them; the gateways read their settings from here.
 */
public class ConfigManager {

	/**
	 * Created eagerly, so getInstance needs no locking and always returns the same object.
	 */
	private static final ConfigManager _instance = new ConfigManager();

	/**
	 * Concurrent, so the runtime can write settings while gateways read them on other threads.
	 */
	private final Map<String, String> resources = new ConcurrentHashMap<String, String>();

	private ConfigManager() {
	}

	public static ConfigManager getInstance() {
		return _instance;
	}

	/**
	 * Sets the value of a resource, replacing an earlier one; a null value removes it.
	 */
	public void overrideResourceLocation(String resource, String value) {
		// ConcurrentHashMap holds no null values, so a null value becomes a removal. A null
		// resource throws NullPointerException.
		if (value == null) {
			resources.remove(resource);
		} else {
			resources.put(resource, value);
		}
	}

	/**
	 * @return the value set for the resource, or null if none was set
	 */
	public String getResourceLocation(String resource) {
		return resources.get(resource);
	}
}
