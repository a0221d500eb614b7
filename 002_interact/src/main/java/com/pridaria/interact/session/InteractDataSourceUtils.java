package com.pridaria.interact.session;

/**
 * Public access to session data helpers of this package.
 *
 */
public final class InteractDataSourceUtils
{
	/**
	 * Sets loading status of a {@code ISessionDataNode}.
	 * 
	 * @param sessionDataNode session data to set
	 * @param statusValue value to set
	 */
	public static void setLoadingStatus(final ISessionDataNode sessionDataNode, final boolean statusValue)
	{
		// Exposes the package-private helper to callers outside this package without widening its
		// own access.
		SessionDataUtils.setLoadingStatus(sessionDataNode, statusValue);
	}
}
