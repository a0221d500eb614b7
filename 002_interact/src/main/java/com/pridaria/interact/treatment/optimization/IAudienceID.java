package com.pridaria.interact.treatment.optimization;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * 
 * This interface defines any type of Audience IDs in Interact. 
 * An AudienceID is simply defined by its components where each component forms a scalar attribute and a unique component name.
 * @see AudienceID
 *
 */
public interface IAudienceID extends Serializable {
	
	/**
	 * Get this AudienceID's audienceLevel.
	 * @return This AudienceID's audience level.
	 */
	public String getAudienceLevel();
	
	/**
	 * Get the component names of this AudienceID. The AudienceID consists of multiple components.
	 * @return A Set of this AudienceID's associated component names.
	 */
	public Set<String> getComponentNames();
	
    /**
     * Get the component value of this AudienceID for given component name.
     * @param componentName
     * @return The associated Object for component name.
     */
	public Object getComponentValue(String componentName);
	
    /**
     * Get the component values of this AudienceID.
     * @return The associated Collection for AudienceID.
     */
	public Collection<Object> getComponentValues();
}
