/*
 * Builds the cacheManagement configuration tree under Affinium|Interact in two passes: first the
 * cache manager definitions, then the per-cache settings that refer to them by name.
 * addConfiguration gets or creates the cacheManagement category and passes it to both builders in
 * turn. Each builder gets or creates nested categories and adds string, integer, radio and
 * dropdown properties with defaults through the base-class helpers. The true flag on
 * getOrCreateCategory lines up with the entries that the class comment marks as multiple.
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

import java.util.List;

/**
 * Configuration folders to be updated in this task
 * 
 * updated structure:
 * 
 * 		/cacheManagement/
 * 			|->/Cache Managers/
 * 				|->/EHCache/
 * 					|->className
 * 					|->classPath
 * 					|->/Parameter Data/
 * 						|->/cacheType/value
 * 						|->/multicastIPAddress/value
 * 						|->/multicastPort/value
 * 						|->/Parameter/value
 * 				|->/Ignite/
 * 					|->className
 * 					|->classPath
 * 					|->/Parameter Data/
 * 						|->/cacheType/value
 * 						|->/discoveryIPAddresses/value
 * 						|->/localPort/value
 * 						|->/overflowToDisk/value
 * 						|->/numberOfBackups/value
 * 						|->/Parameter/value
 * 				|->/External Cache Manager [multiple]
 * 					|->className
 * 					|->classPath
 * 					|->/Parameter Data/
 * 						|->/Parameter/value
 * 
 * 			|->/Caches/
 * 				|->/InteractCache/, /PatternStateCache/
 * 					|->cacheManagerName
 * 					|->maxEntriesInCache
 * 					|->timeoutInSecs
 * 
 * 				|->/PatternStateCache/loaderWriter/
 * 					|->/jndiSettings/jndiSetting [multiple]
 * 					|->/jdbcSettings/jndiSetting [multiple]
 *
 */

public class UpdateCacheManagementConfigurationTask extends BaseConfigurationTask {

	/**
	 * A shared class-level logger; it is used only for the completion messages of the two
	 * builders.
	 */
	private static MigLogger logger = MigLogger.getLogger(UpdateCacheManagementConfigurationTask.class);
	
	@Override
	protected void addConfiguration() throws ConfigurationElementException, AMSCheckedException {

		IConfigurationManager configurationManager = ConfigurationManager.getInstance();
		ConfigurationElement configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact");
		// cacheManagement is got or created directly under Affinium|Interact, so both builders
		// below always receive a parent.
		Category cacheMgmtCat = getOrCreateCategory(configElement, "cacheManagement", false);
		
		// Manager definitions are built before the Caches entries, whose cacheManagerName values
		// name these managers.
		addCacheManagerCategory(cacheMgmtCat);
		addCacheConfigurationCategory(cacheMgmtCat);

	}
	
	/**
	 * Defines the two built-in managers, each with fixed class names and its own Parameter Data
	 * values, plus a repeatable External Cache Manager template in which the user supplies
	 * className and classPath.
	 */
	private void addCacheManagerCategory(Category cacheMgmtCat) throws ConfigurationElementException {
		Category cacheMgrCat = getOrCreateCategory(cacheMgmtCat, "Cache Managers", false);
		
		// EHCache category
		Category ehcacheCat = getOrCreateCategory(cacheMgrCat, "EHCache", false);
		Property ehcachePropClassName = createStringProperty(ehcacheCat, "className", "com.pridaria.interact.cache.ehcache.EHCacheManager");
		// setHidden is called on the property object returned by the helper; the built-in class
		// name is not meant to be shown for editing.
		ehcachePropClassName.setHidden(true); //hide class name for built-in cache manager 
		Property ehcachePropClassPath = createStringProperty(ehcacheCat, "classPath", "");
		ehcachePropClassPath.setHidden(true); //hide class path for built-in cache manager
		Category ehcacheParamDataCat = getOrCreateCategory(ehcacheCat, "Parameter Data", false);
		
		Category ehcacheTypeCat = getOrCreateCategory(ehcacheParamDataCat, "cacheType", false);
		// For EHCache the first argument makes "Local" the default, with options "Distributed" and
		// "Local".
		createDropDownProperty(ehcacheTypeCat, "value", "Local", "Distributed", "Local");
		
		Category ehcacheIpCat = getOrCreateCategory(ehcacheParamDataCat, "multicastIPAddress", false);
		createStringProperty(ehcacheIpCat, "value", "230.0.0.1");
		
		Category ehcachePortCat = getOrCreateCategory(ehcacheParamDataCat, "multicastPort", false);
		createStringProperty(ehcachePortCat, "value", "6363");
		
		// The Parameter category uses the true flag, matching the [multiple] free-form parameter
		// entries.
		Category ehcacheParamCat = getOrCreateCategory(ehcacheParamDataCat, "Parameter", true);
		createStringProperty(ehcacheParamCat, "value", "");
		
		
		// Ignite category
		Category igniteCat = getOrCreateCategory(cacheMgrCat, "Ignite", false);
		Property ignitePropClassName = createStringProperty(igniteCat, "className", "com.pridaria.interact.cache.ignite.InteractIgniteCacheManager");
		ignitePropClassName.setHidden(true); //hide class name for built-in cache manager
		Property ignitePropClassPath = createStringProperty(igniteCat, "classPath", "");
		ignitePropClassPath.setHidden(true); //hide class path for built-in cache manager
		Category igniteParamDataCat = getOrCreateCategory(igniteCat, "Parameter Data", false);
		Category igniteTypeCat = getOrCreateCategory(igniteParamDataCat, "cacheType", false);
		// Ignite defaults to "Distributed", the reverse of the EHCache default above.
		createDropDownProperty(igniteTypeCat, "value", "Distributed", "Distributed", "Local");
		Category igniteIpCat = getOrCreateCategory(igniteParamDataCat, "discoveryIPAddresses", false);
		// Discovery addresses are kept as a single string value in host:port form; localPort
		// starts empty.
		createStringProperty(igniteIpCat, "value", "230.0.0.1:6363");
		Category ignitePortCat = getOrCreateCategory(igniteParamDataCat, "localPort", false);
		createStringProperty(ignitePortCat, "value", "");
		Category igniteOverflowCat = getOrCreateCategory(igniteParamDataCat, "overflowToDisk", false);
		// overflowToDisk is stored as a "true"/"false" dropdown, defaulting to "false", not as a
		// boolean property.
		createDropDownProperty(igniteOverflowCat, "value", "false", "true", "false");
		Category igniteBackupCat = getOrCreateCategory(igniteParamDataCat, "numberOfBackups", false);
		createStringProperty(igniteBackupCat, "value", "0");
		Category igniteParamCat = getOrCreateCategory(igniteParamDataCat, "Parameter", true);
		createStringProperty(igniteParamCat, "value", "");

		// External cache manager cache category
		Category extCacheCat = getOrCreateCategory(cacheMgrCat, "External Cache Manager", true);
		createStringProperty(extCacheCat, "className", "");
		createStringProperty(extCacheCat, "classPath", "");
		Category extParamDateCat = getOrCreateCategory(extCacheCat, "Parameter Data", false);
		Category extParamCat = getOrCreateCategory(extParamDateCat, "Parameter", true);
		createStringProperty(extParamCat, "value", "");
		
		logger.debug("Completed successfully adding category " + cacheMgrCat.getName());
	}
	
	
	
	/**
	 * Adds InteractCache and PatternStateCache, each with a manager name, size limit and timeout,
	 * and gives the pattern state cache a loaderWriter with JNDI and JDBC connection templates.
	 */
	private void addCacheConfigurationCategory(Category cacheMgmtCat) throws ConfigurationElementException {
		Category cacheConfigCat = getOrCreateCategory(cacheMgmtCat, "Caches", false);
		
		// session cache
		Category sessionCat = getOrCreateCategory(cacheConfigCat, "InteractCache", false);
		// The default manager name "EHCache" must match a category name under Cache Managers.
		createStringProperty(sessionCat, "cacheManagerName", "EHCache");
		createIntegerProperty(sessionCat, "maxEntriesInCache", 100000);
		createIntegerProperty(sessionCat, "timeoutInSecs", 300);		
		
		
		// pattern state cache
		Category patternCat = getOrCreateCategory(cacheConfigCat, "PatternStateCache", false);
		createStringProperty(patternCat, "cacheManagerName", "EHCache");
		createIntegerProperty(patternCat, "maxEntriesInCache", 100000);
		// The pattern state cache defaults to a 600-second timeout, twice the 300 seconds used for
		// the session cache.
		createIntegerProperty(patternCat, "timeoutInSecs", 600);	
		
		// pattern state cache loaderWriter
		Category loaderCat = getOrCreateCategory(patternCat, "loaderWriter", false);
		createStringProperty(loaderCat, "className", "com.pridaria.interact.cache.ehcache.loaderwriter.PatternStateEHCacheLoaderWriter");
		createStringProperty(loaderCat, "classPath", "");
		// The first argument, WRITE_BEHIND, is the default, and the option list offers
		// WRITE_BEHIND and WRITE_THROUGH.
		createDropDownProperty(loaderCat, "writeMode", "WRITE_BEHIND", "WRITE_BEHIND", "WRITE_THROUGH");
		// Write batching defaults to 100 entries and a delay of 5 seconds.
		createIntegerProperty(loaderCat, "batchSize", 100);
		createIntegerProperty(loaderCat, "maxDelayInSecs", 5);	
		
		Category loaderParamDateCat = getOrCreateCategory(loaderCat, "Parameter Data", false);
		Category loaderParamCat = getOrCreateCategory(loaderParamDateCat, "Parameter", true);
		createStringProperty(loaderParamCat, "value", "");
		
		Category jndiCat = getOrCreateCategory(loaderCat, "jndiSettings", false);
		// jndiSetting uses the true flag, like the other repeated entries; its type dropdown is
		// added by the loop below, not here.
		Category jndiTempCat = getOrCreateCategory(jndiCat, "jndiSetting", true);
		createRadioProperty(jndiTempCat, "enabled", false);
		createStringProperty(jndiTempCat, "jndiName", "");
		createStringProperty(jndiTempCat, "providerUrl", "");
		createStringProperty(jndiTempCat, "initialContextFactory", "");
		// Loops over every category currently under jndiSettings, including the template and any
		// entries from an earlier setup, and adds a type dropdown that defaults to "SQLServer".
		List<Category> jndiSettings = jndiCat.getAllChildCategories();
		for(Category cat : jndiSettings) {
			//database type defaults to SQLServer
			createDropDownProperty(cat, "type", "SQLServer", "DB2", "ORACLE", "SQLServer" );  
		}
		
		Category jdbcCat = getOrCreateCategory(loaderCat, "jdbcSettings", false);
		// The JDBC template is also named jndiSetting, as the class comment shows.
		Category jdbcTempCat = getOrCreateCategory(jdbcCat, "jndiSetting", true);
		createRadioProperty(jdbcTempCat, "enabled", false);
		createStringProperty(jdbcTempCat, "driverClassName", "");
		createStringProperty(jdbcTempCat, "databaseUrl", "");
		createStringProperty(jdbcTempCat, "asmUser", "");
		createStringProperty(jdbcTempCat, "asmDataSource", "");
		
		// The template gets its type dropdown directly; the options are "DB2", "ORACLE" and
		// "SQLServer", and the default is "SQLServer".
		createDropDownProperty(jdbcTempCat, "type", "SQLServer", "DB2", "ORACLE", "SQLServer" );
		createIntegerProperty(jdbcTempCat, "maxConnection", 10);	
		// Loops over every child category under jdbcSettings, so entries from an earlier setup
		// also receive the type dropdown.
		List<Category> jdbcSettings = jdbcCat.getAllChildCategories();
		for(Category cat : jdbcSettings) {
			createDropDownProperty(cat, "type", "SQLServer", "DB2", "ORACLE", "SQLServer" );  
		}
		logger.debug("Completed successfully adding category " + cacheConfigCat.getName());
	}
}
