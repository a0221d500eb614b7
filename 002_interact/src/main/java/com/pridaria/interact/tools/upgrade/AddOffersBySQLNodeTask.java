/*
 * Adds an Offers By Raw SQL category to each child of Affinium|Interact|profile|Audience Levels
 * that lacks one. addConfiguration walks the children, templates and instances alike, and asks
 * categoryExists whether a child by that name is present. If not, constructNewCategory builds the
 * whole subtree in memory, and the ConfigurationManager inserts it. Unlike the helper-based tasks,
 * the category, its properties and their value lists are assembled here by hand from the datamodel
 * classes.
 */
package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.ConfigurationValue;
import com.unica.manager.configuration.datamodel.IntegerProperty;
import com.unica.manager.configuration.datamodel.Property;
import com.unica.manager.configuration.datamodel.RadioProperty;
import com.unica.manager.configuration.datamodel.StringProperty;
import com.unica.manager.configuration.datamodel.TextProperty;
import com.unica.manager.exceptions.AMSCheckedException;
import com.unica.manager.exceptions.ConfigurationElementException;
import com.pridaria.migration.common.MigLogger;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AddOffersBySQLNodeTask extends BaseConfigurationTask {



	public static final String SUITE_NAME = "Affinium";

	/**
	 * The path constants use | as the separator, which gives Affinium|Interact|profile|Audience
	 * Levels for AUDIENCE_LEVELS_PATH.
	 */
	public static final String APP_PATH = SUITE_NAME + "|Interact"; 

	public static final String PROFILE_PATH = APP_PATH + "|profile";

	public static final String AUDIENCE_LEVELS_PATH = PROFILE_PATH + "|Audience Levels";

	public static final String OFFERS_BY_SQL_NAME = "Offers By Raw SQL";

	private static MigLogger logger = MigLogger.getLogger(AddOffersBySQLNodeTask.class);

	static {
		logger.setResourceBundle(ResourceBundle.getBundle("Misc"));
	}

	/**
	 * AddNewConfigurationTask reports this as the status ID while this step runs.
	 */
	public int getID() {
		return 1008;
	}

	/**
	 * adds Offers by SQL node under each audience level child category
	 */
	protected void addConfiguration() throws ConfigurationElementException, AMSCheckedException {

		IConfigurationManager configurationManager = ConfigurationManager.getInstance();

		// audience levels category
		logger.debug(AUDIENCE_LEVELS_PATH);
		ConfigurationElement configElement = configurationManager.getElementHierarchyByPath(AUDIENCE_LEVELS_PATH);
		logger.debug(configElement.getName());

		// update audience levels
		List <ConfigurationElement> children = configElement.getChildElements();
		for (ConfigurationElement child : children) {			
			logger.debug(child.getName());
			// Template and instance children are handled the same way; this check only picks the
			// debug text.
			if (child.isTemplate())
				logger.debug("(template)"); else
					logger.debug("(instance)");
			// A child that already has the category is only logged and left unchanged, so a rerun
			// adds nothing to it.
			if (categoryExists(child, OFFERS_BY_SQL_NAME)) 
				logger.debug("already has new properties!!");
			else {
				logger.debug("adding new category!!");		
				Category newCategory = constructNewCategory(child);
				// The new subtree is inserted under the child's ID with Integer.MAX_VALUE as the
				// position argument. The whole category, with its properties and its SQL Templates
				// child, goes in one call.
				configurationManager.insert(child.getId(), Integer.MAX_VALUE, newCategory);

			}
		}

	}


	/**
	 * Builds a detached category only. The parent is recorded via setParent, but the category is
	 * stored only when the caller passes it to insert.
	 */
	protected static Category constructNewCategory(ConfigurationElement parent) throws ConfigurationElementException {

		// new category

		Category newCategory = new Category();

		newCategory.setDisplay_name(OFFERS_BY_SQL_NAME);
		newCategory.setInternal_name(OFFERS_BY_SQL_NAME);
		newCategory.setParent(parent);
		newCategory.setTemplate(false);

		// enableOffersByRawSQL property

		Property enableOffersByRawSQL = new RadioProperty();
		enableOffersByRawSQL.setDisplay_name("enableOffersByRawSQL");
		enableOffersByRawSQL.setInternalName("enableOffersByRawSQL");
		// The radio default of 0.0 matches the value marked selected below, so False is the
		// starting choice; True is stored as 1.0.
		enableOffersByRawSQL.setDefault_value(0.0);

		ConfigurationValue enableOffersByRawSQLValueFalse = new ConfigurationValue();
		enableOffersByRawSQLValueFalse.setNumeric_value(0.0);
		enableOffersByRawSQLValueFalse.setSelected(true);
		enableOffersByRawSQLValueFalse.setString_value("False");
		enableOffersByRawSQL.addChildValue(enableOffersByRawSQLValueFalse);

		ConfigurationValue enableOffersByRawSQLValueTrue = new ConfigurationValue();
		enableOffersByRawSQLValueTrue.setNumeric_value(1.0);
		enableOffersByRawSQLValueTrue.setSelected(false);
		enableOffersByRawSQLValueTrue.setString_value("True");
		enableOffersByRawSQL.addChildValue(enableOffersByRawSQLValueTrue);

		newCategory.addProperty(enableOffersByRawSQL);

		// cache size property
		
		Property cacheSize = new IntegerProperty();
		cacheSize.setDisplay_name("cacheSize");
		cacheSize.setInternal_name("cacheSize");
		// Both cache properties start at -1.0, used both as the default and as their single value
		// entry.
		cacheSize.setDefault_value(-1.0);
		
		ConfigurationValue cacheSizeValue = new ConfigurationValue();
		cacheSizeValue.setNumeric_value(-1.0);
		cacheSize.addChildValue(cacheSizeValue);
		
		newCategory.addProperty(cacheSize);
		
		// cache life in minutes property
		
		Property cacheLifeInMinutes = new IntegerProperty();
		cacheLifeInMinutes.setDisplay_name("cacheLifeInMinutes");
		cacheLifeInMinutes.setInternal_name("cacheLifeInMinutes");
		cacheLifeInMinutes.setDefault_value(-1.0);
		
		ConfigurationValue cacheLifeInMinutesValue = new ConfigurationValue();
		cacheLifeInMinutesValue.setNumeric_value(-1.0);
		cacheLifeInMinutes.addChildValue(cacheLifeInMinutesValue);
		
		newCategory.addProperty(cacheLifeInMinutes);
		
		// default sql template property
		
		Property defaultSQLTemplate = new StringProperty();
		defaultSQLTemplate.setDisplay_name("defaultSQLTemplate");
		defaultSQLTemplate.setInternal_name("defaultSQLTemplate");

		newCategory.addProperty(defaultSQLTemplate);
		
		// child template
		
		Category childTemplate = new Category();
		
		childTemplate.setDisplay_name("SQL Templates");
		childTemplate.setInternal_name("SQL Templates");
		childTemplate.setParent(newCategory);
		// SQL Templates is marked as a template and holds a name string property and an SQL text
		// property.
		childTemplate.setTemplate(true);
		
		Property name = new StringProperty();

		name.setDisplay_name("name");
		name.setInternal_name("name");
		
		childTemplate.addProperty(name);
		
		Property SQL = new TextProperty();
		SQL.setDisplay_name("SQL");
		SQL.setInternal_name("SQL");
		childTemplate.addProperty(SQL);
		
		newCategory.addCategory(childTemplate);
		
		// This message is logged here, although the actual insert happens later, in
		// addConfiguration.
		logger.debug("Inserting new category "+ OFFERS_BY_SQL_NAME +" at path " + parent.getName());

		return newCategory;

	}

	/**
	 * A null child map counts as no match; otherwise the name must be a key of the map.
	 */
	protected static boolean categoryExists(ConfigurationElement configElement, String name) {

		Map <String, ConfigurationElement> children = configElement.getChildMap();

		if (children == null) return false;
		if (children.containsKey(name)) return true;

		return false;

	}

	/**
	 * Deletes the named child if the child map has it; an unknown name does nothing.
	 */
	protected static void delete(IConfigurationManager configurationManager, ConfigurationElement configElement, String name) throws AMSCheckedException, ConfigurationElementException {

		Map <String, ConfigurationElement> children = configElement.getChildMap();

		ConfigurationElement toBeDeleted = children.get(name);

		if (toBeDeleted != null) {

			configurationManager.delete(toBeDeleted);

		}

	}

	public static void main(String[] args) throws Exception {

		logger.debug("Init suite API");

		String[] configLocations =
			{
				"classpath:manager-service.xml",
				"classpath:manager-persistence-StandAlone.xml",
				"classpath:manager-persistence.xml" };

		// The Spring context is created from the three XML files before the task runs, and its
		// reference is dropped.
		new ClassPathXmlApplicationContext(configLocations);

		AddOffersBySQLNodeTask migration = new AddOffersBySQLNodeTask();
		migration.addConfiguration();

	}

}
