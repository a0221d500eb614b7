/*
 * For each pattern in a given table, finds its latest UpdateTime and schedules a separate deletion
 * of that pattern's older states. call reads the grouped rows on a read-only runtime connection.
 * For each row it wraps a DeletePatStatesByPatIDTask in a CancellableTask, records it with the
 * ForkJoinTask when one has been set, and submits it to the ETL writer executor. The deletions
 * therefore run asynchronously, and call returns once the tasks are submitted, not when they
 * finish.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * 
 * Task reads table that has information about event pattern last modified times and schedules a deletion future 
 * task for each event pattern entry.
 *
 */
public class DeleteNotCompatiblePatStatesTask extends CallableContext implements Callable<Void>
{
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());
	private final String tableName;
	/**
	 * This field is optional: when setForkJoinTask has not been called, tasks are still submitted
	 * but are not recorded as incoming tasks.
	 */
	private ForkJoinTask forkJoinTask;
	public final String sqlToSelectPatterns;

	public DeleteNotCompatiblePatStatesTask(String tableName, JobExecutionContext jobExecutionContext)
	{
		super(jobExecutionContext);
		this.tableName = tableName;
		// The query is built here, after tableName is assigned, because it embeds that name
		// exactly as given, without adding a schema.
		this.sqlToSelectPatterns = getSqlToSelectPatterns();
	}
	
	private String getSqlToSelectPatterns()
	{
		// Grouping keeps one row per pattern. For example, rows (7, 100) and (7, 250) become
		// PatternID 7 with maxUpdateTime 250, so states of pattern 7 older than 250 are scheduled
		// for deletion.
		return "select PatternID, max(UpdateTime) As maxUpdateTime from " + tableName + " group by PatternID";
	}


	@Override
	public Void call() throws Exception
	{
		if (logger.isDebugEnabled())
			logger.debug("Started Task: " + getClass().getName());

		jobExecutionContext.getJob().canContinue();
		try {
			Connection con = jobExecutionContext.getConManager().getRTConnection();

			if (logger.isDebugEnabled()) 
				logger.debug("Retriving pattern time stamps using sql: " + sqlToSelectPatterns);
			 
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				con.setReadOnly(true);
				stmt = con.prepareStatement(sqlToSelectPatterns);
				int fetchSize = jobExecutionContext.getConfiguration().getJobConfiguration().getFetchSize();
				// A configured fetch size of zero or less leaves the driver's default in place.
				if(fetchSize > 0)
					stmt.setFetchSize(fetchSize);
				rs = stmt.executeQuery();
				while (rs.next())
				{
					// The job is checked before each row is scheduled, not just once, so a long
					// result set consults the job throughout.
					jobExecutionContext.getJob().canContinue();
					scheduleExpiredEvPatStateCleanup(rs.getLong("PatternID"), rs.getLong("maxUpdateTime"));
				}

			} catch (SQLException e){
				DataSourceUtil.rollback(con);
				DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlToSelectPatterns, e);
				throw new MigrationDAOException("Error in reading pattern time stamps table",e);
				
			} finally {
				DataSourceUtil.closeResultSet(rs);
				DataSourceUtil.closeStatement(stmt);
				DataSourceUtil.closeConnection(con);
			}
		} catch (Exception e) {
			// Any failure, including the MigrationDAOException that wraps an SQL error, is logged
			// at debug level and rethrown unchanged.
			if(logger.isDebugEnabled()) logger.debug("Error performing task: " + getClass().getName(), e);
			throw e;
		}
		return null;
	}

	private void scheduleExpiredEvPatStateCleanup(final long patternId, final long updateTime)
	{
		if (logger.isDebugEnabled())
			logger.debug("Scheduling patern state deletion for Pattern ID:" + patternId + " ,UpdateTime:" + updateTime);
		
		CancellableTask task = new CancellableTask(new DeletePatStatesByPatIDTask(jobExecutionContext, patternId, updateTime));
		// The task is recorded with the ForkJoinTask before it is submitted, so it is known there
		// before it can start running.
		if(forkJoinTask != null)
			forkJoinTask.addIncomingTask(task);

		jobExecutionContext.getETLWriterExecutor().submit(task);
	}
	
	/**
	 * Must be called before call for the scheduled tasks to be recorded.
	 */
	public void setForkJoinTask(ForkJoinTask forkJoinTask)
	{
		this.forkJoinTask = forkJoinTask;
	}
}
