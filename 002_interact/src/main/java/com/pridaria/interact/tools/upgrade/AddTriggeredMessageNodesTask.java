/*
 * Adds the triggeredMessage category under Affinium|Interact, with its top-level settings and four
 * subtrees built in order: offer selection, dispatchers, gateways and channels. Each builder
 * creates categories through the inherited getOrCreateCategory. The private createTemplate gives
 * the dispatcher, gateway and channels entries the same className, classPath and parameter map
 * trio.
 */
package com.pridaria.interact.tools.upgrade;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.Property;
import com.unica.manager.exceptions.AMSCheckedException;
import com.unica.manager.exceptions.ConfigurationElementException;

public class AddTriggeredMessageNodesTask extends BaseConfigurationTask {

	/**
	 * adds triggeredMessage node under Interact category
	 */
	protected void addConfiguration()
	throws ConfigurationElementException, AMSCheckedException {

		IConfigurationManager configurationManager = ConfigurationManager.getInstance();

		// Interact category
		ConfigurationElement configElement = configurationManager.getElementHierarchyByPath("Affinium|Interact");

		// Add triggeredMessage category + top level properties
		Category tmCat = getOrCreateCategory(configElement, "triggeredMessage", false);
		createIntegerProperty(tmCat, "backendProcessIntervalMin", 0);
		// processingMode defaults to Default, among Synchronous, Asynchronous and Default, and is
		// hidden. waitForFlowchart likewise starts at OptionalWait.
		Property propProcessingMode = createDropDownProperty(tmCat, "processingMode", "Default", "Synchronous", "Asynchronous", "Default");
		propProcessingMode.setHidden(true);
		createRadioProperty(tmCat, "autoLogContactAfterDelivery", false);
		createDropDownProperty(tmCat, "waitForFlowchart", "OptionalWait", "DoNotWait", "OptionalWait", "MandatoryWait");
		
		addOfferSelectionCategory(tmCat);
		addDispatchersCategory(tmCat);
		addGatewaysCategory(tmCat);
		addChannelsCategory(tmCat);
	}

	private void addOfferSelectionCategory(Category parentCat) throws ConfigurationElementException {
		Category offerSelCat = getOrCreateCategory(parentCat, "offerSelection", false);
		createIntegerProperty(offerSelCat, "maxCandidateOffers", 3);
		// defaultCellCode is created on the offerSelection category.
		createStringProperty(offerSelCat, "defaultCellCode", "");
	}

	private void addDispatchersCategory(Category parentCat) throws ConfigurationElementException {
		Category dispatchersCat = getOrCreateCategory(parentCat, "dispatchers", false);
		createIntegerProperty(dispatchersCat, "dispatchingThreads", 0);
		// createIntegerProperty returns the Property, so setHidden can be chained. The cleanup and
		// wait settings (0 and 30 seconds) are hidden, while dispatchingThreads stays visible.
		createIntegerProperty(dispatchersCat, "dispatcherCleanupInSecs", 0).setHidden(true);
		createIntegerProperty(dispatchersCat, "maxWaitForDispatchInSecs", 30).setHidden(true);
		createParameterMapCategory(dispatchersCat);
		
		// dispatcher template
		Category dispatchTemplateCat = getOrCreateCategory(dispatchersCat, "dispatcher", true);
		// The dispatcher template defaults to InMemoryQueue and leaves className empty.
		createDropDownProperty(dispatchTemplateCat, "type", "InMemoryQueue", "InMemoryQueue", "IBM MQ", "JMSQueue", "Custom");
		createTemplate(dispatchTemplateCat, "");
	}

	private void addGatewaysCategory(Category parentCat) throws ConfigurationElementException {
		Category gatewaysCat = getOrCreateCategory(parentCat, "gateways", false);

		// InteractLog gateway 
		Category logCat = getOrCreateCategory(gatewaysCat, "InteractLog", false);
		// InteractLog is a fixed gateway, not a template, and it is the only entry here given a
		// concrete className, the console gateway.
		createTemplate(logCat, "com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.ConsoleGateway");
		
		// gateway template
		Category gatewayCat = getOrCreateCategory(gatewaysCat, "gateway", true);
		createTemplate(gatewayCat, "");
	}
	
	private void addChannelsCategory(Category parentCat) throws ConfigurationElementException {
		Category channelsCat = getOrCreateCategory(parentCat, "channels", false);
		createDropDownProperty(channelsCat, "type", "Default", "Default", "Custom");
		// The channels category itself carries type, className, classPath and a parameter map,
		// separate from the per-channel template below it.
		createTemplate(channelsCat, "");

		Category channelCat = getOrCreateCategory(channelsCat, "channel", true);
		// handler is a template nested inside the channel template.
		Category handlerCat = getOrCreateCategory(channelCat, "handler", true);
		// dispatcher and gateway start as the placeholder text [change me]. mode picks Failover or
		// Addon, and priority starts at 100.
		createStringProperty(handlerCat, "dispatcher", "[change me]");
		createStringProperty(handlerCat, "gateway", "[change me]");
		createDropDownProperty(handlerCat, "mode", "Failover", "Failover", "Addon");
		createIntegerProperty(handlerCat, "priority", 100);
	}
	
	/**
	 * This has the same body as the copy in AddActivityOrchestratorNodesTask, but each class uses
	 * its own.
	 */
	private void createTemplate(Category dispatchTemplateCat, String className) throws ConfigurationElementException {
		createStringProperty(dispatchTemplateCat, "className", className);		
		createStringProperty(dispatchTemplateCat, "classPath", "");		
		createParameterMapCategory(dispatchTemplateCat);
	}
}
