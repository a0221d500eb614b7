// Stand-in for the design-time product's deployment model (not in this tree): an event pattern.
package com.pridaria.Campaign.interact.deployment.model;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/** An event pattern: an event that fires when its items have been seen often enough within its time limits. */
public class DepEventPattern extends DepEvent {

	private static final long serialVersionUID = 1L;

	private int patternType;
	private boolean enabled;
	private boolean async;
	private int matchTotal;
	private long resetDuration;
	private long timeDuration;
	private Date startDate;
	private Date endDate;
	private String remoteID;
	private boolean detectPattern;
	private Set<DepEventPatternItem> patternItems = new LinkedHashSet<DepEventPatternItem>();
	private Set<DepEventPatternReset> patternResets = new LinkedHashSet<DepEventPatternReset>();

	public DepEventPattern(DepCategory category) {
		super(category);
	}

	public int getPatternType() {
		return patternType;
	}

	public void setPatternType(int patternType) {
		this.patternType = patternType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public int getMatchTotal() {
		return matchTotal;
	}

	public void setMatchTotal(int matchTotal) {
		this.matchTotal = matchTotal;
	}

	public long getResetDuration() {
		return resetDuration;
	}

	public void setResetDuration(long resetDuration) {
		this.resetDuration = resetDuration;
	}

	public long getTimeDuration() {
		return timeDuration;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getRemoteID() {
		return remoteID;
	}

	public boolean isDetectPattern() {
		return detectPattern;
	}

	public Set<DepEventPatternItem> getPatternItems() {
		return patternItems;
	}

	public void setPatternItems(Set<DepEventPatternItem> patternItems) {
		this.patternItems = patternItems;
	}

	public Set<DepEventPatternReset> getPatternResets() {
		return patternResets;
	}

	public void addPatternItem(DepEventPatternItem item) {
		patternItems.add(item);
	}

	@Override
	public String toString() {
		return "EventPattern[id=" + getId() + ", name=" + getName() + ", type=" + patternType + ", items=" + patternItems.size() + "]";
	}
}
