/*
 * Deletes, in rounds of at most 100, the target-database pattern states of one PatternID whose
 * UpdateTime is below a given cutoff. call skips all work when the entity registry reports that
 * the pattern state table is empty. Otherwise it fetches a round of instance ids and removes them
 * with the inherited batched delete. It then marks the pattern modified in the pattern tracker
 * when one exists, and fetches again only after a full round. Each fetch and each delete uses its
 * own target connection.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 
 * This task will delete the instances of a given event pattern that are older than the given update time
 * from Interact DB.
 *
 */
public class DeletePatStatesByPatIDTask extends DeletePatStateTask implements Callable<Void>
{
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());
	
	public final long patternId;
	public final long updateTime;
	/**
	 * Caps the number of ids fetched per round; a round that returns fewer ids than this ends the
	 * loop.
	 */
	public static final int maxPattStatesToDelete = 100;

	protected String getSqlToRetrievePatternStateInstances()
	{
		String dbType = GeneralUtil.getDBTypeAsString(jobExecutionContext.getConfiguration().getTargetConnectionData().getDbType());
		// The four limit helpers receive the target database type. The SQL Server helper sits
		// inside the subquery before the column, and the others come after the derived table RHS.
		// patternId and updateTime are longs, so they are appended as plain numbers.
		String query = new StringBuilder()
		.append("SELECT PatternStateInstanceId from ")
		.append("(SELECT ")
        .append(GeneralUtil.limitQueryClauseSqlServer(dbType))
        .append(" PatternStateInstanceId from ")
        .append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState",jobExecutionContext.getConfiguration()))
        .append(" WHERE PatternId="+patternId)
        .append(" and UpdateTime <"+ updateTime + " ) RHS ")
        .append(GeneralUtil.limitQueryClauseOracle(dbType, " WHERE"))
        .append(GeneralUtil.limitQueryClauseDB2(dbType))
        .append(GeneralUtil.limitQueryClauseMySQL(dbType))
		.toString();
		
		// The cap of 100 enters the query only through this format call.
		return String.format(query, maxPattStatesToDelete);
	}
		
	public DeletePatStatesByPatIDTask(IJobExecutionContext jobExecutionContext, long patternId, long updateTime)
	{
		super(jobExecutionContext);
		this.patternId = patternId;
		this.updateTime= updateTime;
	}

	@Override
	public Void call() throws Exception
	{
		if (logger.isDebugEnabled())
			logger.debug("Started Task: " + getClass().getName());

		jobExecutionContext.getJob().canContinue();
		
		// The registry flag lets the task return before running any query when the table is known
		// to be empty.
		if(jobExecutionContext.getEntityReg().isPatternStateTableEmpty()){
			if (logger.isDebugEnabled())
				logger.debug("ETL Pattern state table empty. Not much to do.");
			return null;
		}
		List<Long> patInstances = getPatternStateInstances();	
		while(patInstances != null && !patInstances.isEmpty())
		{
			jobExecutionContext.getJob().canContinue();
			removePatStateInstances(patInstances);
			if(!patInstances.isEmpty() && jobExecutionContext.getPatTracker() != null){
				jobExecutionContext.getPatTracker().markModified(patternId);
			}
			// Refetching with the same query returns new rows because removed rows no longer
			// match. For example, 230 old states are removed as 100, 100 and 30, and since 30 is
			// under the cap, no further fetch is made. Exactly 200 states take a third fetch,
			// which returns nothing and ends the loop.
			if(patInstances.size() >= maxPattStatesToDelete)
				patInstances = getPatternStateInstances();
			else
				patInstances = null;
		}
		
		return null;
	}

	/**
	 * Returns up to maxPattStatesToDelete pattern state instance ids of this pattern ID that are older than updateTime.
	 * @return
	 * @throws MigrationDAOException 
	 */
	protected List<Long> getPatternStateInstances() throws MigrationDAOException
	{
		Connection con = null;
		List<Long> patInstances = new LinkedList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = getSqlToRetrievePatternStateInstances();
		try {
			
				con = jobExecutionContext.getConManager().getTargetConnection();
			
				con.setReadOnly(true);
				
				stmt = con.prepareStatement(sql);
				rs = stmt.executeQuery();
				while(rs.next()) {
					patInstances.add(rs.getLong("PatternStateInstanceId"));
				}
		} catch (SQLException e) {
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception when running sql: " + sql , e);
			throw new MigrationDAOException("Error getting pattern state instance for pattern id: " + patternId, e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			// Ends the read-only transaction on every path before the connection is closed.
			DataSourceUtil.rollback(con);
			DataSourceUtil.closeConnection(con);
		}
		return patInstances;
	}
}
