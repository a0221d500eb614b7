package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.ConfigurationValue;
import com.unica.manager.configuration.datamodel.DropdownProperty;
import com.unica.manager.configuration.datamodel.IntegerProperty;
import com.unica.manager.configuration.datamodel.Property;
import com.unica.manager.configuration.datamodel.RadioProperty;
import com.unica.manager.configuration.datamodel.StringProperty;
import com.unica.manager.exceptions.AMSCheckedException;
import com.unica.manager.exceptions.ConfigurationElementException;
import com.pridaria.migration.common.MigLogger;

import java.util.Map;
import java.util.Set;

/**
 * Base for configuration upgrade tasks; the create helpers reuse an existing child of the same
 * name, so running a task again adds nothing new.
 */
public abstract class BaseConfigurationTask {

	public final static String SUITE_NAME = "Affinium";
	/**
	 * Paths are built by joining category names with "|", e.g. AUDIENCE_LEVELS_PATH is
	 * "Affinium|Interact|profile|Audience Levels".
	 */
	public final static String APP_PATH = SUITE_NAME + "|Interact";
	public final static String RUNTIME_PATH = APP_PATH + "|general";
	public final static String PROFILE_PATH = APP_PATH + "|profile";
	public final static String AUDIENCE_LEVELS_PATH = PROFILE_PATH + "|Audience Levels";
	public final static String SERVICES_PATH = APP_PATH + "|services";
	public final static String SESSION_MANAGEMENT_PATH = APP_PATH + "|sessionManagement";
	public final static String CACHE_MANAGEMENT_PATH = APP_PATH + "|cacheManagement";
	public final static String OFFER_SERVING_PATH = APP_PATH + "|offerserving";
	
	private static MigLogger logger = MigLogger.getLogger(BaseConfigurationTask.class);

	public int getID() {
		return -1;
	}

	/**
	 * Read current configurations, and apply changes if needed
	 */
	abstract protected void addConfiguration() throws ConfigurationElementException, AMSCheckedException;

	/**
	 * Add a string property under a category Note: If a string property with the
	 * same name already exists, its existing value will not be changed by the
	 * input value
	 * 
	 * @param parent
	 *            - the parent category that hosts the property
	 * @param name
	 *            - the string property name
	 * @param value
	 *            - the value inputted for the property
	 */
	protected final Property createStringProperty(Category parent, String name,
			String value) throws ConfigurationElementException {
		Property prop;
		logger.trace("Creating string property " + name + " under " + parent.getName());
		Map<String, ConfigurationElement> children = parent.getChildMap();
		// An existing child keeps its current value; the cast throws ClassCastException if that
		// child is not a StringProperty.
		if (children.containsKey(name)) {
			StringProperty strProp = (StringProperty) children.get(name);
			prop = strProp;
			logger.debug("String property already exists: " + strProp.getName());
		} else {
			StringProperty strProp = new StringProperty();
			strProp.setDisplay_name(name);
			strProp.setInternal_name(name);
			parent.addProperty(strProp);
			// With a null value the property is created with no child value at all.
			if (value != null) {
				ConfigurationValue strVal = new ConfigurationValue();
				strVal.setString_value(value);
				strProp.addChildValue(strVal);
				strVal.setConfigurationElement(strProp);
			}
			logger.debug("Created string property " + strProp.getName());
			prop = strProp;
		}
		return prop;
	}

	/**
	 * Add an integer property under a category Note: If an integer property with the
	 * same name already exists, its existing value will not be changed by the
	 * input value
	 * 
	 * @param parent
	 *            - the parent category that hosts the property
	 * @param name
	 *            - the integer property name
	 * @param value
	 *            - the value inputted for the property
	 */	
	protected final Property createIntegerProperty(Category parent, String name,
			int value) throws ConfigurationElementException {
		Property prop;
		logger.trace("Creating integer property " + name + " under " + parent.getName());
		Map<String, ConfigurationElement> children = parent.getChildMap();
		// An existing child keeps its value; the cast fails if the child is of another property
		// type.
		if (children.containsKey(name)) {
			IntegerProperty intProp = (IntegerProperty) children.get(name);
			prop = intProp;
			logger.debug("Integer property already exists: " + intProp.getName());
		} else {
			IntegerProperty intProp = new IntegerProperty();
			intProp.setDisplay_name(name);
			intProp.setInternal_name(name);
			// The int is stored as a double both as the default and as the single value, e.g. 30
			// becomes 30.0.
			intProp.setDefault_value((double) value);
			parent.addProperty(intProp);
			ConfigurationValue intVal = new ConfigurationValue();
			intVal.setNumeric_value((double) value);
			intProp.addChildValue(intVal);
			intVal.setConfigurationElement(intProp);
			logger.debug("Created integer property " + intProp.getName());
			prop = intProp;
		}
		return prop;
	}	
	
	/**
	 * Add a on/off radio property under a category Note: If a on/off radio
	 * property with the same name already exists, its existing value will not be
	 * changed by the input value
	 * 
	 * @param parent
	 *            - the parent category that hosts the property
	 * @param name
	 *            - the on/off radio property name
	 * @param value
	 *            - the value inputted for the property (true for the "True",
	 *            false for the "False")
	 */
	protected final Property createRadioProperty(Category parent, String name,
			boolean value) throws ConfigurationElementException {
		return createRadioProperty(parent, name, (value ? "True" : "False"),
				"True", "False");
	}

	/**
	 * Add a radio property under a category Note: If a radio property with the
	 * same name already exists, its existing value will not be changed by the
	 * input value
	 * 
	 * @param parent
	 *            - the parent category that hosts the property
	 * @param name
	 *            - the radio property name
	 * @param defaultValue
	 *            - the option to be selected
	 * @param values
	 *            - the options of the radio property
	 */
	protected final Property createRadioProperty(Category parent, String name,
			String defaultValue, String... values)
			throws ConfigurationElementException {
		Property radioButton;
		logger.trace("Creating radio property " + name + " under " + parent.getName());
		Map<String, ConfigurationElement> children = parent.getChildMap();
		// Existing radio properties are returned untouched, so options are not added to them.
		if (children.containsKey(name)) {
			RadioProperty boolProp = (RadioProperty) children.get(name);
			radioButton = boolProp;
			logger.debug("Radio property already exists: " + boolProp.getName());
		} else {
			RadioProperty boolProp = new RadioProperty();
			boolProp.setDisplay_name(name);
			boolProp.setInternal_name(name);
			boolProp.setDefault_value(1.0);
			parent.addProperty(boolProp);
			logger.debug("Created radio property " + boolProp.getName());
			for (String v : values) {
				logger.trace("Adding new option " + v + " into radio property " + boolProp.getName());
				ConfigurationValue boolVal = new ConfigurationValue();
				// Selection matches ignoring case, so "true" selects the "True" option; if
				// defaultValue matches none, no option is selected.
				boolVal.setSelected(defaultValue.equalsIgnoreCase(v));
				boolVal.setNumeric_value(1.0);
				boolVal.setString_value(v);
				boolProp.addChildValue(boolVal);
				boolVal.setConfigurationElement(boolProp);
				logger.debug("Added option " + v + " to radio " + boolProp);
			}
			radioButton = boolProp;
		}
		return radioButton;
	}

	protected final Property createDropDownProperty( final Category parent, String name, 
			final String defaultValue, final String ... values ) throws ConfigurationElementException {
		logger.trace("Creating dropdown property " + name + " under " + parent.getName());
		final Map<String, ConfigurationElement> children = parent.getChildMap();
		ConfigurationElement node;
		// Unlike the other helpers, an existing dropdown still gets any new options added below.
		if (children.containsKey(name)) {
			node = children.get(name);
			logger.debug("Dropdown already exists: " + node.getName());			
		} else {
			node = new DropdownProperty();
			node.setDisplay_name(name);			
			node.setInternal_name(name);
			node.setDefault_value(1.0);
			parent.addProperty((DropdownProperty) node);
			logger.debug("Created dropdown " + node.getName());
		}
		
		// Only options not yet present are added
		Set<ConfigurationValue> options = node.getValues();
		for (String v : values) {
			logger.trace("Adding new option " + v + " into dropdown " + node.getName());
			boolean isFound = false;
			for (ConfigurationValue opt : options) {
				// Option match is case-sensitive while selection below ignores case, so "a" and
				// "A" are treated as distinct options.
				if (opt.getString_value().equals(v)) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				ConfigurationValue configValue = new ConfigurationValue();
				// On an existing dropdown only newly added options can become selected; selection
				// of options already present is not changed.
				configValue.setSelected(defaultValue.equalsIgnoreCase(v));
				configValue.setNumeric_value(1.0);
				configValue.setString_value(v);
				((DropdownProperty) node).addChildValue(configValue);
				configValue.setConfigurationElement(node);
				logger.debug("Added new option " + v + " into dropdown " + node.getName());
			}
		}
		
		return (Property) node;
	}
	
	/**
	 * Returns a category; if it does not exist, a new category is created. It
	 * will throw an exception if a child with <code>name</code> exists as a
	 * property..
	 * 
	 * @param parent
	 *            The category to use as the parent
	 * @param name
	 *            The name of the new category
	 * @param isTemplate
	 *            Is the category template?
	 * @return the existing or new category that is a child of <code>parent</code>
	 */
	protected final Category getOrCreateCategory(ConfigurationElement parent,
			String name, boolean isTemplate)
			throws ConfigurationElementException {
		Category theCategory;
		logger.trace("Creating category " + name + " under " + parent.getName());
		Map<String, ConfigurationElement> childMap = parent.getChildMap();
		ConfigurationElement child = childMap.get(name);
		// The child is linked both ways, parent set on the category and category added to the
		// parent.
		if (child == null) {
			theCategory = new Category();
			theCategory.setDisplay_name(name);
			theCategory.setInternal_name(name);
			theCategory.setTemplate(isTemplate);
			theCategory.setParent(parent);
			parent.addChild(theCategory);
			logger.debug("Created category " + theCategory.getName());
		} else {
			if (child instanceof Category) {
				theCategory = (Category) child;
				logger.debug("Category already exists: " + theCategory.getName());
			} else {
				// A non-category child under the same name is rejected rather than replaced.
				throw new RuntimeException("Element " + name
						+ " already exists as a child of " + parent.getName()
						+ ", but is not a category");
			}
		}
		return theCategory;
	}

	/**
	 * Create a parameter map audience level category
	 * 
	 * @param parentCat
	 *            The parent category
	 * @return the "Parameter Data" category
	 */
	protected final Category createParameterMapCategory(
			ConfigurationElement parentCat)
			throws ConfigurationElementException {
		// Builds the two-level template structure "Parameter Data|Parameter" holding a "value"
		// string property that defaults to an empty string.
		Category parametersCat = getOrCreateCategory(parentCat,
				"Parameter Data", true);
		Category paramCat = getOrCreateCategory(parametersCat, "Parameter", true);
		createStringProperty(paramCat, "value", "");
		return parametersCat;
	}

	/**
	 * Remove a radio property node
	 * 
	 * @param parent
	 *            The parent category
	 * @param name
	 *            The name of radio property node
	 * @throws ConfigurationElementException
	 * @throws AMSCheckedException
	 */
	protected final void removeRadioProperty(Category parent, String name) throws ConfigurationElementException, AMSCheckedException {
		logger.trace("Remove radio property " + name + " under " + parent.getName());
		Map<String, ConfigurationElement> children = parent.getChildMap();
		// The child is removed from the parent's map before the element is deleted from the
		// configuration store; nothing happens if the name is absent.
		if (children.containsKey(name)) {
			ConfigurationElement cElem = children.get(name);
			parent.removeChild(cElem);
			ConfigurationManager.getInstance().deleteElement(cElem);
			logger.debug("Radio property of " + name + " removed. ");
		}
	}

}
