/*
 * Session-lookup error type built on SystemException; each constructor hands the given key,
 * message arguments, cause and detail text unchanged to the matching superclass constructor.
 */
package com.pridaria.interact.session.exception;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;
import com.unica.campaign.core.exceptions.checked.SystemException;

import java.io.Serializable;

/**
 * An exception thrown when a session cannot be found
 */
public class SessionNotFoundException extends SystemException
{
    /**
     * Explicit serialization identifier, so a serialized instance can be read back by any build
     * that keeps this value.
     */
    private static final long serialVersionUID = 3305155803789730471L;

    /**
     * No-key constructor limited to subclasses and this package; outside code must pass an
     * ErrorCodeWithBundle.
     */
    protected SessionNotFoundException()
    {
        super();
    }

    public SessionNotFoundException(ErrorCodeWithBundle key)
    {
        super(key);
    }

    public SessionNotFoundException(ErrorCodeWithBundle key, Serializable[] arguments)
    {
        super(key, arguments);
    }

    public SessionNotFoundException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause)
    {
        super(key, arguments, cause);
    }

    /**
     * Widest form, also forwarding a free-text detail message alongside the key, arguments and
     * cause.
     */
    public SessionNotFoundException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause, String detailMsg)
    {
        super(key, arguments, cause, detailMsg);
    }

}
