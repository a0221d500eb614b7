/*
 * Adds monitoring settings beneath the Affinium|Interact configuration element. addConfiguration
 * looks that element up through the configuration manager singleton, gets or creates a monitoring
 * category under it, and passes that category to addOutputTargets. That method builds an
 * activitySubscribers category with heartbeat and message-size integer properties. It also nests a
 * target category holding type, error-count, timeout, JMX-cycle, enabled and parameter-map
 * settings.
 */
package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.Property;
import com.unica.manager.exceptions.AMSCheckedException;
import com.unica.manager.exceptions.ConfigurationElementException;

public class UpdateMonitoringNodesTask extends BaseConfigurationTask {

	
	@Override
	protected void addConfiguration() throws ConfigurationElementException, AMSCheckedException {
        IConfigurationManager configurationManager = ConfigurationManager.getInstance(); 
        // The path uses a vertical bar as separator, so monitoring lands directly beneath the
        // Interact element.
        ConfigurationElement configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact");
		
		//placing monitoring category
		Category monitoringCat=getOrCreateCategory(configElement, "monitoring",false);
        addOutputTargets(monitoringCat);

	}

	private void addOutputTargets(Category parentCat) throws ConfigurationElementException {
		Category targetsCat=getOrCreateCategory(parentCat, "activitySubscribers",false);
		createIntegerProperty(targetsCat, "heartbeatPeriodInSecs", 60);
		// The value 1024*1024 works out to 1,048,576 bytes, and the property is hidden through the
		// returned Property object.
		Property msgSizeProp=createIntegerProperty(targetsCat, "maxMessageSizeInBytes", 1024*1024);
		msgSizeProp.setHidden(true);
		Category targetTemplateCat=getOrCreateCategory(targetsCat, "target",true);
        createDropDownProperty(targetTemplateCat, "type", "InteractLog", "InteractLog" , "RelationalDB" , "Custom" );
		createIntegerProperty(targetTemplateCat, "continuousErrosForAbort", 5);
		createIntegerProperty(targetTemplateCat, "timeoutInMillis", 1000);
		createIntegerProperty(targetTemplateCat, "jmxInclusionCycles", 5);
		createRadioProperty(targetTemplateCat, "enabled", true);
		createParameterMapCategory(targetTemplateCat);
		
	}

	
}
