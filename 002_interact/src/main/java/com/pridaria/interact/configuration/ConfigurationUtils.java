/*
 * Static helpers read single values and lists of child categories from the platform configuration
 * manager, looking each one up by element path. Every value getter looks the element up, refreshes
 * it and looks it up again if asked to, then casts it to the property type it expects and returns
 * its value. Exceptions are caught and logged, including the ClassCastException raised when an
 * element has another type. Callers therefore get null, a default or an empty list rather than an
 * exception. The boolean getter builds on the radio getter, and the numeric getters fall back to
 * defaults.
 */
package com.pridaria.interact.configuration;

import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.DropdownProperty;
import com.unica.manager.configuration.datamodel.ICategory;
import com.unica.manager.configuration.datamodel.NumericProperty;
import com.unica.manager.configuration.datamodel.RadioProperty;
import com.unica.manager.configuration.datamodel.StringProperty;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ConfigurationUtils {
	private static final InteractLogger logger = InteractLogger
			.getLogger(ConfigurationUtils.class);

	/**
	 * Each call fetches the manager singleton again; this class caches no instance.
	 */
	public static IConfigurationManager getConfigManager() {
		return com.unica.manager.configuration.ConfigurationManager
				.getInstance();
	}

	/**
	 * Returns the value of a string property, or null when the path does not resolve or reading
	 * fails.
	 */
	public static String getElementStringValue(String elementPath,
			boolean refreshNow) {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading Configuration property from Platform:"
					+ elementPath);
		}
		String val = null;

		try {

			ConfigurationElement element = getConfigManager()
					.getElementByPath(elementPath);

			// Refresh runs only for an element that already exists, and the path is then resolved
			// again, so the value comes from the refreshed element and not from the object fetched
			// before the refresh.
			if ((element != null) && (refreshNow == true)) {
				getConfigManager().refreshElement(element);

				element = getConfigManager().getElementByPath(elementPath);

			}

			if (element != null) {
				// If the element is not a StringProperty, this cast throws ClassCastException; the
				// catch below logs it and val stays null.
				val = ((StringProperty) element).getValue();
			}

		} catch (Exception ex) {
			logger.error("Error reading Configuration property " + elementPath,
					ex);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Read Configuration property from Platform:"
					+ elementPath + " =>" + val);
		}

		return val;
	}

	/**
	 * Same flow as the string getter, but it expects a RadioProperty; getElementBooleanValue reads
	 * through this method.
	 */
	public static String getElementRadioValue(String elementPath,
			boolean refreshNow) {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading Configuration property from Platform:"
					+ elementPath);
		}
		String val = null;

		try {

			ConfigurationElement element = getConfigManager()
					.getElementByPath(elementPath);

			if ((element != null) && (refreshNow == true)) {
				getConfigManager().refreshElement(element);

				element = getConfigManager().getElementByPath(elementPath);

			}

			if (element != null) {
				val = ((RadioProperty) element).getValue();
			}

		} catch (Exception ex) {
			logger.error("Error reading Configuration property " + elementPath,
					ex);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Read Configuration property from Platform:"
					+ elementPath + " =>" + val);
		}

		return val;
	}

	/**
	 * Same flow for dropdown properties; a missing element, a wrong type or a failed read yields
	 * null.
	 */
	public static String getElementDropDownValue(String elementPath,
			boolean refreshNow) {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading Configuration property from Platform:"
					+ elementPath);
		}
		String val = null;

		try {

			ConfigurationElement element = getConfigManager()
					.getElementByPath(elementPath);

			if ((element != null) && (refreshNow == true)) {
				getConfigManager().refreshElement(element);

				element = getConfigManager().getElementByPath(elementPath);

			}

			if (element != null) {
				val = ((DropdownProperty) element).getValue();
			}

		} catch (Exception ex) {
			logger.error("Error reading Configuration property " + elementPath,
					ex);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Read Configuration property from Platform:"
					+ elementPath + " =>" + val);
		}

		return val;
	}

	/**
	 * Maps a radio value to a boolean: "Yes" or "true" in any case give true, and any other
	 * non-null text such as "No" gives false. Null, from a missing element or a failed read, keeps
	 * defaultValue.
	 */
	public static boolean getElementBooleanValue(String elementPath,
			boolean defaultValue, boolean refreshNow) {
		boolean enabled = defaultValue;
		String prop = ConfigurationUtils.getElementRadioValue(elementPath,
				refreshNow);
		if (prop != null) {

			if ("YES".equalsIgnoreCase(prop) || "TRUE".equalsIgnoreCase(prop)) {
				enabled = true;
			} else {
				enabled = false;
			}

		}

		if (logger.isDebugEnabled()) {
			logger.debug("Read Boolean Configuration property from Platform:"
					+ elementPath + " =>" + enabled);
		}

		return enabled;
	}

	/**
	 * Reads a NumericProperty as a double. defaultValue survives only when the element is missing
	 * or reading fails; if the element exists but its numeric value comes back null, the result is
	 * 0.
	 */
	public static double getElementIntValue(String elementPath,
			double defaultValue, boolean refreshNow) {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading Configuration property from Platform:"
					+ elementPath);
		}
		Double val = new Double(defaultValue);

		try {

			ConfigurationElement element = getConfigManager()
					.getElementByPath(elementPath);

			if ((element != null) && (refreshNow == true)) {
				getConfigManager().refreshElement(element);

				element = getConfigManager().getElementByPath(elementPath);

			}

			if (element != null) {
				val = ((NumericProperty) element).getNumeric_value();
			}

		} catch (Exception ex) {
			logger.error("Error reading Configuration property " + elementPath,
					ex);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Read Configuration property from Platform:"
					+ elementPath + " =>" + val);
		}

		return (val != null) ? val.doubleValue() : 0;
	}

	/**
	 * Like getElementIntValue, but a stored value of zero or below is replaced by the element's
	 * own configured default, not by the defaultValue argument. The argument is used only when the
	 * element is missing or reading fails.
	 */
	public static double getNonZeroElementIntValue(String elementPath,
			double defaultValue, boolean refreshNow) {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading Configuration property from Platform:"
					+ elementPath);
		}
		Double val = new Double(defaultValue);

		try {

			ConfigurationElement element = getConfigManager()
					.getElementByPath(elementPath);

			if ((element != null) && (refreshNow == true)) {
				getConfigManager().refreshElement(element);

				element = getConfigManager().getElementByPath(elementPath);

			}

			if (element != null) {
				val = ((NumericProperty) element).getNumeric_value();

				// Example: a stored value of -5 or 0 takes this branch, and val becomes whatever
				// getDefault_value() returns for this element.
				if (val <= 0) {

					if (logger.isDebugEnabled()) {
						logger.debug("Configuration " + elementPath
								+ " has invalid value: " + val
								+ "using default value: "
								+ element.getDefault_value());
					}

					val = element.getDefault_value();

				}

			}

		} catch (Exception ex) {
			logger.error("Error reading Configuration property " + elementPath,
					ex);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Read Configuration property from Platform:"
					+ elementPath + " =>" + val);
		}

		return (val != null) ? val.doubleValue() : 0;
	}

	/**
	 * Returns the names of the direct child categories under the path, in the collection's
	 * iteration order. The list is never null: a missing path, an element that is not an
	 * ICategory, or a failure yields an empty list.
	 */
	public static List<String> getCategories(String elementPath,
			boolean refreshNow) {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading Configuration property from Platform:"
					+ elementPath);
		}
		List<String> categories = new LinkedList<String>();

		try {

			ConfigurationElement element = getConfigManager()
					.getElementHierarchyByPath(elementPath);

			if ((element != null) && (element instanceof ICategory)) {
				ICategory cat = (ICategory) element;
				Collection<Category> cats = cat.getChildCategories();
				for (Iterator<Category> it = cats.iterator(); it.hasNext();) {
					ConfigurationElement catElement = it.next();
					categories.add(catElement.getName());
				}
			}

		} catch (Exception ex) {
			logger.error("Error reading Categories " + elementPath, ex);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Read Categories Platform:" + elementPath + " =>"
					+ categories.toString());
		}

		return categories;
	}
}
