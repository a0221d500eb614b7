package com.pridaria.interact.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Requirements information for recommended offers, such as maximum number of offers and specific attributes desired.
 */
public class OfferAttributeRequirements implements Externalizable
{
	/**
	 * Kept fixed so streams written earlier still match this class; the field layout itself is set
	 * by writeExternal and readExternal.
	 */
	private static final long serialVersionUID = -1836004615817724036L;

	/**
	 * Integer.MAX_VALUE stands for no limit until a positive count is set.
	 */
	private int numberRequested = Integer.MAX_VALUE;
	/**
	 * Keyed by attribute name, so a later pair with the same name replaces the earlier one.
	 */
	private Map attributes = new HashMap();
	private List childRequirements = new ArrayList();

	/**
	 * Generates a string description of the this object instance.
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append( "numberRequested" ).append( "=" ).append( numberRequested ).append( "\n" );
		if (attributes != null)
		{
			Iterator iter = attributes.values().iterator();
			while (iter.hasNext())
			{
				NameValuePair nvp = (NameValuePair) iter.next();
				buf.append( nvp.getName() ).append( "=" );
				appendValue( buf, nvp );
				buf.append( " (" ).append( nvp.getValueDataType() ).append( ")\n" );
			}
		}
		if (childRequirements != null)
		{
			int totalChildren = childRequirements.size();
			for (int idx = 0; idx < totalChildren; ++idx)
			{
				buf.append( "[" ).append( childRequirements.get( idx ) ).append( "]\n" );
			}
		}
		return buf.toString();
	}

	/**
	 * Gets the number of offers desired to be returned. Defaults to Integer.MAX_VALUE.
	 * 
	 * @return Returns the numberRequested.
	 */
	public int getNumberRequested()
	{
		return numberRequested;
	}

	/**
	 * Sets the number of offers to return to the client. Values of zero or less reset it to Integer.MAX_VALUE.
	 * 
	 * @param numberRequested The numberRequested to set.
	 */
	public void setNumberRequested( int numberRequested )
	{
		// Zero or negative input, e.g. 0 or -3, becomes Integer.MAX_VALUE, while 5 stays 5;
		// readExternal bypasses this rule.
		this.numberRequested = (numberRequested > 0) ? numberRequested : Integer.MAX_VALUE;
	}

	/**
	 * Gets the attributes desired on offers returned by the InteractiveChannel service.
	 * 
	 * @return Returns the attributes.
	 */
	public NameValuePairImpl[] getAttributes()
	{
		// Every stored pair must be a NameValuePairImpl or toArray throws ArrayStoreException; the
		// order follows the HashMap, not insertion order.
		return (NameValuePairImpl[]) new ArrayList( attributes.values() ).toArray( new NameValuePairImpl[ 0 ] );
	}

	/**
	 * Replaces the offer attributes that should be returned when offers are recommended.
	 * 
	 * @param attrs The attributes to set.
	 */
	public void setAttributes( NameValuePairImpl[] attrs )
	{
		// Clearing first means a null or empty array leaves no attributes at all.
		attributes.clear();
		addAttributes( attrs );
	}

	/**
	 * Adds one or more {@link NameValuePair}s to this requirements specification. Attributes with a name that is
	 * already requested are overwritten.
	 * 
	 * @param attrList {@link NameValuePair} to add.
	 */
	public void addAttributes( NameValuePair[] attrList )
	{
		if (attrList == null || attrList.length == 0)
		{
			return;
		}
		for (int idx = 0; idx < attrList.length; ++idx)
		{
			NameValuePair nvp = attrList[ idx ];
			// When names repeat in one array, the last pair wins; a null element throws
			// NullPointerException here.
			attributes.put( nvp.getName(), nvp );
		}
	}

	/**
	 * Gets the child offer requirement specifications specified within the main requirement specification.
	 * 
	 * @return Returns the child offer requirement specifications.
	 */
	public OfferAttributeRequirements[] getChildRequirements()
	{
		return (OfferAttributeRequirements[]) childRequirements.toArray( new OfferAttributeRequirements[ 0 ] );
	}

	/**
	 * Sets the child offer requirements specification to use when recommending offers. A null list clears the
	 * child requirements.
	 * 
	 * @param childAttributes The child offer specifications.
	 */
	public void setChildRequirements( List childAttributes )
	{
		if (childAttributes == null)
		{
			// Null is stored as an empty list, so no children remain.
			childRequirements = new ArrayList();
		}
		else
		{
			// A new list, so later changes to the caller's list do not reach this object, though
			// the child objects are shared.
			childRequirements = new ArrayList();
			Iterator iter = childAttributes.iterator();
			while (iter.hasNext())
			{
				OfferAttributeRequirements reqt = (OfferAttributeRequirements) iter.next();
				addChildRequirement( reqt );
			}
		}
	}

	/**
	 * Adds a child offer requirements specification to this list.
	 * 
	 * @param child The child requirements to add to this parent.
	 */
	public void addChildRequirement( OfferAttributeRequirements child )
	{
		childRequirements.add( child );
	}

	/**
	 * Copies the attributes of this specification down to all of its child requirement specifications, recursively.
	 */
	public void flattenAttributes()
	{
		flattenAttributes( this );
	}

	/**
	 * Recursive utility method that copies the attributes of a requirements object onto each of its children.
	 * 
	 * @param offerAttr Parent requirements object whose attributes are added to its children.
	 * @see #flattenAttributes()
	 */
	private void flattenAttributes( OfferAttributeRequirements offerAttr )
	{
		List childAttrs = offerAttr.childRequirements;
		if (childAttrs == null || childAttrs.size() == 0)
		{
			return;
		}
		for (int idx = 0; idx < childAttrs.size(); ++idx)
		{
			OfferAttributeRequirements childA = (OfferAttributeRequirements) childAttrs.get( idx );
			// Parent attributes overwrite same-named child attributes, and each child is updated
			// before its own children. Example: root {a=1}, child {a=2, b=3} ends as {a=1, b=3}.
			childA.addAttributes( offerAttr.getAttributes() );
			flattenAttributes( childA );
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		// readExternal reads these fields in exactly this order: count, attribute count,
		// attributes, child count, children.
		out.writeInt( numberRequested );
		int numOfAttrs = attributes.size();
		out.writeInt( numOfAttrs );
		if (numOfAttrs > 0)
		{
			Iterator attrIter = attributes.values().iterator();
			while (attrIter.hasNext())
			{
				NameValuePair nvp = (NameValuePair) attrIter.next();
				out.writeObject( nvp );
			}
		}
		int numOfChildren = childRequirements.size();
		out.writeInt( numOfChildren );
		if (numOfChildren > 0)
		{
			Iterator childIter = childRequirements.iterator();
			while (childIter.hasNext())
			{
				OfferAttributeRequirements reqt = (OfferAttributeRequirements) childIter.next();
				out.writeObject( reqt );
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		numberRequested = in.readInt();
		int numOfAttrs = in.readInt();
		attributes = new HashMap( numOfAttrs );
		if (numOfAttrs > 0)
		{
			for (int i = 0; i < numOfAttrs; ++i)
			{
				NameValuePair nvp = (NameValuePair) in.readObject();
				attributes.put( nvp.getName(), nvp );
			}
		}
		int numOfChildren = in.readInt();
		// With zero children the list is left as built by the field initializer.
		if (numOfChildren > 0)
		{
			childRequirements = new ArrayList( numOfChildren );
			for (int i = 0; i < numOfChildren; ++i)
			{
				childRequirements.add( (OfferAttributeRequirements) in.readObject() );
			}
		}
	}

	/**
	 * Helper method to inspect NameValuePair objects and properly append its value.
	 * @param buf The StringBuilder used to build the string output.
	 * @param nvp NameValuePair to append the value of for.
	 */
	private void appendValue( StringBuilder buf, NameValuePair nvp )
	{
		// Type names are matched ignoring case; any other type, including null, falls back to the
		// string value.
		if ("numeric".equalsIgnoreCase(nvp.getValueDataType()))
		{
			buf.append(nvp.getValueAsNumeric());
		}
		else if ("datetime".equalsIgnoreCase(nvp.getValueDataType()))
		{
			buf.append(nvp.getValueAsDate());				
		}
		else 
		{
			buf.append(nvp.getValueAsString());				
		}
	}
}
