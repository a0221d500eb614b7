package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * This class is responsible for getting last sucessful Pattern State ETL run
 * time. It simply hits the pattern state ETL run table and gets the last
 * sucessfull runtime. It also finds out if the patternstate table is empty or
 * not. Both results are stored in the entity registry.
 * 
 */
public class GetLastPatternStateETLRunTask extends CallableContext implements
		Callable<Void> {

	/**
	 * The class logger instance.
	 */
	protected final InteractLogger logger = InteractLogger
			.getLogger(getClass());

	/**
	 * Constructor that contains Job execution Context
	 * 
	 * @param jobExecutionContext
	 */
	public GetLastPatternStateETLRunTask(JobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);
	}

	private String getSqlLastSucessETLRun() {
		String sqlLastSucessETLRun = "SELECT max(Starttime) As latestRunTime from "
				+ GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternStateRun",
						jobExecutionContext.getConfiguration())
				+ " WHERE Status=3";

		return sqlLastSucessETLRun;
	}

	/**
	 * This method returns the sql statement that selects at most one record
	 * from the pattern state table, using the limit clause of the target
	 * database type.
	 * 
	 * @return the sql statement
	 */
	protected String getSqlIsTableEmpty() {
		String dbType = GeneralUtil.getDBTypeAsString(jobExecutionContext
				.getConfiguration().getTargetConnectionData().getDbType());
		StringBuilder sqlqry = new StringBuilder();
		sqlqry.append("SELECT PatternStateInstanceId from ");
		sqlqry.append("(SELECT ");
		sqlqry.append(GeneralUtil.limitQueryClauseSqlServer(dbType));
		sqlqry.append(" PatternStateInstanceId from ");
		sqlqry.append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState",
				jobExecutionContext.getConfiguration()));
		sqlqry.append(" ) RHS ");
		sqlqry.append(GeneralUtil.limitQueryClauseOracle(dbType, " WHERE"));
		sqlqry.append(GeneralUtil.limitQueryClauseDB2(dbType));
		sqlqry.append(GeneralUtil.limitQueryClauseMySQL(dbType));
		// The built text holds a format placeholder for the row limit filled with 1; each limit
		// clause method adds text for its own database type only.
		return String.format(sqlqry.toString(), 1);
	}

	@Override
	public Void call() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Started Task: " + getClass().getName());
		}
		
		jobExecutionContext.getJob().canContinue();
		
		/* get the last sucessful ETL run time */
		long lastSucessfulETLRunTime = getLastSucessfulRunTime();
		if (logger.isDebugEnabled()) {
			logger.debug("Last sucessful Pattern state ETL runtime is: "
					+ lastSucessfulETLRunTime);
		}
		jobExecutionContext.getEntityReg().setLastSucessfulETLRunTime(lastSucessfulETLRunTime);
		
		jobExecutionContext.getJob().canContinue();
		
		/* get the status of PS table, empty or not */
		boolean isPatternStateTableEmpty = isPatternStateTableEmpty();
		if (logger.isDebugEnabled()) {
			logger.debug("Pattern state table is empty status: "
					+ isPatternStateTableEmpty);
		}
		jobExecutionContext.getEntityReg().setPatternStateTableEmpty(isPatternStateTableEmpty);
		
		return null;
	}

	/**
	 * This method find whether the PatternState target table has at least one
	 * record
	 */
	private boolean isPatternStateTableEmpty() {
		String sqlPatternStateTableEmpty = getSqlIsTableEmpty();
		if (logger.isDebugEnabled()) {
			logger.debug("Checking if pattern state table is empty: "
					+ sqlPatternStateTableEmpty);
		}
		// A failed query or connection also leaves false, so errors report the table as non-empty
		// instead of failing the task.
		boolean patternStateTableEmpty = false; // false by default
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = jobExecutionContext.getConManager().getTargetConnection();
			stmt = conn.prepareStatement(sqlPatternStateTableEmpty);
			rs = stmt.executeQuery();
			if (rs.next()) {
				patternStateTableEmpty = false;
			} else {
				patternStateTableEmpty = true;
			}
		} catch (SQLException e) {
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger,
					"Caught SQL exception in query: " + sqlPatternStateTableEmpty, e);
		} catch (MigrationDAOException e) {
			logger.error("Error on getting target db connection",e);
		}finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}
		return patternStateTableEmpty;
	}

	/**
	 * This method retrieves the last sucessful ETL run date and returns in the
	 * form of long.
	 * 
	 * @return the timestamp value in long format
	 * @throws MigrationDAOException
	 */
	private long getLastSucessfulRunTime()
			throws MigrationDAOException {
		String sqlLastSucessETLRun = getSqlLastSucessETLRun();
		if (logger.isDebugEnabled()) {
			logger.debug("Getting last sucessful Pattern state ETL runtime using query: "
					+ sqlLastSucessETLRun);
		}
		// Stays 0 when no run has status 3, as max() then yields a null timestamp.
		long latestRunTime = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = jobExecutionContext.getConManager().getTargetConnection();
			stmt = conn.prepareStatement(sqlLastSucessETLRun);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Timestamp ts = rs.getTimestamp("latestRunTime");
				if (ts != null)
					latestRunTime = ts.getTime();
			}
		} catch (SQLException e) {
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger,
					"Caught SQL exception in query: " + sqlLastSucessETLRun, e);
			throw new MigrationDAOException("Error in checking last sucessul ETL run time",
					e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}
		// Even the 0 default is passed through formatTimestamp, so the registry receives its
		// formatted value, not raw epoch milliseconds.
		long formatedTime = DateUtil.formatTimestamp(new Date(latestRunTime));
		return formatedTime;
	}
}
