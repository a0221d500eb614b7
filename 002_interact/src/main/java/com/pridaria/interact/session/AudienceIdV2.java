package com.pridaria.interact.session;

import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.CaseInsensitiveString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
public class AudienceIdV2 implements IAudienceID
{

	private static final long serialVersionUID = 4603642960515471871L;

	/**
	 * Creates and returns a new instance of audience ID. For {@link NameValuePairImpl} instances the internal
	 * case-insensitive name is used as component key; other implementations are keyed by their name.
	 * 
	 * @param audienceLevel
	 *            audience level
	 * @param nameValuePairs
	 *            one or more name value pairs
	 * @return new {@link AudienceIdV2} instance, or null if the audience level is blank or no name value pairs are
	 *         given
	 */
	public static AudienceIdV2 create(final String audienceLevel, final NameValuePair... nameValuePairs)
	{
		//if audienceLevel is null or empty string or if nvp is null or empty
		if (audienceLevel == null || audienceLevel.trim().length() == 0 || nameValuePairs == null
				|| nameValuePairs.length == 0)
			return null;

		// Components are keyed by case-insensitive name; a later pair with the same name replaces
		// the earlier value but keeps its original position.
		final AudienceIdV2 audienceId = new AudienceIdV2();
		audienceId.audienceLevel = CaseInsensitiveString.create(audienceLevel);
		for (final NameValuePair nvp : nameValuePairs)
		{
			//NVP could be case-sensitive NVP implementation. In that case, instance field is already of CaseInsensitiveString
			if (nvp instanceof NameValuePairImpl)
			{
				// NameValuePairImpl already holds a case-insensitive name, so it is used directly
				// instead of creating another one.
				audienceId.audienceIdComponents.put(((NameValuePairImpl) nvp).getNameInternal(), nvp);
			}
			else
			{
				audienceId.audienceIdComponents.put(CaseInsensitiveString.create(nvp.getName()), nvp);
			}
		}

		return audienceId;
	}

	/**
	 * Create new instance of {@link AudienceId} from existing {@link AudienceIdV2}.
	 * 
	 * @param origAudienceId
	 *            instance to copy
	 * @return new {@link AudienceId} instance
	 */
	public static AudienceId create(final AudienceIdV2 origAudienceId)
	{
		if (origAudienceId == null)
			return null;

		// The level keeps the text returned by toString of the case-insensitive level.
		final AudienceId audienceId = new AudienceId(origAudienceId.audienceLevel.toString());
		final Set<String> componentNames = origAudienceId.getComponentNames();

		for (final String comp : componentNames)
		{
			final Object value = origAudienceId.getComponentValue(comp);
			audienceId.addAudienceIdComponent(comp, value);
		}

		return audienceId;
	}

	/**
	 * Create new instance of {@link AudienceIdV2} from existing {@link AudienceId}.
	 * 
	 * @param origAudienceId
	 *            instance to copy
	 * @return new {@link AudienceIdV2} instance
	 */
	public static AudienceIdV2 create(final AudienceId origAudienceId)
	{
		if (origAudienceId == null)
			return null;

		final Set<String> componentNames = origAudienceId.getComponentNames();
		// A HashMap loses the component order of the source, so the resulting V2 may list
		// components in a different order.
		final Map<String, Object> componentValueMap = new HashMap<String, Object>();

		for (final String comp : componentNames)
		{
			final Object value = origAudienceId.getComponentValue(comp);
			componentValueMap.put(comp, value);
		}

		// Returns null when the source has a blank level or no components, as create does for
		// those inputs.
		final AudienceIdV2 audienceId = create(origAudienceId.getAudienceLevel(),
				NVPUtil.convertMapToNVP(componentValueMap));

		return audienceId;
	}

	/**
	 * Compare 2 audience ids. Input parameters can be instances of {@link AudienceIdV2} or {@link AudienceId}.
	 * 
	 * @param audience1
	 *            first audience id to compare
	 * @param audience2
	 *            second audience id to compare
	 * @return true if both audience ids are same, false otherwise
	 */
	public static boolean sameAudienceID(final IAudienceID audience1, final IAudienceID audience2)
	{
		if (audience1 == null)
		{
			if (audience2 == null)
			{
				return true;
			}

			return false;
		}

		if (audience2 == null)
		{
			return false;
		}

		// Any implementation other than the two concrete classes makes this cast throw
		// ClassCastException.
		final AudienceIdV2 aud1 = (audience1 instanceof AudienceIdV2) ? (AudienceIdV2) audience1 : create((AudienceId) audience1);
		final AudienceIdV2 aud2 = (audience2 instanceof AudienceIdV2) ? (AudienceIdV2) audience2 : create((AudienceId) audience2);

		// Both sides are V2 here, so levels and component names compare case-insensitively through
		// CaseInsensitiveString.
		return aud1.equals(aud2);
	}

	/**
	 * Returns all components, along with their data types from the audience id instance. Works for instances of
	 * {@link AudienceId} and {@link AudienceIdV2} only, returns null for any other implementations.
	 * 
	 * @param audienceId
	 *            audience id to read the components from
	 * @return collection of NVP
	 */
	public static Collection<NameValuePair> getAllComponents(final IAudienceID audienceId)
	{
		// Implementations other than the two concrete classes give null, not an empty collection.
		if (audienceId instanceof AudienceIdV2)
			return ((AudienceIdV2) audienceId).getAllComponents();

		if (audienceId instanceof AudienceId)
			return create((AudienceId) audienceId).getAllComponents();

		return null;
	}

	/*INSTANCE MEMBERS*/
	private final Map<CaseInsensitiveString, NameValuePair> audienceIdComponents = new LinkedHashMap<CaseInsensitiveString, NameValuePair>();
	private CaseInsensitiveString audienceLevel;
	private boolean loadedFromProfile;

	@Override
	public String getAudienceLevel()
	{
		// An instance made with the no-argument constructor and no level throws
		// NullPointerException here.
		return audienceLevel.getOriginalString();
	}

	@Override
	public Set<String> getComponentNames()
	{
		// A new set is built on each call, so callers may modify it without affecting this
		// instance.
		final Set<String> componentNames = new LinkedHashSet<String>();
		for (final CaseInsensitiveString comp : audienceIdComponents.keySet())
		{
			componentNames.add(comp.toString());
		}

		return componentNames;
	}

	@Override
	public Object getComponentValue(final String componentName)
	{

		// Name lookup is case-insensitive; a missing name passes a null pair to NVPUtil.getValue.
		final NameValuePair nvp = audienceIdComponents.get(CaseInsensitiveString.create(componentName));
		return NVPUtil.getValue(nvp);
	}

	@Override
	public Collection<Object> getComponentValues()
	{
		// The values are copied into a new list, so unlike the collection from getAllComponents it
		// does not follow later changes.
		final List<Object> valueList = new ArrayList<Object>(audienceIdComponents.size());

		for (final NameValuePair nvp : audienceIdComponents.values())
		{
			valueList.add(NVPUtil.getValue(nvp));
		}

		return valueList;
	}

	public Collection<NameValuePair> getAllComponents()
	{
		return Collections.unmodifiableCollection(audienceIdComponents.values());
	}

	/**
	 * Checks if the audienceId was just loaded from the profile DB
	 * 
	 * @return true if the audienceId was just loaded from the profile DB
	 */
	public boolean isLoadedFromProfile()
	{
		return loadedFromProfile;
	}

	/**
	 * Sets if the audienceId was just loaded from the profile DB
	 * 
	 * @param loadedFromProfile
	 *            true if the audienceId was just loaded from the profile DB
	 */
	public void setLoadedFromProfile(final boolean loadedFromProfile)
	{
		this.loadedFromProfile = loadedFromProfile;
	}

	private transient boolean hashCalculated = false;
	private transient int hashcode;

	@Override
	public int hashCode()
	{
		// The hash is cached after the first call; nothing in this class resets it, so the
		// components must not change once it has been used as a map key.
		if (hashCalculated)
			return hashcode;

		final int prime = 31;
		int result = 1;
		result = prime * result + (audienceIdComponents == null ? 0 : audienceIdComponents.hashCode());
		result = prime * result + (audienceLevel == null ? 0 : audienceLevel.hashCode());

		hashcode = result;
		hashCalculated = true;

		return hashcode;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a V2 never equals an AudienceId; use sameAudienceID to
		// compare across the two.
		if (getClass() != obj.getClass())
			return false;

		final AudienceIdV2 other = (AudienceIdV2) obj;
		if (audienceLevel == null)
		{
			if (other.audienceLevel != null)
				return false;
		}
		else if (!audienceLevel.equals(other.audienceLevel))
			return false;

		if (audienceIdComponents == null)
		{
			if (other.audienceIdComponents != null)
				return false;
		}
		else if (!audienceIdComponents.equals(other.audienceIdComponents))
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("AudienceId (" + audienceLevel + ") [");

		for (final NameValuePair nvp : audienceIdComponents.values())
			sb.append(nvp.getName() + "=" + NVPUtil.getValue(nvp) + ",");
		if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) == ','))
			sb.deleteCharAt(sb.length() - 1);
		sb.append("]");
		return sb.toString();
	}

}
