package com.pridaria.interact.admin;

/**
 * Read-only view of what is deployed on this runtime.
 */
public interface InteractAdminService {

	/**
	 * Describes the deployed interactive channel of the given name: its events and interaction
	 * points. Problems come back in the response's status, not as exceptions.
	 */
	public InteractiveChannelResponse getInteractiveChannel(String interactiveChannelName);
}
