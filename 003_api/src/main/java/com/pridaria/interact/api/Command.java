package com.pridaria.interact.api;

/**
 * One call of the {@link InteractService} inside a batch: the method identifier ("startSession",
 * "getOffers", "getOffersForMultipleInteractionPoints", "postEvent", "setAudience", "getProfile",
 * "setDebug", "endSession", "getVersion") and the arguments that method takes.
 */
public interface Command
{
    /**
     * CommandUtil matches this regardless of case. A null or unknown identifier is sent on through
     * executeBatch.
     */
    public String getMethodIdentifier();

    public void setMethodIdentifier(String methodIdentifier);

    public NameValuePairImpl[] getAudienceID();

    public void setAudienceID(NameValuePairImpl[] audienceID);

    public String getAudienceLevel();

    public void setAudienceLevel(String audienceLevel);

    /**
     * Read by startSession and setDebug.
     */
    public boolean getDebug();

    public void setDebug(boolean debug);

    /**
     * Read only by startSession.
     */
    public boolean getRelyOnExistingSession();

    public void setRelyOnExistingSession(boolean relyOnExistingSession);

    public int getNumberRequested();

    public void setNumberRequested(int numberRequested);

    public String getInteractionPoint();

    public void setInteractionPoint(String interactionPoint);

    public String getInteractiveChannel();

    public void setInteractiveChannel(String interactiveChannel);

    public String getEvent();

    public void setEvent(String event);

    /**
     * CommandUtil also passes these as the parameters of startSession and setAudience, not only
     * postEvent.
     */
    public NameValuePairImpl[] getEventParameters();

    public void setEventParameters(NameValuePairImpl[] eventParameters);

    /**
     * Read only by getOffersForMultipleInteractionPoints.
     */
    public GetOfferRequest[] getGetOfferRequests();

    public void setGetOfferRequests(GetOfferRequest[] getOfferRequests);
}
