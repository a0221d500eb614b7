package com.pridaria.interact.util;

import com.unica.manager.security.BaseSecurityManager;
import com.unica.manager.web.auth.data.USMDBAccess;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Credentials that a platform user holds for a data source, named through configuration
 * parameters.
 */
public class PlatformUserInfo
{
	private PlatformUserInfo()
	{
	}

	/**
	 * @param parameters the configured parameters
	 * @param userParameter name of the parameter holding the platform user
	 * @param dataSourceParameter name of the parameter holding the data source of that user
	 * @param required whether missing parameters are an error rather than "no authentication"
	 * @return login (left) and decrypted password (right), or null when the parameters are not
	 *         set and not required
	 * @throws Exception when the parameters are required but missing, or the user has no
	 *             credentials for the data source
	 */
	public static Pair<String, String> getAuthenticationInfo(Map<String, String> parameters, String userParameter,
			String dataSourceParameter, boolean required) throws Exception
	{
		// A null parameter map is treated like missing parameters.
		String user = parameters == null ? null : parameters.get(userParameter);
		String dataSource = parameters == null ? null : parameters.get(dataSourceParameter);
		// Empty or whitespace-only values count as missing. Both names must be set, or the result
		// is an error (required) or null (not required).
		if (StringUtils.isBlank(user) || StringUtils.isBlank(dataSource))
		{
			if (required)
			{
				throw new IllegalArgumentException("Parameters " + userParameter + " and " + dataSourceParameter
						+ " are required");
			}
			return null;
		}
		// Reached only when both the user and the data source names are non-blank.
		USMDBAccess dbAccess = BaseSecurityManager.getInstance().getDbAccess(user, dataSource);
		// The right side is the decrypted, clear-text password, so the caller must keep it out of
		// logs.
		return new Pair<String, String>(dbAccess.getDbLogin(), dbAccess.getDecryptedDbPassword());
	}
}
