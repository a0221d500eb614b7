package com.pridaria.interact.session;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unit of audience identification. An AudienceId has an audience level indicating whose value it carries and a set of
 * components which are the level's identifier. For example, a HOUSEHOLD level audience id might consist of a component
 * named HHID whose value is a unique identifier for a household.
 * 
 * As the AudienceId is used as a key of the Map of Entity to Session data, equals() and hashcode() are intentionally
 * overridden and the class is not Externalizable to ensure consistent with hashcode
 * 
 */
public class AudienceId implements IAudienceID
{
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> audienceIdComponents;
	private final Set<String> componentNamesPreservedCase;
	private String audienceLevel;

	private boolean loadedFromProfile;

	/**
	 * Returns an audience id to AudienceId; return the input if it is an instance of AudienceId; convert to AudienceId
	 * otherwise
	 * 
	 * @param audienceId
	 *            the audience id to convert
	 * @return converted AudienceId instance
	 */
	public static AudienceId createAudienceId(final IAudienceID audienceId)
	{
		// An instance of AudienceId is returned as is, not copied, so later changes through either
		// reference affect the same object.
		if (audienceId instanceof AudienceId)
			return (AudienceId) audienceId;

		// Any other implementation is copied component by component in the order its
		// getComponentNames returns them.
		final AudienceId newId = new AudienceId(audienceId.getAudienceLevel());
		final Set<String> comps = audienceId.getComponentNames();
		for (final String c : comps)
			newId.addAudienceIdComponent(c, audienceId.getComponentValue(c));
		return newId;
	}

	public AudienceId()
	{
		// Insertion Order is preserved
		this.audienceIdComponents = new LinkedHashMap<>();
		this.componentNamesPreservedCase = new LinkedHashSet<>();
	}

	public AudienceId(final String audienceLevel)
	{
		this();
		this.audienceLevel = audienceLevel;
	}

	/**
	 * The audience level is set only when nameValuePairs is non-null; a null array leaves the
	 * level null.
	 */
	public AudienceId(final NameValuePair[] nameValuePairs, final String audienceLevel)
	{
		this.audienceIdComponents = new LinkedHashMap<>();
		this.componentNamesPreservedCase = new LinkedHashSet<>();

		if (null != nameValuePairs)
		{
			for (int x = 0; x < nameValuePairs.length; x++)
			{
				final NameValuePair snvp = nameValuePairs[x];
				final String name = snvp.getName();
				Object value = null;
				// The value type is picked from the declared data type, case-insensitively; an
				// unknown type falls back to the string value.
				if ("string".equalsIgnoreCase(snvp.getValueDataType()))
				{
					value = snvp.getValueAsString();
				}
				else if ("numeric".equalsIgnoreCase(snvp.getValueDataType()))
				{
					value = snvp.getValueAsNumeric();
				}
				else if ("datetime".equalsIgnoreCase(snvp.getValueDataType()))
				{
					value = snvp.getValueAsDate();
				}
				else
				{
					value = snvp.getValueAsString();
				}

				addAudienceIdComponent(name, value);
			}

			this.audienceLevel = audienceLevel;
		}
	}

	/**
	 * Checks if the audienceId was just loaded from the profile DB
	 * 
	 * @return true if the audienceId was just loaded from the profile DB
	 */
	public boolean isLoadedFromProfile()
	{
		return this.loadedFromProfile;
	}

	/**
	 * Sets if the audienceId was just loaded from the profile DB
	 * 
	 * @param loadedFromProfile
	 *            true if the audienceId was just loaded from the profile DB
	 */
	public void setLoadedFromProfile(boolean loadedFromProfile)
	{
		this.loadedFromProfile = loadedFromProfile;
	}

	/**
	 * Get audience level.
	 */
	@Override
	public String getAudienceLevel()
	{
		return audienceLevel;
	}

	/**
	 * Set audience level.
	 */
	public void setAudienceLevel(final String audienceLevel)
	{
		this.audienceLevel = audienceLevel;
		// The cached hash depends on the level, so it must be reset whenever the level changes.
		this.hashCalculated = false;
	}

	/**
	 * Get a unmodifiable set of component names. The names are not case-sensitive
	 */
	@Override
	public Set<String> getComponentNames()
	{
		return Collections.unmodifiableSet(this.componentNamesPreservedCase);
	}

	/**
	 * Adds component names without values.
	 * 
	 * @param componentNames
	 *            names to add
	 */
	public void addComponentNames(Collection<String> componentNames)
	{
		// Names added without values appear in getComponentNames but not in the values map, so
		// getComponentValue returns null for them.
		this.componentNamesPreservedCase.addAll(componentNames);
		this.hashCalculated = false;
	}

	/**
	 * Get audience level component value
	 */
	@Override
	public Object getComponentValue(final String componentName)
	{
		// Lookup upper-cases the name, so a null componentName throws a NullPointerException.
		return this.audienceIdComponents.get(caseInsensitive(componentName));
	}

	/**
	 * Returns an unmodifiable collection view of the values contained in this AudienceId. The collection is backed by
	 * the map, so changes to the AudienceId are reflected in the collection.
	 */
	@Override
	public Collection<Object> getComponentValues()
	{
		return Collections.unmodifiableCollection(this.audienceIdComponents.values());
	}

	/**
	 * Add audience level component and value
	 */
	public void addAudienceIdComponent(final String name, final Object value)
	{
		// Names keep their original case here while values are keyed by the upper-cased name, so
		// "hhid" and "HHID" share one value but both names stay listed.
		this.componentNamesPreservedCase.add(name);
		this.audienceIdComponents.put(caseInsensitive(name), value);
		this.hashCalculated = false;
	}

	/**
	 * Compare object equality. Two audienceId instances are equal if, 1. They have the same audienceLevel (case
	 * insensitive). 2. For each audienceLevel component, the values are equals().
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null)
			return false;
		if (!(obj instanceof AudienceId))
			return false;

		final AudienceId ae = (AudienceId) obj;

		// Levels compare trimmed and case-insensitively, so " household" equals "HOUSEHOLD".
		if ((this.audienceLevel != null && ae.getAudienceLevel() == null)
				|| (this.audienceLevel == null && ae.getAudienceLevel() != null))
		{
			return false;
		}
		else if (!(this.audienceLevel == null || ae.getAudienceLevel() == null))
		{
			if (!this.audienceLevel.trim().equalsIgnoreCase(ae.getAudienceLevel().trim()))
				return false;
		}

		final Map<String, Object> components1 = this.audienceIdComponents;
		final Map<String, Object> components2 = ae.audienceIdComponents;

		if ((components1 == null && components2 == null))
			return true;
		else if ((components1 == null && components2 != null) || (components1 != null && components2 == null))
			return false;

		// Component keys are already upper-cased, so the loop below compares names
		// case-insensitively.
		if (components1.size() != components2.size())
			return false;

		for (final Map.Entry<String, Object> entry : components1.entrySet())
		{
			final String componentName = entry.getKey();
			final Object componentValue1 = entry.getValue();
			// A missing key and a key mapped to null both read as null here; the size check above
			// keeps that from making unequal maps equal.
			final Object componentValue2 = components2.get(componentName);
			if ((componentValue1 == null && componentValue2 != null)
					|| (componentValue1 != null && componentValue2 == null))
			{
				return false;
			}
			else if (!(componentValue1 == null || componentValue2 == null))
			{
				if (!componentValue1.equals(componentValue2))
					return false;
			}
		}
		return true;
	}

	/**
	 * Readable audienceId string.
	 */
	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("AudienceId (" + audienceLevel + ") [");

		// Components are printed in insertion order; the trailing comma is removed afterwards.
		for (final String name : this.componentNamesPreservedCase)
			sb.append(name + "=" + String.valueOf(getComponentValue(name)) + ",");
		if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) == ','))
			sb.deleteCharAt(sb.length() - 1);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * The hash is cached and reset by every mutator; changing a key already stored in a hash map
	 * still leaves it in the wrong bucket.
	 */
	private transient boolean hashCalculated = false;
	private transient int hashcode;

	/**
	 * Generate object hashcode. The hashcode is calculated using the values of componentds and audience level.
	 */
	@Override
	public int hashCode()
	{
		if (this.hashCalculated)
			return this.hashcode;

		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.audienceIdComponents == null) ? 0 : this.audienceIdComponents.hashCode());
		// The level is upper-cased to match the case-insensitive equals, but not trimmed, so
		// levels differing only in surrounding spaces are equal yet may hash differently.
		result = prime * result + ((this.audienceLevel == null) ? 0 : caseInsensitive(this.audienceLevel).hashCode());
		this.hashcode = result;
		this.hashCalculated = true;
		return this.hashcode;
	}

	private static String caseInsensitive(final String text)
	{
		return text.toUpperCase();
	}
}
