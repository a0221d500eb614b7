/*
 * Describes a deployed event pattern as comparable data: its id, type, match total, active window,
 * reset criteria and the events it subscribes to, each with a weight and optional attribute
 * conditions. Instances are built from a comma-separated id list, from a deployment model, or item
 * by item through addEventItem. equals detects any change between two definitions, while
 * isCompatible decides whether accumulated pattern state can survive a change. The last update and
 * last compatible times are in neither comparison and are set afterwards by a caller.
 */
package com.pridaria.interact.eventhandler.eventpatterns;

import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternItem;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternItemCondition;
import com.pridaria.interact.eventhandler.eventpatterns.state.reset.EventPatternReset;
import com.pridaria.interact.eventhandler.eventpatterns.state.reset.EventPatternResetUtil;
import com.pridaria.interact.util.MiscellaneousUtils;
import com.pridaria.interact.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class EventPattern {

	/**
	 * One subscribed event; version 1 items carry no conditions, version 2 items may, and
	 * conditions are compared for compatibility only between two version 2 items.
	 */
	public class EventItem{
		private final byte version;

		private final long evtId;
		private final int weight;
		private Map<String, Object> conditions;

		private EventItem(byte version, long evtId, int weight) {
			this.version = version;
			this.evtId = evtId;
			this.weight = weight;
		}

		public Map<String, Object> getConditions() {
			return conditions;
		}

		public long getEvtId() {
			return evtId;
		}

		public int getWeight() {
			return weight;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			// The version byte is not compared here, only event id, weight and conditions.
			EventItem other = (EventItem) obj;			 
			if (evtId != other.evtId)
				return false;
			if (weight != other.weight)
				return false;
			if (!MiscellaneousUtils.areEqual(conditions,other.conditions))
				return false;
			
			return true;
		}
	}

	private final long patternId;
	private final int type;
	private final int matchTotal;
	private final long startTime;
	private final long endTime;

	private final Map<Long, EventItem> eventItems;
	private long lastUpdateTime;
	private long lastCompatibleTime;
	private List<EventPatternReset> eprs;

	public EventPattern(long patternId, int type, int matchTotal, long startTime, long endTime, List<EventPatternReset> eprs){
		this.patternId = patternId;
		this.type = type;
		this.matchTotal = matchTotal;
		// A TreeMap keeps items ordered by event id; adding a second item for the same event id
		// replaces the first.
		this.eventItems = new TreeMap<Long, EventItem>();
		this.startTime = startTime;
		// An end time of zero or less means no expiry and is stored as Long.MAX_VALUE, so
		// comparisons with the current time never see it as passed.
		this.endTime = endTime > 0 ? endTime : Long.MAX_VALUE;
		this.eprs = eprs;
	}

	public EventPattern(long patternId, int type, int matchTotal, String subscribedEventIds, long startTime, long endTime, List<EventPatternReset> eprs){
		this(patternId, type, matchTotal, startTime, endTime, eprs);
		// Tokens are not trimmed and each must parse as a long, otherwise Long.valueOf throws
		// NumberFormatException; for example "5,9" yields weight-1, unconditioned items for events
		// 5 and 9.
		String[] eventIds = subscribedEventIds.split(",");
		for( String evtId : eventIds ){
			Long evtIdObj = Long.valueOf(evtId);
			EventItem item = new EventItem((byte)1, evtIdObj, Integer.valueOf(1));
			this.eventItems.put(evtIdObj, item);
		}
	}

	public EventPattern(DepEventPattern depPattern){
		this(depPattern.getId(), 
				depPattern.getPatternType(),
				depPattern.getMatchTotal(),
				(depPattern.getStartDate()==null ? 0L : depPattern.getStartDate().getTime()),
				(depPattern.getEndDate()==null ? Long.MAX_VALUE : depPattern.getEndDate().getTime()),
				EventPatternResetUtil.depEprsToEventPatternResets(depPattern.getPatternResets()));

		Set<DepEventPatternItem> depItems = depPattern.getPatternItems();
		if( depItems != null && depItems.size() > 0 ){
			for( DepEventPatternItem depItm : depItems ){
				long evtId = depItm.getItemEvent().getId();
				int evtWeight = depItm.getItemValue();

				List<DepEventPatternItemCondition> depConditions = depItm.getConditions();
				EventItem item = null;
				// Only items with at least one condition become version 2; the map keeps one
				// expected value per attribute name, the last one read winning.
				if( depConditions != null && depConditions.size() > 0 ){
					item = new EventItem((byte)2, evtId, evtWeight);
					item.conditions = new HashMap<String, Object>(depConditions.size());
					for( DepEventPatternItemCondition depCond : depConditions ){
						item.conditions.put(depCond.getAttributeName(), depCond.getExpectedAttributeValue());
					}
				}else{
					item = new EventItem((byte)1, evtId, evtWeight);
				}

				this.eventItems.put(Long.valueOf(evtId), item);
			}
		}
	}

	public long getPatternId() {
		return patternId;
	}

	public int getType() {
		return type;
	}

	public int getMatchTotal() {
		return matchTotal;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public List<EventPatternReset> getEprs() {
		return eprs;
	}

	public void setEprs(List<EventPatternReset> eprs) {
		this.eprs = eprs;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getLastCompatibleTime() {
		return lastCompatibleTime;
	}

	public void setLastCompatibleTime(long lastCompatibleTime) {
		this.lastCompatibleTime = lastCompatibleTime;
	}


	/**
	 * @return {@link Map} whose keys are the event ids and values are the {@link EventItem} instances.
	 */
	public Map<Long, EventItem> getEventItems() {
		return eventItems;
	}

	/**
	 * Adds an event item represented by the specified event id and event weight to this pattern
	 * @param evtId The event id
	 * @param evtWeight The event weight
	 * @param conditions The event conditions
	 */
	public void addEventItem(long evtId, int evtWeight, List<Pair<String, Object>> conditions){
		// Items added here are always version 2, even without conditions, so their conditions take
		// part in compatibility checks against other version 2 items.
		EventItem item = new EventItem((byte)2, evtId, evtWeight);
		if( conditions != null && conditions.size() > 0 ){
			item.conditions = new HashMap<String, Object>(conditions.size());
			for( Pair<String, Object> cond : conditions ){
				item.conditions.put(cond.getLeft(), cond.getRight());
			}
		}
		this.eventItems.put(Long.valueOf(evtId), item);	
	}


	/**
	 * Return true if the specified instance is compatible with this.  
	 * Patterns are compatible if they have the same id, compatible types and start times,
	 * end times that are either both not yet passed or equal, the same subscribed events
	 * with matching conditions, and equal reset criteria.
	 * The method returns false if it is perceived that the state of this
	 * must be "reset" to incorporate the specified {@link EventPattern} instance.
	 * @param other The pattern to compare with
	 * @return True if the specified pattern instance is compatible with this.
	 */
	public boolean isCompatible(EventPattern other){
		if( this == other )
			return true;

		if( other == null )
			return false;

		if( this.patternId != other.patternId )
			return false;

		// A type of 0 on either side matches any type; for example types 0 and 3 are compatible,
		// while 2 and 3 are not.
		if( this.type != 0 && other.type != 0 && this.type != other.type )
			return false;

		// The same wildcard rule applies to a start time of 0.
		if( this.startTime > 0 && other.startTime > 0 && this.startTime != other.startTime )
			return false;

		long now = System.currentTimeMillis();
		// End times matter only once one has passed: with now=1000, end times 500 and
		// Long.MAX_VALUE are incompatible, while 5000 and Long.MAX_VALUE are compatible because
		// neither has passed.
		if( (this.endTime < now || other.endTime < now) && this.endTime != other.endTime )
			return false;

		if( this.eventItems == null && other.eventItems != null )
			return false;

		if( this.eventItems != null && other.eventItems == null )
			return false;

		// Neither matchTotal nor item weights are compared here, so changing them keeps existing
		// state compatible.
		if( this.eventItems.size() != other.eventItems.size() )
			return false;

		for( Map.Entry<Long, EventItem> e : this.eventItems.entrySet() ){
			Long evtId = e.getKey();
			EventItem thisItem = e.getValue();
			// With equal sizes, an event id missing from other yields a null item, which the item
			// check rejects.
			EventItem otherItem = other.eventItems.get(evtId);
			if( !isCompatible(thisItem,otherItem) )
				return false;
		}

		if( !MiscellaneousUtils.areEqual(this.eprs,other.eprs) )
			return false;

		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventPattern other = (EventPattern) obj;

		if( this.patternId != other.patternId )
			return false;

		if( this.type != 0 && other.type != 0 && this.type != other.type )
			return false;

		// Unlike isCompatible, start time, end time and match total must match exactly here; type
		// 0 still matches any type.
		if (startTime != other.startTime)
			return false;
		if( endTime != other.endTime )
			return false;
		if( matchTotal != other.matchTotal )
			return false;

		if( !MiscellaneousUtils.areEqual(this.eventItems, other.eventItems) )
			return false;

		if( !MiscellaneousUtils.areEqual(this.eprs, other.eprs) )
			return false;

		return true;
	}

	@Override
	public String toString() {
		return "EventPattern [patternId=" + patternId + ", type=" + type
				+ ", lastUpdateTime=" + lastUpdateTime
				+ ", lastCompatibleTime=" + lastCompatibleTime + ", eventItems="
				+ eventItems
				+ ", resetCriteria=" + eprs
				+ "]";
	}


	/**
	 * Items match when they are the same reference or share an event id; conditions are compared
	 * only when both are version 2, so a conditioned item and a version 1 item of the same event
	 * are compatible.
	 */
	private static boolean isCompatible(EventItem item1, EventItem item2){
		if( item1 == item2 )
			return true;

		if( (item1 == null && item2 != null) || (item1 != null && item2 == null) )
			return false;

		if( item1.evtId != item2.evtId )
			return false;

		if( item1.version == 2 && item2.version == 2 )
			return MiscellaneousUtils.areEqual(item1.conditions, item2.conditions);

		return true;
	}
}
