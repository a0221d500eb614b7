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
 * Response implementation.
 */
public class ResponseImpl implements Response, Externalizable
{
	public static final long serialVersionUID = 2L;

	private int statusCode;
	private String sessionID;
	private String apiVersion;
	private AdvisoryMessage[] advisoryMessages;
	/**
	 * Holds every offer list; getOfferList returns the element at index 0.
	 */
	private List<OfferList> offerLists = new ArrayList<OfferList>();
	/**
	 * Always null; writeExternal writes it into the first-list slot when there are no offer lists.
	 */
	private final OfferList offerList = null;
	private NameValuePair[] profileRecord;

	
	/**
	 * Gets the advisory messages returned from the server.
	 * @return Returns the advisoryMessages.
	 */
	public AdvisoryMessage[] getAdvisoryMessages()
	{
		return advisoryMessages;
	}
	
	/**
	 * Set advisory messages for this response object.
	 * @param advisoryMessages The advisoryMessages to set.
	 */
	public void setAdvisoryMessages( AdvisoryMessage[] advisoryMessages )
	{
		this.advisoryMessages = advisoryMessages;
	}
	
	/**
	 * Gets the version of the API.
	 * @return Returns the apiVersion.
	 */
	public String getApiVersion()
	{
		return apiVersion;
	}
	
	/**
	 * Set api version before returning response object to the client.
	 * @param apiVersion The apiVersion to set.
	 */
	public void setApiVersion( String apiVersion )
	{
		this.apiVersion = apiVersion;
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.api.Response#getOfferList()
	 */
	public OfferList getOfferList()
	{
		// Null when there are no lists, never an exception.
		return (offerLists.size() == 0) ? null : offerLists.get(0);
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.api.Response#getAllOfferLists()
	 */
	public OfferList[] getAllOfferLists()
	{
		return offerLists.toArray(new OfferList[0]);
	}
	
	/**
	 * Sets the offer list result set for this execution. This method will remove any other offer list results from this response object. To add offer list results,
	 * call {@link #addOfferList(OfferList)}.
	 * @param offerList The offerList to set.
	 * @see #addOfferList(OfferList)
	 */
	public void setOfferList( OfferList offerList )
	{
		offerLists.clear();
		// A null argument is stored as an element, so getOfferList returns null while
		// getAllOfferLists has length 1.
		offerLists.add(offerList);
	}

	/**
	 * Appends an offer list result to this response object. Use {@link #getAllOfferLists()} to retrieve all results.
	 * @param offerList Offerlist results to add.
	 * @see #setOfferList(OfferList)
	 * @see #getAllOfferLists()
	 */
	public void addOfferList(OfferList offerList)
	{
		if (offerLists == null)
		{
			offerLists = new ArrayList<OfferList>();
		}
		offerLists.add(offerList);
	}
	
	/**
	 * Gets the profile record returned from the server, if it was requested.
	 * @return Returns the profileRecord.
	 */
	public NameValuePair[] getProfileRecord()
	{
		return profileRecord;
	}
	
	/**
	 * Sets the profile record for this response object.
	 * @param profileRecord The profileRecord to set.
	 */
	public void setProfileRecord( NameValuePair[] profileRecord )
	{
		this.profileRecord = profileRecord;
	}
	
	/**
	 * Gets the session identifier assigned by the server for this series of requests.
	 * @return Returns the sessionID.
	 */
	public String getSessionID()
	{
		return sessionID;
	}
	
	/**
	 * Set session id into this object.
	 * @param sessionID The sessionID to set.
	 */
	public void setSessionID( String sessionID )
	{
		this.sessionID = sessionID;
	}
	
	/**
	 * Gets the status code for this request.
	 * @return Returns the statusCode.
	 */
	public int getStatusCode()
	{
		return statusCode;
	}
	
	/**
	 * Set status code into this object.
	 * @param statusCode The statusCode to set.
	 */
	public void setStatusCode( int statusCode )
	{
		this.statusCode = statusCode;
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		statusCode = in.readInt();
		sessionID = (String) in.readObject();
		apiVersion = (String) in.readObject();
		advisoryMessages = (AdvisoryMessage[]) in.readObject();
		// The first list appears twice in the stream: once in this slot and again at index 0 of
		// the counted section.
		OfferList ol = (OfferList) in.readObject();
		offerLists = new ArrayList<OfferList>();
		// A null first list adds nothing, so the counted section then supplies every list.
		if (ol != null) offerLists.add(ol);
		profileRecord = (NameValuePair[]) in.readObject();

		try 
		{
			// The count and lists follow the profile record; an EOFException here leaves only the
			// first list.
			int size = in.readInt();
			for (int idx = 0; idx < size; ++idx)
			{
				Object obj = in.readObject();
				// The first list was already read above; skip its repeated copy.
				if (ol == null || idx != 0) offerLists.add((OfferList)obj);
			}
		}
		catch(EOFException eofe)
		{
			// streams without the offer list section end here; no-op
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeInt( statusCode );
		out.writeObject( sessionID );
		out.writeObject( apiVersion );
		out.writeObject( advisoryMessages );
		// Write the first offerlist in the object field; this maintains backwards compat
		if (offerLists != null && offerLists.size() > 0)
		{
			// For lists [A, B] the stream holds A here, then count 2, A, B; readExternal drops the
			// repeated A and rebuilds [A, B].
			out.writeObject(offerLists.get(0));
		}
		else out.writeObject(offerList);		
		out.writeObject( profileRecord );
		out.writeInt( offerLists.size() );
		Iterator iter = offerLists.iterator();
		while (iter.hasNext())
		{
			out.writeObject(iter.next());
		}
	}
	
	/**
	 * Add an advisory message instance to a response object.
	 * @param ires ResponseImpl to add advisory message to.
	 * @param msg AdvisoryMessage instance to add.
	 */
	public static void addMessage(Response ires, AdvisoryMessage msg )
	{
		if (ires == null || msg == null)
		{
			return;
		}
		
		// A new AdvisoryMessageImpl is built from msg's fields, so msg itself is not stored.
		addMessage( ires, msg.getStatusLevel(), msg.getMessageCode(), msg.getMessage(), msg.getDetailMessage() );
	}

	/**
	 * Adds an advisory message instance to a response object. A message array of length 1 is created if no messages exist on the object.  
	 * @param ires Response object to add advisory message to. 
	 * @param level Status level for the advisory message.
	 * @param messageCode Message code for the advisory message.
	 * @param message Message for the advisory message.
	 * @param detailMessage Detail message for the advisory message.
	 */
	public static void addMessage(Response ires, int level, int messageCode, String message, String detailMessage )
	{
		// Throws ClassCastException unless ires is a ResponseImpl; unlike the overload above, null
		// is not checked first.
		ResponseImpl res = (ResponseImpl)ires;
		
		// Status only rises: with STATUS_SUCCESS 0, STATUS_WARNING 1 and STATUS_ERROR 2, a warning
		// added after an error leaves status 2.
		if (level > res.getStatusCode())
		{
			res.setStatusCode(level);
		}
		
		AdvisoryMessageImpl am = new AdvisoryMessageImpl();
		am.setStatusLevel(level);
		am.setMessageCode(messageCode);
		am.setDetailMessage(detailMessage);
		am.setMessage(message);
		
		AdvisoryMessage[] ams = res.getAdvisoryMessages();
		if (ams == null)
		{
			ams = new AdvisoryMessage[1];
			ams[0] = am;
		}
		else
		{
			// The array grows by one and keeps message order; two existing messages give length 3,
			// with the new one at index 2.
			AdvisoryMessage[] newMsgs = new AdvisoryMessage[ams.length+1];
			new ArrayList<AdvisoryMessage>();
			for (int idx = 0; idx < ams.length; ++idx)
			{
				AdvisoryMessage priorAM = ams[idx];
				newMsgs[idx] = priorAM;
			}
			newMsgs[ams.length] = am;			
			ams = newMsgs;
		}
		res.setAdvisoryMessages(ams);		
	}
}
