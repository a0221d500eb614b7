package com.pridaria.interact.api;

/**
 * Result of running a batch of commands: one {@link Response} per command, in command order.
 */
public interface BatchResponse
{
    /**
     * Gets the highest status code of the responses in the batch.
     * @return the batch status code
     */
    public int getBatchStatusCode();

    /**
     * Gets the responses, one per command.
     * @return the responses
     */
    public Response[] getResponses();
}
