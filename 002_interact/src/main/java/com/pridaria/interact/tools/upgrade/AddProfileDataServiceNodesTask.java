/*
 * Builds a Profile Data Services category under the category passed in, with a fixed Database
 * service and an External Data Service template. constructNewCategory overrides the hook declared
 * by BaseAddAudienceLevelNodesTask. main loads the Spring context and then runs the inherited
 * addConfiguration.
 */
package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.Property;
import com.unica.manager.exceptions.ConfigurationElementException;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AddProfileDataServiceNodesTask extends BaseAddAudienceLevelNodesTask {
	private static final String DATA_SERVICE_NAME = "Profile Data Services";

	public int getID() {
		return 1012;
	}

	protected void constructNewCategory(Category parent) throws ConfigurationElementException {
		logger.debug("Inserting new category " + DATA_SERVICE_NAME + " at path " + parent.getName());
		Category dataServiceCategory = getOrCreateCategory(parent,
				DATA_SERVICE_NAME, false);

		// Add a database service
		Category dbCategory = getOrCreateCategory(dataServiceCategory, "Database", false);
		createRadioProperty(dbCategory, "enabled", true);
		// The database service's className is fixed to DatabaseProfileDataService and hidden, as
		// are its classPath and parameter map. That leaves enabled and the read-only priority of
		// 100 as its visible entries.
		Property dbClassNameProperty = createStringProperty(dbCategory, "className", "com.pridaria.interact.session.profiledataservice.DatabaseProfileDataService");
		dbClassNameProperty.setHidden(true);
		Property dbClassPathProperty = createStringProperty(dbCategory, "classPath", null);
		dbClassPathProperty.setHidden(true);
		Property dbPriorityProperty = createIntegerProperty(dbCategory, "priority", 100);
		dbPriorityProperty.setRead_only(true);
		Category dbParamContainerCategory = createParameterMapCategory(dbCategory);
		dbParamContainerCategory.setHidden(true);
		
		// Add a external service template
		Category externalCategory = getOrCreateCategory(dataServiceCategory, "External Data Service", true);
		// Unlike Database, the external template leaves className and classPath null and keeps its
		// priority of 100 editable.
		createRadioProperty(externalCategory, "enabled", true);
		createStringProperty(externalCategory, "className", null);
		createStringProperty(externalCategory, "classPath", null);
		createIntegerProperty(externalCategory, "priority", 100);
		createParameterMapCategory(externalCategory);
		
		parent.addCategory(dataServiceCategory);
	}

	public static final void main(String[] args) throws Exception {
		String[] configLocations = { 
				"classpath:manager-service.xml",
				"classpath:manager-persistence-StandAlone.xml",
				"classpath:manager-persistence.xml" };
		new ClassPathXmlApplicationContext(configLocations);

		new AddProfileDataServiceNodesTask().addConfiguration();
	}
}
