/*
 * Mutable holder for an interaction point's id, name, description and default string. The
 * constructor sets the first three; the default string stays null until setDefaultString runs,
 * which the admin service calls right after construction.
 */
package com.pridaria.interact.admin;

public class InteractionPointImpl implements InteractionPoint {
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

	public InteractionPointImpl(long id, String name, String desc) {
		_id = id;
		_name = name;
		_description = desc;
	}

	@Override
	public String getDefaultString() {
		return _defaultString;
	}

	@Override
	public void setDefaultString(String defaultString) {
		_defaultString = defaultString;
	}

	private String _defaultString;

	private String _description;

	private long _id;

	private String _name;

}
