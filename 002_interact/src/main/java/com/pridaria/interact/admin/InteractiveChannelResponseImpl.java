/*
 * Result envelope for a channel lookup, carrying the channel, a status code, a message and a
 * message code. The status starts as STATUS_SUCCESS, so a caller that only sets the channel
 * reports success, while the admin service's error paths set STATUS_ERROR and a message and leave
 * the channel null.
 */
package com.pridaria.interact.admin;

public class InteractiveChannelResponseImpl implements
		InteractiveChannelResponse {
	@Override
	public InteractiveChannel getInteractiveChannel() {
		return _interactiveChannel;
	}

	public void setInteractiveChannel(InteractiveChannel interactiveChannel) {
		_interactiveChannel = interactiveChannel;
	}

    @Override
    public int getStatusCode() {
        return _statusCode;
    }

    public void setStatusCode(int statusCode) {
        this._statusCode = statusCode;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    @Override
    public int getMessageCode() {
        return _messageCode;
    }

    public void setMessageCode(int messageCode) {
        this._messageCode = messageCode;
    }

    private InteractiveChannel _interactiveChannel;

    private String _message;

    private int _messageCode;
    private int _statusCode = STATUS_SUCCESS;

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_WARNING = 1;
    public static final int STATUS_ERROR   = 2;
}
