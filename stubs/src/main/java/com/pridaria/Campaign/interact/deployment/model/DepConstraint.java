// Stand-in for the design-time product's deployment model (not in this tree): an offer constraint.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.Date;

/** Caps how often offers under it are served, in total and per distribution interval, within its time window. */
public class DepConstraint implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private DepInteractChannel interactChannel;
	private Date startTime;
	private Date endTime;
	private int distInterval;
	private Integer maxOffers;
	private Integer maxPerInterval;
	private Date updateDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DepInteractChannel getInteractChannel() {
		return interactChannel;
	}

	public void setInteractChannel(DepInteractChannel interactChannel) {
		this.interactChannel = interactChannel;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public int getDistInterval() {
		return distInterval;
	}

	public void setDistInterval(int distInterval) {
		this.distInterval = distInterval;
	}

	public Integer getMaxOffers() {
		return maxOffers;
	}

	public void setMaxOffers(Integer maxOffers) {
		this.maxOffers = maxOffers;
	}

	public Integer getMaxPerInterval() {
		return maxPerInterval;
	}

	public void setMaxPerInterval(Integer maxPerInterval) {
		this.maxPerInterval = maxPerInterval;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	@Override
	public String toString() {
		return "Constraint[id=" + id + ", name=" + name + ", maxOffers=" + maxOffers + ", maxPerInterval=" + maxPerInterval + "]";
	}
}
