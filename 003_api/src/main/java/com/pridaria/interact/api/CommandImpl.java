package com.pridaria.interact.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OptionalDataException;

/**
 * Class that holds the definition of items being posted to the batch method
 */

public class CommandImpl implements Externalizable, Command {

    /**
     * Class constants
     */
    public static final long serialVersionUID = 0x02L;

    /**
     * The field order below has no meaning. The wire order is fixed by writeExternal and
     * readExternal.
     */
    private String methodIdentifier; // the specific method being fulfilled by the command
    private boolean debug; // enable/disable debugging for the command
    private boolean relyOnExistingSession; // determine if the command should only use existing session or create a
                                           // new one as needed
    private int numberRequested; // number or offers requested (getOffers)
    private String interactionPoint; // the interaction point requested
    private String interactiveChannel; // the interactive channel to use to determine eligible offers
    /**
     * Arrays passed to the setters are stored as given, not copied, so later changes by the caller
     * show through.
     */
    private NameValuePairImpl[] audienceID; // name-value pairs containing the audience levels and IDs
    private String audienceLevel; // audience level requested
    private String event; // the event being posted
    private NameValuePairImpl[] eventParameters; // parameters of the event being posted
    private GetOfferRequest[] getOfferRequests; // batch requests to getOffers

    @Override
    public String getMethodIdentifier() {
        return methodIdentifier;
    }

    @Override
    public void setMethodIdentifier(String methodIdentifier) {
        this.methodIdentifier = methodIdentifier;
    }

    @Override
    public NameValuePairImpl[] getAudienceID() {
        return audienceID;
    }

    @Override
    public void setAudienceID(NameValuePairImpl[] audienceID) {
        this.audienceID = audienceID;
    }

    @Override
    public String getAudienceLevel() {
        return audienceLevel;
    }

    @Override
    public void setAudienceLevel(String audienceLevel) {
        this.audienceLevel = audienceLevel;
    }

    /**
     * Sets debug for this command
     * 
     * @param debug
     */
    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public boolean getDebug() {
        return debug;
    }

    /**
     * If true batch command required an already existing session, false will allow a new one without an error.
     * 
     * @param relyOnExistingSession
     */
    @Override
    public void setRelyOnExistingSession(boolean relyOnExistingSession) {
        this.relyOnExistingSession = relyOnExistingSession;
    }

    /**
     * Returns true if command requires an already existing session, false otherwise
     * 
     * @return whether an existing session is required
     */
    @Override
    public boolean getRelyOnExistingSession() {
        return relyOnExistingSession;
    }

    /**
     * Sets the number of offers being requested. Applies to getOffers method use.
     * 
     * @param numberRequested - integer representing the maximum number of offers requested for the call
     */
    @Override
    public void setNumberRequested(int numberRequested) {
        this.numberRequested = numberRequested;
    }

    @Override
    public int getNumberRequested() {
        return (numberRequested);
    }

    /**
     * Sets the interaction point to be used for this batch command
     * 
     * @param interactionPoint - String that identifies the interaction point being sent.
     */
    @Override
    public void setInteractionPoint(String interactionPoint) {
        this.interactionPoint = interactionPoint;
    }

    @Override
    public String getInteractionPoint() {
        return (interactionPoint);
    }

    @Override
    public void setInteractiveChannel(String interactiveChannel) {
        this.interactiveChannel = interactiveChannel;
    }

    @Override
    public String getInteractiveChannel() {
        return (interactiveChannel);
    }

    /**
     * Sets the event name being posted (for use with Trigger method).
     * 
     * @param event - String name of the interact event being posted.
     */
    @Override
    public void setEvent(String event) {
        this.event = event;
    }

    /** Returns the name of the event being posted, if any. */
    @Override
    public String getEvent() {
        return (event);
    }

    /**
     * Sets the event parameters for this event, allowing the caller to set parameters
     * at the event level.
     * 
     * @param eventParameters
     */
    @Override
    public void setEventParameters(NameValuePairImpl[] eventParameters) {
        this.eventParameters = eventParameters;
    }

    /**
     * Gets the event parameters for this event.
     * 
     * @return the event parameters
     */
    @Override
    public NameValuePairImpl[] getEventParameters() {
        return eventParameters;
    }

    /**
	 * Returns the batch requests if the command was sent with them
	 * 
	 * @return GetOfferRequest[]
	 */
    @Override
    public GetOfferRequest[] getGetOfferRequests() {
        return getOfferRequests;
    }

    /**
     * Sets list of batch requests for this command. Only valid for a getOffer
     * batch command.
     * 
     * @param getOfferRequests - array of GetOfferRequest
     */
    @Override
    public void setGetOfferRequests(GetOfferRequest[] getOfferRequests) {
        this.getOfferRequests = getOfferRequests;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // Each read here must match writeExternal in type and order: object, two booleans, int,
        // then objects. Any change needs the same change in both methods.
        methodIdentifier = (String) in.readObject();
        debug = in.readBoolean();
        relyOnExistingSession = in.readBoolean();
        numberRequested = in.readInt();
        interactionPoint = (String) in.readObject();
        interactiveChannel = (String) in.readObject();
        audienceID = (NameValuePairImpl[]) in.readObject();
        audienceLevel = (String) in.readObject();
        event = (String) in.readObject();
        eventParameters = (NameValuePairImpl[]) in.readObject();
        // The stream may end before the getOfferRequests object, so a missing
        // object is tolerated here.
        try {
            getOfferRequests = (GetOfferRequest[]) in.readObject();
        } catch (OptionalDataException e) {
            // no getOfferRequests exist in this command
        }

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        out.writeObject(methodIdentifier);
        out.writeBoolean(debug);
        out.writeBoolean(relyOnExistingSession);
        out.writeInt(numberRequested);
        out.writeObject(interactionPoint);
        out.writeObject(interactiveChannel);
        out.writeObject(audienceID);
        out.writeObject(audienceLevel);
        out.writeObject(event);
        out.writeObject(eventParameters);
        // getOfferRequests is written last so that readers which stop before it still read every
        // earlier field correctly.
        out.writeObject(getOfferRequests);

    }

}
