/*
 * Prepares the ETL tables by running a database-specific SQL script from the install directory on
 * the given connection. The directory comes from a system property and the file name from the
 * database type, and SqlScriptRunner executes the script.
 */
package com.pridaria.interact.evpatetl.dao.jdbc;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes;
import com.pridaria.interact.evpatetl.exception.MigrationDAOException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class EvPatETLTablesDAOJDBC {
	
	
	private static final Logger logger = Logger.getLogger(EvPatETLTablesDAOJDBC.class);
	

	/* run ddl/aci_evpattab_*.sql for the given database type */
	public void truncateETLTables ( final Connection conn, final DatabaseTypes.SUPPORTED_DB_TYPES dbType) throws MigrationDAOException {
		logger.info("Truncating all tables.");

		// The property must be set and non-empty before the job starts; otherwise no script runs.
		String installLocation = System.getProperty("com.ibm.interact.evpatetl.installdir");
		if(installLocation == null || installLocation.length() == 0){
			throw new MigrationDAOException("Install location not set. Please set :" + "com.ibm.interact.evpatetl.installdir");
		}
		
		StringBuilder scriptFilePath = new StringBuilder();
		scriptFilePath.append(installLocation).append(File.separator).append("ddl").append(File.separator).append("aci_evpattab");
		
		// Only three database types are mapped. For example, an install directory of "/opt/etl"
		// with ORACLE gives "/opt/etl/ddl/aci_evpattab_ora.sql" on a system whose separator is
		// "/".
		switch(dbType){
		case SQLSERVER:
			scriptFilePath.append("_sqlsvr.sql");
			break;
		case DB2:
			scriptFilePath.append("_db2.sql");
			break;
		case ORACLE:
			scriptFilePath.append("_ora.sql");	
			break;
		default:
				throw new MigrationDAOException("Error while trucating tables, unsupported database type");
		}
		
		try{
			SqlScriptRunner.runScript(scriptFilePath.toString(), conn);
		}catch(IOException e){
			throw new MigrationDAOException("Error while trucating tables", e);
		}catch(SQLException e){
			throw new MigrationDAOException("Error while trucating tables", e);
		}
	}

}
