package com.pridaria.interact.eventhandler;

import com.pridaria.interact.eventhandler.eventpatterns.ConditionalEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.IEventPattern;
import com.pridaria.interact.runtime.types.EventType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 
 * Represents an event definition along with its associated patterns.
 *
 */
public class EventDefinition implements Comparable<EventDefinition>
{
	private final long id;
	private final String name;
	private final long categoryId;
	private final String categoryName;
	private final EventType eventType;
	private final String description;
	private final boolean hidden;
	/**
	 * Not final, because a read-only copy replaces this with an unmodifiable view of the source's
	 * collection.
	 */
	private Collection<ConditionalEventPattern> patterns;
		
	/**
	 * Constructor
	 * @param id
	 * @param name
	 * @param typeId
	 * @param categoryId
	 * @param categoryName
	 * @param description
	 * @param hidden
	 */
	public EventDefinition(long id, String name, EventType typeId, long categoryId, String categoryName, String description, boolean hidden)
	{
		this.id = id;
		this.name = name;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.eventType = typeId;
		this.description = description;
		this.hidden = hidden;
		// A LinkedHashSet keeps insertion order and drops a pattern equal to one already added.
		this.patterns = new LinkedHashSet<ConditionalEventPattern>();
	}
	
	/**
	 * Adds a new event pattern along with a condition that determines whether the event should be
	 * evaluated for the specified pattern.
	 * @param condition a condition that needs to be true for the specified pattern to be evaluated.
	 * @param pattern the pattern to be added.
	 */
	public void addPattern(ICondition condition, IEventPattern pattern)
	{
		// Always false in a constructed instance, since the constructor always assigns the set.
		if (patterns == null)
			return;
		
		patterns.add(new ConditionalEventPattern(condition, pattern));
	}
	
	/**
	 * Adds a new event pattern.
	 * @param pattern the pattern to be added.
	 */
	public void addPattern(IEventPattern pattern)
	{
		// The pattern is stored with a null condition.
		addPattern(null, pattern);
	}
	
	/**
	 * Adds a list of ConditionalEventPattern object to this event definition.
	 * @param patterns the list of patterns to be added.
	 */
	public void addPatterns(List<ConditionalEventPattern> patterns)
	{
		if (patterns == null || patterns.size() == 0)
		{
			return;
		}
		
		// On a read-only copy this throws UnsupportedOperationException, because the collection is
		// an unmodifiable view.
		this.patterns.addAll(patterns);
	}
	
	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isHidden() {
		return hidden;
	}
	
	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns the set of event patterns registered with this event definitions along with their
	 * associated conditions. If no patterns associated with this event then a non null empty
	 * collection will be returned.
	 * 
	 * @return A read only set of event patterns along with their conditional definitions
	 */
	public Collection<ConditionalEventPattern> getPatterns()
	{
		return Collections.unmodifiableCollection(patterns);
	}
	
	public long getCategoryId()
	{
		return categoryId;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	/**
	 * Returns the associated event type for this event definition.
	 *  
	 * @return The associated event type for this event definition.
	 */
	public EventType getEventType()
	{
		return this.eventType;
	}

	/** 
	 * Returns a read only copy of an event definition 
	 */
	public EventDefinition createReadOnlyCopy()
	{
		EventDefinition clone = new EventDefinition(id, name, eventType, categoryId, categoryName, description, hidden);
		// The copy shares the source's patterns through an unmodifiable view, so later additions
		// to the source show through it, while adding to the copy throws.
		clone.patterns = this.getPatterns(); // read only set of event patterns.
		return clone;
	}
	
	
	/**
	 * Hashes only the id, which matches equals. For example, ids 5 and 5 plus a different name
	 * still give the same hash.
	 */
	public int hashCode()
	{
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + (int) (id ^ (id >>> 32));
	    return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventDefinition other = (EventDefinition) obj;
		
		// Equality depends only on the id; name, type and patterns are ignored.
		if (id != other.id)
			return false;
		
		return true;
	}

	public int compareTo(EventDefinition other)
	{
		// Sorts by event type first, then by id. Two definitions with the same type and id compare
		// as 0, which matches equals. A null event type throws here.
		int result = this.eventType.compareTo(other.eventType);
		
		if (result != 0)
			return result;
		
		return this.id > other.id ? 1 : (this.id < other.id ? -1 : 0); 
	}
	
	public String toString()
	{
		return "EventDefinition [id=" + id + ", name=" + name + ", categoryName=" + categoryName + ", eventType=" + eventType + ", hidden=" + hidden + "]";
	}	
}
