package com.pridaria.interact.treatment.optimization.v2;

import java.util.Map;
import java.util.Set;

/**
 * Controls how attribute values are grouped for use in learning. The intent
 * is to group visitors that have the same categorical attribute value together.
 * These groups are known as buckets.
 * <br>
 * Implementations of this interface decide which bucket an attribute value
 * is logged under when this object is queried.
 *
 */
public interface IAttributeValuesSizeController
{
    /**
     * Set the attribute values in the streams that are new.
     *
     * @param namesAndValues
     */
    void setAttributeNamesAndValues( Map<String, Set<Object>> namesAndValues );

	/**
	 * Determine what value under which we should group
	 * @param attributeName
	 * @param attributeValue
	 * @return Object treated as the real name for it for logging,
	 * even if it is just some integers under an "Other" Designation
	 */
    Object figureOutWhatValueNameToLogUnder( String attributeName, Object attributeValue );
}
