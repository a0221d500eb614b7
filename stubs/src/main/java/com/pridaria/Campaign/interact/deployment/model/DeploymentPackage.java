// Stand-in for the design-time product's deployment model (not in this tree): what one deployment sends to the runtime, gzipped and Java-serialized.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** One interactive channel with its offers, cells and campaigns, plus the global data when the sender includes it. */
public class DeploymentPackage implements Serializable {

	private static final long serialVersionUID = 1L;

	private long deploymentId;
	private int versionNumber;
	private DepInteractChannel interactChannel;
	private IGlobalData globalData;
	private DepDetectConfig detectConfig;
	private Map<Long, DepCampaign> campaigns = new LinkedHashMap<Long, DepCampaign>();
	private Collection<DepOffer> offers = new ArrayList<DepOffer>();
	private Collection<DepTargetCell> targetCells = new ArrayList<DepTargetCell>();
	private Map<String, DepTargetCell> defaultOffersDefaultCells = new LinkedHashMap<String, DepTargetCell>();
	private Map<String, DepTargetCell> scoreOverrideDefaultCells = new LinkedHashMap<String, DepTargetCell>();
	private Map<String, DepTargetCell> offersBySQLDefaultCells = new LinkedHashMap<String, DepTargetCell>();

	public long getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(long deploymentId) {
		this.deploymentId = deploymentId;
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	public DepInteractChannel getInteractChannel() {
		return interactChannel;
	}

	public void setInteractChannel(DepInteractChannel interactChannel) {
		this.interactChannel = interactChannel;
	}

	public IGlobalData getGlobalData() {
		return globalData;
	}

	public void setGlobalData(IGlobalData globalData) {
		this.globalData = globalData;
	}

	public DepDetectConfig getDetectConfig() {
		return detectConfig;
	}

	public Map<Long, DepCampaign> getCampaigns() {
		return campaigns;
	}

	public Collection<DepOffer> getOffers() {
		return offers;
	}

	public Collection<DepTargetCell> getTargetCells() {
		return targetCells;
	}

	public Map<String, DepTargetCell> getDefaultOffersDefaultCells() {
		return defaultOffersDefaultCells;
	}

	public Map<String, DepTargetCell> getScoreOverrideDefaultCells() {
		return scoreOverrideDefaultCells;
	}

	public Map<String, DepTargetCell> getOffersBySQLDefaultCells() {
		return offersBySQLDefaultCells;
	}

	@Override
	public String toString() {
		return "DeploymentPackage[id=" + deploymentId + ", version=" + versionNumber + ", ic=" + interactChannel + "]";
	}
}
