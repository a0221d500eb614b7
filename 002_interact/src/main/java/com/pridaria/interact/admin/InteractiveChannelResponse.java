package com.pridaria.interact.admin;

/**
 * Answer of {@link InteractAdminService#getInteractiveChannel(String)}: the channel, or a status
 * and message saying why there is none.
 */
public interface InteractiveChannelResponse {

	/**
	 * Null when there is no channel; the status and message then say why.
	 */
	public InteractiveChannel getInteractiveChannel();

	/**
	 * 0 for success, 1 for warning, 2 for error.
	 */
	public int getStatusCode();

	public String getMessage();

	public int getMessageCode();
}
