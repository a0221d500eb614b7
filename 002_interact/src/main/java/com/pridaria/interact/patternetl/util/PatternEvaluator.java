/*
 * Recomputes the stored state of event-pattern instances and writes the changed ones back to the
 * target database. evaluatePattern looks up each pattern's definition through the job context,
 * dispatches on its type to AND, counter or score logic, and each of these first applies the
 * enabled, start and end checks, then decides met or not met and applies the reset duration.
 * Results are written into the PatternEvaluationData objects in place, and true means the object
 * changed. evaluateAndUpdatePattens keeps only changed objects and passes them to updatePatterns,
 * which batches state updates and, for objects flagged bResetNeeded, zeroes item event counts,
 * committing both in flushChanges.
 */
package com.pridaria.interact.patternetl.util;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.datamodel.BasicIDEntity;
import com.pridaria.interact.patternetl.datamodel.EventPatternEntity;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.tasks.IJobExecutionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Evalutator of different patterns for different status
 *
 */
public class PatternEvaluator {

	/**
	 * Supplies the entity registry for pattern definitions, the configuration used for the target
	 * schema prefix, and the connection manager; it is set once in the constructor.
	 */
	private IJobExecutionContext jobExecutionContext;

	protected final InteractLogger logger = InteractLogger.getLogger(getClass());

	public PatternEvaluator(IJobExecutionContext jobExecutionContext) {
		this.jobExecutionContext = jobExecutionContext;
	}

	public boolean evaluatePattern(PatternEvaluationData aPatData) throws MigrationDAOException {
		// A null result or an entity of another type returns false, leaving the data untouched.
		BasicIDEntity idEntity = jobExecutionContext.getEntityReg().getEntityById(aPatData.icID, aPatData.patternId);
		EventPatternEntity evEntity = null;
		if (idEntity instanceof EventPatternEntity) {
			evEntity = (EventPatternEntity) idEntity;
		}
		if (evEntity == null)
			return false;
		// Type codes 1, 2 and 3 select the evaluator; any other code returns false.
		switch (evEntity.getPatternType()) {
		case 1: // ANDPatterns
			return evaluateAndPattern(evEntity, aPatData);
		case 2: // Counter patterns
			return evaluateCounterPattern(evEntity, aPatData);
		case 3: // ScorePatterns
			return evaluateScorePattern(evEntity, aPatData);
		default:
			break;
		}
		return false;
	}

	private boolean evaluateCounterPattern(EventPatternEntity evEntity, PatternEvaluationData aPatData) {
		// Sync expected score with the pattern's count weight
		boolean bExpectedScoreCorrected = false;
		// The correction happens before the time checks, so even a disabled, future or expired
		// pattern still reports a change and gets its new expected score written. Example: default
		// expectedScore -1 and count weight 5 give expectedScore 5 and a true result.
		if (aPatData.expectedScore != evEntity.getCountWeight()) {
			aPatData.expectedScore = evEntity.getCountWeight();
			bExpectedScoreCorrected = true;
		}

		// Do validations for patterns
		if (getTimeBasedStatus(evEntity, aPatData))
			return true;

		// Now calculate the status of pattern using aPatData.score
		EventPatternStatus patState = EventPatternStatus.CONDITION_NOT_MET;
		// Example: score 7 against count weight 5 is met; activationTime takes updateTime only
		// when it is still negative, so the first activation time is kept.
		if (aPatData.score >= evEntity.getCountWeight()) {
			patState = EventPatternStatus.CONDITION_MET;
			if (aPatData.activationTime < 0) {
				aPatData.activationTime = aPatData.updateTime;
			}
		}

		// if we are past reset time for resetting, set status to non-triggered and reset activation time
		if (patState == EventPatternStatus.CONDITION_MET && evEntity.getResetDuration() > 0L
				&& aPatData.activationTime + evEntity.getResetDuration() * 1000 < System.currentTimeMillis()) {
			// Reached when a met pattern's activationTime plus resetDuration seconds (times 1000,
			// so milliseconds) is before the current clock. Example: activationTime 1,000,000 and
			// resetDuration 60 give 1,060,000; any later now resets it. bResetNeeded makes
			// updatePatterns zero the item counts.
			aPatData.state = EventPatternStatus.CONDITION_NOT_MET.getNumericValue();
			aPatData.activationTime = -1;
			aPatData.bResetNeeded = true;
			return true;
		}

		// Else set status based on computed result
		if (patState.getNumericValue() != aPatData.state) {
			// Dropping to not met clears activationTime to -1 so a later match records a fresh
			// activation time.
			aPatData.state = patState.getNumericValue();
			if (patState == EventPatternStatus.CONDITION_NOT_MET)
				aPatData.activationTime = -1;
			return true;
		} else if (bExpectedScoreCorrected)
			return true;
		return false;
	}

	private boolean evaluateScorePattern(EventPatternEntity evEntity, PatternEvaluationData aPatData)
			throws MigrationDAOException {
		boolean bExpectedScoreCorrected = false;
		if (aPatData.expectedScore != evEntity.getCountWeight()) {
			aPatData.expectedScore = evEntity.getCountWeight();
			bExpectedScoreCorrected = true;
		}

		// Do validations for patterns
		if (getTimeBasedStatus(evEntity, aPatData))
			return true;

		// Now calculate the status of pattern using the weighted score from the pattern items table
		EventPatternStatus patState = EventPatternStatus.CONDITION_NOT_MET;
		// Unlike the counter pattern, this uses the weighted sum queried from the item table
		// instead of aPatData.score, costing one query per evaluation.
		long calScore = calculateScore(aPatData.patternStateInstance);
		if (calScore >= evEntity.getCountWeight()) {
			patState = EventPatternStatus.CONDITION_MET;
			if (aPatData.activationTime < 0) {
				aPatData.activationTime = aPatData.updateTime;
			}
		}
		// if we are past reset time for resetting, set status to non-triggered and reset activation time
		if (patState == EventPatternStatus.CONDITION_MET && evEntity.getResetDuration() > 0L
				&& aPatData.activationTime + evEntity.getResetDuration() * 1000 < System.currentTimeMillis()) {
			aPatData.state = EventPatternStatus.CONDITION_NOT_MET.getNumericValue();
			aPatData.activationTime = -1;
			aPatData.bResetNeeded = true;
			return true;
		}

		// Else set status based on computed result
		if (patState.getNumericValue() != aPatData.state) {
			aPatData.state = patState.getNumericValue();
			if (patState == EventPatternStatus.CONDITION_NOT_MET)
				aPatData.activationTime = -1;
			return true;
		} else if (bExpectedScoreCorrected)
			return true;
		return false;
	}

	private String getSqlToCalculateWCPattern(long patternStateInstance) {
		String tableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternStateItem",
				jobExecutionContext.getConfiguration());
		// The instance id is a long appended directly, so no quoting is needed and the prepared
		// statement has no parameters.
		return "select SUM(EventCount*EventWeight) AS WCScore FROM " + tableName + " WHERE PatternStateInstanceId="
				+ patternStateInstance;
	}

	private long calculateScore(long patternStateInstance) throws MigrationDAOException {
		String sqlComputeWCScore = getSqlToCalculateWCPattern(patternStateInstance);
		if (logger.isDebugEnabled()) {
			logger.debug("Calculating WC score using query: " + sqlComputeWCScore);
		}

		long calScore = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Each call takes and closes its own target connection; with no item rows the single
			// row holds SQL NULL, which getLong returns as 0.
			conn = jobExecutionContext.getConManager().getTargetConnection();
			stmt = conn.prepareStatement(sqlComputeWCScore);
			rs = stmt.executeQuery();
			if (rs.next()) {
				calScore = rs.getLong("WCScore");
			}
		} catch (SQLException e) {
			// Rolls back, logs the failing query and rethrows as MigrationDAOException, which
			// stops evaluatePattern for the whole collection.
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlComputeWCScore, e);
			throw new MigrationDAOException("Error in calculating Weighted counter score", e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}
		return calScore;
	}

	private boolean evaluateAndPattern(EventPatternEntity evEntity, PatternEvaluationData aPatData) {
		if (getTimeBasedStatus(evEntity, aPatData))
			return true;

		// Now we can only check for correctness
		EventPatternStatus patState = EventPatternStatus.CONDITION_NOT_MET;

		// AND patterns compute nothing from counts here: a positive activationTime alone means
		// met, and 0 or -1 means not met.
		if (aPatData.activationTime > 0) {
			patState = EventPatternStatus.CONDITION_MET;
		}

		// once past the reset duration of an activated pattern, set status to non-triggered, reset activation time and flag items for reset
		if (patState == EventPatternStatus.CONDITION_MET && evEntity.getResetDuration() > 0L
				&& aPatData.activationTime + evEntity.getResetDuration() * 1000 < System.currentTimeMillis()) {
			aPatData.state = EventPatternStatus.CONDITION_NOT_MET.getNumericValue();
			aPatData.activationTime = -1;
			aPatData.bResetNeeded = true;
			return true;
		}

		// No expected score check exists for this type, and activationTime is not cleared, since
		// not met already implies it is 0 or less.
		if (patState.getNumericValue() != aPatData.state) {
			aPatData.state = patState.getNumericValue();
			return true;
		}
		return false;
	}

	/**
	 * Evaluates each pattern and returns the ones whose data was changed by the evaluation
	 */
	public Collection<PatternEvaluationData> evaluatePattern(Collection<PatternEvaluationData> patterns) throws MigrationDAOException {
		// Keeps input order and holds the same mutated instances, not copies.
		Collection<PatternEvaluationData> patternsUpdated = new LinkedList<PatternEvaluationData>();
		Iterator<PatternEvaluationData> it = patterns.iterator();
		PatternEvaluationData aPatData;
		while (it.hasNext()) {
			aPatData = it.next();
			if (evaluatePattern(aPatData))
				patternsUpdated.add(aPatData);
		}
		return patternsUpdated;
	}

	public void evaluateAndUpdatePattens(Collection<PatternEvaluationData> patterns) throws MigrationDAOException {
		Collection<PatternEvaluationData> patternsUpdated = evaluatePattern(patterns);
		// An empty result returns before updatePatterns, so no connection is opened.
		if (patternsUpdated == null || patternsUpdated.isEmpty())
			return;

		updatePatterns(patternsUpdated);

	}

	private String getSqlToUpdatePatternState() {
		String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState",
				jobExecutionContext.getConfiguration());
		return new StringBuffer().append("UPDATE ").append(patStateTableName)
				.append(" SET State=?, ExpectedCountScore=?, ActivationTime=? WHERE PatternStateInstanceId=?")
				.toString();
	}

	private String getSqlToUpdatePatternStateItems() {
		String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternStateItem",
				jobExecutionContext.getConfiguration());
		return new StringBuffer().append("UPDATE ").append(patStateTableName)
				.append(" SET EventCount=0 WHERE PatternStateInstanceId=?").toString();
	}

	// note that bResetNeeded is not used to reset the rows in pattern items but its used to
	// decide if the pattern items should be cleared.
	public void updatePatterns(Collection<PatternEvaluationData> patterns) throws MigrationDAOException {
		// Returns before any connection is taken when there is nothing to write.
		if (patterns.isEmpty()) {
			return;
		}
		String sqlToUpdatePatStates = getSqlToUpdatePatternState();
		String sqlToUpdatePatStateItems = getSqlToUpdatePatternStateItems();
		if (logger.isDebugEnabled()) {
			logger.debug("Updating pattern states using sql:" + sqlToUpdatePatStates);
			logger.debug("Updating pattern state items using sql:" + sqlToUpdatePatStateItems);
		}

		Iterator<PatternEvaluationData> it = patterns.iterator();
		Connection con = null;
		PreparedStatement stmtResetPatState = null, stmtResetPatStateItems = null;
		try {
			con = jobExecutionContext.getConManager().getTargetConnection();
			stmtResetPatState = con.prepareStatement(sqlToUpdatePatStates);
			PatternEvaluationData patStateInstanceData;

			while (it.hasNext()) {
				patStateInstanceData = it.next();
				// Parameter order matches the SET columns State, ExpectedCountScore,
				// ActivationTime and then the WHERE id; an activationTime of -1 is written as is.
				stmtResetPatState.setInt(1, patStateInstanceData.state);
				stmtResetPatState.setLong(2, patStateInstanceData.expectedScore);
				stmtResetPatState.setLong(3, patStateInstanceData.activationTime);
				stmtResetPatState.setLong(4, patStateInstanceData.patternStateInstance);
				stmtResetPatState.addBatch();

				if (patStateInstanceData.bResetNeeded) {
					if (stmtResetPatStateItems == null) {
						// The item reset statement is prepared only once the first flagged item
						// appears and stays null otherwise, which flushChanges checks for.
						stmtResetPatStateItems = con.prepareStatement(sqlToUpdatePatStateItems);
					}

					stmtResetPatStateItems.setLong(1, patStateInstanceData.patternStateInstance);
					stmtResetPatStateItems.addBatch();
				}
			}

			// Every batched row from this call goes out through one connection and one explicit
			// commit.
			flushChanges(stmtResetPatState, stmtResetPatStateItems, con);
		} catch (SQLException e) {
			DataSourceUtil.rollback(con);
			throw new MigrationDAOException("Error in updating pattern state", e);
		} finally { /* close statements and connection */
			// The item statement may still be null here when no item needed a reset.
			DataSourceUtil.closeStatement(stmtResetPatStateItems);
			DataSourceUtil.closeStatement(stmtResetPatState);
			DataSourceUtil.closeConnection(con);
		}
	}

	/**
	 * Does the batch executions and commits the changes
	 *
	 * @param stmtUpdateExpiredState
	 * @param stmtResetPatStateItems
	 * @param con
	 * @throws SQLException
	 */
	protected void flushChanges(PreparedStatement stmtUpdateExpiredState, PreparedStatement stmtResetPatStateItems,
			Connection con) throws SQLException {
		logger.debug("Calling ExecuteBatch to update EventPattern states batch operation ");
		// State updates run before item resets, and the commit below covers both batches together.
		int[] retStatus = stmtUpdateExpiredState.executeBatch();
		if (logger.isDebugEnabled()) {
			logger.debug("ExecuteBatch to update EventPattern states batch operation : " + retStatus);
		}
		if (stmtResetPatStateItems != null) {
			logger.debug("Calling ExecuteBatch to update EventPattern states Items batch operation ");
			retStatus = stmtResetPatStateItems.executeBatch();
			if (logger.isDebugEnabled()) {
				logger.debug("ExecuteBatch to update EventPattern states Items batch operation : " + retStatus);
			}
		}
		con.commit();
		logger.debug("Commited the update EventPattern states update");
	}

	/**
	 * Updates time based status of EventPattern
	 *
	 * @param evEntity
	 * @param aPatData
	 * @return true if the pattern is disabled, not yet started or expired
	 */
	private boolean getTimeBasedStatus(EventPatternEntity evEntity, PatternEvaluationData aPatData) {
		// Do validations for patterns
		if (!evEntity.isEnabled()) {
			// Checks run in order: disabled wins over future, future over expired. State changes
			// here but activationTime does not, and true makes callers skip the score logic.
			aPatData.state = EventPatternStatus.DISABLED.getNumericValue();
			return true;
		}
		long now = System.currentTimeMillis();
		// A start or end time of 0 or less disables that bound; otherwise both are compared with
		// the current clock in milliseconds.
		if (evEntity.getStartTime() > 0 && now < evEntity.getStartTime()) {
			aPatData.state = EventPatternStatus.FUTURE.getNumericValue();
			return true;
		}
		if (evEntity.getEndTime() > 0 && now > evEntity.getEndTime()) {
			aPatData.state = EventPatternStatus.EXPIRED.getNumericValue();
			return true;
		}
		return false;
	}
}
