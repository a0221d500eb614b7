/*
 * Exposes a SQL template string together with an ordered list of values.
 */
package com.pridaria.interact.sqlparser;

import java.util.List;

public interface IParsedResult
{
	String getSQLTemplate( );
	
	List<Object> getValues( );
}
