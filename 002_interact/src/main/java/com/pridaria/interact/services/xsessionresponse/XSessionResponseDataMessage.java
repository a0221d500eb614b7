package com.pridaria.interact.services.xsessionresponse;

import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.services.BaseConsumableMessage;

/**
 * Carries cross session response data in memory only; it cannot be serialized.
 */
public class XSessionResponseDataMessage extends BaseConsumableMessage
{
	public XSessionResponseDataMessage(IXSessionResponseData msgData)
	{
		super(msgData);
	}

	public XSessionResponseDataMessage()
	{
		// Message data starts as null here.
		super(null);
	}

	/**
	 * Throws so this message is never written out as serialized text.
	 */
	@Override
	public String marshalMessageData()
	{
		// Ensures that we do not try to serialize these cross session response calls
		throw new BugException("Unsupported Function");
	}

	@Override
	public void unmarshalMessageData(String serializedMsgData)
	{
		// Ensures that we do not try to serialize these cross session response calls
		throw new BugException("Unsupported Function");
	}

	@Override
	public Object getMessageKey()
	{
		// cross session response data has no message key
		return null;
	}
}
