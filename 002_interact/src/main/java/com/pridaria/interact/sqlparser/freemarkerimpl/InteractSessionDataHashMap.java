/*
 * Acts as a FreeMarker data model that answers every variable lookup with a "?" placeholder taken
 * from session data, and records the underlying value, so getValues lists values in lookup order.
 */
package com.pridaria.interact.sqlparser.freemarkerimpl;

import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.List;

public class InteractSessionDataHashMap extends SimpleHash
{
	public static final long serialVersionUID = 1L;
	private IInteractSessionData _sessionData;
	/**
	 * Grows with every get call and is never cleared, so a reused instance keeps earlier values.
	 */
	private List<Object> _values = new ArrayList<Object>( );
	
	public InteractSessionDataHashMap( IInteractSessionData sessionData )
	{
		_sessionData = sessionData;
	}

	@Override
	public TemplateModel get( String key ) throws TemplateModelException
	{
		Object o = _sessionData.getValue( key );
		// A List expands to one placeholder per element, e.g. [a, b, c] gives "?,?,?" and appends
		// a, b, c; an empty list gives "" and adds nothing.
		if( o != null && o instanceof List )
		{
			List l = (List) o;
			StringBuilder sb = new StringBuilder( );
			for( Object element : l )
			{
				if( sb.length( ) > 0 )
					sb.append( "," );
				_values.add( element );
				sb.append( "?" );
			}
			return new SessionDataResult( sb.toString( ) );
		}
		// Any other value, including null, takes one "?" and is appended as is.
		_values.add( o );
		return new SessionDataResult( "?" );
	}

	public List<Object> getValues( )
	{
		return _values;
	}
}
