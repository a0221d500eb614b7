package com.pridaria.interact.api;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides the <code>Externalizable</code> implementation of the 
 * <code>Response</code> interface.
 * <p>
 * This is public for reflection from serialization purposes.
 */
public class ResponseImpl implements Response, Externalizable {

    public static final long serialVersionUID = 2L;

    /**
     * Holds the highest status level seen. setAdvisoryMessages and addMessage only ever raise it.
     */
    private int statusCode;
    private String sessionID;
    private String apiVersion;
    private AdvisoryMessage[] advisoryMessages;
    private List offerLists = new ArrayList();
    private final OfferList offerList = null; // written in place of the single OfferList when none is set
    private NameValuePair[] profileRecord;

    /**
     * Return any messages from the server indicating a detailed status 
     * concerning the request for recommendations.
     * @return AdvisoryMessage array (can be <code>null</code>)
     */
    public AdvisoryMessage[] getAdvisoryMessages() {
        return advisoryMessages;
    }

    /**
     * Set the list of messages associated with this response.
     * @param messages
     */
    public void setAdvisoryMessages(AdvisoryMessage[] messages) {
        // The status code is raised to the highest message level but never lowered. Replacing
        // severe messages with milder ones keeps the old code. A null element in the array throws
        // NullPointerException.
        advisoryMessages = messages;
        if ((advisoryMessages == null) || (advisoryMessages.length == 0))
            return;
        for (int i = 0; i < advisoryMessages.length; i++) {
            AdvisoryMessage msg = advisoryMessages[i];
            if (msg.getStatusLevel() > statusCode)
                statusCode = msg.getStatusLevel();

        }
    }

    /**
     * Return a String representing the version of the API used to create this Response.
     */
    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Set the api version used to produce this response.
     * @param apiVersion
     */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     * Get the OfferList associated with this Response.  This value may be 
     * <code>null</code> if there is no OfferList.
     * <p>This method is limited to getting zero or one OfferList per Response.
     * Please use getAllOfferLists to get all OfferLists from a Response.  If there
     * is more than one OfferList for this Response, the first one will be returned.
     * <p>
     * @see com.pridaria.interact.api.Response#getAllOfferLists()
     */
    public OfferList getOfferList() {
    	// Returns null rather than throwing when there are no lists. With several lists, only the
    	// first is returned.
    	return (offerLists.size() == 0) ? null : (OfferList)offerLists.get(0);
    }

    /**
     * Get all the OfferList objects associated with this Response.  This value may be 
     * empty if there is no OfferList.
     */
    public OfferList[] getAllOfferLists() {
    	return (OfferList[])(offerLists.toArray(new OfferList[0]));
    }
    
    /**
     * Set the OfferList to be associated with this Response.
     * @param offerList
     */
    public void setOfferList(OfferList offerList) {
        // This replaces every list added so far with this single one. A null argument is stored as
        // an entry.
        offerLists.clear();
        offerLists.add(offerList);
    }

    /**
     * Set another OfferList to be associated with this Response.
     * @param offerList
     */
    public void addOfferList(OfferList offerList) {
    	if ( offerLists == null )
    		offerLists = new ArrayList();
        offerLists.add(offerList);
    }
    
    /**
     * Return an array of NameValuePairs corresponding to the values in the profile record.
     */
    public NameValuePair[] getProfileRecord() {
        return profileRecord;
    }

    /**
     * Set the profile record to be associated with this Response.
     * @param profileRecord
     */
    public void setProfileRecord(NameValuePair[] profileRecord) {
        this.profileRecord = profileRecord;
    }

    /**
     * Return the sessionID associated this Response. 
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * Set the sessionID to be associated with this Response.
     * @see #getSessionID()
     * @param sessionId
     */
    public void setSessionID(String sessionId) {
        this.sessionID = sessionId;
    }

    /**
     * Return an int representing the status of the processing of the request 
     * for offer recommendations.
     * 
     * @return int representing the status. 
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Set the status code to be associated with this Response.
     * @see #getStatusCode()
     * @param status
     */
    public void setStatusCode(int status) {
        this.statusCode = status;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal: status, session, version, messages, first
        // OfferList, profile, then the counted series of all lists.
        statusCode = in.readInt();
        sessionID = (String) in.readObject();
        apiVersion = (String) in.readObject();
        advisoryMessages = (AdvisoryMessage[]) in.readObject();
        OfferList ol = (OfferList)in.readObject();
        // The list is rebuilt here, so nothing from before the read survives.
        offerLists = new ArrayList();
        if ( ol != null )
        	offerLists.add(ol);
        profileRecord = (NameValuePair[]) in.readObject();
        // The trailing count and series are optional. If the stream ends after profileRecord, only
        // the single first OfferList is kept.
        try {
        	int qty = in.readInt();
        	for ( int i = 0; i < qty; i ++ ) {
        		Object currentOl = in.readObject();
        		// The first entry of the series repeats the single OfferList
        		// read above, so skip it to avoid adding it twice.
        		if ( ( ol != null ) && (i == 0) )
        			continue;
        		offerLists.add((OfferList)currentOl);
        	}
        }
        catch ( EOFException eof ) {}
    }
    
    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(statusCode);
        out.writeObject(sessionID);
        out.writeObject(apiVersion);
        out.writeObject(advisoryMessages);
        // The first list is written on its own ahead of profileRecord, so a reader that stops
        // there still gets it. The full series written after it repeats that list. For example,
        // two lists A and B are written as A, profile, 2, A, B.
        if ( ( offerLists != null ) && ( offerLists.size() > 0 ) )
        	out.writeObject(offerLists.get(0));
        else
        	out.writeObject(offerList);
        out.writeObject(profileRecord);
        // The count must equal the number of objects that follow, because readExternal loops
        // exactly that many times.
        out.writeInt(offerLists.size());
        Iterator iter = offerLists.iterator();
        while ( iter.hasNext() )
        	out.writeObject(iter.next());
    }
    
    public static void addMessage(Response ires, AdvisoryMessage msg) {
        // A null response or message is ignored without error.
        if ((ires == null) || (msg == null))
        	return;
        addMessage(ires, msg.getStatusLevel(), msg.getMessageCode(), msg.getMessage(), 
                msg.getDetailMessage());
    }
    
    public static void addMessage(Response ires, int level, int messageCode, String message,
    							String detailMessage) {
        // The response must be a ResponseImpl, otherwise this cast throws ClassCastException.
        ResponseImpl res = (ResponseImpl) ires;
        if (level > res.getStatusCode())
            res.setStatusCode(level);
            
        AdvisoryMessageImpl am = new AdvisoryMessageImpl();
        am.setStatusLevel(level);
        am.setMessageCode(messageCode);
        am.setDetailMessage(detailMessage);
        am.setMessage(message);

        // The array grows by copying, keeping the existing order and appending the new message
        // last. For example, 2 existing messages give an array of length 3 with the new one at
        // index 2.
        AdvisoryMessage ams[] = res.getAdvisoryMessages();
        if (ams == null) {
            ams = new AdvisoryMessage[1];
            ams[0] = am;
        } else {
            AdvisoryMessage newMsgs[] = new AdvisoryMessage[ams.length + 1];
            List l = new ArrayList();
            for (int idx = 0; idx < ams.length; idx++) {
                AdvisoryMessage priorAM = ams[idx];
                newMsgs[idx] = priorAM;
            }
            newMsgs[ams.length] = am;
            ams = newMsgs;
        }
        // Passing the array through the setter applies the same status-raising rule to every
        // message.
        res.setAdvisoryMessages(ams);
    }
    
}
