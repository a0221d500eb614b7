package com.pridaria.interact.eventhandler.eventpatterns.offersuppression;

import com.pridaria.interact.runtime.types.EventActionEnum;

/**
 * All possible suppression types
 */
public enum OfferSuppressionType {

	/**
	 * The ids must stay unique and match the cases in getById, which does not read the constants.
	 */
	SUPPRESS_ON_ACCEPT(1, EventActionEnum.LogAccept, "Suppress On Accept" ),
	SUPPRESS_ON_REJECT(2, EventActionEnum.LogReject, "Suppress On Reject" ),
	SUPPRESS_ON_CONTACT(3, EventActionEnum.LogCH, "Suppress On Contact" );

	private final int id;
	private final EventActionEnum action;
	private final String displayName;

	/**
	 * Create a new instance
	 * @param id the numeric ID of this type
	 * @param action the Action that triggers the suppression.
	 * @param displayName the display name to be used in the UI
	 */
	private OfferSuppressionType(int id, EventActionEnum action, String displayName) {
		this.id = id;
		this.action = action;
		this.displayName = displayName;
	}

	/**
	 * @return the numeric ID for this type
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the action that triggers the suppression
	 */
	public EventActionEnum getAction() {
		return action;
	}

	/**
	 * @return the display name to be used in the UI
	 */
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Looks for a specific type from its ID
	 * @param id The numeric Id of this type
	 * @return the OfferSuppressionType or <code>null</code>
	 * if not found
	 */
	public static OfferSuppressionType getById(int id) {
		OfferSuppressionType type = null;
		// Any id other than 1, 2 or 3 (including 0 and negatives) yields null. A new constant
		// needs its own case here.
		switch (id) {
			case 1:
				type = SUPPRESS_ON_ACCEPT;
				break;
			case 2:
				type = SUPPRESS_ON_REJECT;
				break;
			case 3:
				type = SUPPRESS_ON_CONTACT;
				break;
		}
		return type;
	}

}
