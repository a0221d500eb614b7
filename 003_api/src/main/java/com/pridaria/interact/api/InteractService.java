package com.pridaria.interact.api;

/**
 * The visitor API of the runtime: sessions, offers, events and profile of one audience member.
 * Each call answers with a {@link Response} whose status code and advisory messages tell how it
 * went.
 */
public interface InteractService
{
    /**
     * Starts a session, or refreshes it when it exists, for the audience member on the interactive channel.
     */
    public Response startSession(String sessionID, String interactiveChannel, NameValuePair[] audienceID,
            String audienceLevel, NameValuePair[] parameters, boolean relyOnExistingSession, boolean debug);

    /**
     * Gets up to numberRequested offers for the interaction point.
     */
    public Response getOffers(String sessionID, String iPoint, int numberRequested);

    /**
     * Gets offers for several interaction points in one call, one offer list per request.
     */
    public Response getOffersForMultipleInteractionPoints(String sessionID, GetOfferRequest[] requests);

    /**
     * Posts an event with its parameters to the session.
     */
    public Response postEvent(String sessionID, String eventName, NameValuePair[] parameters);

    /**
     * Changes the audience of the session.
     */
    public Response setAudience(String sessionID, NameValuePair[] audienceID, String audienceLevel,
            NameValuePair[] parameters);

    /**
     * Gets the profile and session data of the session.
     */
    public Response getProfile(String sessionID);

    /**
     * Turns debug logging of the session on or off.
     */
    public Response setDebug(String sessionID, boolean debug);

    /**
     * Ends the session.
     */
    public Response endSession(String sessionID);

    /**
     * Gets the version of the runtime.
     */
    public Response getVersion();

    /**
     * Runs the commands in order under one session.
     */
    public BatchResponse executeBatch(String sessionID, Command[] commands);
}
