package com.pridaria.interact.treatment.optimization.impl;

import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Offer performance for built-in learning (version 1). It holds two kinds of data:
 * <ul>
 * <li>current counts: presents and accepts recorded since the last flush, per offer and per offer,
 * learning attribute and attribute value (filled by {@link OfferStatsTxWriter}, which swaps in a new
 * object before each flush);</li>
 * <li>historical statistics: the aggregated acceptance probability per offer and, per attribute value,
 * the probabilities of the value given accept and given reject and its present count (filled by
 * {@link OfferStatsReader}).</li>
 * </ul>
 * Attribute names are kept in lower case, as the aggregated tables store them. A value without its own
 * statistics is looked up under the configured "other" value, into which the aggregator folds the values
 * past the maximum number of values per attribute.
 */
public class OfferPerformance
{
	/**
	 * Current counts are updated by concurrent callers, so they live in concurrent maps changed by
	 * compare-and-swap. The historical maps below are plain HashMaps that OfferStatsReader fills
	 * on a new object before it replaces the one in use.
	 */
	private final ConcurrentMap<Long, Long> offerCurrentPresentCounts = new ConcurrentHashMap<Long, Long>();
	private final ConcurrentMap<Long, Long> offerCurrentAcceptCounts = new ConcurrentHashMap<Long, Long>();
	private final ConcurrentMap<AttributeValueKey, Long> attrCurrentPresentCounts = new ConcurrentHashMap<AttributeValueKey, Long>();
	private final ConcurrentMap<AttributeValueKey, Long> attrCurrentAcceptCounts = new ConcurrentHashMap<AttributeValueKey, Long>();

	private final Map<Long, Double> offerAcceptProbs = new HashMap<Long, Double>();
	private final Map<AttributeValueKey, AttributeValueStats> attrStats = new HashMap<AttributeValueKey, AttributeValueStats>();
	/**
	 * Per offer, the present counts summed over all values of each attribute, keyed by the
	 * lower-case attribute name.
	 */
	private final Map<Long, Map<String, Long>> attrNamePresentCounts = new HashMap<Long, Map<String, Long>>();
	/**
	 * While null, getStats looks up the exact value only.
	 */
	private Object otherAttributeValue;

	/**
	 * Records a presentation of the offer with the session's values of the learning attributes.
	 */
	public void addContact(long offerId, IInteractSessionData sessionData, Set<String> learningAttributes)
	{
		increment(offerCurrentPresentCounts, offerId);
		for (String attributeName : learningAttributes)
		{
			// A parameter the session lacks gives a null value, which is counted under its own
			// null-valued key.
			increment(attrCurrentPresentCounts, new AttributeValueKey(offerId, attributeName, sessionData.getValue(attributeName)));
		}
	}

	/**
	 * Records an acceptance of the offer with the session's values of the learning attributes.
	 * The flush writes rows for the keys that have a present count, so an accept of an offer presented
	 * before the last flush gets a present count of 0 here.
	 */
	public void addAccept(long offerId, IInteractSessionData sessionData, Set<String> learningAttributes)
	{
		// putIfAbsent leaves an existing count alone; it only makes sure the flush finds a present
		// row for this offer.
		offerCurrentPresentCounts.putIfAbsent(offerId, 0L);
		increment(offerCurrentAcceptCounts, offerId);
		for (String attributeName : learningAttributes)
		{
			AttributeValueKey key = new AttributeValueKey(offerId, attributeName, sessionData.getValue(attributeName));
			// Same rule per attribute value: a present row with count 0 when none was recorded
			// since the last flush.
			attrCurrentPresentCounts.putIfAbsent(key, 0L);
			increment(attrCurrentAcceptCounts, key);
		}
	}

	/**
	 * Lock-free increment. putIfAbsent starts a missing count at 1; otherwise replace succeeds
	 * only if no other thread changed the count since it was read, else the loop retries. A
	 * concurrent putIfAbsent(key, 0L) from addAccept loses no increment: it either runs first and
	 * the loop adds to 0, or finds a count and does nothing.
	 */
	private static <K> void increment(ConcurrentMap<K, Long> map, K key)
	{
		Long old;
		do {
			old = map.putIfAbsent(key, 1L);
		} while (old != null && !map.replace(key, old, old + 1));
	}

	/**
	 * Live views, not copies: iteration is weakly consistent and may or may not show increments
	 * made while it runs.
	 */
	public Set<Map.Entry<AttributeValueKey, Long>> getAttrCurrentPresentCountEntries()
	{
		return attrCurrentPresentCounts.entrySet();
	}

	public Set<Map.Entry<Long, Long>> getOfferCurrentPresentCountEntries()
	{
		return offerCurrentPresentCounts.entrySet();
	}

	/**
	 * @return the accepts recorded for the attribute value since the last flush (0 if none)
	 */
	public Long getCurrentAcceptCount(long offerId, String attributeName, Object value)
	{
		Long count = attrCurrentAcceptCounts.get(new AttributeValueKey(offerId, attributeName, value));
		return count == null ? 0L : count;
	}

	/**
	 * @return the accepts recorded for the offer since the last flush (0 if none)
	 */
	public Long getCurrentAcceptCount(long offerId)
	{
		Long count = offerCurrentAcceptCounts.get(offerId);
		return count == null ? 0L : count;
	}

	/* ==============================================================================================
	 * Historical statistics
	 * ==============================================================================================
	 */

	void setOtherAttributeValue(Object otherAttributeValue)
	{
		this.otherAttributeValue = otherAttributeValue;
	}

	void setOfferAcceptProb(long offerId, double acceptProb)
	{
		offerAcceptProbs.put(offerId, acceptProb);
	}

	/**
	 * A duplicate key replaces its stats, but its present count is added to the per-attribute
	 * total again.
	 */
	void setAttributeValueStats(long offerId, String attributeName, Object value, double acceptProb, double rejectProb, long presentCount)
	{
		AttributeValueKey key = new AttributeValueKey(offerId, attributeName, value);
		attrStats.put(key, new AttributeValueStats(acceptProb, rejectProb, presentCount));
		Map<String, Long> byName = attrNamePresentCounts.get(offerId);
		if (byName == null)
		{
			byName = new HashMap<String, Long>();
			attrNamePresentCounts.put(offerId, byName);
		}
		// The key's name is already lower case, matching the lookup in getHistoricalPresentCount.
		Long total = byName.get(key.getAttributeName());
		byName.put(key.getAttributeName(), (total == null ? 0L : total) + presentCount);
	}

	/**
	 * @return the probability that the offer is accepted when presented (0 if unknown)
	 */
	public double getAcceptProb(long offerId)
	{
		Double prob = offerAcceptProbs.get(offerId);
		return prob == null ? 0 : prob;
	}

	/**
	 * @return the probability of the attribute value among the offer's accepts (0 if unknown)
	 */
	public double getAttrProbGivenAccept(long offerId, String attributeName, Object value)
	{
		AttributeValueStats stats = getStats(offerId, attributeName, value);
		return stats == null ? 0 : stats.acceptProb;
	}

	/**
	 * @return the probability of the attribute value among the offer's rejects (0 if unknown)
	 */
	public double getAttrProbGivenReject(long offerId, String attributeName, Object value)
	{
		AttributeValueStats stats = getStats(offerId, attributeName, value);
		return stats == null ? 0 : stats.rejectProb;
	}

	/**
	 * @return how often the offer was presented with the attribute value (0 if unknown)
	 */
	public long getHistoricalPresentCount(long offerId, String attributeName, Object value)
	{
		AttributeValueStats stats = getStats(offerId, attributeName, value);
		return stats == null ? 0 : stats.presentCount;
	}

	/**
	 * @return how often the offer was presented with any value of the attribute (0 if unknown)
	 */
	public long getHistoricalPresentCount(long offerId, String attributeName)
	{
		Map<String, Long> byName = attrNamePresentCounts.get(offerId);
		// Lower-cased because the totals are keyed by the lower-case names AttributeValueKey
		// stores; a null name gives 0.
		Long count = (byName == null || attributeName == null) ? null : byName.get(attributeName.toLowerCase());
		return count == null ? 0 : count;
	}

	/**
	 * A value without stats falls back to the "other" value's stats. Example: with other "Other",
	 * a value "X" never aggregated gets the stats stored for "Other". A null value takes the
	 * fallback as well.
	 */
	private AttributeValueStats getStats(long offerId, String attributeName, Object value)
	{
		AttributeValueStats stats = attrStats.get(new AttributeValueKey(offerId, attributeName, value));
		if (stats == null && otherAttributeValue != null)
		{
			stats = attrStats.get(new AttributeValueKey(offerId, attributeName, otherAttributeValue));
		}
		return stats;
	}

	/**
	 * Immutable once built; getStats hands out these instances for reading.
	 */
	private static class AttributeValueStats
	{
		private final double acceptProb;
		private final double rejectProb;
		private final long presentCount;

		AttributeValueStats(double acceptProb, double rejectProb, long presentCount)
		{
			this.acceptProb = acceptProb;
			this.rejectProb = rejectProb;
			this.presentCount = presentCount;
		}
	}

	/**
	 * Key of an offer, a learning attribute (lower case) and one of its values.
	 */
	public static class AttributeValueKey
	{
		private final long offerId;
		private final String attributeName;
		private final Object value;

		/**
		 * The name is lower-cased here, so keys built from session names and from stored names
		 * match whatever their case. Values compare by equals, so a Double 5.0 and a Long 5 are
		 * different keys.
		 */
		public AttributeValueKey(long offerId, String attributeName, Object value)
		{
			this.offerId = offerId;
			this.attributeName = attributeName == null ? null : attributeName.toLowerCase();
			this.value = value;
		}

		public long getOfferId()
		{
			return offerId;
		}

		public String getAttributeName()
		{
			return attributeName;
		}

		public Object getValue()
		{
			return value;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (!(o instanceof AttributeValueKey))
				return false;
			AttributeValueKey k = (AttributeValueKey) o;
			return offerId == k.offerId
				&& (attributeName == null ? k.attributeName == null : attributeName.equals(k.attributeName))
				&& (value == null ? k.value == null : value.equals(k.value));
		}

		@Override
		public int hashCode()
		{
			// Folds the long into an int the way Long.hashCode does.
			int result = (int) (offerId ^ (offerId >>> 32));
			result = 31 * result + (attributeName == null ? 0 : attributeName.hashCode());
			result = 31 * result + (value == null ? 0 : value.hashCode());
			return result;
		}

		@Override
		public String toString()
		{
			return "[offer=" + offerId + ", " + attributeName + "=" + value + "]";
		}
	}
}
