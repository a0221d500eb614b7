/*
 * Walks a deployment package from its interact channel through each category and its events. Every
 * event pattern becomes an EventPatternEntityETL, and every event a pattern references becomes an
 * EventEntityETL. All of them go into the shared EntityRegistryETL keyed by id, so repeated
 * patterns and events are found and reused across categories and across calls until the registry
 * is initialized again. Events in a category that are not patterns are skipped unless some pattern
 * references them.
 */
package com.pridaria.interact.evpatetl.datamodel;

import com.pridaria.Campaign.interact.deployment.model.DepCategory;
import com.pridaria.Campaign.interact.deployment.model.DepEvent;
import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternItem;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Builds deployment data model objects using data read from deployment tables.
 */
public final class EvPatDataModelBuilder {
	protected static final Logger logger = Logger.getLogger(EvPatDataModelBuilder.class);
			
	public static final EvPatDataModelBuilder instance = new EvPatDataModelBuilder();
	
	/**
	 * Read DeploymentPackage from Deployment table into memory.
	 * @param depPkg
	 */
	public void readDeploymentPackage(DeploymentPackage depPkg) {
		logger.debug("readDeploymentPackage");
		if (depPkg == null) return;

		DepInteractChannel depIC = depPkg.getInteractChannel();
		
		for (Iterator<DepCategory> it = depIC.getCategories().iterator(); it.hasNext();) {
			DepCategory depCat = it.next();
			readDeploymentCategory(depCat, depIC);
			
		}
		
		
	}
	
	/**
	 * Read Deployment category into memory
	 * @param depCat
	 * @param depIC
	 */
	private void readDeploymentCategory(DepCategory depCat, DepInteractChannel depIC
			) {
		// One details object per category is shared by every entity first created while reading
		// that category.
		BasicIDEntityDetailsETL entDetails = new BasicIDEntityDetailsETL(
				depIC.getName(),
				depIC.getId(),
				depCat.getName(),
				depCat.getId());
		logger.debug("readDeploymentCategory:" + depCat.getId());
		for(Iterator<DepEvent> iter = depCat.getEvents().iterator(); iter.hasNext();) {
			DepEvent depEvent = iter.next();
			if(depEvent instanceof DepEventPattern) {
				readDeploymentEventPattern((DepEventPattern) depEvent, entDetails);
			}
		}
		
	}
	
	/**
	 * Read Deployment event pattern from Deployment table into memory
	 * @param depEventPattern
	 */
	private void readDeploymentEventPattern(DepEventPattern depEventPattern, BasicIDEntityDetailsETL entDetails) {
		logger.debug("readDeploymentEventPattern:" + depEventPattern.getId());
		long evPtId = depEventPattern.getId();

		EntityETL entity = EntityRegistryETL.instance.getEntityById(evPtId);
		// A pattern already registered, for example one seen in an earlier category, is not read
		// again, so it keeps its first category details and items.
		if (entity != null) {
			return;
		}

		EventPatternEntityETL evPatETL = new EventPatternEntityETL(depEventPattern.getName(), evPtId, entDetails);
		evPatETL.setPatternType(depEventPattern.getPatternType());
		evPatETL.setCountWeight(depEventPattern.getMatchTotal());
		EntityRegistryETL.instance.registerEntity(evPtId, evPatETL);
		
		for (Iterator<DepEventPatternItem> it = depEventPattern.getPatternItems().iterator(); it.hasNext();) {
			DepEventPatternItem depEvPtItem = it.next();
			DepEvent depEvent = depEvPtItem.getItemEvent();
			EventEntityETL evETL = null;
	
			entity = EntityRegistryETL.instance.getEntityById(depEvent.getId());
			// Reusing a registered event means an event referenced from two categories carries the
			// details of the category where it was first met.
			if (entity != null && entity instanceof EventEntityETL) {
				evETL = (EventEntityETL)entity;
			}
			else {
				evETL = new EventEntityETL(depEvent.getName(), depEvent.getId(), entDetails);
				
				EntityRegistryETL.instance.registerEntity(depEvent.getId(), evETL);
			}
			
			logger.debug("Found EventPattern id: " + evETL.id + "name: " + evETL.name);
			
			// Items are kept in the pattern's set, ordered by event id, together with the item
			// value from the deployment.
			evPatETL.addEventPatternItem(new EventPatternItemETL(evETL, depEvPtItem.getItemValue()));
		}
		
	}


}
