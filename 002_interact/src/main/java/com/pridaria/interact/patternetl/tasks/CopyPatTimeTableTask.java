/*
 * Snapshots the runtime UACI_EventPatterns rows with a positive PatternID into a newly named temp
 * table. It then loads each PatternID and its UpdateTime from that copy into the job's entity
 * registry. call runs copyTable and then getPatternTimeStamps, calling the job's canContinue check
 * before each step. copyTable builds the table with database-specific SQL, commits after each
 * statement, and registers the temp table with the entity registry only after both steps succeed.
 * Each step opens its own runtime connection and closes it in a finally block, and any SQL failure
 * is logged and rethrown as MigrationDAOException.
 */
package com.pridaria.interact.patternetl.tasks;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * 
 * Task reads table that has information about event pattern last modified times and copies it to a local temp
 * table.
 *
 */
public class CopyPatTimeTableTask extends CallableContext implements Callable<Void>
{
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());
	/**
	 * The nanoTime suffix gives each task instance its own name, TMP_EP followed by a run of
	 * digits, which makes a clash between two instances unlikely.
	 */
	public final String tempTableName = "TMP_EP" + System.nanoTime();

	public CopyPatTimeTableTask(JobExecutionContext jobExecutionContext)
	{
		super(jobExecutionContext);
	}

	/**
	 * SQL Server and the default branch create and fill the temp table in one statement. DB2's
	 * CREATE TABLE ... LIKE copies only the column layout, so the rows come from the statement
	 * built by getSqlToCopyData.
	 */
	private String getSqlToDuplicateTable()
	{
		DatabaseTypes.SUPPORTED_DB_TYPES dbType = jobExecutionContext.getConfiguration().getRuntimeConnectionData().getDbType();
		if (dbType == DatabaseTypes.SUPPORTED_DB_TYPES.SQLSERVER)
			return "SELECT * INTO " + GeneralUtil.getRTTableNameWithSchema(tempTableName, jobExecutionContext.getConfiguration()) + " FROM " + GeneralUtil.getRTTableNameWithSchema("UACI_EventPatterns",jobExecutionContext.getConfiguration()) + " WHERE PatternID > 0 ";
		else if (dbType == DatabaseTypes.SUPPORTED_DB_TYPES.DB2)
			return "CREATE TABLE " + GeneralUtil.getRTTableNameWithSchema(tempTableName, jobExecutionContext.getConfiguration()) + " LIKE " + GeneralUtil.getRTTableNameWithSchema("UACI_EventPatterns",jobExecutionContext.getConfiguration());
		else return "CREATE TABLE " + GeneralUtil.getRTTableNameWithSchema(tempTableName, jobExecutionContext.getConfiguration()) + " AS ( SELECT * FROM " + GeneralUtil.getRTTableNameWithSchema("UACI_EventPatterns",jobExecutionContext.getConfiguration()) + " WHERE PatternID > 0 )";
	}
	
	/**
	 * For DB2 this returns the step that copies rows with PatternID > 0. For every other database
	 * type it returns an empty string, which copyTable treats as having no second step.
	 */
	private String getSqlToCopyData()
	{
		DatabaseTypes.SUPPORTED_DB_TYPES dbType = jobExecutionContext.getConfiguration().getRuntimeConnectionData().getDbType();
		if (dbType == DatabaseTypes.SUPPORTED_DB_TYPES.DB2)
			return "INSERT INTO " + GeneralUtil.getRTTableNameWithSchema(tempTableName, jobExecutionContext.getConfiguration()) + " ( SELECT * FROM " + GeneralUtil.getRTTableNameWithSchema("UACI_EventPatterns",jobExecutionContext.getConfiguration()) + " WHERE PatternID > 0 )";
		else return "";
	}
	
	/**
	 * No filter is applied here because the temp table already holds only rows with PatternID > 0.
	 */
	private String getSqlToReadPatternTimeStamps()
	{
		return new StringBuffer().append("SELECT PatternID, UpdateTime FROM ")
											.append(GeneralUtil.getRTTableNameWithSchema(tempTableName, jobExecutionContext.getConfiguration()))
											.toString();
	}
	
	@Override
	public Void call() throws Exception
	{
		if (logger.isDebugEnabled())
			logger.debug("Started Task: " + getClass().getName());

		jobExecutionContext.getJob().canContinue();
		copyTable();
		jobExecutionContext.getJob().canContinue();
		getPatternTimeStamps();
		return null;
	}
	
	protected void copyTable() throws MigrationDAOException
	{
		// Both statements are built before a connection is opened, so the debug log shows them
		// even if connecting fails.
		String sqlToDuplicateTable = getSqlToDuplicateTable();
		String sqlToCopyData = getSqlToCopyData();
		
		if (logger.isDebugEnabled()){
			logger.debug("Duplicating event pattern time table using sql: " + sqlToDuplicateTable);
			logger.debug("Copying event pattern time table using sql: " + sqlToCopyData);
		}
		
		PreparedStatement stmt = null;
		Connection con = null;
		// Tracks which of the two statements is running, so the error log names the one that
		// failed.
		String sqlRunning = sqlToDuplicateTable;
		boolean result;
		try
		{
			con = jobExecutionContext.getConManager().getRTConnection();
			
			//Duplicate the pattern time table
			{
				stmt = con.prepareStatement(sqlToDuplicateTable);
				result = stmt.execute();
				if (logger.isDebugEnabled()) 
					logger.debug("Duplicating pattern time stamp table finished with return status: " + result);
				if (logger.isDebugEnabled())
					logger.debug("Commiting duplicate pattern time stamp table " + tempTableName);
				// Committing here makes the new table durable before the DB2 insert runs and
				// before getPatternTimeStamps reads it on a separate connection.
				con.commit();
			}
			
			//Copy the data if required
			if(sqlToCopyData.isEmpty() == false) {
				// The first statement is closed before the variable is reused, because the finally
				// block closes only the statement held last.
				DataSourceUtil.closeStatement(stmt);
				sqlRunning = sqlToCopyData;
				stmt = con.prepareStatement(sqlToCopyData);
				result = stmt.execute();
				if (logger.isDebugEnabled()) 
					logger.debug("Copying pattern time stamp table finished with return status: " + result);
				if (logger.isDebugEnabled())
					logger.debug("Commiting copying pattern time stamp table " + tempTableName);
				con.commit();
			}
			
		}
		catch (SQLException e){
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlRunning, e);
			throw new MigrationDAOException("Error in copying pattern time stamps table",e);
		} finally {
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(con);
		}
		
		//Push the table object for cleanup
		jobExecutionContext.getEntityReg().addRTTempTable(tempTableName);
	}

	protected void getPatternTimeStamps() throws MigrationDAOException
	{
		String sqlToFetchPatternTimeStamps = getSqlToReadPatternTimeStamps();
		
		if (logger.isDebugEnabled()) 
			logger.debug("Retrieving pattern times stamps using sql: " + sqlToFetchPatternTimeStamps);
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;
		try
		{
			con = jobExecutionContext.getConManager().getRTConnection();
			stmt = con.prepareStatement(sqlToFetchPatternTimeStamps);
			rs = stmt.executeQuery();

			if (logger.isDebugEnabled()) 
				logger.debug("Retriving pattern time stamp completed. ");

			while (rs.next()) {
				// Each row becomes one registry entry keyed by PatternID.
				jobExecutionContext.getEntityReg().registerPatUpdateTime(rs.getLong("PatternID"), rs.getLong("UpdateTime"));
			}
		} catch (SQLException e){
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlToFetchPatternTimeStamps, e);
			DataSourceUtil.rollback(con);
			throw new MigrationDAOException("Error reading pattern time stamps.",e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(con);
		}
	}

}
