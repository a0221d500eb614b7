package com.pridaria.interact.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OptionalDataException;

/**
 * Implementation of offer list interface.
 */
public class OfferListImpl implements OfferList, Externalizable
{
	public static final long serialVersionUID = 2L;

	private Offer[] offers;
	private String defaultString;
	private String ipName;

	public OfferListImpl()
	{

	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.api.OfferList#getInteractionPointName()
	 */
	public String getInteractionPointName()
	{
		return ipName;
	}

	/**
	 * Sets the interaction point name to use for this offer list.
	 * @param ipName The interaction point name to set.
	 */
	public void setInteractionPointName( String ipName )
	{
		this.ipName = ipName;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.api.OfferList#getDefaultString()
	 */
	public String getDefaultString()
	{
		return defaultString;
	}

	/**
	 * Set the default string for this offer list.
	 * @param defaultString Default string to set.
	 */
	public void setDefaultString( String defaultString )
	{
		this.defaultString = defaultString;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.api.OfferList#getRecommendedOffers()
	 */
	public Offer[] getRecommendedOffers()
	{
		return offers;
	}

	/**
	 * Sets recommended offers on the specification.
	 * @param offers The recommended offers for this specification.
	 */
	public void setRecommendedOffers( Offer[] offers )
	{
		this.offers = offers;
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		// Read order must match writeExternal: offers, default string, then interaction point
		// name.
		offers = (Offer[]) in.readObject();
		defaultString = (String) in.readObject();

		// Streams without an interaction point name end here.
		try
		{
			ipName = (String) in.readObject();
		}
		catch (OptionalDataException e)
		{
			// With eof set, the object data ended before this field, so ipName stays null; any
			// other OptionalDataException is rethrown.
			if (!e.eof)
			{
				throw e;
			}
		}

	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeObject( offers );
		out.writeObject( defaultString );
		// Written last because readExternal tolerates a stream that ends before it.
		out.writeObject( ipName );
	}
}
