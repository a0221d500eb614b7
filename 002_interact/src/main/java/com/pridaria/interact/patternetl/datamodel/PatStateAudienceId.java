/*
 * Supplies a single fixed audience id for pattern states, reached through the shared instance
 * because the constructor is private. Its level name, its one component name and its one component
 * value are constants set when the instance is created. The sets it hands out are unmodifiable
 * views, so callers cannot change them.
 */
package com.pridaria.interact.patternetl.datamodel;

import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 *
 * This class creates a Bogus audience ID type used for pattern states.
 *
 */
public final class PatStateAudienceId implements IAudienceID {
	
	public static final PatStateAudienceId instance = new PatStateAudienceId();
	
	private PatStateAudienceId()
	{
		
	}
	
	private static final long serialVersionUID = 1L;
	private final String audienceLevel = "EvPatETLAudienceLevel" ;
	private final Set<String> cmpNamesUnModifiablecollection;
	private final Set<Object> cmpValuesUnModifiablecollection ;

	{
	final Set<String> cmpNames = new HashSet<String>();
	cmpNames.add("CustomerId");
	cmpNamesUnModifiablecollection = Collections.<String> unmodifiableSet(cmpNames);
	final Set<Object> cmpValues = new HashSet<Object>();
	cmpValues.add("EvPatETL");
	cmpValuesUnModifiablecollection = Collections.<Object> unmodifiableSet(cmpValues);
	}

	@Override
	public String getAudienceLevel() {
		return audienceLevel;
	}

	@Override
	public Set<String> getComponentNames() {
		return cmpNamesUnModifiablecollection;
	}

	@Override
	public Object getComponentValue(String componentName) {
		return cmpNamesUnModifiablecollection.iterator().next();
	}

	@Override
	public Collection<Object> getComponentValues() {
		return cmpValuesUnModifiablecollection;
	}

	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();

		// Each component is appended as name=value followed by a comma, and the last comma is
		// removed before the closing bracket.
		sb.append("AudienceId (" + audienceLevel + ") [");

		for (final String name : cmpNamesUnModifiablecollection) {
			sb.append(name + "=" + getComponentValue(name).toString() + ",");
		}

		if (sb.length() > 0) {
			if (sb.charAt(sb.length() - 1) == ',') {
				sb.deleteCharAt(sb.length() - 1);
			}
		}

		sb.append("]");

		return sb.toString();
	}

}
