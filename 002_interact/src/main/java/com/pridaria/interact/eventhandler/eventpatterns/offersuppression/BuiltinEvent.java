package com.pridaria.interact.eventhandler.eventpatterns.offersuppression;

import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.runtime.types.EventType;

/**
 * A set of built-in Events for Offer Suppression
 */
public final class BuiltinEvent extends EventDefinition {

	/**
	 * Never called: the three constants below are plain EventDefinition objects, not BuiltinEvent
	 * instances, using the reserved negative ids -1 to -3, category 0, and no category name or
	 * description.
	 */
	private BuiltinEvent(long id, String name, EventType type, long categoryId, String categoryName, String description) {
		super(id, name, type, categoryId, categoryName, description, false );
	}

	/**
	 * Default event for contacts
	 */
	public static final EventDefinition GENERIC_LOG_CONTACT = new EventDefinition(-1, "genericLogContact", EventType.Other, 0, null, null, false);

	/**
	 * Default event for accepted Offers
	 */
	public static final EventDefinition GENERIC_LOG_ACCEPT = new EventDefinition(-2, "genericLogAccept", EventType.Other, 0, null, null, false);

	/**
	 * Default event for rejected Offers
	 */
	public static final EventDefinition GENERIC_LOG_REJECT = new EventDefinition(-3, "genericLogReject", EventType.Other, 0, null, null, false);
}
