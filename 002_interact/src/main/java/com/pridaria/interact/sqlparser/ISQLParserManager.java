/*
 * Takes a table of named SQL texts through init, and getResult resolves one name against session
 * data into a parsed result; either may throw OffersBySQLException.
 */
package com.pridaria.interact.sqlparser;

import com.pridaria.interact.exceptions.OffersBySQLException;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.Hashtable;

public interface ISQLParserManager
{
	void init( Hashtable<String, String> sqlMap ) throws OffersBySQLException;
	
	IParsedResult getResult( String name, IInteractSessionData context ) throws OffersBySQLException;
}
