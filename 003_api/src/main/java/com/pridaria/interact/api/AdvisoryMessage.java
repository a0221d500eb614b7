package com.pridaria.interact.api;

/**
 * A message returned with a {@link Response} to tell the client about errors, warnings or
 * information while the request ran.
 */
public interface AdvisoryMessage
{
    /**
     * Gets the severity of this message: 0 information, 1 warning, 2 error.
     * @return the status level
     */
    public int getStatusLevel();

    /**
     * Gets the code of this message (see {@link AdvisoryMessageCodes}).
     * @return the message code
     */
    public int getMessageCode();

    /**
     * Gets the message text.
     * @return the message
     */
    public String getMessage();

    /**
     * Gets the detailed description of the message.
     * @return the detail message, or null
     */
    public String getDetailMessage();
}
