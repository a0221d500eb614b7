package com.pridaria.interact.evpatetl.loader;

import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of audience id used in migration loader.
 * 
 */
public final class EvPatETLAudienceId implements IAudienceID {

	/**
	 * Single shared instance passed to the state parser; it carries no per-customer data.
	 */
	public static final EvPatETLAudienceId instance = new EvPatETLAudienceId();

	/** serial UID */
	private static final long serialVersionUID = 1L;

	/** audience level used for migration purpose . */
	private final String audienceLevel = "EvPatETLAudienceLevel";

	/** Set of audience key field names. */
	private final Set<String> cmpNamesUnModifiablecollection;
	/** Set of audience key field values. */
	private final Set<Object> cmpValuesUnModifiablecollection;

	/**
	 * Constructor
	 */
	private EvPatETLAudienceId() {
		// Exactly one component name and one value, so each name maps to the single value.
		Set<String> cmpNames = new HashSet<String>();
		cmpNames.add("CustomerId");
		cmpNamesUnModifiablecollection = Collections.unmodifiableSet(cmpNames);

		Set<Object> cmpValues = new HashSet<Object>();
		cmpValues.add("EvPatETL");
		cmpValuesUnModifiablecollection = Collections.unmodifiableSet(cmpValues);
	}

	/**
	 * Get engine audience level
	 * 
	 * @return audience level string
	 */
	public String getAudienceLevel() {
		return audienceLevel;
	}

	/**
	 * Get the unmodifiable set containing all the field names that is part of the Audience Key
	 * 
	 * @return Unmodifiable set of audience field names
	 */
	public Set<String> getComponentNames() {
		return cmpNamesUnModifiablecollection;
	}

	/**
	 * For a given field name that is part of the Audience key get the corresponding value for the audience
	 * 
	 * @param componentName
	 *            Name of the field that corresponds to the Audience key.
	 */
	public Object getComponentValue(String componentName) {
		// Ignores componentName and always returns the single stored value.
		return cmpValuesUnModifiablecollection.iterator().next();
	}

	/**
	 * Get the values of the components of the Audience Key
	 * 
	 * @return Unmodifiable set of the values of the Audience Key fields
	 */
	public Collection<Object> getComponentValues() {
		return cmpValuesUnModifiablecollection;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AudienceId (" + audienceLevel + ") [");

		// it appends CustomerId=EvPatETL
		for (String name : cmpNamesUnModifiablecollection)
			sb.append(name + "=" + getComponentValue(name).toString() + ",");

		// Drops the trailing comma left by the loop.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',')
			sb.deleteCharAt(sb.length() - 1);

		sb.append("]");
		return sb.toString();
	}

}
