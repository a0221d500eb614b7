/*
 * Session-existence error type, extending SystemException, whose constructors only forward an
 * error key with its bundle, optional Serializable message arguments, a cause and a detail message
 * to the superclass without changing them.
 */
package com.pridaria.interact.session.exception;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;
import com.unica.campaign.core.exceptions.checked.SystemException;

import java.io.Serializable;

/**
 * An exception thrown when a session already exists
 */
public class SessionExistsException extends SystemException
{
    /**
     * Fixed stream identifier, so a serialized instance can be read back by any build that keeps
     * this value.
     */
    private static final long serialVersionUID = 3305155803789730471L;

    /**
     * Protected, so only subclasses and classes in this package can create an instance without an
     * error key.
     */
    protected SessionExistsException()
    {
        super();
    }

    public SessionExistsException(ErrorCodeWithBundle key)
    {
        super(key);
    }

    public SessionExistsException(ErrorCodeWithBundle key, Serializable[] arguments)
    {
        super(key, arguments);
    }

    public SessionExistsException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause)
    {
        super(key, arguments, cause);
    }

    public SessionExistsException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause, String detailMsg)
    {
        super(key, arguments, cause, detailMsg);
    }
}
