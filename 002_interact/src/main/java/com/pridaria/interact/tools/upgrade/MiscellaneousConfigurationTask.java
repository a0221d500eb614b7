/*
 * Upgrades an existing configuration tree under the Affinium|Interact paths by adding, removing,
 * hiding and rewriting properties, all driven from the single addConfiguration override. That
 * method looks up each parent element through the configuration manager singleton, casts it to
 * Category, and hands it to the base-class create, getOrCreate and remove helpers. Several
 * dropdown option lists are built from enum constant names, so stored choices match those enums.
 * Two reads pick branches: isLearningEnabled checks the current optimizationType value before the
 * learning properties are added, and the EHCache cacheType value decides which cache entries are
 * switched to Ignite. Several hidden-flag and value changes are followed by
 * configurationManager.update calls.
 */
package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.ConfigurationValue;
import com.unica.manager.configuration.datamodel.DropdownProperty;
import com.unica.manager.configuration.datamodel.Property;
import com.unica.manager.configuration.datamodel.StringProperty;
import com.unica.manager.exceptions.AMSCheckedException;
import com.unica.manager.exceptions.ConfigurationElementException;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.contact.ContactStatusCodeAction;
import com.pridaria.interact.services.response.ResponseTypeCodeAction;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.impl.v2.PredictivityCalculator;
import com.pridaria.migration.common.MigLogger;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Miscellaneous configurations updated in this task:
 * 
 *  offerserving: alwaysLogLearningAttributes, offerSuppressionScope, simulator settings
 *  Built-in Learning Config: version, SampleMethod, excludeAbnormalAttribute,
 *      autoAdjustPercentage, saveOriginalValues and Parameter Data
 *      (numberOfThreads, maxLogTimeSpanInMin, maxRecords, Parameter);
 *      enableObservationModeOnly is removed
 *  External Learning Config: enableObservationModeOnly is removed
 *  profile: offerLoadingThreads
 *  services: patternStateLoadingThreads, generateOnlyOneResponseRecord,
 *      contact status codes, treatmentStore, response history settings
 *  general: logging, configurationRefreshInMins, enableSessionLevelDebug
 *  cacheManagement: cache manager replacement and hiding of Extreme Scale
 */

public class MiscellaneousConfigurationTask extends BaseConfigurationTask {

    /** 
     * logger
     */
    private static MigLogger logger = MigLogger.getLogger(MiscellaneousConfigurationTask.class);
 
	/**
	 * Runs every upgrade step in a fixed sequence against one configuration manager instance; any
	 * ConfigurationElementException or AMSCheckedException from a step ends the run and skips all
	 * later steps.
	 */
	@Override
	public void addConfiguration() throws ConfigurationElementException, AMSCheckedException {
        IConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // Insert alwaysLogLearningAttributes radio property
        logger.debug("Adding radio property Affinium|Interact|offerserving|alwaysLogLearningAttributes");
        // The offerserving category is the parent for the first step and also for both learning
        // config categories looked up below.
        ConfigurationElement configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact|offerserving");
        // The cast assumes the path resolves to a Category; a path that resolves to something else
        // would throw ClassCastException here.
        Category interactElement = (Category)configElement;
        createRadioProperty(interactElement, "alwaysLogLearningAttributes", false); 

        // Update built-in learning configurations
        logger.debug("Updating built-in self learning");
        Category builtinLearningCate = interactElement.getChildCategory("Built-in Learning Config");
        // Must run before addLearningConfigurations, because the boolean it returns decides
        // whether the existing version value is honoured or plain defaults are used.
        boolean isLearningEnabled = isLearningEnabled(interactElement, "optimizationType");
        addLearningConfigurations(builtinLearningCate, isLearningEnabled);
        // Removal is done after the additions, so both operate on the same built-in learning
        // category object.
        removeLearningConfigurations(builtinLearningCate);
        
        // Update external learning categories
        Category externalLearningCate = interactElement.getChildCategory("External Learning Config");
        // The external learning category only loses enableObservationModeOnly; it gets none of the
        // additions made to the built-in one.
        removeLearningConfigurations(externalLearningCate);
        
        // Add Offer Loading Threads
        logger.debug("Adding integer property Affinium|Interact|profile|offerLoadingThreads");
        // interactElement is reused for each new parent path from here on, so it no longer points
        // at offerserving.
        configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact|profile");
        interactElement = (Category)configElement;
        createIntegerProperty(interactElement, "offerLoadingThreads", 0);
        
        // Add patternStateLoadingThreads
        logger.debug("Adding integer property Affinium|Interact|services|eventPattern|patternStateLoadingThreads");
        configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact|services|eventPattern");
        interactElement = (Category)configElement;
        createIntegerProperty(interactElement, "patternStateLoadingThreads", 0);
        
        // Add generateOnlyOneResponseRecord
        logger.debug("Adding radio property Affinium|Interact|services|crossSessionResponse|generateOnlyOneResponseRecord");
        configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact|services|crossSessionResponse");
        interactElement = (Category)configElement;
        createRadioProperty(interactElement, "generateOnlyOneResponseRecord", false);
        
      //Add for contactHist|contactStatusCodes|contactStatusCode|type
        Category contactHistCategory = (Category)configurationManager.getElementHierarchyByPath("Affinium|Interact|services|contactHist");
        
        logger.debug("Adding category Affinium|Interact|services|contactHist|contactStatusCodes");
        // The false flag is used for single categories and true for the repeated contactStatusCode
        // entry, which then gets code and type properties.
        Category catContactStatusCodes = getOrCreateCategory(contactHistCategory, "contactStatusCodes", false);
        Category catContactStatusCode = getOrCreateCategory(catContactStatusCodes, "contactStatusCode", true);
        createStringProperty(catContactStatusCode, "code", "");
        
        //create dropdown for type
        ContactStatusCodeAction[] contactActionEnums = ContactStatusCodeAction.values();
        // Turns the enum constants into their name() strings in declaration order; these become
        // the dropdown options, so adding a constant to the enum adds an option here.
        String[] actionStrs = new String[contactActionEnums.length];
        for (int idx = 0; idx < contactActionEnums.length; idx++)
        {
            actionStrs[idx] = contactActionEnums[idx].name();
        }
        // The default is the None constant's name, which must be one of the option strings built
        // just above.
        createDropDownProperty(catContactStatusCode, "type", ContactStatusCodeAction.None.name(), actionStrs);
        
        //Add the hidden contactHist|treatmentStore category with its properties
        logger.debug("Adding category Affinium|Interact|services|contactHist|treatmentStore");
        Category catTreatmentStore = getOrCreateCategory(contactHistCategory, "treatmentStore", false);
        // The hidden flag is set on the local object and then pushed with update before the child
        // properties are added.
        catTreatmentStore.setHidden(true);
        configurationManager.update(catTreatmentStore);
        logger.debug("Adding integer property Affinium|Interact|services|contactHist|treatmentStore|daysBackForXSessContact");
        createIntegerProperty(catTreatmentStore, "daysBackForXSessContact", 0);
        // The dropdown default is "RDBMS", with "RDBMS" and "MongoDB" as the options.
        createDropDownProperty(catTreatmentStore, "storeType", "RDBMS", "RDBMS", "MongoDB");
        
        //Add the parameter map category under treatmentStore
        createParameterMapCategory(catTreatmentStore);
        
        // Add responseHist|actionOnOrphan
        logger.debug("Adding dropdown property Affinium|Interact|services|responseHist|actionOnOrphan");
        Category respHistCategory = (Category)configurationManager.getElementHierarchyByPath("Affinium|Interact|services|responseHist");
        // Same enum-to-names pattern as for contact status codes; actionStrs is reassigned to a
        // new array sized for this enum.
        ServicesManager.ActionOnOrphanedResponse[] actionEnums = ServicesManager.ActionOnOrphanedResponse.values();
        actionStrs = new String[actionEnums.length];
        for (int idx = 0; idx < actionEnums.length; idx++)
        {
            actionStrs[idx] = actionEnums[idx].name();
        }
        // NoAction is the default; it is one of the enum names built above, so it is always among
        // the options.
        createDropDownProperty(respHistCategory, "actionOnOrphan", ServicesManager.ActionOnOrphanedResponse.NoAction.name(), actionStrs);
        
        // Add responseHist|suppressionActionOnResponse
        logger.debug("Adding dropdown property Affinium|Interact|services|responseHist|suppressionActionOnResponse");
        // A separate array is used here, but it follows the same pattern: one option per
        // OfferSuppressionBehavior constant, in declaration order.
        InteractSession.OfferSuppressionBehavior[] suppressionEnums = InteractSession.OfferSuppressionBehavior.values();
        String[] suppressionStrs = new String[suppressionEnums.length];
        for (int idx = 0; idx < suppressionEnums.length; idx++)
        {
            suppressionStrs[idx] = suppressionEnums[idx].name();
        }
        // SuppressionTillAudienceChange is the default choice for how suppression behaves after a
        // response.
        createDropDownProperty(respHistCategory, "suppressionActionOnResponse", InteractSession.OfferSuppressionBehavior.SuppressionTillAudienceChange.name(), suppressionStrs);
        
        // Add responseHist|responseTypeCodes|responseTypeCode|type
        // Add category Affinium|Interact|services|responseHist|responseTypeCodes and responseTypeCode
        logger.debug("Adding category Affinium|Interact|services|responseHist|responseTypeCodes");
        // Mirrors the contactStatusCodes structure: a single parent category holds a repeated
        // responseTypeCode entry with code and type properties.
        Category catResponseTypeCodes = getOrCreateCategory(respHistCategory, "responseTypeCodes", false);
        Category catResponseTypeCode = getOrCreateCategory(catResponseTypeCodes, "responseTypeCode", true);
        createStringProperty(catResponseTypeCode, "code", "");
        
        // create dropdown for type
        ResponseTypeCodeAction[] respActionEnums = ResponseTypeCodeAction.values();
        actionStrs = new String[respActionEnums.length];
        for (int idx = 0; idx < respActionEnums.length; idx++) {
            actionStrs[idx] = respActionEnums[idx].name();
        }
        createDropDownProperty(catResponseTypeCode, "type", ResponseTypeCodeAction.None.name(), actionStrs);
        
        // The ETL category hangs from Affinium|Interact, and patternStateETL is read from it only
        // when ETL is present.
        logger.debug("Updating ETL category");
        Category etlCat = (Category)configurationManager.getElementHierarchyByPath("Affinium|Interact|ETL");
        // Setups without an ETL category skip the pattern state step entirely, so a missing node
        // is not an error.
        if(etlCat != null)
        {
            logger.debug("Updating pattern state ETL category");
            Category patternETLCat = etlCat.getChildCategory("patternStateETL");
            // patternETLCat may be null when ETL exists but has no patternStateETL child; the
            // called method returns early in that case.
            addPatternStateETLConfigurations(patternETLCat);
        }
        
        // Enabling offer suppression scope
        logger.debug("Adding radio property Affinium|Interact|offerserving|offerSuppressionScope");
        // The offerserving path is fetched again because interactElement was reassigned earlier.
        configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact|offerserving");
        interactElement = (Category)configElement;
        // The default is "Offer", and "Offer" and "Rule" are the options.
        createDropDownProperty(interactElement, "offerSuppressionScope", "Offer", "Offer", "Rule");

        // Add a new category for general simulator settings
        // Add a new category under simulator -> scenarioDataSource that holds JNDI name, schema, and database type 
        // for the simulator 
        Category simulatorCat = getOrCreateCategory((Category)configurationManager.getElementHierarchyByPath("Affinium|Interact"), "simulator", false);
        // The simulator category is created under Affinium|Interact itself; numberOfThreads
        // defaults to 1 and maxOffersToInclude to 10.
        createIntegerProperty(simulatorCat, "numberOfThreads", 1);
        createIntegerProperty(simulatorCat, "maxOffersToInclude", 10);
        createIntegerProperty(simulatorCat, "insertBatchSize", 1000);
        
        //Add scenarioDataSource category under simulator
        Category simDsCat = getOrCreateCategory(simulatorCat, "scenarioDataSource", false);
        createStringProperty(simDsCat, "jndiName", "");
        createStringProperty(simDsCat, "schema", "");
        createDropDownProperty(simDsCat, "type", "SQLServer", "SQLServer", "DB2", "ORACLE");
        // Both retry settings default to -1.
        createIntegerProperty(simDsCat, "connectionRetryPeriod", -1);
        createIntegerProperty(simDsCat, "connectionRetryDelay", -1);

        
      //Update log4j configuration and add centralized logger settings
        ConfigurationElement generalCat = configurationManager.getElementHierarchyByPath("Affinium|Interact|general");
        // The general element is cast to Category here and again below; it is looked up only once.
        addLoggingConfiguration((Category)generalCat);
        
        
        //Add configurationRefreshInMins to Affinium|Interact|general
        logger.debug("Adding integer property Affinium|Interact|general|configurationRefreshInMins");
        createIntegerProperty((Category)generalCat, "configurationRefreshInMins", 0);
        
        //Add enableSessionLevelDebug to Affinium|Interact|general
        logger.debug("Adding boolean property Affinium|Interact|general|enableSessionLevelDebug");
        createRadioProperty((Category) generalCat, "enableSessionLevelDebug", true);
        
        //Change EHCache-Distributed or Extreme scale cache to Ignite
        logger.debug("Updating cache manager configurations, setting default to Ignite-Distributed in case EHCache-Distributed or Extreme scale is set.");
        // Reads the EHCache cacheType once, before the loop, and then checks every cache entry
        // under Caches against it.
        ConfigurationElement CacheManagerElement = configurationManager.getElementHierarchyByPath("Affinium|Interact|cacheManagement|Caches");
        ConfigurationElement cacheTypeElement = configurationManager
                .getElementHierarchyByPath("Affinium|Interact|cacheManagement|Cache Managers|EHCache|Parameter Data|cacheType|value");
        String cacheTypeValue = ((DropdownProperty) cacheTypeElement).getValue();
        Set<ConfigurationElement> childrens = CacheManagerElement.getChildren();
        for (ConfigurationElement child : childrens) {
            // Each cache child must hold cacheManagerName as a StringProperty, or the cast throws.
            Property cacheManagerNameProp = (StringProperty) child.getElementByPath("cacheManagerName");
            String cacheManagerName = cacheManagerNameProp.getValue();
            // The match ignores case. Example: with cacheType "Distributed", an entry named
            // "ehcache" becomes "Ignite". With cacheType "Local", an "EHCache" entry stays as it
            // is. An "Extreme Scale" entry is replaced whatever cacheType holds.
            if (("EHCache".equalsIgnoreCase(cacheManagerName) && "Distributed".equalsIgnoreCase(cacheTypeValue))
                    || ("Extreme Scale".equalsIgnoreCase(cacheManagerName))) {
                ((StringProperty) cacheManagerNameProp).setString_value("Ignite");
                // Only the changed name property is written back; entries that do not match are
                // not updated.
                configurationManager.update(cacheManagerNameProp);
            }
        }

        //Hide the Extreme Scale cache manager node if it is present and visible
        logger.debug("Updating cache manager configurations, hiding Extreme scale node if available.");
        ConfigurationElement extremeScaleElement = configurationManager.getElementHierarchyByPath("Affinium|Interact|cacheManagement|Cache Managers|Extreme Scale");
        // Hiding is done only when the node exists and is still visible, so a repeat run makes no
        // second update.
        if (null != extremeScaleElement && !extremeScaleElement.isHidden()) {
            extremeScaleElement.setHidden(true);
            configurationManager.update(extremeScaleElement);
        }

       
	}
	
    /**
     * Add logging configurations
     */
    private void addLoggingConfiguration(Category parent) throws ConfigurationElementException
    {
        // Sets the existing log4jConfig file name and adds the centralizedLogger category under
        // the given general category.
        logger.debug("Updating log4j configuration under " + parent);

        // Update the log4j configuration file name
        ConfigurationElement elemLog4j = parent.getChildMap().get("log4jConfig");
        // A missing log4jConfig gives null, which fails instanceof, so a missing entry and one of
        // another type both go to the error branch.
        if (elemLog4j instanceof StringProperty)
        {
            logger.debug("Updating the configuration file for log4j");
            StringProperty propLog4j = (StringProperty)elemLog4j;
            propLog4j.setString_value("conf/interact_log4j2.xml");
        }
        else
        {
            // Only logs the problem; the centralizedLogger category below is still added.
            logger.error("Unable to find existing configuration for log4j");
        }

        // Add the new category
        Category dbLogCat = getOrCreateCategory(parent, "centralizedLogger", false);
        // centralizedLogger starts disabled, with a batch size of 1000 and a delay of 15 seconds.
        createRadioProperty(dbLogCat, "enabled", false);
        createIntegerProperty(dbLogCat, "maxBatchSize", 1000);
        createIntegerProperty(dbLogCat, "maxDelayInSec", 15);
    }
	
	 /**
	  * Adds the learning version, sampling, abnormal-attribute and parameter-data settings to the
	  * given learning category; isLearningEnabled picks whether the existing version value is
	  * read.
	  */
	 private void addLearningConfigurations(Category parentCategory, boolean isLearningEnabled) throws ConfigurationElementException, AMSCheckedException
	    {
	        logger.debug("addLearningConfigurations() - isLearningEnabled: " + isLearningEnabled);

	        if(isLearningEnabled) {
	            // check version selected on the existing setup, if it is 1 then update SampleMethod to v1.
	            DropdownProperty versionDropdownProperty= (DropdownProperty)createDropDownProperty(parentCategory, "version", "2", "1", "2");
	            logger.debug("addLearningConfigurations() - version selected on base setup: " + versionDropdownProperty.getValue());
	            // Only version "1" forces SampleMethod to v1. When learning is on and version is
	            // "2", no SampleMethod property is added by this method.
	            if("1".equals(versionDropdownProperty.getValue())) {
	                logger.debug("addLearningConfigurations() - update SampleMethod to v1 as version is 1");
	                DropdownProperty sampleMethodDropdownProperty = (DropdownProperty)createDropDownProperty(parentCategory, "SampleMethod", "v1", "v1", "v2");
	                Set<ConfigurationValue> options = sampleMethodDropdownProperty.getValues();
	                for(ConfigurationValue opt : options) {
	                    // Every option is re-marked, so exactly the one whose value equals "v1"
	                    // (ignoring case) ends up selected. Example: options v1 and v2 become
	                    // selected=true and selected=false.
	                    opt.setSelected("v1".equalsIgnoreCase(opt.getString_value()));
	                }
	                // The change to the selected flags is written back with update so the v1
	                // choice is stored.
	                ConfigurationManager.getInstance().update(sampleMethodDropdownProperty);
	            }
	        } else {
	            // When learning is off, both dropdowns are added with "2" and "v2" as defaults.
	            createDropDownProperty(parentCategory, "version", "2", "1", "2");
	            createDropDownProperty(parentCategory, "SampleMethod", "v2", "v1", "v2");
	        }
	        

	        PredictivityCalculator.AbnormalAttributeAction actions[] = PredictivityCalculator.AbnormalAttributeAction.values();
	        String actionStrs[] = new String[actions.length];
	        for (int idx = 0; idx < actions.length; idx++)
	        {
	            actionStrs[idx] = actions[idx].name();
	        }
	        // The default is the first AbnormalAttributeAction constant in declaration order, so
	        // reordering that enum changes the default.
	        createDropDownProperty(parentCategory, "excludeAbnormalAttribute", actionStrs[0], actionStrs);

	        createIntegerProperty(parentCategory, "autoAdjustPercentage", 0);
	        // The default is "None", with "All Values", "Binned Values" and "None" as the options.
	        createDropDownProperty(parentCategory, "saveOriginalValues", "None", "All Values", "Binned Values", "None");

	       
	        // Each named parameter is its own category with a single string "value" child;
	        // "Parameter" uses the true flag, like other repeated entries in this code.
	        Category paramDataCat = getOrCreateCategory(parentCategory, "Parameter Data", false);
	        Category threadCat = getOrCreateCategory(paramDataCat, "numberOfThreads", false);
	        createStringProperty(threadCat, "value", "10");
	        Category maxLogTimeCat = getOrCreateCategory(paramDataCat, "maxLogTimeSpanInMin", false);
	        createStringProperty(maxLogTimeCat, "value", "0");
	        Category maxRecordsCat = getOrCreateCategory(paramDataCat, "maxRecords", false);
	        createStringProperty(maxRecordsCat, "value", "0");
	        Category paramCat = getOrCreateCategory(paramDataCat, "Parameter", true);
	        createStringProperty(paramCat, "value", "");
	        
	    
	    }
	 
	 /**
	  * Adds a requireAuthentication radio to each profile category under patternStateETL; a null
	  * parent returns with no changes.
	  */
	 private void addPatternStateETLConfigurations(Category parentCategory) throws ConfigurationElementException
	        {
	            if(parentCategory == null) {
	                return;
	            }
	            List<Category> etlConfigs = parentCategory.getAllChildCategories();
	            for(Category configCat : etlConfigs) {
	                logger.debug("Adding requireAuthentication under pattern state ETL profile " + configCat.getName());
	                // Uses the radio helper overload with a default of "Yes" and the options "Yes"
	                // and "No".
	                createRadioProperty(configCat, "requireAuthentication", "Yes", "Yes", "No");
	            }
	        }
	    
	    
	    /**
	     * Shared by the built-in and external learning categories; the only change is removing
	     * enableObservationModeOnly.
	     */
	    private void removeLearningConfigurations(Category parentCategory) throws ConfigurationElementException, AMSCheckedException
	    {    
                removeRadioProperty(parentCategory, "enableObservationModeOnly");         
	    }
	    
	   //Check if learning is enabled 
	    private final boolean isLearningEnabled(Category parent, String name) throws ConfigurationElementException {
	        // Reports learning as enabled when the named dropdown exists and its current value is
	        // not null, not blank and not "NoLearning" (ignoring case). Example: "NoLearning" or a
	        // missing entry gives false.
	        boolean isLearningEnabled = false;  
	
	        Map<String, ConfigurationElement> children = parent.getChildMap();
	        String defaultString = ""; 
	        if (children.containsKey(name)) {
	            // The entry is assumed to be a DropdownProperty; any other type would throw
	            // ClassCastException.
	            DropdownProperty dropdownProperty = (DropdownProperty)children.get(name); 
	            // The log shows the default string, but the decision below uses the current value.
	            logger.debug("Dropdown dropdownProperty DefaultString: " + dropdownProperty.getDefaultString()); 
	            defaultString = dropdownProperty.getValue(); 
	            
	            // Values are trimmed before the checks, so "  nolearning " is also treated as
	            // learning disabled.
	            if (defaultString != null && !defaultString.trim().equals("") && !defaultString.trim().equalsIgnoreCase("NoLearning")) 
	            {
	                isLearningEnabled = true; 
	            }
	        }
	        
	        return isLearningEnabled;
	    }

}
