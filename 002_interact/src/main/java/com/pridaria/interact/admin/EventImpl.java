/*
 * Mutable holder for an event's id, name and description; the constructor sets all three, and each
 * setter replaces one field without checks.
 */
package com.pridaria.interact.admin;

public class EventImpl implements Event {
	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public long getId() {
		return _id;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setDescription(String description) {
		_description = description;
	}

	@Override
	public void setId(long id) {
		_id = id;
	}

	@Override
	public void setName(String name) {
		_name = name;
	}

	public EventImpl(long id, String name, String desc) {
		_id = id;
		_name = name;
		_description = desc;
	}

	@Override
	public int[] getActionTypes() {
		return null;
	}

	@Override
	public void setActionTypes(int[] actionTypes) {
	}

	private String _description;

	private long _id;

	private String _name;
}
