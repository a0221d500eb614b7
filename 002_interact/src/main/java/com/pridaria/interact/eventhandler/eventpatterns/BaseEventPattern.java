/*
 * Holds the id, name, enabled flag, synchronous-evaluation flag and action list that event pattern
 * implementations share. The constructor sets them once and the IEventPattern getters read them
 * back; subclasses supply evaluation.
 */
package com.pridaria.interact.eventhandler.eventpatterns;

import com.pridaria.interact.eventhandler.eventactions.ConditionalEventAction;

import java.util.List;

/**
 * Abstract class used as base for all implementations of the {@link IEventPattern} interface in the Event Pattern
 * scope.
 * 
 */
public abstract class BaseEventPattern implements IEventPattern {

	private List<ConditionalEventAction> actions;
	private long id;
	private String name;
	private boolean enabled;
	private boolean synchronous;

	/**
	 * Leaves every field at its default: null actions and name, id 0, disabled and not
	 * synchronous.
	 */
	protected BaseEventPattern(){
		
	}
	
	protected BaseEventPattern(boolean enabled, List<ConditionalEventAction> actions, long id, String name, boolean synchronous) {
		this.id = id;
		this.name = name;
		this.enabled = enabled;
		this.synchronous = synchronous;
		this.actions = actions;
	}
	@Override
	public List<ConditionalEventAction> getActions() {
		// Returns the list passed to the constructor itself, so changes made through it are seen
		// by this pattern.
		return this.actions;
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isEvaluateSynchronously() {
		return this.synchronous;
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}
}
