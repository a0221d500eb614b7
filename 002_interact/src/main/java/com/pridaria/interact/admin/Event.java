/*
 * Describes one event of a deployed channel through paired getters and setters for its numeric id,
 * name, description and an int array of action types.
 */
package com.pridaria.interact.admin;

/**
 * An event of an interactive channel.
 */
public interface Event {

	public long getId();

	public void setId(long id);

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public int[] getActionTypes();

	public void setActionTypes(int[] actionTypes);
}
