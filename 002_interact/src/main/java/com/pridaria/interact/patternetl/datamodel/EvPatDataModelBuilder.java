package com.pridaria.interact.patternetl.datamodel;

import com.pridaria.Campaign.interact.deployment.model.DepCategory;
import com.pridaria.Campaign.interact.deployment.model.DepEvent;
import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternItem;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.util.DateUtil;

import java.util.Date;
import java.util.Iterator;

/**
 * 
 * 
 *         This class holds an in-memory model of the patterns definitions and
 *         their items based on the deployment information.
 * 
 */

public class EvPatDataModelBuilder {

	protected static final InteractLogger logger = InteractLogger
			.getLogger(EvPatDataModelBuilder.class);

	/**
	 * Reads the patterns of the deployment package into the registry.
	 * 
	 * @return the IC id of the package, or -1 if there is no package
	 */
	public static long readDeploymentPackage(DeploymentPackage depPkg,
			EntityRegistry registry, long UpdateTime, IConfiguration config) {
		logger.debug("readDeploymentPackage");

		// A null package is reported as -1, the same value getICIdFromEntityID uses for not found.
		if (depPkg == null)
			return -1;
		// Only one IC per deployment package, so no iteration required.
		DepInteractChannel depIC = depPkg.getInteractChannel();
		for (DepCategory depCat : depIC.getCategories()) {
			readDeploymentCategory(depCat, depIC, registry, UpdateTime, config);
		}
		return depIC.getId();
	}

	private static void readDeploymentCategory(DepCategory depCat,
			DepInteractChannel depIC, EntityRegistry registry, long UpdateTime, IConfiguration config) {
		// One details object is shared by every pattern and event in this category.
		BasicIDEntityDetails entDetails = new BasicIDEntityDetails(
				depIC.getName(), depIC.getId(), depCat.getName(),
				depCat.getId(), UpdateTime);
		logger.debug("readDeploymentCategory:" + depCat.getId());
		Iterator<DepEvent> iter = depCat.getEvents().iterator();
		for (DepEvent depEvent; iter.hasNext();) {
			depEvent = iter.next();
			// Ignore the events
			if (depEvent instanceof DepEventPattern) {
				readDeploymentEventPattern((DepEventPattern) depEvent,
						entDetails, registry, config);
			}
		}
	}

	private static void readDeploymentEventPattern(
			DepEventPattern depEventPattern, BasicIDEntityDetails entDetails,
			EntityRegistry registry, IConfiguration config) {
		logger.debug("readDeploymentEventPattern:" + depEventPattern.getId());
		// Detect patterns are skipped only when advanced pattern processing is on; with a null
		// config they are read like any other pattern.
		if (config != null && config.processAdvancedPatterns()
				&& depEventPattern.isDetectPattern()) {
			logger.debug("Ignoring Detect pattern :" + depEventPattern.getId());
			return;
		}
		long evPtId = depEventPattern.getId();

		// Test if this entity id already exists in the registry
		Entity entity = registry.getEntityById(entDetails.ICId, evPtId);
		// First registration wins, so a pattern repeated in a later category keeps its first
		// category details.
		if (entity != null) {
			// already there
			return;
		}

		EventPatternEntity evPatETL = new EventPatternEntity(
				depEventPattern.getName(), evPtId, entDetails);
		evPatETL.setPatternType(depEventPattern.getPatternType());
		evPatETL.setCountWeight(depEventPattern.getMatchTotal());
		Date startDate = depEventPattern.getStartDate();
		// A missing start or end date is stored as -1.
		evPatETL.setStartTime(startDate != null ? DateUtil
				.formatTimestamp(startDate) : -1);
		Date endDate = depEventPattern.getEndDate();
		evPatETL.setEndTime(endDate != null ? DateUtil
				.formatTimestamp(endDate) : -1);
		evPatETL.setEnabled(depEventPattern.isEnabled());
		evPatETL.setResetDuration(depEventPattern.getResetDuration());
		registry.registerEntity(evPtId, evPatETL);
		// Add all the the event pattern items.
		for (Iterator<DepEventPatternItem> it = depEventPattern
				.getPatternItems().iterator(); it.hasNext();) {
			DepEventPatternItem depEvPtItem = it.next();
			DepEvent depEvent = depEvPtItem.getItemEvent();
			// Create an event pattern Item in the pattern object
			EventEntity evETL = null;
			// See if there is an event by this id
			entity = registry.getEntityById(entDetails.ICId, depEvent.getId());
			// Reuses an event already registered for this IC so all patterns share one
			// EventEntity; an id held by a pattern instead gets replaced by a new event entity.
			if (entity != null && entity instanceof EventEntity) {
				evETL = (EventEntity) entity;
			} else {
				evETL = new EventEntity(depEvent.getName(), depEvent.getId(),
						entDetails);
				registry.registerEntity(depEvent.getId(), evETL);
			}
			logger.debug("Found EventPattern id: " + evETL.id + "name: "
					+ evETL.name);
			evPatETL.addEventPatternItem(new EventPatternItemETL(evETL,
					depEvPtItem.getItemValue()));
		}
	}

}
