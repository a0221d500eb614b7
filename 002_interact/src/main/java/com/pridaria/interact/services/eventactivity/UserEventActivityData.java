package com.pridaria.interact.services.eventactivity;

import com.pridaria.interact.treatment.optimization.IAudienceID;

/**
 * An event activity record tied to the visitor's audience ID; the extra data holds the number of
 * occurrences.
 */
public class UserEventActivityData extends EventActivityData {
	/**
	 * Not set by any constructor, so it is null until setAudienceId is called.
	 */
	private IAudienceID _audienceId;

	public IAudienceID getAudienceId() {
		return _audienceId;
	}

	public void setAudienceId(IAudienceID audienceId) {
		_audienceId = audienceId;
	}

	@Override
	public String toString() {
		// A missing audience ID prints as "null".
		return super.toString() + " _audienceId:" + _audienceId;
	}
}
