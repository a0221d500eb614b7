/*
 * Deletes pattern state instances by id from the target database's UACI_ETLPatternStateItem and
 * UACI_ETLPatternState tables, and serves as the base for pattern-state deletion tasks.
 * removePatStateInstances binds each id into two prepared DELETE statements and adds both to JDBC
 * batches. It hands the batches to flushChanges whenever the configured maximum delete size is
 * reached, and once more for any remainder. flushChanges runs and commits the item batch before it
 * runs and commits the state batch, so each flush removes items ahead of their state rows.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This task will delete some or all instances of event pattern from Interact DB. For each instance, it will delete content 
 * from both UACI_ETLPatternState and UACI_ETLPatternStateItem table.
 *
 */

public class DeletePatStateTask extends CallableContext
{
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());

	public DeletePatStateTask(IJobExecutionContext jobExecutionContext)
	{
		super(jobExecutionContext);
	}
	
	protected String getSqlToRemoveEvPatStateItem()
	{
		return "DELETE FROM " + GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternStateItem",jobExecutionContext.getConfiguration()) +" WHERE PatternStateInstanceId=?";
	}

	protected String getSqlToRemoveEvPatState()
	{
		return "DELETE FROM " + GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState",jobExecutionContext.getConfiguration()) + " where PatternStateInstanceId=?";
	}

	/**
	 * Run sql code to remove pattern state instances from UACI_ETLPatternState and UACI_ETLPatternStateItem table.
	 * @param patInstances
	 */
	protected void removePatStateInstances(List<Long> patInstances) throws MigrationDAOException
	{
		// A null or empty list returns before any connection is opened.
		if(patInstances == null || patInstances.isEmpty())
			return;

		Connection con = null;
		
		PreparedStatement stmtRemoveStateItem = null;
		PreparedStatement stmtRemoveState = null;
		
		try {
			con = jobExecutionContext.getConManager().getTargetConnection();
			
			stmtRemoveStateItem = con.prepareStatement(getSqlToRemoveEvPatStateItem());
			stmtRemoveState = con.prepareStatement(getSqlToRemoveEvPatState());	
			
			// The limit counts statements, not ids: each id adds one delete to each of the two
			// batches, so batchSize grows by 2 per id.
			int maxDeleteSize = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxDeleteSize();

			int batchSize = 0;
			Iterator<Long> it = patInstances.iterator();
			long patInstanceId = -1;
			while(it.hasNext()){
				patInstanceId = it.next();
				
				stmtRemoveStateItem.setLong(1, patInstanceId);
				stmtRemoveStateItem.addBatch();
				
				stmtRemoveState.setLong(1, patInstanceId);
				stmtRemoveState.addBatch();
				
				batchSize +=2;
				// With maxDeleteSize 100, a flush happens after every 50 ids. For example, 120 ids
				// flush at 50 and at 100, and the remaining 20 are flushed after the loop. A
				// maxDeleteSize of 2 or less flushes after every id.
				if(batchSize >= maxDeleteSize)
				{
					batchSize = 0;
					flushChanges(stmtRemoveStateItem, stmtRemoveState, con);
				}
			}

			// Flush whatever is left in the batches
			if(patInstanceId != -1 && batchSize > 0)
				flushChanges(stmtRemoveStateItem, stmtRemoveState, con);
			
		} catch (SQLException e){
			// Only batches not yet flushed are rolled back; groups flushed earlier were already
			// committed and stay deleted.
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception while removing pattern states", e);
			throw new MigrationDAOException("Caught SQL exception while removing pattern states", e);
		} finally {
			DataSourceUtil.closeStatement(stmtRemoveState);
			DataSourceUtil.closeStatement(stmtRemoveStateItem);
			DataSourceUtil.closeConnection(con);
		}
	}
	
	/**
	 * 
	 * @param stmtRemoveStateItem
	 * @param stmtRemoveState
	 * @param con
	 * @throws SQLException
	 */
	protected void flushChanges(PreparedStatement stmtRemoveStateItem, PreparedStatement stmtRemoveState, Connection con) throws SQLException
	{
		logger.debug("Calling ExecuteBatch EventPattern state item batch delete operation ");
		// The item batch is executed and committed first, so if the state batch then fails, this
		// group's item rows stay deleted while its state rows remain.
		int[] retStatus = stmtRemoveStateItem.executeBatch();
		if (logger.isDebugEnabled()) 
			logger.debug("ExecuteBatch EventPattern state item batch delete operation : " + retStatus);
		con.commit();
		logger.debug("Commited the EventPattern states items deletion");
		
		logger.debug("Calling ExecuteBatch EventPattern state batch delete operation ");
		retStatus = stmtRemoveState.executeBatch();
		if (logger.isDebugEnabled()) 
			logger.debug("ExecuteBatch EventPattern state batch delete operation : " + retStatus);
		con.commit();
		logger.debug("Commited the EventPattern states deletion");
	}
}
