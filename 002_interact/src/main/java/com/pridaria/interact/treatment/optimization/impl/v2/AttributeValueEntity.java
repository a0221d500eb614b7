/*
 * Holds the learning statistics for one attribute value: two weighted averages plus accept and
 * present counts. Each count is split into a fixed initial part set by the constructor and an
 * atomic delta that merge and the add methods grow, and the count getters return their sum. The
 * created and updated flags record whether the entity is new or changed since the last postSave
 * call.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import java.util.concurrent.atomic.AtomicLong;

/**
 * class to define attribute value options
 */
public class AttributeValueEntity {
	private boolean created = false;
	private boolean updated = false;
	private Object value;
	private double acceptRWA; // recently weight average over accepted count
	private double rejectRWA; // recently weight average over rejected count
	private final long initAcceptCount;
	private final long initPresentCount;
	private final AtomicLong deltaAcceptCount;
	private final AtomicLong deltaPresentCount;
	private long startTime;
	
	public AttributeValueEntity(Object value) {
		this(value, 0, 0);
		this.value = value;
	}
	
	/**
	 * Counts given here go into the deltas, not the initial parts, and the entity is marked
	 * created; the one-argument constructor uses this with zero counts.
	 */
	public AttributeValueEntity(Object value, long acceptCount, long presentCount) {
		this.created = true;
		this.value = value;
		this.initAcceptCount = 0;
		this.initPresentCount = 0;
		this.deltaAcceptCount = new AtomicLong(acceptCount);
		this.deltaPresentCount = new AtomicLong(presentCount);
	}

	/**
	 * For already stored state: counts go into the initial parts, deltas start at zero and created
	 * stays false, so the entity is neither new nor updated.
	 */
	public AttributeValueEntity(Object value, double acceptRWA, double rejectRWA, long acceptCount, long presentCount) {
		this.value = value;
		this.acceptRWA = acceptRWA;
		this.rejectRWA = rejectRWA;
		this.initAcceptCount = acceptCount;
		this.initPresentCount = presentCount;
		this.deltaAcceptCount = new AtomicLong(0);
		this.deltaPresentCount = new AtomicLong(0);
	}
	
	public AttributeValueEntity(Object value, double acceptRWA, double rejectRWA, long acceptCount, long presentCount, long startTime) {
		this.value = value;
		this.acceptRWA = acceptRWA;
		this.rejectRWA = rejectRWA;
		this.initAcceptCount = acceptCount;
		this.initPresentCount = presentCount;
		this.deltaAcceptCount = new AtomicLong(0);
		this.deltaPresentCount = new AtomicLong(0);
		this.startTime = startTime;
	}

	
	/**
	 * Adds the other entity's total counts, initial plus delta, to this entity's deltas; merging
	 * an entity into itself is skipped, since that would double its counts.
	 */
	public void merge(AttributeValueEntity delta) {
		if (delta != this) {
			this.updated = true;
			this.deltaAcceptCount.addAndGet(delta.getAcceptCount());
			this.deltaPresentCount.addAndGet(delta.getPresentCount());
		}
	}
	
	public boolean isNew() {
		return this.created;
	}
	
	public boolean isUpdated() {
		return this.updated;
	}
	
	public boolean isValid() {
		long acceptCount = this.initAcceptCount + this.deltaAcceptCount.get();
		long presentCount = this.initPresentCount + this.deltaPresentCount.get();
		// For example initial accept 5 and present 10 with deltas 2 and 3 give totals 7 and 13,
		// which is valid; an accept total above the present total or below zero is not.
		return acceptCount >= 0 && acceptCount <= presentCount;
	}

	public double getAcceptRWA() {
		return acceptRWA;
	}

	public double getRejectRWA() {
		return rejectRWA;
	}

	public long getAcceptCount() {
		return this.deltaAcceptCount.longValue()+this.initAcceptCount;
	}

	public long getPresentCount() {
		return this.deltaPresentCount.longValue()+this.initPresentCount;
	}
	
	/**
	 * Stays 0 unless the six-argument constructor set it.
	 */
	public long getStartTime() {
		return startTime;
	}
	
	public Object getValue() {
		return value;
	}

	public void addAcceptCount(long acceptCount) {
		this.updated = true;
		this.deltaAcceptCount.addAndGet(acceptCount);
	}

	public void addPresentCount(long presentCount) {
		this.updated = true;
		this.deltaPresentCount.addAndGet(presentCount);
	}
	
	public long getDeltaRejectCount() {
		// Uses the deltas only: with delta present 3 and delta accept 2 it returns 1.
		return this.deltaPresentCount.longValue() - this.deltaAcceptCount.longValue();
	}
	
	public long getDeltaAcceptCount() {
		return this.deltaAcceptCount.longValue();
	}

	public void setAcceptRWA(double acceptRWA) {
		this.updated = true;
		this.acceptRWA = acceptRWA;
	}

	public void setRejectRWA(double rejectRWA) {
		this.updated = true;
		this.rejectRWA = rejectRWA;
	}
	
	/**
	 * Clears both flags, so the entity reads as neither new nor updated until it changes again.
	 */
	public void postSave() {
		this.created = false;
		this.updated = false;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the value; an entity whose value is null equals nothing.
		if(obj == null || value == null) return false;
		if (obj instanceof AttributeValueEntity) {
			AttributeValueEntity other = (AttributeValueEntity)obj;
			return this.value.equals(other.value);
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nAttribute Value");
		sb.append("[name="+value+"],");
		sb.append("acceptRWA["+acceptRWA+"],");
		sb.append("rejectRWA["+rejectRWA+"],");
		sb.append("acceptCount["+getAcceptCount()+"],");
		sb.append("rejectCount["+(getPresentCount()-getAcceptCount())+"],");
		sb.append("presentCount["+getPresentCount()+"]\n");
		
		return sb.toString();
	}
}
