package com.pridaria.interact.patternetl.tasks;

import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.IGlobalData;
import com.pridaria.interact.datamodel.RTDepGlobal;
import com.pridaria.interact.datamodel.baseimpl.RTDepGlobalImpl;
import com.pridaria.interact.deployment.RTDeploymentManager;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.exception.MigrationDataException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * This class is responsible for getting the audience levels from the latest
 * successful global deployment. Once we get the global deployment data blob, we
 * use the {@code RTDeploymentManager} class to de-serialize it in java object
 * of {@code IGlobalData} type. Then we are able to get the list of audience
 * levels from global data java object. We then populate the audience levels
 * registry with this list.
 * 
 */
public class GetAudienceLevelsTask extends CallableContext implements
		Callable<Void> {

	/**
	 * The class logger instance
	 */
	protected final InteractLogger logger = InteractLogger
			.getLogger(getClass());

	/**
	 * Constructor for this task
	 * 
	 * @param jobExecutionContext
	 */
	public GetAudienceLevelsTask(JobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);
	}

	/**
	 * This method returns the sql statement for fetching the latest global
	 * deployment, i.e. the one with the highest RTDepGlobalID among those with
	 * RTDepStatusID 3.
	 * 
	 * @return the sql statement for fetching latest global deployment
	 */
	private String getSqlLatestGlobaldeployment() {
		final String tableName = GeneralUtil.getRTTableNameWithSchema(
				"UACI_RTDepGlobal", this.jobExecutionContext.getConfiguration());
		StringBuilder sqlqry = new StringBuilder();
		// The subquery picks the highest RTDepGlobalID with status 3, so at most one row comes
		// back.
		sqlqry.append("select RTDepGlobalID, DeploymentData from ")
				.append(tableName)
				.append(" where RTDepGlobalID in (select max(RTDepGlobalID) from ")
				.append(tableName).append(" where RTDepStatusID = ")
				.append(3).append(" )");
		return sqlqry.toString();

	}

	@Override
	public Void call() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Started Task: " + getClass().getName());
		}
		
		jobExecutionContext.getJob().canContinue();
		
		/* get the latest successful global deployment */
		RTDepGlobal dep = getLatestGlobalDeployment();

		// An empty status-3 result means no successful global deployment exists, and the job fails
		// here rather than building an empty audience level registry.
		if (dep == null)
			throw new MigrationDataException("Could not find sucessful global deployment");
		if (logger.isDebugEnabled()) {
			logger.debug("De-serializing global deployment blob.");
		}
		/* get the global data deployment java object */
		IGlobalData globaldata = RTDeploymentManager
				.getDeploymentGlobalObject(dep.getDeploymentData());

		// Checked after deserialization, before any audience level is registered.
		jobExecutionContext.getJob().canContinue();
		
		/* now build up the audience levels registry */
		buildAuidenceLevelsRegistry(globaldata);
		
		return null;
	}

	/**
	 * This method builds up the audience levels registry using the given global
	 * data java object
	 * 
	 * @param globaldata
	 *            the global data java object which contains all audience levels
	 *            information. The method gets audience levels from this
	 *            structure and populates into audience levels registry
	 */
	@SuppressWarnings("unchecked")
	private void buildAuidenceLevelsRegistry(IGlobalData globaldata) {
		/* just add them to the registry */
		Iterator<DepAudienceLevel> it = globaldata.getAudienceLevels()
				.iterator();
		// Levels are registered in the order the global data returns them.
		while (it.hasNext()) {
			DepAudienceLevel audLevel = it.next();
			jobExecutionContext.getEntityReg().registerAudienceLevel(audLevel);
		}

	}

	/**
	 * This method fetches the latest successful global deployment. The method
	 * returns the data blob and the associate runtime deployment id in the form
	 * of a java object {@code RTDepGlobal}
	 * 
	 * @return the global deployment java object
	 * @throws MigrationDataException
	 * @throws MigrationDAOException
	 */
	private RTDepGlobal getLatestGlobalDeployment()
			throws MigrationDataException, MigrationDAOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Getting global deployment.");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlLastSucessETLRun = getSqlLatestGlobaldeployment();
		Connection conn = null;
		RTDepGlobalImpl dep = null;
		try {
			conn = jobExecutionContext.getConManager().getRTConnection();
			stmt = conn.prepareStatement(sqlLastSucessETLRun);
			rs = stmt.executeQuery();
			if (rs.next()) {
				dep = new RTDepGlobalImpl();
				dep.setID(rs.getLong("RTDepGlobalID"));
				dep.setDeploymentData(GeneralUtil.getBlobData(rs,
						"DeploymentData"));
			}
		} catch (SQLException e) {
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger,
					"Caught SQL exception in query: " + sqlLastSucessETLRun, e);
			throw new MigrationDAOException("Error in reading global deployment blob", e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}
		return dep;
	}
}
