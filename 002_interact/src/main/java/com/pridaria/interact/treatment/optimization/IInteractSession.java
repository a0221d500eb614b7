package com.pridaria.interact.treatment.optimization;

/**
 * A visitor's runtime session as seen by learning and plug-in code.
 */
public interface IInteractSession {

	/**
	 * @return the audience ID the session currently belongs to
	 */
	public IAudienceID getAudienceId();

	/**
	 * @return the session's data (profile, event parameters and API values)
	 */
	public IInteractSessionData getSessionData();
}
