package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drops every RT temp table registered for the job, one statement and one commit per table.
 */
public class RemoveTempTablesTask extends CallableContext implements Callable<Void> {

	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());

	public RemoveTempTablesTask(JobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);
	}

	@Override
	public Void call() throws Exception {

		if(logger.isDebugEnabled()) {
			logger.debug("Started Task: " + this.getClass().getName());
		}

		// Remove temp tables
		DropTempTables();

		return null;
	}

	private String getDropTableSql(final String table) {
		return new StringBuffer().append("DROP TABLE ").append(table).toString();
	}

	/**
	 * Drops all the temporary tables
	 *
	 * @throws MigrationDAOException
	 */
	public void DropTempTables() throws MigrationDAOException
	{
		// Get the registered RT temp tables and drop one table at a time
		final Iterator<String> tempRTTables = jobExecutionContext.getEntityReg().getRTTempTablesIterator();
		// A null or empty registry means nothing to drop, and no connection is opened.
		if(tempRTTables == null || !tempRTTables.hasNext()) {
			if (logger.isDebugEnabled()) {
				logger.debug("No temporary tables found to drop.");
			}
			return;
		}

		// All DROP statements are built before the connection is taken, so name resolution never
		// holds a connection open.
		final List<String> dropQueries = new LinkedList<String>();
		while(tempRTTables.hasNext()) {
			final String tableName = GeneralUtil.getRTTableNameWithSchema(tempRTTables.next(), jobExecutionContext.getConfiguration());
			dropQueries.add(getDropTableSql(tableName));
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = jobExecutionContext.getConManager().getRTConnection();

			// build the statement per query and execute
			for (Iterator<String> it = dropQueries.iterator(); it.hasNext();) {
				final String sql = it.next();

				try {
					// Each iteration's statement is closed once its table has been handled.
					stmt = conn.prepareStatement(sql);
					if (logger.isDebugEnabled()) {
						logger.debug("Dropping temp table sql: " + sql);
					}
					stmt.execute();
					conn.commit();
				} catch (SQLException e) {
					// In case we fail to drop a temporary table, just log it and go on with the rest.
					conn.rollback();
					DataSourceUtil.logSQLException(logger, "Caught SQL exception dropping temporay table using sql: " + sql, e);
				} finally {
					DataSourceUtil.closeStatement(stmt);
					stmt = null;
				}
			}
		} catch (SQLException e) {
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception when dropping temp tables", e);
			throw new MigrationDAOException("Caught SQL exception when dropping temp tables", e);
		} finally {
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}
	}
}
