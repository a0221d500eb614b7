/*
 * Adds event pattern settings to Interact in two steps, run in this order by addConfiguration. The
 * first adds an eventPattern category under Affinium|Interact|services, with three flags that
 * start false and a userEventCache subcategory. The second adds an eventPatternStateTimeoutInSec
 * property to Affinium|Interact|sessionManagement. Each step fetches its element from the
 * ConfigurationManager singleton. main builds the Spring context from three classpath XML files
 * first, so the task can also be run on its own.
 */
package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.Property;
import com.unica.manager.exceptions.AMSCheckedException;
import com.unica.manager.exceptions.ConfigurationElementException;
import com.pridaria.migration.common.MigLogger;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AddEventPatternConfigurationTask extends BaseConfigurationTask {

	private static final String EVENT_PATTERN_NAME = "eventPattern";

	private static MigLogger logger = MigLogger
			.getLogger(AddEventPatternConfigurationTask.class);

	protected void addConfiguration() throws ConfigurationElementException,
			AMSCheckedException {
		addEventPatternServicesConfig();
		addSessionManagementProperties();
	}

	private void addEventPatternServicesConfig()
			throws ConfigurationElementException, AMSCheckedException {

		logger.debug("Starting adding category to Affinium|Interact|services");
		IConfigurationManager configurationManager = ConfigurationManager.getInstance();
		logger.debug("Affinium|Interact|services");
		ConfigurationElement configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact|services");
		logger.debug(configElement.getName());
		Category parent = (Category) configElement;

		// Create eventPattern category and properties
		logger.debug("Inserting new category "+ EVENT_PATTERN_NAME +" at path " + parent.getName());
		Category eventPatternCategory = getOrCreateCategory(parent, EVENT_PATTERN_NAME, false);
		createRadioProperty(eventPatternCategory, "persistUnknownUserStates", false);
		createRadioProperty(eventPatternCategory, "mergeUnknowUserInSessionStates", false);		
		createRadioProperty(eventPatternCategory, "enableUserEventLog", false);		

		Category dbCategory = getOrCreateCategory(eventPatternCategory, "userEventCache", false);

		// The threshold and insertPeriodInSecs values are left editable so that they can be tuned after
		// the upgrade.
		Property thresholdProperty = createIntegerProperty(dbCategory, "threshold", 1000);
		thresholdProperty.setRead_only(false);

		// insertPeriodInSecs defaults to 3600 seconds (one hour), and threshold starts at 1000.
		Property insertPeriodProperty = createIntegerProperty(dbCategory, "insertPeriodInSecs", 3600);
		insertPeriodProperty.setRead_only(false);

		logger.debug("Completed successfully adding category to Affinium|Interact|services");
	}

	private void addSessionManagementProperties()
			throws ConfigurationElementException, AMSCheckedException {
		logger.debug("Starting adding properties to Affinium|Interact|sessionManagement");
		
		IConfigurationManager configurationManager = ConfigurationManager.getInstance();

		// update sessionManagement configuration
		logger.debug("Affinium|Interact|sessionManagement");
		ConfigurationElement configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact|sessionManagement");

		// When sessionManagement is missing, this step ends early with a warning and adds nothing
		// here. The eventPattern category added by the earlier step stays in place.
		if(configElement==null) {
			logger.warn("Category Affinium|Interact|sessionManagement does not exist. Ignore if you are upgrading from Interact v9.1 or later");
			return;
		}
		
		logger.debug(configElement.getName());
		Category parent = (Category) configElement;
		createIntegerProperty(parent, "eventPatternStateTimeoutInSec", 600);
		// After the timeout property (600 seconds, ten minutes) is added, the whole
		// sessionManagement category is marked hidden, and the changed element is then handed to
		// update.
		configElement.setHidden(true);
		configurationManager.update(configElement);
		
		logger.debug("Completed successfully adding properties to Affinium|Interact|sessionManagement");
	}

	/**
	 * Because this ID is not negative, AddNewConfigurationTask reports it as the status ID while
	 * this step runs.
	 */
	public int getID() {
		return 1013;
	}

	public static final void main(String[] args) throws Exception {
		String[] configLocations = { "classpath:manager-service.xml",
				"classpath:manager-persistence-StandAlone.xml",
				"classpath:manager-persistence.xml" };
		// The context is built from the three XML files before the task runs, and its reference is
		// not kept.
		new ClassPathXmlApplicationContext(configLocations);

		new AddEventPatternConfigurationTask().addConfiguration();
	}

}
