package com.pridaria.interact.flowchart.dataaccess;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.treatment.optimization.IAudienceID;

/**
 * This interface extends IRuntimeDBAccess and provides a method for accessing column values to optimized queries based
 * on some caching like approach as per implementing class.
 */
public interface ICachedRuntimeDBAccess extends IRuntimeDBAccess {

	/**
	 * Initializes the given AudienceId.
	 */
	BaseTableContents initializeProfileHierarchy(IAudienceID audienceId) throws SystemException;
}
