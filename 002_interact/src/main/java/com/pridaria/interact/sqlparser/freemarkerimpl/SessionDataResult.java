/*
 * Wraps one object as a FreeMarker scalar whose text is the object's toString, or the literal NULL
 * when it holds null.
 */
package com.pridaria.interact.sqlparser.freemarkerimpl;

import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

public class SessionDataResult implements TemplateScalarModel
{
	Object _data = null;
	
	public SessionDataResult( Object data )
	{
		_data = data;
	}

	@Override
	public String getAsString( ) throws TemplateModelException
	{
		if( _data == null )
			return "NULL";
		return _data.toString( );
	}

}
