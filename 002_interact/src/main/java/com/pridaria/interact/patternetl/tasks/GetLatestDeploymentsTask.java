/*
 * Finds the newest successful deployment for each ICID in the runtime database and schedules one
 * fetch-and-process task per active deployment. call checks that the job may continue and runs
 * getLatestDeployments to build a map of RTDeploymentID to formatted update time. It stops early
 * when that map is empty. Otherwise processDeployments wraps each entry in a
 * FetchAndProcessDeploymentTask inside a CancellableTask, registers it with the shared
 * ForkJoinTask and submits it to the context's init executor. setForkJoinTask has to be called
 * before call whenever a deployment can be found, since registration uses that field.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Task will fetch all the latest deployments
 */
public class GetLatestDeploymentsTask extends CallableContext implements Callable<Void>{
	
	public GetLatestDeploymentsTask(JobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);		
	}
	
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());
	
	/**
	 * Shared fork/join tracker handed on to every FetchAndProcessDeploymentTask; it stays null
	 * until setForkJoinTask is called.
	 */
	private ForkJoinTask forkTask = null;		
	
	public void setForkJoinTask(ForkJoinTask forkTask) {
		this.forkTask = forkTask;
	}	

	@Override
	public Void call() throws Exception {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Started Task: " + getClass().getName());
		}
		jobExecutionContext.getJob().canContinue();

		Map<Long, Long> latestDeployments = getLatestDeployments();
		
		if(latestDeployments.isEmpty()){
			logger.debug("Did not find any deployment.");
			return null;
		}	
		
		
		processDeployments(latestDeployments);		
		
		return null;
	}
	
	protected void processDeployments(Map<Long, Long> latestDeployments) throws JobCancelException{
		// convert the map to tasks
		List<Task> taskList = new LinkedList<Task>();
		
		Iterator<Long> it = latestDeployments.keySet().iterator();
		while (it.hasNext()) {
			// The job is checked again for every deployment, not just once in call, before that
			// deployment's task is built.
			this.jobExecutionContext.getJob().canContinue(); 
			long deploymentId = it.next();
			long updateTime = latestDeployments.get(deploymentId);	
			
			FetchAndProcessDeploymentTask fetchAndProcessTask = new FetchAndProcessDeploymentTask(deploymentId , updateTime, this.jobExecutionContext);
			fetchAndProcessTask.setForkJoinTask(this.forkTask);
			CancellableTask task = new CancellableTask(fetchAndProcessTask);
			forkTask.addIncomingTask(task);
			taskList.add(task);
		}
		
		// Submission starts only after the loop above has registered every task with forkTask, so
		// no task is running while others are still being added.
		ExecutorService executor = this.jobExecutionContext.getInitExecutor();

		Iterator<Task> itTask = taskList.iterator();
		while (itTask.hasNext()){
			executor.submit(itTask.next());
		}
	}
	
	

	/**
	 * For each ICID only the highest RTDeploymentID with RTDepStatusID 3 is chosen, oldest update
	 * first. Both UACI_RTDeployment references carry the configured schema prefix.
	 */
	private String getAllDepBlobSql() {
		return new StringBuffer()
				.append("select RTDeploymentID, ICID, UpdateDate, isActive from ")
				.append(GeneralUtil.getRTTableNameWithSchema("UACI_RTDeployment", this.jobExecutionContext.getConfiguration()))
				.append(" where RTDeploymentID in ")
				.append("(select max(RTDeploymentID) from ")
				.append(GeneralUtil.getRTTableNameWithSchema("UACI_RTDeployment", this.jobExecutionContext.getConfiguration()))
				.append(" where RTDepStatusID = 3 ")
				.append("group by ICID) ")
				.append("order by UpdateDate asc")
				.toString();
	}	
	
	/**
	 * Reads the query's rows into a map of RTDeploymentID to formatted update time; called from
	 * call.
	 */
	Map<Long, Long> getLatestDeployments() throws Exception {

		Map<Long, Long> latestDeployments = new HashMap<Long, Long> ();

		String sql = getAllDepBlobSql();

		Connection conn = this.jobExecutionContext.getConManager().getRTConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(sql);		
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Rows whose isActive is anything but 1 are dropped, so an ICID whose latest
				// successful deployment is inactive gets no task.
				if (rs.getInt("isActive") != 1) {
					continue;
				}								
				Timestamp ts = rs.getTimestamp("UpdateDate");
				// A null UpdateDate falls back to the epoch, Timestamp(0), so the row is still
				// kept.
				if(ts == null) {
					ts = new Timestamp(0);
				}
				long formatedUpdateTime = DateUtil.formatTimestamp(ts);
				latestDeployments.put(rs.getLong("RTDeploymentID"), formatedUpdateTime);				
			}
		} catch (Exception e) {
			if (e instanceof SQLException) {
				DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sql, (SQLException) e);
			}
			else {
				DataSourceUtil.logException(logger, "Caught SQL exception in query: " + sql, e);
			}
			// On any failure the connection is rolled back and the original exception is rethrown;
			// the finally block closes result set, statement and connection in every case.
			DataSourceUtil.rollback(conn);
			throw e;
		}
		finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}

		return latestDeployments;
	}
	
	
}
