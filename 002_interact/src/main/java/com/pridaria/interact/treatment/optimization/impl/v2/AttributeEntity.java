/*
 * Holds one attribute and its per-value learning entities, keyed by the value itself in a
 * concurrent map. Values are added or merged through addAtttributeValue, and changeValue folds
 * several values into one through the same path. calculateRWA then derives each value's accept and
 * reject weights from the per-value counts and deltas. The attribute-level atomic counters and
 * predictability are kept apart from those per-value figures and are not read by calculateRWA.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class AttributeEntity {
	private final String attributeName;
	/**
	 * Key is the attribute value object; at most one entity is kept per key.
	 */
	private ConcurrentMap<Object, AttributeValueEntity> attributeValues;
	private final AtomicLong presentCount;
	private final AtomicLong acceptCount;
	private int predictability;
	private long startTime;
	
	private static final InteractLogger _logger = InteractLogger.getLogger(AttributeEntity.class);

	
	public AttributeEntity(String attributeName) {
		super();
		this.attributeName = attributeName;
		this.attributeValues = new ConcurrentHashMap<>();
		this.presentCount = new AtomicLong(0);
		this.acceptCount = new AtomicLong(0);
	}

	public String getAttributeName()
	{
		return this.attributeName;
	}
	
	/**
	 * Null values are dropped. The entity that putAndGetFromConcurrentMap hands back for this
	 * value is then merged with the given one, so repeated adds of one value fold into a single
	 * entry.
	 */
	public void addAtttributeValue(AttributeValueEntity valueEntity){
		Object attrValue = valueEntity.getValue();
		if(attrValue != null){
			AttributeValueEntity existingValue = MiscellaneousUtils.putAndGetFromConcurrentMap(
					this.attributeValues,attrValue,valueEntity);
			existingValue.merge(valueEntity);
		}
		
	}
	
	public AttributeValueEntity getAttributeValue(Object key){
		return key == null?null:this.attributeValues.get(key);
	}
	
	/**
	 * Builds a new list on each call, so callers may change it without touching the map.
	 */
	public List<AttributeValueEntity> getAttributeValues(){
		List<AttributeValueEntity> list = new ArrayList<AttributeValueEntity>();
		for(Map.Entry<Object, AttributeValueEntity> e : this.attributeValues.entrySet()){
			list.add(e.getValue());
		}
		return list;
	}
	
	/**
	 * Change the attribute value of this attribute from given values to toValue.
	 * 
	 * @param fromValues:  the list of attribute values
	 * @param toValue: the value to be changed to
	 */
	public void changeValue(final Set<Object> fromValues, final Object toValue) {

		// Null or empty input leaves the map as it is.
		if ((fromValues == null) || (fromValues.size() == 0)) {
			return;
		}

		for (final Object val : fromValues) {
			if (val != null) {
				// Values equal to toValue are skipped, so an entry is never removed and then
				// re-added onto itself.
				if (!MiscellaneousUtils.isEqual(val, toValue)) {
					final AttributeValueEntity fromEntity = this.attributeValues.remove(val);
					if (fromEntity != null) {
						// The moved counts go through addAtttributeValue, so if toValue already
						// has an entry, the counts are merged into it.
						this.addAtttributeValue(new AttributeValueEntity(toValue, fromEntity.getAcceptCount(), fromEntity.getPresentCount()));
					}
				}
			}
		}

	}
	
	

	public long getPresentCount() {
		return this.presentCount.get();
	}

	public void addPresentCount(final long presentCount) {
		this.presentCount.addAndGet(presentCount);
	}

	public long getAcceptCount() {
		return this.acceptCount.get();
	}

	public void addAcceptCount(final long acceptCount) {
		this.acceptCount.addAndGet(acceptCount);
		
	}

	
	public int getPredictability() {
		return predictability;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setPredictability(int predictability) {
		this.predictability = predictability;
	}

	public void calculateRWA(final double recencyWeight, long recencyPeriodInMS) {
		long attrPresentCount = 0;
		long attrDeltaAcceptCount = 0;
		long attrAcceptCount = 0;
		long attrDeltaRejectCount = 0;
		long attrRejectCount = 0;

		// First pass sums, over all values, the totals that the second pass divides by. Rejects
		// are present minus accepted.
		for (final AttributeValueEntity value : this.attributeValues.values()) {
			attrDeltaAcceptCount += value.getDeltaAcceptCount();
			attrAcceptCount += value.getAcceptCount();
			attrDeltaRejectCount += value.getDeltaRejectCount();
			attrRejectCount += value.getPresentCount() - value.getAcceptCount();
			attrPresentCount += value.getPresentCount();
		}
		// With no presents at all, every value keeps its previous weights.
		if (attrPresentCount == 0) {
			return;
		}

		for (final AttributeValueEntity value : this.attributeValues.values()) {
			if (value.getDeltaAcceptCount() < 0) {
				_logger.error(" Attribute of " + this.attributeName + " has negative delta accept count.");
			}
			if (attrRejectCount < 0) {
				_logger.warn("Attribute of " + this.attributeName + " with attribute present count " + attrPresentCount
						+ " and attribute accept count " + attrAcceptCount + " shows abnormal/incorrect data. ");
			}

			final long startTime = value.getStartTime();
			final long currentTime = System.currentTimeMillis();

			double acceptRWA = 0, rejectRWA = 0;
			// Because && binds tighter than ||, a recency period of 0 takes this branch even when
			// startTime is 0. Otherwise a value must have a start time and be at least one period
			// old.
			if (startTime > 0 && Math.abs(currentTime - startTime) >= recencyPeriodInMS || recencyPeriodInMS == 0) {
				if (recencyWeight == 0.0d) {
					// With no recency weight, a value's weight is its share of the attribute's
					// totals. For example, 3 of 10 accepts gives 0.3. A zero divisor is replaced
					// by 1.
					acceptRWA = 1.0d * value.getAcceptCount() / (attrAcceptCount == 0 ? 1 : attrAcceptCount);
					rejectRWA = 1.0d * (value.getPresentCount() - value.getAcceptCount())
							/ (attrRejectCount == 0 ? 1 : attrRejectCount);
				} else {
					// Blends the previous weight with the value's share of the latest deltas. For
					// example, weight 0.2, previous 0.5 and 3 of 10 delta accepts give 0.8*0.5 +
					// 0.2*0.3 = 0.46.
					acceptRWA = 1.0d * (1 - recencyWeight) * value.getAcceptRWA() + recencyWeight
							* value.getDeltaAcceptCount() / (attrDeltaAcceptCount == 0 ? 1 : attrDeltaAcceptCount);
					rejectRWA = 1.0d * (1 - recencyWeight) * value.getRejectRWA() + recencyWeight
							* value.getDeltaRejectCount() / (attrDeltaRejectCount == 0 ? 1 : attrDeltaRejectCount);
				}

			}
			else {
				// consider this as a new attribute. Use the current acceptance
				// rate as the rwa
				acceptRWA = 1.0d * value.getAcceptCount() / (attrAcceptCount == 0 ? 1 : attrAcceptCount);
				rejectRWA = 1.0d * (value.getPresentCount() - value.getAcceptCount())
						/ (attrRejectCount == 0 ? 1 : attrRejectCount);
			}
			value.setAcceptRWA(acceptRWA);
			value.setRejectRWA(rejectRWA);

		}

	}

	/**
	 * Identity rests on the attribute name alone, which matches hashCode.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof AttributeEntity) {
			final AttributeEntity other = (AttributeEntity) obj;
			return this.attributeName.equals(other.attributeName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.attributeName == null) ? 0 : this.attributeName.hashCode());
		return result;
	}
	
	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nAttribute ");
		sb.append("[name=" + this.attributeName + "],");
		sb.append("[predictability="+this.predictability+"]\n");
		sb.append("Attribute Values: \n");
		for (AttributeValueEntity a : this.getAttributeValues()) {
            sb.append(a.toString());
		}
		return sb.toString();
		
	}

	
	
	
}
