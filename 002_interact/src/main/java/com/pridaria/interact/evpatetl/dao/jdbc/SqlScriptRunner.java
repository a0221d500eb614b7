/*
 * Executes a SQL script file one statement at a time over a single connection, then commits once
 * at the end. Lines are trimmed and buffered until a line ends with a semicolon or with GO, and
 * then the buffer is run. Trigger definitions are kept whole until a line containing END; appears.
 * A statement that fails with MigrationDAOException is logged as a warning and the script
 * continues.
 */
package com.pridaria.interact.evpatetl.dao.jdbc;

import com.pridaria.interact.evpatetl.exception.MigrationDAOException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SqlScriptRunner {

	private static final Logger logger = Logger.getLogger(SqlScriptRunner.class);

	
    static void runScript(String scriptFilePath,Connection con) throws IOException, SQLException {
    	
        BufferedReader in = null;
        
        try {
        	in = new BufferedReader(new FileReader(scriptFilePath));
        	String str = null;
        	StringBuilder sql = new StringBuilder();
        	boolean trigger = false;
        	while ((str = in.readLine()) != null) {
        		str = str.trim();
        		String upperCaseStr = str.toUpperCase();
        		// A line that mentions TRIGGER, is not a DROP and has no VALUES turns on trigger
        		// mode, so semicolons inside the trigger body do not split it.
        		if( upperCaseStr.indexOf("TRIGGER") != -1 && !upperCaseStr.startsWith("DROP") && upperCaseStr.indexOf("VALUES") == -1 )
        			trigger = true;

        		if (trigger && upperCaseStr.indexOf("END;") == -1) {
        			sql.append(str).append(" ");
        			continue;
        		}
        		else if(!str.endsWith(";")  && !upperCaseStr.endsWith("GO")) {
        			sql.append(str).append(" ");
        		}else {
        			if(trigger) {
        				// Trigger text keeps its closing END; intact.
        				sql.append(str);
        			}else {
        				// a GO delimiter line is not part of the statement
        				if(str.endsWith(";")) {
        					// For example, "CREATE TABLE A (" followed by "X INT);" runs as
        					// "CREATE TABLE A ( X INT)", with the final semicolon removed.
        					str = str.substring(0, str.length()-1);
        					sql.append(str);
        				}
        			}
        			String sqlToexecute = sql.toString().trim();

        			if (sqlToexecute.length() > 0) {
        				try{
        					if (logger.isDebugEnabled()) {
        						logger.debug("Executing SQL script line:=>"+sqlToexecute);
        					}
        					DataSourceUtil.executeStmt(con, sqlToexecute, false);
        				}
        				catch(MigrationDAOException se) {
        					logger.warn("SQL script run failed: "+ se.getMessage());
        				}
        			}
        			// The buffer and trigger mode reset after every terminator line, even when
        			// nothing was executed.
        			sql = new StringBuilder();
        			trigger = false;
        		}
        	}
        	con.commit();
        }finally {
        	try {
        		if (in != null) {
        			in.close();
        		}
        	} catch (IOException e) {
        		logger.debug("Error while closing buffered reader",e);
        	}
        }
    }
}
