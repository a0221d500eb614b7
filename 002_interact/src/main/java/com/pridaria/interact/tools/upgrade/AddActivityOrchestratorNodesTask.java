/*
 * Extends the Interact configuration tree with an activityOrchestrator category that holds a
 * receivers branch and a gateways branch. addConfiguration looks up Affinium|Interact through the
 * ConfigurationManager singleton and passes the new category to the two private builders in turn.
 * Each builder works through the inherited getOrCreateCategory and create*Property helpers.
 * createTemplate adds the className, classPath and parameter map trio that receivers and gateways
 * share.
 */
package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.exceptions.AMSCheckedException;
import com.unica.manager.exceptions.ConfigurationElementException;

public class AddActivityOrchestratorNodesTask extends BaseConfigurationTask {

    /**
     * adds Interact|activityOrchestrator node under Interact category
     */
    protected void addConfiguration()
            throws ConfigurationElementException, AMSCheckedException {

        IConfigurationManager configurationManager = ConfigurationManager.getInstance();

        // Interact category
        ConfigurationElement configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact");

        // Add activityOrchestrator category
        Category tmCat = getOrCreateCategory(configElement, "activityOrchestrator", false);
        addReceiversCategory(tmCat);
        addGatewaysCategory(tmCat);
    }

    private void addReceiversCategory(Category parentCat) throws ConfigurationElementException {
        Category receiversCat = getOrCreateCategory(parentCat, "receivers", false);

        // receiver template
        Category receiverTemplateCat = getOrCreateCategory(receiversCat, "receiver", true);
        // The drop-down offers IBM MQ and Custom, and the argument after the name repeats IBM MQ
        // from that list.
        createDropDownProperty(receiverTemplateCat, "type", "IBM MQ", "IBM MQ", "Custom");
        createRadioProperty(receiverTemplateCat, "enabled", true);
        // Receivers get an empty className here, so no concrete class is preset on the template.
        createTemplate(receiverTemplateCat, "");
    }

    private void addGatewaysCategory(Category parentCat) throws ConfigurationElementException {
        Category gatewaysCat = getOrCreateCategory(parentCat, "gateways", false);

        // gateway template
        Category gatewayCat = getOrCreateCategory(gatewaysCat, "gateway", true);
        createTemplate(gatewayCat, "");

        // event mapping sub-templates
        Category evtMappingsCat = getOrCreateCategory(gatewayCat, "eventMappings", false);
        Category evtMappingCat = getOrCreateCategory(evtMappingsCat, "eventMapping", true);

        createStringProperty(evtMappingCat, "messageEventID", "");
        createStringProperty(evtMappingCat, "interactEventName", "");
        // Parameter mappings are attached twice: inside each eventMapping template, and below,
        // directly on the gateway template.
        addEventParameterMapping(evtMappingCat);

        addEventParameterMapping(gatewayCat);
    }

    /**
     * Builds a parameterMappings container with a parameterMapping template under whatever
     * category is passed in. Each mapping pairs a messageField with an interactField, a type of
     * string, numeric or datetime (default string), a date pattern and an isExpression flag that
     * starts false.
     */
    private void addEventParameterMapping(Category parentCat) throws ConfigurationElementException {
        Category paramMappingsCat = getOrCreateCategory(parentCat, "parameterMappings", false);
        Category paramMappingCat = getOrCreateCategory(paramMappingsCat, "parameterMapping", true);
        createStringProperty(paramMappingCat, "messageField", "");
        createStringProperty(paramMappingCat, "interactField", "");
        createDropDownProperty(paramMappingCat, "type", "string", "string", "numeric", "datetime");
        // The format default uses SimpleDateFormat-style letters, where "HH" is the 24-hour clock,
        // for example 01/31/2020 14:05:09.
        createStringProperty(paramMappingCat, "datetimeFormat", "MM/dd/yyyy HH:mm:ss");
        createRadioProperty(paramMappingCat, "isExpression", false);
    }

    /**
     * This copy is private to this class. AddTriggeredMessageNodesTask keeps its own copy with the
     * same body, so a change here does not reach that class.
     */
    private void createTemplate(Category dispatchTemplateCat, String className) throws ConfigurationElementException {
        createStringProperty(dispatchTemplateCat, "className", className);
        createStringProperty(dispatchTemplateCat, "classPath", "");
        createParameterMapCategory(dispatchTemplateCat);
    }

}
