/*
 * Runs one upgrade step over the audience levels configuration: addConfiguration looks up the
 * Audience Levels element through the configuration manager and passes each Category child to the
 * subclass hook constructNewCategory, logging before and after each one. Children that are not
 * categories are skipped. The static delete helper removes a named child element through the
 * manager when it is present.
 */
package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.exceptions.AMSCheckedException;
import com.unica.manager.exceptions.ConfigurationElementException;
import com.pridaria.migration.common.MigLogger;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class BaseAddAudienceLevelNodesTask extends
		BaseConfigurationTask {
	
	protected static MigLogger logger = MigLogger.getLogger(AddOffersBySQLNodeTask.class);
	
	static {
		// Runs once, when the class is initialised, so every subclass shares the same bundle;
		// ResourceBundle.getBundle throws MissingResourceException if no "Misc" bundle is found.
		logger.setResourceBundle( ResourceBundle.getBundle("Misc"));
	}

	/**
	 * Called once for each Category child under the audience levels path, including template
	 * categories, to add the subclass's nodes under that category.
	 */
	protected abstract void constructNewCategory(Category audienceLevelNode) throws ConfigurationElementException;
	
	@Override
	protected void addConfiguration() throws ConfigurationElementException,
			AMSCheckedException {
		
		String taskName = this.getClass().getSimpleName();
		logger.debug("Starting: " + taskName);
		
		IConfigurationManager configurationManager = ConfigurationManager.getInstance();
		
		logger.debug(BaseConfigurationTask.AUDIENCE_LEVELS_PATH);
		ConfigurationElement configElement = configurationManager
				.getElementHierarchyByPath(BaseConfigurationTask.AUDIENCE_LEVELS_PATH);
		logger.debug(configElement.getName());
		
		List<ConfigurationElement> audienceLevelElements = configElement.getChildElements();				
		for (final ConfigurationElement audienceLevelNode : audienceLevelElements) {
			// The hook takes a Category, so any other kind of child is left untouched instead of
			// failing the cast.
			if (!(audienceLevelNode instanceof Category)) continue;
			
			logger.debug("Starting adding categories/properties to " 
					+ BaseConfigurationTask.AUDIENCE_LEVELS_PATH  + "|" 
					+ audienceLevelNode.getName() 
					+ ((audienceLevelNode.isTemplate()) ? "(template)" : "(instance)"));
						
			// Any ConfigurationElementException thrown by the hook ends the loop, and the
			// remaining audience levels are not visited.
			constructNewCategory((Category) audienceLevelNode);
						
			logger.debug("Completed adding categories/properties to " + BaseConfigurationTask.AUDIENCE_LEVELS_PATH  + "|" + audienceLevelNode.getName());
		}		
		
		logger.debug("Completed successfully: " + taskName);
	}
	
	protected static void delete( IConfigurationManager configurationManager, 
			ConfigurationElement configElement, String name )
			throws AMSCheckedException, ConfigurationElementException  {
				Map<String, ConfigurationElement> children = configElement.getChildMap();
				ConfigurationElement toBeDeleted = children.get(name);
				// A missing name is a no-op, so calling delete twice for the same name does
				// nothing the second time.
				if (toBeDeleted != null) {
					configurationManager.delete(toBeDeleted);
				}
			}

}
