/*
 * Snapshots one audience level's pattern state table into a new temporary runtime table and
 * prepares it for marking. call() checks for cancellation, then picks a unique name and records it
 * in the entity registry against the audience level. It copies the rows whose UpdateTime is later
 * than the last successful ETL run, registers the temp table, adds a Mark column and builds two
 * indexes. Finally it sets up the per-audience-level mark counters. Each database step uses its
 * own runtime connection and commit; an SQLException rolls back and is rethrown as
 * MigrationDAOException. The SQL builders read tempStateTableName, so they work only after
 * copyPatternStateTable has set it.
 */
package com.pridaria.interact.patternetl.tasks;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class CopyPatStateTask extends CallableContext implements
		Callable<Void> {

	protected final InteractLogger logger = InteractLogger
			.getLogger(this.getClass());
	protected final String audienceLevel;
	protected final String patternStateTableName;
	/**
	 * Null until copyPatternStateTable runs, so the getter returns null before then.
	 */
	protected String tempStateTableName;

	public String getTempStateTableName() {
		return tempStateTableName;
	}

	/**
	 * Static and shared by all instances, so two tasks started in the same millisecond still get
	 * different names, e.g. TMP_PS<millis>_1 and TMP_PS<millis>_2.
	 */
	private static AtomicInteger counter = new AtomicInteger(0);

	/**
	 * Per-instance suffix for index names; call order gives the Mark index 1 and the query column
	 * index 2.
	 */
	private long indexCounter = 0;
	/**
	 * Serves both as the filter column against the last run time and as the fallback index column.
	 */
	private static final String preDefinedColumnName = "UpdateTime";

	public CopyPatStateTask(IJobExecutionContext jobExecutionContext,
			String audienceLevel, String patternStateTableName) {
		super(jobExecutionContext);

		this.audienceLevel = audienceLevel;
		this.patternStateTableName = patternStateTableName;
	}

	/**
	 * Picks a statement for the database type. SQL Server's SELECT INTO and the default CREATE
	 * TABLE AS both create and fill the table in one statement. DB2's CREATE TABLE LIKE copies
	 * only the structure, and getSqlToCopyTable then supplies the rows. The last run time is
	 * inlined as a number, e.g. 1000 gives "WHERE UpdateTime > 1000".
	 */
	private String getSqlToDuplicateTable() {
		DatabaseTypes.SUPPORTED_DB_TYPES dbType = this.jobExecutionContext
				.getConfiguration().getRuntimeConnectionData().getDbType();
		long lastRunTime = this.jobExecutionContext.getEntityReg()
				.getLastSucessfulETLRunTime();
		if (dbType == DatabaseTypes.SUPPORTED_DB_TYPES.SQLSERVER) {
			return "SELECT * INTO "
					+ GeneralUtil.getRTTableNameWithSchema(tempStateTableName,
							jobExecutionContext.getConfiguration())
					+ " FROM "
					+ GeneralUtil.getRTTableNameWithSchema(
							patternStateTableName,
							jobExecutionContext.getConfiguration())
					+ (" WHERE " + preDefinedColumnName + " > " + lastRunTime);
		} else if (dbType == DatabaseTypes.SUPPORTED_DB_TYPES.DB2) {
			return "CREATE TABLE "
					+ GeneralUtil.getRTTableNameWithSchema(tempStateTableName,
							jobExecutionContext.getConfiguration())
					+ " LIKE "
					+ GeneralUtil.getRTTableNameWithSchema(
							patternStateTableName,
							jobExecutionContext.getConfiguration());
		} else {
			return "CREATE TABLE "
					+ GeneralUtil.getRTTableNameWithSchema(tempStateTableName,
							jobExecutionContext.getConfiguration())
					+ " AS ( SELECT * FROM "
					+ GeneralUtil.getRTTableNameWithSchema(
							patternStateTableName,
							jobExecutionContext.getConfiguration())
					+ " WHERE " + preDefinedColumnName + " > " + lastRunTime
					+ " )";
		}
	}

	/**
	 * Only DB2 needs a separate INSERT with the same filter; the empty string tells copyTable to
	 * skip the second statement.
	 */
	private String getSqlToCopyTable() {
		DatabaseTypes.SUPPORTED_DB_TYPES dbType = this.jobExecutionContext
				.getConfiguration().getRuntimeConnectionData().getDbType();
		long lastRunTime = this.jobExecutionContext.getEntityReg()
				.getLastSucessfulETLRunTime();

		if (dbType == DatabaseTypes.SUPPORTED_DB_TYPES.DB2) {
			return "INSERT INTO "
					+ GeneralUtil.getRTTableNameWithSchema(tempStateTableName,
							jobExecutionContext.getConfiguration())
					+ " SELECT * FROM "
					+ GeneralUtil.getRTTableNameWithSchema(
							patternStateTableName,
							jobExecutionContext.getConfiguration())
					+ (" WHERE " + preDefinedColumnName + " > " + lastRunTime);
		} else {
			// the data is already copied when the table is created, so no
			// need to copy again
			return "";
		}
	}

	/**
	 * Oracle gets number(19) and every other type gets BIGINT; both can hold any long value.
	 */
	private String getSqlToAddMarkColumn() {
		DatabaseTypes.SUPPORTED_DB_TYPES dbType = this.jobExecutionContext
				.getConfiguration().getRuntimeConnectionData().getDbType();
		String columnType = dbType == DatabaseTypes.SUPPORTED_DB_TYPES.ORACLE ? "number(19)"
				: "BIGINT";
		return "ALTER TABLE "
				+ GeneralUtil.getRTTableNameWithSchema(tempStateTableName,
						jobExecutionContext.getConfiguration())
				+ " ADD Mark " + columnType;
	}

	/**
	 * The index name uses the bare table name without a schema, and the counter digits are
	 * appended directly: TMP_PS<millis>_3 gives TMP_PS<millis>_31, then TMP_PS<millis>_32.
	 */
	private String getSqlToAddIndex(String columnName) {
		// Index name is the temp table name followed by a running counter
		return "CREATE INDEX "
				+ tempStateTableName
				+ (++indexCounter)
				+ " ON "
				+ GeneralUtil.getRTTableNameWithSchema(tempStateTableName,
						jobExecutionContext.getConfiguration()) + " ("
				+ columnName + ") ";
	}

	@Override
	public Void call() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Started Task: " + this.getClass().getName());
		}
		// Checking first means a cancelled job does no database work in this task.
		jobExecutionContext.getJob().canContinue();

		copyPatternStateTable();

		return null;
	}

	private void copyPatternStateTable() throws JobCancelException,
			MigrationDAOException {
		tempStateTableName = "TMP_PS" + System.currentTimeMillis() + "_"
				+ counter.incrementAndGet();

		if (logger.isDebugEnabled()) {
			logger.debug("For audience level: " + audienceLevel
					+ " , snapshoting pattern states to table: "
					+ tempStateTableName);
		}
		// The mapping is recorded before copyTable runs, so it is already in place if the copy
		// later throws.
		this.jobExecutionContext.getEntityReg().setAudLevelToPatStateTable(
				audienceLevel, tempStateTableName);
		copyTable();

		// Reached only when the copy and all DDL steps succeed; any exception above skips the
		// counter setup.
		this.jobExecutionContext.getJobModCountsTracker().patStateBlobsMarked
				.initCounter(audienceLevel);
		this.jobExecutionContext.getJobModCountsTracker().patStateRowsMarked
				.initCounter(audienceLevel);
	}

	private void copyTable() throws JobCancelException, MigrationDAOException {
		String sqlToDuplicateTable = getSqlToDuplicateTable();
		String sqlToCopyData = getSqlToCopyTable();
		if (logger.isDebugEnabled()) {
			logger.debug("Duplicating pattern state table using sql: "
					+ sqlToDuplicateTable);
			logger.debug("Duplicating pattern state table using sql: "
					+ sqlToCopyData);
		}

		// Tracks which statement is in flight, so the exception log names the one that failed.
		String sqlRunning = sqlToDuplicateTable;
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			con = this.jobExecutionContext.getConManager()
					.getRTConnection();
			stmt = con.prepareStatement(sqlToDuplicateTable);
			// execute() returns true only when a result set comes back; otherwise the log shows
			// the update count.
			boolean result = stmt.execute();

			if (logger.isDebugEnabled()) {
				logger.debug("Copying pattern state table "
						+ tempStateTableName
						+ " finished with return status: "
						+ (result ? "true" : stmt.getUpdateCount()));
			}

			// Only DB2 reaches this branch; the first statement is closed before the variable is
			// reused for the INSERT.
			if (!sqlToCopyData.isEmpty()) {
				DataSourceUtil.closeStatement(stmt);
				sqlRunning = sqlToCopyData;
				stmt = con.prepareStatement(sqlToCopyData);
				result = stmt.execute();
				if (logger.isDebugEnabled()) {
					logger.debug("Copying pattern state table data "
							+ tempStateTableName
							+ " finished with return status: "
							+ (result ? "true" : stmt.getUpdateCount()));
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Commiting pattern state table "
						+ tempStateTableName);
			}
			// A single commit follows both statements on this connection.
			con.commit();

		} catch (SQLException e) {
			// Rollback transaction
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger,
					"Caught SQL exception in query: " + sqlRunning, e);
			throw new MigrationDAOException(
					"Error in copying pattern state table", e);
		} finally {
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(con);
			con = null;
		}

		// Registered only after a successful copy; a failure throws before this line.
		this.jobExecutionContext.getEntityReg().addRTTempTable(
				tempStateTableName);

		// Checks for cancellation between the copy and the DDL steps that follow.
		this.jobExecutionContext.getJob().canContinue();
		// The Mark column must exist before createMarkColumnIndex builds an index on it.
		addMarkColumn();
		createMarkColumnIndex();
		createQueryColumnIndex();

	}

	/**
	 * Runs the ALTER TABLE on its own connection and commits it separately from the copy.
	 */
	private void addMarkColumn() throws MigrationDAOException {
		String sqlToAddColumn = getSqlToAddMarkColumn();

		if (logger.isDebugEnabled()) {
			logger.debug("Adding mark column to pattern state table using sql: "
					+ sqlToAddColumn);
		}

		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = this.jobExecutionContext.getConManager()
					.getRTConnection();
			stmt = con.prepareStatement(sqlToAddColumn);
			boolean result = stmt.execute();
			if (logger.isDebugEnabled()) {
				logger.debug("Adding mark column to pattern state table finished with return status: "
						+ result);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Commiting Adding mark column to pattern state table "
						+ tempStateTableName);
			}
			con.commit();
		} catch (SQLException e) {
			// Rollback transaction
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger,
					"Caught SQL exception in query: " + sqlToAddColumn, e);
			throw new MigrationDAOException(
					"Error adding mark column to copied pattern states table", e);
		} finally {
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(con);
		}
	}

	/**
	 * Uses the audience level's field name, trimmed, only when there is exactly one field. A
	 * missing level, zero or several fields, a null field, or a blank name all fall back to
	 * UpdateTime. For example, one field "CustomerID " gives CustomerID, while two fields give
	 * UpdateTime.
	 */
	private String getColumnName() {
		String columnName = null;
		DepAudienceLevel depAudLevel = jobExecutionContext.getEntityReg()
				.getAudienceLevel(audienceLevel);
		List<DepAudienceField> fields = depAudLevel != null ? depAudLevel
				.getAudienceFields() : null;
		if (fields != null && fields.size() == 1) {
			DepAudienceField field = fields.get(0);
			if (field != null) {
				columnName = field.getName().trim();
			}
		}

		if (columnName == null || columnName.isEmpty()) {
			// Fall back to the timestamp column
			columnName = preDefinedColumnName;
		}

		return columnName;
	}

	/**
	 * The first call to getSqlToAddIndex, so this index gets suffix 1.
	 */
	private void createMarkColumnIndex() throws MigrationDAOException {
		String sqlToCreateIndex = getSqlToAddIndex("Mark");
		if (logger.isDebugEnabled()) {
			logger.debug("Creating mark column index using sql: "
					+ sqlToCreateIndex);
		}

		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = this.jobExecutionContext.getConManager()
					.getRTConnection();
			stmt = con.prepareStatement(sqlToCreateIndex);
			boolean result = stmt.execute();
			if (logger.isDebugEnabled()) {
				logger.debug("Creating mark column index to pattern state table finished with return status: "
						+ result);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Commiting mark column index to pattern state table"
						+ tempStateTableName);
			}
			con.commit();
		} catch (SQLException e) {
			// Rollback transaction
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger,
					"Caught SQL exception in query: " + sqlToCreateIndex, e);
			throw new MigrationDAOException(
					"Error creating mark column index of copied pattern state table ",
					e);
		} finally {
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(con);
		}
	}

	/**
	 * Runs after the Mark index, so this index gets suffix 2 and is built on the column chosen by
	 * getColumnName.
	 */
	private void createQueryColumnIndex() throws MigrationDAOException {
		String sqlToCreateIndex = getSqlToAddIndex(getColumnName());
		if (logger.isDebugEnabled()) {
			logger.debug("Creating mark column index using sql: "
					+ sqlToCreateIndex);
		}

		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = this.jobExecutionContext.getConManager()
					.getRTConnection();
			stmt = con.prepareStatement(sqlToCreateIndex);
			boolean result = stmt.execute();
			if (logger.isDebugEnabled()) {
				logger.debug("Creating mark column index to pattern state table finished with return status: "
						+ result);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Commiting audienceid/updatimeTime column index of copied pattern state table "
						+ tempStateTableName);
			}
			con.commit();
		} catch (SQLException e) {
			// Rollback transaction
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger,
					"Caught SQL exception in query: " + sqlToCreateIndex, e);
			throw new MigrationDAOException(
					"Error creating mark column to copied pattern states table",
					e);
		} finally {
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(con);
		}
	}
}
