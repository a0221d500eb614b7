package com.pridaria.interact.eventhandler.eventactions;

/**
 * Based class for all event actions
 * 
 *
 */
public abstract class BaseEventAction implements IEventAction
{
	/**
	 * The name is fixed at construction and returned by getName().
	 */
	private String name;
	
	protected BaseEventAction(final String name)
	{
		this.name = name;
	} // constructor
	
	/**
	 * Retrieve the name
	 * @return name
	 */
	@Override
	public String getName()
	{
		return name;
	} // getName()
}
