package com.pridaria.interact.api;

/**
 * Runs a single {@link Command} on an {@link InteractService} by calling the service method the
 * command names.
 */
public class CommandUtil
{
    private CommandUtil()
    {
    }

    /**
     * Calls the service method named by the command's method identifier (matched without regard to
     * case) with the command's arguments. A command naming no known method is run as a batch of one,
     * so the service answers it with its error for an unrecognized command.
     *
     * @param service the service to call
     * @param sessionId the session the command runs in
     * @param cmd the command
     * @return the response of the call
     */
    public static Response execute(InteractService service, String sessionId, Command cmd)
    {
        // A null identifier matches no branch, because equalsIgnoreCase(null) is false, so it
        // falls through to the batch.
        String method = cmd.getMethodIdentifier();

        if ("startSession".equalsIgnoreCase(method))
        {
            return service.startSession(sessionId, cmd.getInteractiveChannel(), cmd.getAudienceID(),
                    cmd.getAudienceLevel(), cmd.getEventParameters(), cmd.getRelyOnExistingSession(),
                    cmd.getDebug());
        }
        else if ("getOffers".equalsIgnoreCase(method))
        {
            return service.getOffers(sessionId, cmd.getInteractionPoint(), cmd.getNumberRequested());
        }
        else if ("getOffersForMultipleInteractionPoints".equalsIgnoreCase(method))
        {
            return service.getOffersForMultipleInteractionPoints(sessionId, cmd.getGetOfferRequests());
        }
        else if ("postEvent".equalsIgnoreCase(method))
        {
            return service.postEvent(sessionId, cmd.getEvent(), cmd.getEventParameters());
        }
        else if ("setAudience".equalsIgnoreCase(method))
        {
            return service.setAudience(sessionId, cmd.getAudienceID(), cmd.getAudienceLevel(),
                    cmd.getEventParameters());
        }
        else if ("getProfile".equalsIgnoreCase(method))
        {
            return service.getProfile(sessionId);
        }
        else if ("setDebug".equalsIgnoreCase(method))
        {
            return service.setDebug(sessionId, cmd.getDebug());
        }
        else if ("endSession".equalsIgnoreCase(method))
        {
            return service.endSession(sessionId);
        }
        else if ("getVersion".equalsIgnoreCase(method))
        {
            return service.getVersion();
        }

        // A batch of one, so the service itself answers an identifier it does not know.
        BatchResponse batch = service.executeBatch(sessionId, new Command[] {cmd});
        Response[] responses = batch.getResponses();
        // With no response in the batch, return a bare response that carries at least the batch
        // status code.
        if (responses == null || responses.length == 0)
        {
            ResponseImpl resp = new ResponseImpl();
            resp.setStatusCode(batch.getBatchStatusCode());
            return resp;
        }
        // Exactly one command was sent, so only the first response belongs to it.
        return responses[0];
    }
}
