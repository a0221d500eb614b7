/*
 * Wraps an IContactData as a consumable message. Marshalling and unmarshalling both throw
 * BugException, so it cannot be serialized as text, and its message key is always null.
 */
package com.pridaria.interact.services.contact;

import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.services.BaseConsumableMessage;

public class ContactDataMessage extends BaseConsumableMessage {

	public ContactDataMessage(IContactData contactData) {
		super(contactData);
	}

	/**
	 * Creates a message that carries no contact data.
	 */
	public ContactDataMessage() {
		super(null);
	}

	@Override
	public String marshalMessageData() {
	    throw new BugException("Unsupported Function");
	}

	@Override
	public void unmarshalMessageData(String serializedMsgData) {
	    throw new BugException("Unsupported Function");
	}

	@Override
	public Object getMessageKey() {
		return null;
	}
}
