/*
 * Resets expired, still-active event pattern states for one audience level and one IC in the
 * target database, working in rounds. call stops early when the shared entity registry reports an
 * empty pattern state table. Otherwise resetPatterns runs repeatedly: each round selects expired
 * instance ids, resets each instance's state row and item rows in batches, and passes the affected
 * pattern ids to the pattern tracker when one exists. Every query and update step opens and closes
 * its own connection.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.report.IPatternTracker;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/*
 *
 * Reset the event patterns State which are expired by setting resetDuration
 *
 */
public class ResetPatStateTask extends CallableContext implements Callable<Void> {


	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());
	private final String audienceLevel;
	private final long ICId;
	/**
	 * Read once from the job configuration. It bounds the rows each selection round is meant to
	 * return, decides when the repeat loop in call ends, and sets the batch flush threshold in
	 * updateExpiredPatternStates.
	 */
	private final int MAX_RESET_PATTERNTSTAES;

	public ResetPatStateTask(String audLevel, long icId, IJobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);
		audienceLevel = audLevel;
		ICId = icId;
		MAX_RESET_PATTERNTSTAES = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxPatternStatesToUpdate();
	}

	@Override
	public Void call() throws Exception{

		if(logger.isDebugEnabled()) {
			logger.debug("Started Task: " + this.getClass().getName());
		}

		int markedPatterns = 0;
		jobExecutionContext.getJob().canContinue();

		if(jobExecutionContext.getEntityReg().isPatternStateTableEmpty()) {
			if(logger.isDebugEnabled()) {
				logger.debug("ETL Pattern state table empty. Not much to do.");
			}
			return null;
		}

		do {

			// A reset sets State to 0, and the selection query only matches State = 1, so rows
			// already reset do not come back. The loop goes on while a round returns at least the
			// maximum; with a maximum of 500, rounds returning 500, 500 and 200 rows stop after
			// the third.
			markedPatterns = resetPatterns();
			//Repeat for all the expired pattern states of the current audience.
		}while(markedPatterns >= MAX_RESET_PATTERNTSTAES);

		return null;
	}

	private String getSqlToGetPatStatesToReset() {
		final String dbType = GeneralUtil.getDBTypeAsString(jobExecutionContext.getConfiguration().getTargetConnectionData().getDbType());
		String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", jobExecutionContext.getConfiguration());
		String patInfoTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", jobExecutionContext.getConfiguration());
		final long now = DateUtil.formatTimestamp(new java.util.Date());

		// Matches active states of this audience level and IC, joined to their event info, whose
		// EndTime is -1 or later than now and whose reset duration has elapsed since activation.
		// resetDuration is multiplied by 1000 before it is added to ActivationTime and compared
		// with the current milliseconds: ActivationTime 1,000,000 with resetDuration 60 counts as
		// expired once the clock passes 1,060,000. AudienceLevel is bound as the only parameter,
		// while ICId is appended as a number.
		StringBuffer buf = new StringBuffer()
							.append("SELECT PatternStateInstanceId, PatternId FROM (SELECT ")
							.append(GeneralUtil.limitQueryClauseSqlServer(dbType))
							.append(" PatternStateInstanceId, PatternId FROM ").append(patStateTableName).append(" , ")
							.append(patInfoTableName)
							.append(" WHERE PatternId=PatternEventId ").append(" AND AudienceLevel=?").append(" AND ICId=").append(ICId)
							.append(" AND State = 1").append(" AND (EndTime = -1 OR EndTime >").append(now).append(" )")
							.append(" AND resetDuration > 0 AND ((ActivationTime+(resetDuration*1000)) < ").append(System.currentTimeMillis()).append(" )) RHS ")
							.append(GeneralUtil.limitQueryClauseOracle(dbType, "WHERE"))
							.append(GeneralUtil.limitQueryClauseDB2(dbType) + GeneralUtil.limitQueryClauseMySQL(dbType));

		// The maximum is the only format argument, so any format specifier in the built text,
		// which can come only from the limit-clause helpers, receives it.
		return String.format(buf.toString(), MAX_RESET_PATTERNTSTAES);
	}

	/**
	 * Leaves the instance with State 0, TotalCountScore 0 and ActivationTime -1. The instance id
	 * is the one parameter bound for each batch entry.
	 */
	private String getSqlToReSetExpiredPatternState() {
		String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", jobExecutionContext.getConfiguration());

		return new StringBuffer().append("UPDATE ").append(patStateTableName)
				.append(" SET State=0, TotalCountScore=0, ActivationTime=-1")
				.append(" WHERE PatternStateInstanceId=?").toString();
	}

	/**
	 * Zeroes EventCount on every item row of the same instance. It pairs one-to-one with the state
	 * reset above in each batch.
	 */
	private String getSqlToReSetExpiredPatternStateItems() {
		String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternStateItem", jobExecutionContext.getConfiguration());

		return new StringBuffer().append("UPDATE ").append(patStateTableName)
				.append(" SET EventCount=0")
				.append(" WHERE PatternStateInstanceId=?").toString();
	}

	//patternIDs may be null when there is no pattern tracker; then pattern ids are not stored.
	private List<Long> getPatStateInstancesToReset(final Set<Long> patternIDs)
			throws MigrationDAOException {

		List<Long> patInstances = new LinkedList<Long>();
		String sqlToGetResetPatterns = getSqlToGetPatStatesToReset();
		if (logger.isDebugEnabled()) {
			logger.debug("Qurying pattern states using sql:" + sqlToGetResetPatterns);
		}

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = jobExecutionContext.getConManager().getTargetConnection();
			// Only a select runs on this connection, so it is marked read-only.
			con.setReadOnly(true);
			stmt = con.prepareStatement(sqlToGetResetPatterns);
			stmt.setString(1, audienceLevel);

			// Only a positive fetch size is applied; zero or a negative value leaves the driver's
			// default.
			final int fetchSize = jobExecutionContext.getConfiguration().getJobConfiguration().getFetchSize();
			if (fetchSize > 0) {  // in case user fat-fingers the property into a negative number, don't set it
				stmt.setFetchSize(fetchSize);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				patInstances.add(Long.valueOf(rs.getLong("PatternStateInstanceId")));


				long patID = rs.getLong("PatternId");
				// When non-null the set is a HashSet, so the contains check only avoids a
				// redundant add. Several instances can share one pattern id, and each id is stored
				// once.
				if(patternIDs != null && !patternIDs.contains(patID)) {
					//the null check avoids storing the pattern ids when they are not needed,
					//which saves a lot of memory
					patternIDs.add(patID);
				}
			}
		} catch (SQLException e) {
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlToGetResetPatterns, e);
			throw new MigrationDAOException("Error in querying expired pattern state", e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(con);
		}

		return patInstances;
	}

	/**
	 * Runs one round. It collects instance ids, and pattern ids when a tracker exists, resets
	 * those instances, and then reports the pattern ids. The returned count is the number of rows
	 * selected, which call compares with the maximum.
	 */
	private int resetPatterns() throws MigrationDAOException {

		IPatternTracker patTracker = jobExecutionContext.getPatTracker();
		Set<Long> patternIDs = patTracker == null ? null : new HashSet<Long>();

		final List<Long> patInstances = getPatStateInstancesToReset(patternIDs);

		int patternsToUpdate = patInstances.size();
		if(patternsToUpdate > 0) {
			//Reset the expired pattern states
			updateExpiredPatternStates(patInstances);

			if(patTracker != null && patternIDs != null) {
				// The tracker is notified only after updateExpiredPatternStates has returned
				// normally, because that method throws on any SQL failure.
				patTracker.markModified(patternIDs.iterator());
			}
		}

		return patternsToUpdate;
	}

	private void updateExpiredPatternStates(List<Long> patInstances)
			throws MigrationDAOException {

		if(patInstances.isEmpty()) {
			return;
		}

		String sqlToReSetPatStates = getSqlToReSetExpiredPatternState();
		String sqlToReSetPatStateItems = getSqlToReSetExpiredPatternStateItems();

		if (logger.isDebugEnabled()) {
			logger.debug("Resetting pattern states using sql:" + sqlToReSetPatStates);
			logger.debug("Resetting pattern state items using sql:" + sqlToReSetPatStateItems);
		}


		long patStateInstanceID = 0;
		int batchSize = 0;
		Iterator<Long> it = patInstances.iterator();
		Connection con = null;
		PreparedStatement stmtResetPatState = null;
		PreparedStatement stmtResetPatStateItems = null;

		try {
			con = jobExecutionContext.getConManager().getTargetConnection();

			stmtResetPatState = con.prepareStatement(sqlToReSetPatStates);
			stmtResetPatStateItems = con.prepareStatement(sqlToReSetPatStateItems);

			while(it.hasNext()) {
				patStateInstanceID = it.next();
				stmtResetPatState.setLong(1, patStateInstanceID);
				stmtResetPatState.addBatch();

				stmtResetPatStateItems.setLong(1, patStateInstanceID);
				stmtResetPatStateItems.addBatch();

				// Each instance adds one entry to each of the two batches, so batchSize counts
				// statements and grows by 2. With a maximum of 500, a flush happens after every
				// 250 instances, each flush executing 250 updates per statement.
				batchSize += 2;
				//We allow max resetPatternStates in single batch
				if(batchSize >= MAX_RESET_PATTERNTSTAES) {
					batchSize = 0;
					flushChanges(stmtResetPatState, stmtResetPatStateItems, con);
				}
			}

			// Flushes the remainder. For example, 600 instances with a maximum of 500 flush after
			// 250 and 500 instances, and then here for the last 100.
			if(batchSize > 0) {
				flushChanges(stmtResetPatState, stmtResetPatStateItems, con);
			}
		} catch (SQLException e) {
			// The rollback reaches only uncommitted work; batches that flushChanges already
			// committed stay in place.
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlToReSetPatStates, e);
			throw new MigrationDAOException("Error in resetting pattern state", e);
		} finally {
			DataSourceUtil.closeStatement(stmtResetPatState);
			DataSourceUtil.closeStatement(stmtResetPatStateItems);
			DataSourceUtil.closeConnection(con);
		}
	}


	/**
	 * Executes the state batch and commits, then executes the item batch and commits again, so
	 * state rows are committed before their item rows. Both statements must have been prepared on
	 * con for the commits to cover them.
	 */
	protected void flushChanges(PreparedStatement stmtUpdateExpiredState, PreparedStatement stmtResetPatStateItems, Connection con)
			throws SQLException {

		logger.debug("Calling ExecuteBatch to reset EventPattern states batch operation ");
		int[] retStatus = stmtUpdateExpiredState.executeBatch();

		if (logger.isDebugEnabled()) {
			logger.debug("ExecuteBatch to reset EventPattern states batch operation : " + retStatus);
		}

		con.commit();

		logger.debug("Calling ExecuteBatch to reset EventPattern states Items batch operation ");
		retStatus = stmtResetPatStateItems.executeBatch();

		if (logger.isDebugEnabled()) {
			logger.debug("ExecuteBatch to reset EventPattern states Items batch operation : " + retStatus);
		}

		con.commit();

		logger.debug("Commited the reset EventPattern states update");
	}
}
