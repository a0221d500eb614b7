package com.pridaria.interact.admin;

/**
 * An interaction point of an interactive channel, with the string shown when no offer is
 * available.
 */
public interface InteractionPoint {

	public long getId();

	public void setId(long id);

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	/**
	 * The fallback text a caller shows in place of an offer at this point.
	 */
	public String getDefaultString();

	public void setDefaultString(String defaultString);
}
