package com.pridaria.interact.patternetl.tasks;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.interact.deployment.RTDeploymentManager;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.datamodel.EvPatDataModelBuilder;
import com.pridaria.interact.patternetl.exception.MigrationDataException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * 
 * {@code FetchAndProcessDeploymentTask} is responsible for processing a runtime
 * deployment package.
 * 
 */
public class FetchAndProcessDeploymentTask extends CallableContext implements Callable<Void> {
	/**
	 * The logger instance.
	 */
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());

	/**
	 * Runtime deployment ID associated with this task.
	 */
	public final long RTDeploymentID;

	/**
	 * The timestamp to use as update time during entity registry build.
	 */
	public final long UpdateTime;

	/**
	 * Reference to the join task for this task.
	 */
	private ForkJoinTask forkTask = null;

	/**
	 * Sets the {@code ForkJoinTask} reference for this task. A reference to the
	 * fork-join task is required since this task will be contributing towards
	 * the fork join task status.
	 * 
	 * @param task
	 *            The {@code ForkJoinTask} reference to set.
	 */
	public void setForkJoinTask(ForkJoinTask task) {
		this.forkTask = task;
	}

	/**
	 * Instantiates a new instance of {@code FetchAndProcessDeploymentTask}.
	 * 
	 * @param RTDeploymentID
	 *            runtime deployment ID
	 * @param updateTime
	 *            timestamp used as update time during registry build
	 * @param jobExecutionContext
	 * 
	 */
	public FetchAndProcessDeploymentTask(long RTDeploymentID, long updateTime,
			IJobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);
		this.RTDeploymentID = RTDeploymentID;
		this.UpdateTime = updateTime;
	}

	/**
	 * This method returns the sql statement to use for fetching deployment data
	 * blob from datamart.
	 * 
	 * @return the sql statement for fetching deployment data blob
	 */
	private String sqlToGetDeploymentBlobByDeplID() {
		StringBuffer buf = new StringBuffer();
		buf.append("SELECT RTDeploymentID, ICID, DeploymentData, ")
				.append("DeploymentVersion, Version from ")
				.append(GeneralUtil.getRTTableNameWithSchema(
						"UACI_RTDeployment", jobExecutionContext
								.getConfiguration()))
				.append(" WHERE RTDeploymentID = ?");
		return buf.toString();
	}

	/**
	 * Callable interface. Reads the deployment blob and associated column data
	 * and stores it into {@code DeploymentPackage} java object. Once
	 * {@code DeploymentPackage} is built, it is then used to populate entity
	 * Registry. After completing entity registry build, this task kicks off
	 * another task (i.e. {@code ReconcileICPatternsTask}) to update patterns
	 * associated with the interaction point. Note that this task and the fork
	 * join task associated are not yet complete at this point. Completion of
	 * the fork join task associated is dependent on all its incoming tasks
	 * termination status code including the {@code ReconcileICPatternsTask}
	 * instance.
	 * 
	 * @see java.util.concurrent.Callable#call()
	 * @throws Exception
	 */
	@Override
	public Void call() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Started Task: " + getClass().getName());
		}
		// Checked before any database work, so a job that may no longer continue does no query for
		// this deployment.
		jobExecutionContext.getJob().canContinue();
		
		// When no row matches RTDeploymentID, this is null and goes to readDeploymentPackage
		// unchanged.
		DeploymentPackage dpPkg = fetchDeployment();

		/* build entity registry */
		long icID = EvPatDataModelBuilder.readDeploymentPackage(dpPkg,
				jobExecutionContext.getEntityReg(), UpdateTime,
				jobExecutionContext.getConfiguration());

		// Checked again after the registry build and before the reconcile task is queued; a job
		// that stops here leaves the registry filled but submits no pattern work.
		jobExecutionContext.getJob().canContinue();
		
		/* update internal structures of patterns in this IC */
		reconcileICPatterns(icID);
		// Returning here does not mean the fork-join stage is done: the reconcile task just
		// submitted is registered as an incoming task and must also report before outgoing tasks
		// run.
		return null;
	}

	/**
	 * This method kicks off a task for updating internal structures of all
	 * patterns associated with the given interaction point ID.
	 * 
	 * @param icID
	 *            the interaction point ID whose patterns need to be processed
	 */
	protected void reconcileICPatterns(long icID) {
		/* create another task to process the patterns */
		CancellableTask aTask = new CancellableTask(new ReconcileICPatternsTask(
				icID, UpdateTime, jobExecutionContext));

		/* register it with the fork join task so its completion is tracked */
		forkTask.addIncomingTask(aTask);

		/* submit the task to the writer executor */
		jobExecutionContext.getETLWriterExecutor().submit(aTask);
	}

	/**
	 * This method retrieves a deployment package from data mart.
	 * 
	 * @return the deployment package
	 * @throws MigrationDataException
	 */
	private DeploymentPackage fetchDeployment() throws MigrationDataException {
		DeploymentPackage dp = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlToGetDeploymentBlob = sqlToGetDeploymentBlobByDeplID();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Retriving deployment blob for DepolymentID["
						+ RTDeploymentID + "] with sql: "
						+ sqlToGetDeploymentBlob);
			}
			conn = jobExecutionContext.getConManager().getRTConnection();
			stmt = conn.prepareStatement(sqlToGetDeploymentBlob);
			stmt.setLong(1, RTDeploymentID);
			rs = stmt.executeQuery();
			// RTDeploymentID is matched with equality, so only the first row read is used; with no
			// row the method returns null.
			if (rs.next()) {
				dp = buildDeploymentPackageFromBlob(GeneralUtil.getBlobData(rs,
						"DeploymentData"), rs.getLong("ICID"), rs
						.getLong("DeploymentVersion"), rs.getString("Version"));
			}
		} catch (MigrationDataException e) {
			DataSourceUtil.rollback(conn);
			throw e;
		} catch (Exception e) {
			if (e instanceof SQLException)
				DataSourceUtil.logSQLException(logger,
						"Caught SQL exception in query: "
								+ sqlToGetDeploymentBlob, (SQLException) e);
			else
				DataSourceUtil.logException(logger,
						"Caught SQL exception in query: "
								+ sqlToGetDeploymentBlob, e);
			DataSourceUtil.rollback(conn);
			throw new MigrationDataException("Error getting deployment", e);
		} finally {
			// Closed in reverse order of opening, result set first, and on every path, including
			// the rethrow paths.
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}
		return dp;
	}

	/**
	 * This method builds the deployment package java object from the specified
	 * blob data.
	 * 
	 * @param data
	 *            the deployment data blob
	 * @param icID
	 *            the interaction point ID associated with this deployment
	 * @param srcDeploymentVersion
	 *            the deployment format version
	 * @param srcProductVersion
	 *            the Interact version associated with this deployment
	 * @return the deployment package java object
	 * @throws MigrationDataException
	 */
	private DeploymentPackage buildDeploymentPackageFromBlob(byte[] data,
			long icID, long srcDeploymentVersion, String srcProductVersion)
			throws MigrationDataException {
		if (logger.isDebugEnabled()) {
			logger.debug("getDeploymentObject: reading Depolyment blob for iCId: "
					+ icID);
		}
		DeploymentPackage dp = null;
		try {
			dp = RTDeploymentManager.getDeploymentObject(data, icID,
					srcDeploymentVersion, srcProductVersion);
		} catch (SystemException e) {
			throw new MigrationDataException(
					"Error analyzing deployment blob for IC: " + icID, e);
		}
		return dp;
	}

}
