/*
 * Fans out pattern-state reset work across ICs and audience levels. It first reads the distinct IC
 * ids from the target pattern event info table. Then, for each IC and for each audience level in
 * the shared entity registry, it creates a ResetPatStateTask and an UpdateExpiredPatStateTask,
 * each wrapped in a CancellableTask. Every task is registered with the fork-join task and
 * afterwards submitted to the ETL writer executor, so setForkJoinTask has to be called before
 * call.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 
 * Main task to schedule resetPatterns task for all ICs, audience levels 
 *
 */
public class ResetPatStatesSchedulerTask extends CallableContext implements Callable<Void> {

	
	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());
	/**
	 * Set through setForkJoinTask. If it is still null, scheduling throws a NullPointerException
	 * as soon as one IC with one audience level exists.
	 */
	private ForkJoinTask forkJoinTask;
	
	public ResetPatStatesSchedulerTask(JobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);
	}
	
	public void setForkJoinTask(ForkJoinTask forkJoinTask) {
		this.forkJoinTask = forkJoinTask;
	}
	
	private String sqlToGetAllICs() {
		return new StringBuffer().append("SELECT DISTINCT ICId FROM ")
				.append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", jobExecutionContext.getConfiguration())).toString();
	}
	
	@Override
	public Void call() throws Exception {
		if(logger.isDebugEnabled()) {
			logger.debug("Started Task: " + this.getClass().getName());
		}
		
		jobExecutionContext.getJob().canContinue();
		Iterator<Long> it = getAllICIds();
		
		jobExecutionContext.getJob().canContinue();
		schedulExpiredPatternsRemoval(it);
		
		return null;
	}

	/**
	 * Loads every id into a list before the result set and connection are closed, so no database
	 * resources stay open while tasks are created. An empty table yields an empty iterator, and
	 * nothing is scheduled.
	 */
	private Iterator<Long> getAllICIds() throws MigrationDAOException {
	    List<Long> allICs = new LinkedList<Long>();
	    
		String sqlAllICIdsAsPerETLRun = sqlToGetAllICs();
	
		if (logger.isDebugEnabled()) {
			logger.debug("Getting list of all IC ids as per the ETL PatternStateInfo: " + sqlAllICIdsAsPerETLRun);
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = jobExecutionContext.getConManager().getTargetConnection();
			stmt = conn.prepareStatement(sqlAllICIdsAsPerETLRun);
			rs = stmt.executeQuery();

			while (rs.next()) {
				allICs.add(Long.valueOf(rs.getLong("ICId")));
			}
		} catch (SQLException e) {
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlAllICIdsAsPerETLRun, e);
			throw new MigrationDAOException("Error in Getting list of all IC ids as per the ETL PatternStateInfo", e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}
		
		return allICs.iterator();
	}
	
	private void schedulExpiredPatternsRemoval(Iterator<Long> ICIdIter) throws JobCancelException {
		while(ICIdIter.hasNext()) {

			long icId = ICIdIter.next();
			// The audience level iterator is fetched anew for each IC, so every IC is paired with
			// the registry's full set of levels.
			Iterator<DepAudienceLevel> depIt = jobExecutionContext.getEntityReg().getAudLevelIterator();
			List<Task> taskList = new LinkedList<Task>();

			while(depIt.hasNext()) {

				String audLevel = depIt.next().getAudienceName();

				if(logger.isDebugEnabled()) {
					logger.debug("Begin removal of expired pattern states for IC[" + icId + "], AudienceLevel[" + audLevel + "]");
				}

				ResetPatStateTask resetPatStateTask = new ResetPatStateTask(audLevel, icId, jobExecutionContext);
				Task resetTask = new CancellableTask(resetPatStateTask);
				// All of this IC's tasks are registered with the fork-join task before any of them
				// is submitted.
				forkJoinTask.addIncomingTask(resetTask);
				taskList.add(resetTask);

				UpdateExpiredPatStateTask updateExpPatStateTask = new UpdateExpiredPatStateTask(audLevel, icId, jobExecutionContext);
				Task updateExpTask = new CancellableTask(updateExpPatStateTask);
				forkJoinTask.addIncomingTask(updateExpTask);
				taskList.add(updateExpTask);
			}

			jobExecutionContext.getJob().canContinue();
			Iterator<Task> taskIt = taskList.iterator();
			// Submission follows list order, which puts the reset task before the update task for
			// each audience level; when they actually run is up to the executor.
			while(taskIt.hasNext()) {
				jobExecutionContext.getETLWriterExecutor().submit(taskIt.next());
			}
		}
	}
}
