/*
 * Supplies FreeMarker template text from an in-memory table of names to SQL strings, matching
 * names regardless of case.
 */
package com.pridaria.interact.sqlparser.freemarkerimpl;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Map;

public class TemplateLoaderImpl implements TemplateLoader
{
	private Hashtable<String, String> _sqlMap = new Hashtable<String, String>( );
	
	public void initialize( Hashtable<String, String> sqlMap )
	{
		// Builds a new table and swaps it in whole rather than editing the live one; keys
		// differing only in case collapse, and the one iterated last wins.
		Hashtable<String, String> tmp = new Hashtable<String, String>( );
		for( Map.Entry<String, String> entry : sqlMap.entrySet( ) )
		{
			tmp.put( entry.getKey( ).toUpperCase( ), entry.getValue( ) );
		}
		_sqlMap = tmp;
	}
	
	public void closeTemplateSource( Object templateSource ) throws IOException
	{
	}

	public Object findTemplateSource( String name ) throws IOException
	{
		// Returns null for an unknown name, which FreeMarker treats as template not found.
		return _sqlMap.get( name.toUpperCase( ) );
	}

	public long getLastModified( Object templateSource )
	{
		// A constant timestamp means a loaded template never looks changed.
		return 0;
	}

	public Reader getReader( Object templateSource, String encoding ) throws IOException
	{
		// The source object is the SQL string returned by findTemplateSource.
		return new StringReader( (String) templateSource );
	}

}
