/*
 * Limits how many distinct values are kept per attribute name, mapping any value beyond the limit
 * to the configured OTHER value. setAttributeNamesAndValues loads known values under lowercased
 * names, and figureOutWhatValueNameToLogUnder checks those known values first, then a per-name
 * temporary set that grows up to the configured maximum plus an offset. The learning cache manager
 * must be set before lookups, since the limits and the OTHER value come from its config.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.v2.IAttributeValuesSizeController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AttributeValuesSizeController implements IAttributeValuesSizeController {

	private static final InteractLogger myLogger = InteractLogger.getLogger(AttributeValuesSizeController.class);

	/**
	 * Keys are lowercased attribute names and lookups lowercase the name too, so names match
	 * regardless of case.
	 */
	private Map<String, Set<Object>> namesAndValues = new HashMap<String, Set<Object>>();

	private Map<String, Set<Object>> tempNamesAndValues = new HashMap<String, Set<Object>>();

	private LearningCacheManager learningCacheManager;

	/**
	 * Lock for looking up and adding the temporary set of a name.
	 */
	private Object NEW_TMP_VALUES_FOR_ATTRIBUTE = new Object();

	public AttributeValuesSizeController() {
	};


	@Override
	public void setAttributeNamesAndValues(Map<String, Set<Object>> namesAndValues) {
		// A null or empty map leaves the current state as it is.
		if (namesAndValues != null && !namesAndValues.isEmpty()) {
			Map<String, Set<Object>> tNamesAndValues = new HashMap<String, Set<Object>>();
			Map<String, Set<Object>> tTempNamesAndValues = new HashMap<String, Set<Object>>();
			for (String name : namesAndValues.keySet()) {
				if (myLogger.isTraceEnabled()) {
					myLogger.trace("resetting attribute names and values state:" + name + ":"
							+ namesAndValues.get(name).size());
				}
				tNamesAndValues.put(name.toLowerCase(), namesAndValues.get(name));
				// Both maps get the same set object for a name, so a value added to the temporary
				// set also shows up in the known set.
				tTempNamesAndValues.put(name.toLowerCase(), namesAndValues.get(name));
			}
			// New maps are built first and then swapped in whole, so this call never modifies the
			// maps that lookups may already be using.
			this.namesAndValues = tNamesAndValues;
			this.tempNamesAndValues = tTempNamesAndValues;
		}
	}

	/**
	 * for given attribute name and attributeValue, decide whether or not to keep
	 * it distinct or to replace it by name OTHER, keep them separately per
	 * attribute name because we want to allow each attribute to have say 15 values
	 * which could get compressed down / reduced down to say 10 values each.
	 */
	@Override
	public Object figureOutWhatValueNameToLogUnder(String name, Object value) {
		if (myLogger.isTraceEnabled()) {
			myLogger.trace("Calling IAttributeValuesSizeController.figureOutWhatValueNameToLogUnder " + name + ":"
					+ value);
		}
		Set<Object> values = namesAndValues.get(name.toLowerCase());

		if (null != values) {
			if (containsValue(values, value)) {
				if (myLogger.isTraceEnabled()) {
					myLogger.trace("Value exists and should be counted:" + value);
				}
				return value;
			}
		}

		/*
		 * if we have enough values then we should be considering "OTHER" as our default
		 * value
		 */
		if (values != null && sizeOf(values) >= learningCacheManager.getLearningConfig().getMaxAttributeValues()) {

			// Reached only when the known set is at or above the configured maximum; a value
			// outside it is then counted as OTHER.
			if (containsValue(values, value)) {
				if (myLogger.isTraceEnabled()) {
					myLogger.trace("Value exists and should be counted:" + value);
				}
				return value;
			} else {
				if (myLogger.isTraceEnabled()) {
					myLogger.trace("already have enough values - count as OTHER:" + value);
				}
				return learningCacheManager.getLearningConfig().getOtherAttributeValue();
			}
		}
		Set<Object> tempValues;
		synchronized (NEW_TMP_VALUES_FOR_ATTRIBUTE) {
			tempValues = tempNamesAndValues.get(name.toLowerCase());
		}
		// The map is read and written under one lock, and the get is repeated under that lock
		// before creating a set, so two threads cannot each put a new set for the same name.
		if (null == tempValues) {
			synchronized (NEW_TMP_VALUES_FOR_ATTRIBUTE) {
				// Reuse a set that another thread put meanwhile.
				tempValues = tempNamesAndValues.get(name.toLowerCase());
				if (null == tempValues) {
					if (myLogger.isTraceEnabled()) {
						myLogger.trace("creating new tempValues:" + value);
					}

					tempValues = new HashSet<Object>();
					tempNamesAndValues.put(name.toLowerCase(), tempValues);
				}
			}
		}
		// Locking the set itself makes the check, size test and add one step; containsValue and
		// sizeOf lock the same set, so they line up with these additions.
		synchronized (tempValues) {
			if (tempValues.contains(value)) {
				if (myLogger.isTraceEnabled()) {
					myLogger.trace(
							"Value exists in tempValues and should be counted:" + value + ":" + tempValues.size());
				}
				return value;
			}
			// For example with a maximum of 10 and an offset of 2, a set already holding 12 values
			// turns each new value into OTHER, while values already in it keep counting.
			if (tempValues.size() >= getMaxAttributeValuesToCacheTemporarily(
					learningCacheManager.getLearningConfig().getMaxAttributeValues())) {
				if (myLogger.isTraceEnabled()) {
					myLogger.trace(
							"Value does not exist in tempValues which is full and should be counted as OTHER:"
									+ value);
				}
				return learningCacheManager.getLearningConfig().getOtherAttributeValue();
			}
			if (myLogger.isTraceEnabled()) {
				myLogger.trace(
						"Value does not exist in tempValues and should be counted:" + value + ":" + tempValues.size());
			}
			tempValues.add(value);
			return value;
		}

	}

	private static boolean containsValue(Set<Object> set, Object value) {
		synchronized (set) {
			return set.contains(value);
		}
	}

	private static int sizeOf(Set<Object> set) {
		synchronized (set) {
			return set.size();
		}
	}

	// configured maximum plus an optional offset taken from a system property
	private int getMaxAttributeValuesToCacheTemporarily(int configuredMaxAttributeValues) {
		int offSet = 0;

		try {

			String offSetString = System.getProperty("com.pridaria.interact.learning.maxAttributeValueSizeOffSet");
			// A negative offset lowers the limit; text that does not parse logs a warning and
			// leaves the offset at 0.
			if (offSetString != null)
				offSet = Integer.parseInt(offSetString);

		} catch (NumberFormatException e) {
			myLogger.warn("com.pridaria.interact.learning.maxAttributeValueSizeOffSet not set, defaulting to "
					+ offSet,e);

		}
		return configuredMaxAttributeValues + offSet;
	}


	public void setLearningCacheManager(LearningCacheManager learningCacheManager) {
		this.learningCacheManager = learningCacheManager;
	}

	public LearningCacheManager getLearningCacheManager() {
		return learningCacheManager;
	}

}
