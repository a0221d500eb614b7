package com.pridaria.interact.treatment.optimization.impl;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepInteractLearningConfig;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.LearningBean;
import com.pridaria.interact.dao.dbspecific.DBCommands;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.QueryUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for aggregating the offer stats.
 *
 */
public class OfferStatsAggregator implements IOfferStatsAggregator {
	/**
	 * Names the table that is both the target of the lock in acquireLock and the store for
	 * LastMergeTimeStamp and LastTxId; every use in this class prefixes it with schemaName.
	 */
	protected static final String UACI_OFFER_STATS_LCK = "UACI_OfferStatsLck";

	/**
	 * Set by initialize; dataSourceName is the pool getConnection draws from, and dataSourceType
	 * is passed to DBCommands to build the lock and current-time statements.
	 */
	protected String dataSourceName;
	/**
	 * Either empty or a trimmed schema followed by a dot, so every query can prepend it directly
	 * to a table name.
	 */
	protected String schemaName;
	protected String dataSourceType;
	private final InteractLogger logger = InteractLogger.getLogger(OfferStatsAggregator.class);
	/**
	 * Volatile because shutdown writes it from the caller's thread while the aggregator thread
	 * reads it at the top of each loop.
	 */
	protected volatile boolean shutdown = false;
	protected OfferStatsReader reader;

	protected OfferStatsAggregatorThread aggregatorThread;
	protected static final long MILLIS_PER_MIN = 60 * 1000;
	protected static final long MINS_PER_HOUR = 60;
	protected static final int DEFAULT_SLEEP_TIME_IN_MINS = 5;
	/**
	 * When false, initialize starts no background thread and shutdown skips the interrupt, so this
	 * class schedules no periodic passes.
	 */
	protected boolean kickOffThread = true;
	/**
	 * Both hold the resources of the pass in progress; every helper that runs SQL uses them, so
	 * helpers work only after getConnection and before the finally block of aggregateOfferStats
	 * closes them.
	 */
	protected Connection connection;
	protected Statement statement;

	/**
	 * Reads the learning tables schema from the runtime configuration, trims it and appends a dot,
	 * or returns an empty string when blank, so it can be prefixed onto table names; only the two
	 * static query builders call it.
	 */
	private static String getSchema() {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		String aLearningTablesSchema = cm.getRuntimeBean().getLearningTablesDataSource().getSchema();
		if (!StringUtils.isBlank(aLearningTablesSchema)) {
			aLearningTablesSchema = aLearningTablesSchema.trim() + ".";
		} else {
			aLearningTablesSchema = "";
		}
		return aLearningTablesSchema;
	}

	/**
	 * SQL for UACI_OfferStatsAll table when aging is not used to compute recency
	 * weighted average.
	 */
	private static final String offerQueryNoRwa = getOfferQuery();

	/**
	 * SQL for UACI_OfferStats table when aging is not used to compute recency
	 * weighted average.
	 */
	private static final String attrQueryNoRwa = getAttrQuery();

	/**
	 * Builds SQL for UACI_OfferStatsAll table when aging is not used to compute
	 * recency weighted average.
	 * 
	 * @return UACI_OfferStatsAll aggregation SQL.
	 */
	public static String getOfferQuery() {
		// Called once at class load to fill offerQueryNoRwa, so the schema comes from the runtime
		// configuration at that moment, not from the schemaName later passed to initialize. The
		// finished statement has ten placeholders, five start/end pairs bounding LogTime: one for
		// each of the four Sum subqueries and one for the Exists clause.
		String query = null;
		String aLearningTablesSchema = getSchema();

		/* Counts */
		String currAcceptCount = "(Select Sum(UACI_OfferTxAll.AcceptCount) " + "From " + aLearningTablesSchema
				+ "UACI_OfferTxAll " +

				"Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and " + "LogTime > ? and LogTime <= ?)";

		// Multiplying by 1.0 makes the division below decimal, so databases that divide integers
		// as integers do not truncate 5/20 to 0.
		String totalAcceptCount = "(UACI_OfferStatsAll.AcceptCount +" + currAcceptCount + ")* 1.0";

		String currPresentCount = "(Select Sum(UACI_OfferTxAll.PresentCount) " + "From " + aLearningTablesSchema
				+ "UACI_OfferTxAll " +

				"Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and " + "LogTime > ? and LogTime <= ?)";

		String totalPresentCount = "(UACI_OfferStatsAll.PresentCount +" + currPresentCount + ") ";

		// The new AcceptRWA is the lifetime accept rate, stored counts plus window counts.
		// Example: 3 stored accepts of 10 presents and 2 of 10 in the window give
		// (3+2)*1.0/(10+10) = 0.25.
		String prob = totalAcceptCount + "/" + totalPresentCount;

		// The Exists clause limits the update to offers with transactions in the window, so offers
		// without new activity keep their counts and AcceptRWA unchanged.
		query = "Update " + aLearningTablesSchema + "UACI_OfferStatsAll " + "Set UACI_OfferStatsAll.AcceptRWA = " + prob + ", "

				+ "\t UACI_OfferStatsAll.PresentCount = UACI_OfferStatsAll.PresentCount + " + "             (Select Sum(UACI_OfferTxAll.PresentCount)                   "
				+ "From " + aLearningTablesSchema + "UACI_OfferTxAll "
				+ "                  Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and "
				+ "                        LogTime > ? and LogTime <= ?), " +

				"\t UACI_OfferStatsAll.AcceptCount = UACI_OfferStatsAll.AcceptCount + " + "             (Select Sum(UACI_OfferTxAll.AcceptCount)                   "
				+ "From " + aLearningTablesSchema + "UACI_OfferTxAll "
				+ "                  Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and "
				+ "                        LogTime > ? and LogTime <= ?) " +

				"    Where Exists (Select OfferId from " + aLearningTablesSchema + "UACI_OfferTxAll " + "                             Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and "
				+ "                                   LogTime > ? and LogTime <= ?)";

		return query;
	}

	/**
	 * Builds SQL for UACI_OfferStats table when aging is not used to compute
	 * recency weighted average.
	 * 
	 * @return UACI_OfferStats aggregation SQL.
	 */
	public static String getAttrQuery() {
		// Called once at class load to fill attrQueryNoRwa, with the same schema source as
		// getOfferQuery. The result has eighteen placeholders, all start/end pairs: six for
		// AcceptRWA (the attribute total appears twice inside its case expression), six for
		// RejectRWA, then two each for PresentCount, AcceptCount and Exists.
		String query = null;
		String aLearningTablesSchema = getSchema();

		String currentAttrValueAcceptCount = "(Select Sum(UACI_OfferStatsTx.AcceptCount) " + "From " + aLearningTablesSchema
				+ "UACI_OfferStatsTx " + "Where UACI_OfferStats.OfferId = UACI_OfferStatsTx.OfferId and "
				+ "UACI_OfferStats.AttributeName = UACI_OfferStatsTx.AttributeName and "
				+ "UACI_OfferStats.AttributeValue = UACI_OfferStatsTx.AttributeValue and "
				+ "LogTime > ? and LogTime <= ?) ";

		// Accepts for this one attribute value, stored plus window.
		String totalAttrValueAcceptCount = "(UACI_OfferStats.AcceptCount + " + currentAttrValueAcceptCount + ")*1.0";

		String currentAttrAcceptCount = "(select sum(t1.acceptCount) " + "From "
				+ aLearningTablesSchema + "UACI_OfferStatsTx t1 "
				+ "Where UACI_OfferStats.OfferId = t1.OfferId and "
				+ "UACI_OfferStats.AttributeName = t1.AttributeName and " + "LogTime > ? and LogTime <= ?) ";

		// Stored accepts summed over every value of the same offer and attribute, read from the
		// aggregate table itself.
		String histAttrAcceptCount = "(select sum(h.acceptCount)  " + "From " + aLearningTablesSchema +
				"UACI_OfferStats h  " + "Where UACI_OfferStats.OfferId = h.OfferId and  "
				+ "UACI_OfferStats.AttributeName = h.AttributeName)";

		String totalAttrAcceptCount = "(" + histAttrAcceptCount + " + " + currentAttrAcceptCount + ")";
		// Substituting 1 for a zero attribute total keeps the division defined; with non-negative
		// counts the value's own accepts are then 0 as well, so the share comes out 0.
		totalAttrAcceptCount = "case when " + totalAttrAcceptCount + "=0 " + "then 1 else " + totalAttrAcceptCount + " end";

		// AcceptRWA becomes this value's share of the attribute's accepts for the offer. Example:
		// stored accepts A=2, B=3 and window accepts A=1, B=4 give A (2+1)*1.0/(5+5) = 0.3 and B
		// 0.7.
		String attributeValueProb = "(" + totalAttrValueAcceptCount + ")/" + totalAttrAcceptCount;

		String currAttrValueRejectCount = "" + "(Select (Sum(UACI_OfferStatsTx.PresentCount)-Sum(UACI_OfferStatsTx.AcceptCount)) " + "From "
				+ aLearningTablesSchema + "UACI_OfferStatsTx "
				+ "Where UACI_OfferStats.OfferId = UACI_OfferStatsTx.OfferId and "
				+ "UACI_OfferStats.AttributeName = UACI_OfferStatsTx.AttributeName and "
				+ "UACI_OfferStats.AttributeValue = UACI_OfferStatsTx.AttributeValue and "
				+ "LogTime > ? and LogTime <= ?)";

		// Rejects are presents minus accepts, so RejectRWA is this value's share of the
		// attribute's rejects, built the same way as the accept share.
		String totalAttrValueRejectCount = "( (UACI_OfferStats.PresentCount - UACI_OfferStats.AcceptCount) + " + currAttrValueRejectCount + ")*1.0";

		String currentAttrRejectCount = "(select (sum(t2.presentCount) -sum(t2.acceptCount)) " + "From "
				+ aLearningTablesSchema + "UACI_OfferStatsTx t2 "
				+ "Where UACI_OfferStats.OfferId = t2.OfferId and "
				+ "UACI_OfferStats.AttributeName = t2.AttributeName and " + "LogTime > ? and LogTime <= ?) ";

		String histAttrRejectCount = "(select (sum(h.presentCount) - sum(h.acceptCount))  " + "From " + aLearningTablesSchema +
				"UACI_OfferStats h  " + "Where UACI_OfferStats.OfferId = h.OfferId and  "
				+ "UACI_OfferStats.AttributeName = h.AttributeName)";

		String totalAttrRejectCount = "(" + histAttrRejectCount + " + " + currentAttrRejectCount + ")";
		// Same zero guard as for the accept total.
		totalAttrRejectCount = "case when " + totalAttrRejectCount + "=0 " + "then 1 else " + totalAttrRejectCount + " end";
		String attributeValueRejectProb = "(" + totalAttrValueRejectCount + ")/" + totalAttrRejectCount;

		// Exists limits the update to value rows that have transactions in the window.
		query = "Update " + aLearningTablesSchema + "UACI_OfferStats " + "Set UACI_OfferStats.AcceptRWA = " + attributeValueProb + ", "
				+ "UACI_OfferStats.RejectRWA = " + attributeValueRejectProb + ", "

				+ "UACI_OfferStats.PresentCount = UACI_OfferStats.PresentCount + " + "(Select Sum(UACI_OfferStatsTx.PresentCount) "
				+ " From " + aLearningTablesSchema + "UACI_OfferStatsTx "
				+ "Where UACI_OfferStats.OfferId = UACI_OfferStatsTx.OfferId and "
				+ "UACI_OfferStats.AttributeName = UACI_OfferStatsTx.AttributeName and "
				+ "UACI_OfferStats.AttributeValue = UACI_OfferStatsTx.AttributeValue and "
				+ "LogTime > ? and LogTime <= ?), " +

				"UACI_OfferStats.AcceptCount = UACI_OfferStats.AcceptCount + " + "(Select Sum(UACI_OfferStatsTx.AcceptCount) "
				+ " From " + aLearningTablesSchema + "UACI_OfferStatsTx "
				+ "Where UACI_OfferStats.OfferId = UACI_OfferStatsTx.OfferId and "
				+ "UACI_OfferStats.AttributeName = UACI_OfferStatsTx.AttributeName and "
				+ "UACI_OfferStats.AttributeValue = UACI_OfferStatsTx.AttributeValue and "
				+ "LogTime > ? and LogTime <= ?) " +

				"Where Exists (" + "Select OfferId, AttributeName, AttributeValue from " + aLearningTablesSchema + "UACI_OfferStatsTx "
				+ "Where UACI_OfferStats.OfferId = UACI_OfferStatsTx.OfferId and "
				+ "UACI_OfferStats.AttributeName = UACI_OfferStatsTx.AttributeName and "
				+ "UACI_OfferStats.AttributeValue = UACI_OfferStatsTx.AttributeValue and "
				+ "LogTime > ? and LogTime <= ?)";

		return query;
	}

	/**
	 * 
	 * @return the reader associated with this aggregator
	 */
	public OfferStatsReader getReader() {
		return reader;
	}

	/**
	 * 
	 * @param reader
	 *            configure the reader for this aggregator
	 */
	public void setReader(OfferStatsReader reader) {
		this.reader = reader;
	}

	/**
	 * Stores the data source settings, rejects unsupported database types with
	 * INVALID_DATABASE_TYPE, creates a fresh reader and starts the background thread when
	 * kickOffThread is set. The fields are assigned before the type check, so a rejected type
	 * still leaves them set.
	 */
	@Override
	public void initialize(String dataSourceName, String type, String schemaName) throws SystemException {
		this.dataSourceName = dataSourceName;
		this.dataSourceType = type;
		if (!StringUtils.isBlank(schemaName)) {
			this.schemaName = schemaName.trim() + ".";
		} else {
			this.schemaName = "";
		}

		if (!DBCommands.isDBTypeSupported(type))
			throw new SystemException(InteractErrorCode.INVALID_DATABASE_TYPE, new Serializable[] { type });
		// The reader receives the raw schemaName argument, not the dot-suffixed field, and any
		// reader given earlier through setReader is replaced here.
		reader = new OfferStatsReader();
		reader.initialize(dataSourceName, type, schemaName);

		// Started only after the reader exists, because every cycle of the thread calls
		// reader.readOfferPerf.
		if (kickOffThread) {
			aggregatorThread = new OfferStatsAggregatorThread();
			aggregatorThread.start();
		}
		logger.info("Initialized offer stats aggregator");
	}

	/**
	 * Setting the flag stops the loop and the interrupt cuts short a sleep in progress. The
	 * thread's catch only logs the interruption, so it still runs one more aggregation and read
	 * before it checks the flag and exits.
	 */
	@Override
	public void shutdown() {
		shutdown = true;
		if (kickOffThread) {
			aggregatorThread.interrupt();
		}
	}

	/**
	 * Delegates to the reader, which is null until initialize or setReader has run.
	 */
	@Override
	public OfferPerformance getOfferPerformance() {
		return reader.getOfferPerformance();
	}

	/**
	 * Perform offer stats.
	 * 
	 * @throws Exception
	 *             during offer stats aggregation
	 */
	protected void aggregateOfferStats() throws Exception {
		// Cleared first so that if getConnection fails, the catch and finally see null rather than
		// the connection from an earlier pass.
		connection = null;

		try {
			logger.debug("Starting aggregation of offer stats");
			// Must come first: it fills the connection and statement fields every later step uses
			// and turns off auto-commit, so the whole pass commits or rolls back as one unit.
			getConnection();
			// Taken before the last merge time is read, so the interval check and the later write
			// of LastMergeTimeStamp happen under the lock in this transaction.
			acquireLock();
			Timestamp currentTime = getCurrentTimeInDb();
			// Passing true substitutes a last merge exactly one interval ago when the lock table
			// has no row, so the very first pass proceeds.
			Timestamp lastAggrTime = getLastAggregationTime(currentTime, true);
			boolean performAggregation = checkIfAggregationRequired(currentTime, lastAggrTime);

			if (performAggregation) {

				/*
				 * Subtract 1 second as the current time in db may also contain
				 * unaggregated records. We do not want to mark them also
				 * aggregated.
				 */
				currentTime.setTime(currentTime.getTime() - 1000);
				// Registering new values and mapping the rest to the other value must precede the
				// attribute aggregation, which then sees only registered values or the other
				// value. The call returns the number of configured learning attributes; with none,
				// nothing is aggregated, no transactions are deleted and LastMergeTimeStamp stays
				// put, so the next pass covers a longer window.
				if (identifyLearningAttributeValues(currentTime, lastAggrTime) > 0) {
					// The window length drives the aging rate; a rate of 0 makes both update
					// methods fall back to plain count addition.
					double newCountAgingRate = computeAdjustedRecencyRate(currentTime.getTime(), lastAggrTime.getTime());
					updateAggregateOfferTable(currentTime, lastAggrTime, newCountAgingRate);
					updateAggregateAttrTable(currentTime, lastAggrTime, newCountAgingRate);
					// Written only after both updates, with the same adjusted end time, so the
					// next window starts exactly where this one ended.
					setLastUpdateTime(currentTime);
					// Runs last, pruning stored data for attribute names that are no longer
					// configured.
					deleteUnusedLearningAttributes();
				} else {
					logger.debug("Skipping offer stats aggregation because no learning attribute values defined");
				}

			} else {
				logger.debug("Skipping offer stats aggregation");
			}

			// Reached on both branches, including skipped passes, ending the transaction that
			// getConnection opened.
			commit();
		} catch (Exception ex) {
			// Any failure undoes every step of the pass, including inserts into
			// UACI_AttributeValue and transaction deletes; the exception then propagates, and the
			// background thread logs it and keeps looping.
			DataSourceUtil.rollback(connection);
			throw ex;
		} finally {
			// Statement and connection are closed on every outcome; the fields keep pointing at
			// them until the next pass replaces them.
			DataSourceUtil.closeStatement(statement);
			DataSourceUtil.closeConnection(connection, true);
			logger.debug("Completed aggregation of offer stats");
		}
	}

	/**
	 * Opens a connection and sets sets auto commit to false.
	 * 
	 * @throws Exception
	 */
	protected void getConnection() throws Exception {
		// The plain statement created here is shared by acquireLock, both time queries,
		// getAttributeNamesAndValues and deleteUnusedLearningAttributes, while the other steps
		// prepare their own statements on the same connection.
		connection = DataSourceUtil.getConnection(dataSourceName);
		connection.setAutoCommit(false);
		statement = connection.createStatement();
	}

	/**
	 * Acquire lock for updating stats.
	 * 
	 * @throws Exception
	 */
	protected void acquireLock() throws Exception {
		// Grab a transaction exclusive lock on update stats table.
		String query = DBCommands.getLockQuery(dataSourceType, schemaName + UACI_OFFER_STATS_LCK);
		logger.debug("Waiting to acquire lock");
		// The statement is built for the configured database type; being transaction-scoped, the
		// lock stays held until aggregateOfferStats commits or rolls back.
		statement.execute(query);
		logger.debug("Acquired lock");
	}

	/**
	 * @return current timestamp in database.
	 * @throws SQLException
	 */
	protected Timestamp getCurrentTimeInDb() throws SQLException {
		// Uses the database clock, not the JVM clock, for the window end; returns null if the
		// query yields no row.
		String query = DBCommands.getCurrentTimeQuery(dataSourceType);
		ResultSet resultSet = statement.executeQuery(query);
		Timestamp currentTime = null;

		if (resultSet.next()) {
			currentTime = resultSet.getTimestamp(1);
		}

		DataSourceUtil.closeResultSet(resultSet);
		return currentTime;
	}

	/**
	 * @param currentTime
	 * @param useLastAggrTimeIfEmpty
	 * @return time of last aggregation
	 * @throws SQLException
	 */
	protected Timestamp getLastAggregationTime(Timestamp currentTime, boolean useLastAggrTimeIfEmpty) throws SQLException {
		// Only the first returned row is read. With the flag false and no row, null is returned,
		// which setLastUpdateTime treats as the signal to insert.
		String query = "Select LastMergeTimeStamp from " + schemaName + UACI_OFFER_STATS_LCK;
		ResultSet resultSet = statement.executeQuery(query);
		Timestamp lastAggregationTime = null;

		if (resultSet.next()) {
			lastAggregationTime = resultSet.getTimestamp(1);
		} else {
			if (useLastAggrTimeIfEmpty) {
				// Example: a 5 minute interval and database time T give T minus 300000 ms, exactly
				// one interval, which passes the >= test in checkIfAggregationRequired.
				long offset = getAggregationIntervalInMillis();
				lastAggregationTime = new Timestamp(currentTime.getTime() - offset);
			}
		}

		DataSourceUtil.closeResultSet(resultSet);
		return lastAggregationTime;
	}

	/**
	 * @param timeEnd
	 * @param timeStart
	 * @return true - if aggregation required <br/>
	 *         false - otherwise
	 */
	protected boolean checkIfAggregationRequired(Timestamp timeEnd, Timestamp timeStart) {
		// True once at least one interval has passed since the last merge. Example with a 5 minute
		// interval: 300000 ms elapsed aggregates, 299999 ms skips. A merge time written by another
		// transaction during the sleep shortens the elapsed time and causes a skip.
		long aggregationIntervalInMillis = getAggregationIntervalInMillis();
		boolean performAggregation = false;
		if (timeEnd.getTime() - timeStart.getTime() >= aggregationIntervalInMillis) {
			performAggregation = true;
		}
		return performAggregation;
	}

	/**
	 * @param endTime
	 * @param startTime
	 * @return number of learning attributes processed
	 * @throws SQLException
	 */
	protected int identifyLearningAttributeValues(Timestamp endTime, Timestamp startTime) throws SQLException {
		// Known values are read once per pass, keyed by the stored attribute name; names are
		// lowercased below before lookup and insert, so lookups match the rows written here.
		Map<String, Set<Object>> currentValuesMap = getAttributeNamesAndValues();
		Set<String> learningAttributes = LearningOptimizerImpl.getAllLearningAttributes();
		// With no configured learning attributes nothing is inserted or rewritten, and 0 tells the
		// caller to skip aggregation.
		if (learningAttributes == null || learningAttributes.size() == 0) {
			return 0;
		}
		for (String attrName : learningAttributes) {
			attrName = attrName.toLowerCase();
			Set<AttrValue> valuesToAdd = identifyLearningAttributeValues(attrName, currentValuesMap.get(attrName), endTime, startTime);
			if (valuesToAdd.size() > 0) {
				String query = "Insert into " + schemaName + "UACI_AttributeValue "
						+ "(AttributeName, AttributeValue, AttributeType) values (?, ?, ?)";
				PreparedStatement preparedStatement = connection.prepareStatement(query);

				for (AttrValue attrValue : valuesToAdd) {
					// skip entries without a value
					if (attrValue.getValue() == null) {
						continue;
					}
					preparedStatement.setString(1, attrName);
					preparedStatement.setString(2, attrValue.getValue());
					preparedStatement.setInt(3, attrValue.getType());
					preparedStatement.addBatch();
				}

				// One batch per attribute, executed and closed before moving on to the rewrite
				// step.
				QueryUtil.executeBatch(preparedStatement, logger);
				DataSourceUtil.closeStatement(preparedStatement);
			}
			// Runs for every attribute, even when no value was added, so all unregistered window
			// values get folded into the other value.
			setOtherValuesInTxTable(attrName, endTime, startTime);
		}
		// This counts configured attributes, not inserted values; the caller only tests it against
		// zero.
		return learningAttributes.size();
	}

	/**
	 * @param attributeName
	 * @param valuesForName
	 * @param endTime
	 * @param startTime
	 * @return set of {@link AttrValue} that must be added to the table containing attr names and values
	 * @throws SQLException
	 */
	protected Set<AttrValue> identifyLearningAttributeValues(String attributeName, Set<Object> valuesForName, Timestamp endTime, Timestamp startTime) throws SQLException {
		// Collects values of one attribute seen in the window that are not yet registered, taking
		// only as many as fit under the configured maximum. Comparison is on typed objects from
		// AttrValue.getObjectFromString, the same form getAttributeNamesAndValues stores, and a
		// null valuesForName counts as zero known values.
		Set<AttrValue> attrValuesToAdd = new HashSet<AttrValue>();
		int numValuesForName = 0;
		if (valuesForName != null) {
			numValuesForName = valuesForName.size();
		}

		int maxValuesForName = DeploymentCacheManager.getInstance().getLearningConfig().getMaxAttributeValues();
		// If the number of existing values is equals or exceeds max, skip
		if (numValuesForName >= maxValuesForName) {
			return attrValuesToAdd;
		}

		// Ordering by total presentations gives free slots to the most presented values first.
		// Example: maximum 5 with 3 known leaves 2 slots; if the ranking yields known, new, new,
		// new, the known value is passed over without using a slot and the first two new values
		// are taken.
		String query = "Select AttributeValue, AttributeType, Sum(PresentCount) " + "from " + schemaName + "UACI_OfferStatsTx "
				+ " where LogTime > ? " + " and LogTime <= ? and AttributeName = ? " + " Group By AttributeValue, AttributeType "
				+ " Order By Sum(PresentCount) Desc";
		PreparedStatement preparedStatement = connection.prepareStatement(query);
		preparedStatement.setTimestamp(1, startTime);
		preparedStatement.setTimestamp(2, endTime);
		preparedStatement.setString(3, attributeName);
		ResultSet resultSet = preparedStatement.executeQuery();

		while (resultSet.next() && numValuesForName < maxValuesForName) {
			String attrValueStr = resultSet.getString(1);
			int attrType = resultSet.getInt(2);
			Object attrValue = AttrValue.getObjectFromString(attrValueStr, attrType);
			// Values that parse to null are never added, and neither are values already
			// registered.
			if (attrValue != null && (valuesForName == null || !valuesForName.contains(attrValue))) {
				attrValuesToAdd.add(new AttrValue(attrValueStr, attrType));
				numValuesForName++;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Identified new attribute value " + attrValue + " for attribute name " + attributeName);
			}
		}

		DataSourceUtil.closeResultSet(resultSet);
		DataSourceUtil.closeStatement(preparedStatement);

		return attrValuesToAdd;
	}

	/**
	 * @param attrName
	 * @param endTime
	 * @param startTime
	 * @throws SQLException
	 */
	protected void setOtherValuesInTxTable(String attrName, Timestamp endTime, Timestamp startTime) throws SQLException {
		// Rewrites window transactions of this attribute whose value is not registered in
		// UACI_AttributeValue to the configured other value with AttributeType 1. Bindings follow
		// the placeholders: other value, type, start, end, then the attribute name twice.
		String query = "Update " + schemaName + "UACI_OfferStatsTx set AttributeValue = ?, AttributeType = ? "
				+ " where LogTime > ? " + " and LogTime <= ? and AttributeName = ? "
				+ " and AttributeValue Not In " + " (Select AttributeValue from " + schemaName
				+ "UACI_AttributeValue where AttributeName = ?)";

		PreparedStatement preparedStatement = connection.prepareStatement(query);
		preparedStatement.setString(1, DeploymentCacheManager.getInstance().getLearningConfig().getOtherAttributeValue());
		preparedStatement.setInt(2, 1);
		preparedStatement.setTimestamp(3, startTime);
		preparedStatement.setTimestamp(4, endTime);
		preparedStatement.setString(5, attrName);
		preparedStatement.setString(6, attrName);
		preparedStatement.executeUpdate();
		DataSourceUtil.closeStatement(preparedStatement);
	}

	/**
	 * @param endTime
	 * @param startTime
	 * @param newCountAgingRate
	 * @throws SQLException
	 */
	protected void updateAggregateOfferTable(Timestamp endTime, Timestamp startTime, double newCountAgingRate) throws SQLException {
		// Seeds a zero row for each offer seen in the window that has no aggregate row yet,
		// because the Update below only changes existing rows.
		String query = "Insert into " + schemaName + "UACI_OfferStatsAll " + "(OfferId, AcceptRWA, AcceptCount, PresentCount) " +

				"    (Select Distinct UACI_OfferTxAll.OfferId, 0 , 0, 0  " + "        From " + schemaName + "UACI_OfferTxAll Left Outer Join "
				+ schemaName + "UACI_OfferStatsAll " + "          On (UACI_OfferTxAll.OfferId = UACI_OfferStatsAll.OfferId) "
				+ "          Where LogTime > ? and LogTime <= ? and UACI_OfferStatsAll.OfferId IS NULL)";

		PreparedStatement preparedStatement = connection.prepareStatement(query);
		preparedStatement.setTimestamp(1, startTime);
		preparedStatement.setTimestamp(2, endTime);
		preparedStatement.executeUpdate();
		DataSourceUtil.closeStatement(preparedStatement);

		// The two blend weights always sum to 1: the historic weight is the complement of the
		// new-count rate.
		double historicCountAgingRate = 1 - newCountAgingRate;
		if (newCountAgingRate != 0) {
			// When the window has presentations, AcceptRWA becomes the old value times the
			// historic weight plus window accepts over window presents times the new weight.
			// Example: rate 0.2, old 0.1, window 3 of 10 give 0.8*0.1 + 0.2*0.3 = 0.14, and a
			// freshly seeded row (old 0) gets 0.06. With no window presentations, a stored
			// PresentCount of 0 yields 1; otherwise stored plus window accepts over stored
			// presents are blended in.
			query = "Update " + schemaName + "UACI_OfferStatsAll " +

					"    Set UACI_OfferStatsAll.AcceptRWA = case when " + "               (Select Sum(UACI_OfferTxAll.PresentCount) "
					+ "                  From " + schemaName + "UACI_OfferTxAll "
					+ "                  Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and "
					+ "                        LogTime > ? and LogTime <= ?) = 0 then " +
					/*
					 * There is no offer performance records in the current transaction table. The formulas are used assuming the
					 * AcceptCount in the current transaction table is zero. If PresentCount is zero then acceptRWA is 1.
					 */
					"case when UACI_OfferStatsAll.PresentCount=0 then 1 else (? * UACI_OfferStatsAll.AcceptRWA) + " + "(? * "
					+ " (UACI_OfferStatsAll.AcceptCount + " + " (Select Sum(UACI_OfferTxAll.AcceptCount) " + "                                       From "
					+ schemaName + "UACI_OfferTxAll "
					+ "                                      Where UACI_OfferStatsAll.OfferId = "
					+ "                                            UACI_OfferTxAll.OfferId and "
					+ "                                        LogTime > ? and LogTime <= ?)))/UACI_OfferStatsAll.PresentCount "
					+

					" end else" +

					" (? * UACI_OfferStatsAll.AcceptRWA) + (? *" +
					"              (Select Sum(UACI_OfferTxAll.AcceptCount) * 1.0 /Sum(UACI_OfferTxAll.PresentCount) "
					+ "                  From " + schemaName + "UACI_OfferTxAll "
					+ "                  Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and "
					+ "                        LogTime > ? and LogTime <= ?)) end, " +

					"\t UACI_OfferStatsAll.PresentCount = UACI_OfferStatsAll.PresentCount + " + "             (Select Sum(UACI_OfferTxAll.PresentCount) "
					+ "                  From " + schemaName + "UACI_OfferTxAll "
					+ "                  Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and "
					+ "                        LogTime > ? and LogTime <= ?), " +

					"\t UACI_OfferStatsAll.AcceptCount = UACI_OfferStatsAll.AcceptCount + " + "             (Select Sum(UACI_OfferTxAll.AcceptCount) "
					+ "                  From " + schemaName + "UACI_OfferTxAll "
					+ "                  Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and "
					+ "                        LogTime > ? and LogTime <= ?) " +

					"    Where Exists (Select OfferId from " + schemaName + "UACI_OfferTxAll "
					+ "                             Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and "
					+ "                                   LogTime > ? and LogTime <= ?)";

			preparedStatement = connection.prepareStatement(query);
			// Binding order follows the placeholders: a start/end pair for the case test, then
			// for each branch the historic weight, the new weight and a start/end pair, then three
			// start/end pairs for the counts and the Exists clause.
			preparedStatement.setTimestamp(1, startTime);
			preparedStatement.setTimestamp(2, endTime);
			preparedStatement.setDouble(3, historicCountAgingRate);
			preparedStatement.setDouble(4, newCountAgingRate);
			preparedStatement.setTimestamp(5, startTime);
			preparedStatement.setTimestamp(6, endTime);
			preparedStatement.setDouble(7, historicCountAgingRate);
			preparedStatement.setDouble(8, newCountAgingRate);

			preparedStatement.setTimestamp(9, startTime);
			preparedStatement.setTimestamp(10, endTime);
			preparedStatement.setTimestamp(11, startTime);
			preparedStatement.setTimestamp(12, endTime);
			preparedStatement.setTimestamp(13, startTime);
			preparedStatement.setTimestamp(14, endTime);
			preparedStatement.setTimestamp(15, startTime);
			preparedStatement.setTimestamp(16, endTime);
			preparedStatement.executeUpdate();

			DataSourceUtil.closeStatement(preparedStatement);
		} else {
			updateAggregateOfferTableWithoutAging(endTime, startTime);
		}

		// Deletes every offer transaction up to the end time, including any older than the window
		// start, so rows counted in this pass are not counted again.
		cleanOfferTransactionTable(endTime);
	}

	/**
	 * @param endTime
	 * @throws SQLException
	 */
	protected void cleanOfferTransactionTable(Timestamp endTime) throws SQLException {
		String query = "Delete from " + schemaName + "UACI_OfferTxAll where LogTime <= ?";
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting transactions in " + schemaName + "UACI_OfferTxAll till " + new Date(endTime.getTime()));
		}
		PreparedStatement preparedStatement = connection.prepareStatement(query);
		preparedStatement.setTimestamp(1, endTime);
		preparedStatement.executeUpdate();
		DataSourceUtil.closeStatement(preparedStatement);
	}

	/**
	 * @param endTime
	 * @param startTime
	 * @param newCountAgingRate
	 * @throws SQLException
	 */
	protected void updateAggregateAttrTable(Timestamp endTime, Timestamp startTime, double newCountAgingRate) throws SQLException {
		// Seeds zero rows for offer, attribute and value triples seen in the window without an
		// aggregate row, mirroring the offer table.
		String query = "Insert into " + schemaName + "UACI_OfferStats "
				+ "(OfferId, AttributeName, AttributeValue, AttributeType, PresentCount, AcceptRWA, RejectRWA,AcceptCount) "
				+

				"    (Select Distinct UACI_OfferStatsTx.OfferId, UACI_OfferStatsTx.AttributeName, "
				+ "UACI_OfferStatsTx.AttributeValue, " + "UACI_OfferStatsTx.AttributeType, 0, 0, 0, 0   "
				+ "        From " + schemaName + "UACI_OfferStatsTx Left Outer Join " + schemaName + "UACI_OfferStats "
				+ "          On ((UACI_OfferStatsTx.OfferId = UACI_OfferStats.OfferId) and "
				+ "                (UACI_OfferStatsTx.AttributeName = UACI_OfferStats.AttributeName) and "
				+ "                (UACI_OfferStatsTx.AttributeValue = UACI_OfferStats.AttributeValue)) "
				+ "          Where LogTime > ? and LogTime <= ? and UACI_OfferStats.AttributeValue IS NULL)";

		PreparedStatement preparedStatement = connection.prepareStatement(query);
		preparedStatement.setTimestamp(1, startTime);
		preparedStatement.setTimestamp(2, endTime);
		preparedStatement.executeUpdate();
		DataSourceUtil.closeStatement(preparedStatement);
		
		/*inserts rows in Offer_Stats_Tx for values inserted in Offer_Stats in above insert which are not present in Offer_Stats_Tx*/
		StringBuilder sb  =new StringBuilder();
		sb.append("Insert into " + schemaName +	"UACI_OfferStatsTx (OfferId, AttributeName, AttributeValue, AttributeType,");
		sb.append("AcceptCount,PresentCount,LogTime)");
		sb.append(" select distinct os.offerid,os.attributename,os.attributeValue, os.attributeType, 0, 0,?");
		sb.append(" from ");
		sb.append(" (select  o.offerid,o.attributename,o.attributeValue, o.attributeType");
		sb.append("       from " + schemaName + "uaci_offerstats o left outer join "+schemaName+"uaci_offerstatstx tx on o.offerid=tx.offerid");
		sb.append("       and o.attributeName=tx.attributeName and o.attributeValue = tx.attributeValue and tx.LogTime > ? and tx.LogTime <= ?");
		sb.append("       where tx.offerid is null  ) os, " + schemaName + "uaci_offerstatstx t ");
		sb.append("  where os.offerid=t.offerid and t.LogTime > ? and t.LogTime <= ?");
		sb.append("  and os.attributeName=t.attributeName");
		PreparedStatement preparedStatement2 = connection.prepareStatement(sb.toString());
		// Placeholder order: the LogTime stamped on new rows, then the window for the outer-join
		// test, then the window for the activity test. The end-time stamp lies inside the window,
		// so the Update below also reaches stored values with no activity while others of the same
		// attribute had some: their counts grow by 0 and their RWAs decay toward a share of 0.
		preparedStatement2.setTimestamp(1, endTime);
		preparedStatement2.setTimestamp(2, startTime);        
		preparedStatement2.setTimestamp(3, endTime);
		preparedStatement2.setTimestamp(4, startTime);
		preparedStatement2.setTimestamp(5, endTime);
		preparedStatement2.executeUpdate();
		DataSourceUtil.closeStatement(preparedStatement2); 
		
		double historicCountAgingRate = 1 - newCountAgingRate;

		String attrAcceptCountQuery = "(select "
				+ "case when sum(t1.acceptCount)=0 " + "then 1 else sum(t1.acceptCount) end as acceptCount,"
				+ "t1.attributeName as attr, t1.offerId as offer " + "From UACI_OfferStatsTx t1, " + "UACI_OfferStats "
				+ "Where UACI_OfferStats.OfferId = t1.OfferId and " + "UACI_OfferStats.AttributeName = t1.AttributeName and "
				+ "UACI_OfferStats.AttributeValue= t1.AttributeValue and " + "LogTime > ? and LogTime <= ? "
				+ "group by t1.attributeName,t1.offerId) a1";

		String attrRejectCountQuery = "(select "
				+ "case when (sum(t2.presentCount) -sum(t2.acceptCount))=0 "
				+ "then 1 else (sum(t2.presentCount) -sum(t2.acceptCount)) end as rejectCount,"
				+ "t2.attributeName as attr, t2.offerId as offer " + "From UACI_OfferStatsTx t2, " + "UACI_OfferStats "
				+ "Where UACI_OfferStats.OfferId = t2.OfferId and " + "UACI_OfferStats.AttributeName = t2.AttributeName and "
				+ "UACI_OfferStats.AttributeValue= t2.AttributeValue and " + "LogTime > ? and LogTime <= ? "
				+ "group by t2.attributeName,t2.offerId) a2";

		// Correlated subquery giving this value's share of the attribute's window accepts for the
		// offer, with 1 substituted for a zero total. Example: window accepts A=1, B=4 give A 0.2
		// and B 0.8, and a value present only through zero-count rows gets 0. It consumes four
		// placeholders, one start/end pair per derived table.
		String currentAcceptRWA = "( SELECT stats1.attrValueAcceptCount*1.0/"
				+ "stats2.attrAcceptCount "
				+ "FROM "
				+ "\t( select sum(t2.acceptCount) as attrValueAcceptCount, "
				+ "\t  t2.attributeName as attributeName,"
				+ "     t2.attributeValue as attributeValue, "
				+ "\t  t2.offerId as offerId "
				+ "\t  From "
				+ schemaName
				+ "UACI_OfferStatsTX t2, "
				+ schemaName
				+ "UACI_OfferStats s "
				+ "\t  Where t2.offerId = s.offerId "
				+ "     and t2.attributeName = s.attributeName "
				+ "     and t2.attributeValue = s.attributeValue "
				+ "     and LogTime > ? and LogTime <= ? "
				+ "     group by t2.offerId, t2.attributeName, t2.attributeValue "
				+ "   ) stats1, "
				+ "   ( select case "
				+ "     \t\t when sum(t1.acceptCount)=0 "
				+ "            then 1 "
				+ "            else sum(t1.acceptCount) "
				+ "            end       as attrAcceptCount, "
				+ "       t1.attributeName as attributeName, "
				+ "      t1.offerId as offerId "
				+ "      From "
				+ schemaName
				+ "UACI_OfferStatsTx t1, "
				+ schemaName
				+ "UACI_OfferStats "
				+ "      Where UACI_OfferStats.OfferId = t1.OfferId "
				+ "      and UACI_OfferStats.AttributeName = t1.AttributeName "
				+ "      and UACI_OfferStats.AttributeValue= t1.AttributeValue "
				+ "      and LogTime > ? and LogTime <= ? "
				+ "      group by t1.attributeName,t1.offerId "
				+ "    )stats2 "
				+ " Where UACI_OfferStats.OfferId = stats1.OfferId and "
				+ " UACI_OfferStats.AttributeName = stats1.AttributeName and "
				+ " UACI_OfferStats.AttributeValue = stats1.AttributeValue and "
				+ " UACI_OfferStats.OfferId = stats2.offerId and "
				+ " UACI_OfferStats.AttributeName = stats2.attributeName "
				+ ")";

		// Same shape for rejects, presents minus accepts, again with four placeholders.
		String currentRejectRWA = "( SELECT stats1.attrValueRejectCount*1.0/"
				+ "stats2.attrRejectCount "
				+ "FROM "
				+ "\t( select (Sum(t2.PresentCount)-Sum(t2.AcceptCount)) as attrValueRejectCount, "
				+ "\t  t2.attributeName as attributeName,"
				+ "     t2.attributeValue as attributeValue, "
				+ "\t  t2.offerId as offerId "
				+ "\t  From "
				+ schemaName
				+ "UACI_OfferStatsTX t2, "
				+ schemaName
				+ "UACI_OfferStats s "
				+ "\t  Where t2.offerId = s.offerId "
				+ "     and t2.attributeName = s.attributeName "
				+ "     and t2.attributeValue = s.attributeValue "
				+ "     and LogTime > ? and LogTime <= ? "
				+ "     group by t2.offerId, t2.attributeName, t2.attributeValue "
				+ "   ) stats1, "
				+ "   ( select case "
				+ "     \t\t when (sum(t1.presentCount) -sum(t1.acceptCount))=0 "
				+ "            then 1 "
				+ "            else (sum(t1.presentCount) -sum(t1.acceptCount)) "
				+ "            end       as attrRejectCount, "
				+ "       t1.attributeName as attributeName, "
				+ "      t1.offerId as offerId "
				+ "      From "
				+ schemaName
				+ "UACI_OfferStatsTx t1, "
				+ schemaName
				+ "UACI_OfferStats "
				+ "      Where UACI_OfferStats.OfferId = t1.OfferId "
				+ "      and UACI_OfferStats.AttributeName = t1.AttributeName "
				+ "      and UACI_OfferStats.AttributeValue= t1.AttributeValue "
				+ "      and LogTime > ? and LogTime <= ? "
				+ "      group by t1.attributeName,t1.offerId "
				+ "    )stats2 "
				+ " Where UACI_OfferStats.OfferId = stats1.OfferId and "
				+ " UACI_OfferStats.AttributeName = stats1.AttributeName and "
				+ " UACI_OfferStats.AttributeValue = stats1.AttributeValue and "
				+ " UACI_OfferStats.OfferId = stats2.offerId and "
				+ " UACI_OfferStats.AttributeName = stats2.attributeName "
				+ ")";

		if (newCountAgingRate != 0) {
			// Both RWAs are blended alike: historic weight times the stored value plus new weight
			// times the window share. Example: rate 0.2, stored AcceptRWA 0.5 and window share 0.2
			// give 0.8*0.5 + 0.2*0.2 = 0.44; a value seen only through a zero-count row decays
			// from 0.5 to 0.4.
			query = "Update " + schemaName + "UACI_OfferStats "
					/* Count based probability */
					+ "    Set    " + "    UACI_OfferStats.AcceptRWA = (? * UACI_OfferStats.AcceptRWA) + (? * " + currentAcceptRWA + ")," + "    UACI_OfferStats.RejectRWA = (? * UACI_OfferStats.RejectRWA) + (? * "
					+ currentRejectRWA + ")," +

					/* Counts */
					"    UACI_OfferStats.PresentCount = UACI_OfferStats.PresentCount + " + "               (Select Sum(UACI_OfferStatsTx.PresentCount) "
					+ "                    From " + schemaName + "UACI_OfferStatsTx "
					+ "                    Where UACI_OfferStats.OfferId = UACI_OfferStatsTx.OfferId and "
					+ "                        UACI_OfferStats.AttributeName = UACI_OfferStatsTx.AttributeName and "
					+ "                        UACI_OfferStats.AttributeValue = UACI_OfferStatsTx.AttributeValue and "
					+ "                        LogTime > ? and LogTime <= ?) ," +

					"    UACI_OfferStats.AcceptCount = UACI_OfferStats.AcceptCount + "
					+ "               (Select Sum(UACI_OfferStatsTx.AcceptCount)  " + "\t\t\t\tFrom " + schemaName + "UACI_OfferStatsTx "
					+ "				Where UACI_OfferStats.OfferId = UACI_OfferStatsTx.OfferId and "
					+ "				UACI_OfferStats.AttributeName = UACI_OfferStatsTx.AttributeName and "
					+ "				UACI_OfferStats.AttributeValue = UACI_OfferStatsTx.AttributeValue and "
					+ "				LogTime > ? and LogTime <= ?) " +

					"  Where Exists (" + "Select OfferId, AttributeName, AttributeValue from " + schemaName + "UACI_OfferStatsTx "
					+ "  Where UACI_OfferStats.OfferId = UACI_OfferStatsTx.OfferId and "
					+ "  UACI_OfferStats.AttributeName = UACI_OfferStatsTx.AttributeName and "
					+ "  UACI_OfferStats.AttributeValue = UACI_OfferStatsTx.AttributeValue and "
					+ "  LogTime > ? and LogTime <= ?)";

			preparedStatement = connection.prepareStatement(query);
			// Placeholder layout: the two weights, four window bounds for the accept share, the
			// weights again, four bounds for the reject share, then pairs for PresentCount,
			// AcceptCount and Exists.
			preparedStatement.setDouble(1, historicCountAgingRate);
			preparedStatement.setDouble(2, newCountAgingRate);

			preparedStatement.setTimestamp(3, startTime);
			preparedStatement.setTimestamp(4, endTime);
			preparedStatement.setTimestamp(5, startTime);
			preparedStatement.setTimestamp(6, endTime);

			preparedStatement.setDouble(7, historicCountAgingRate);
			preparedStatement.setDouble(8, newCountAgingRate);
			preparedStatement.setTimestamp(9, startTime);
			preparedStatement.setTimestamp(10, endTime);
			preparedStatement.setTimestamp(11, startTime);
			preparedStatement.setTimestamp(12, endTime);

			preparedStatement.setTimestamp(13, startTime);
			preparedStatement.setTimestamp(14, endTime);
			preparedStatement.setTimestamp(15, startTime);
			preparedStatement.setTimestamp(16, endTime);
			preparedStatement.setTimestamp(17, startTime);
			preparedStatement.setTimestamp(18, endTime);

			logger.debug(query);

			preparedStatement.executeUpdate();
			DataSourceUtil.closeStatement(preparedStatement);
		} else {
			// With a rate of 0 the shares are recomputed from cumulative counts instead of
			// blended.
			updateAggregateAttrTableWithoutAging(endTime, startTime);
		}
		// Runs on both branches, deleting every attribute transaction up to the end time,
		// including the zero-count rows inserted above.
		cleanAttrTransactionTable(endTime);
	}

	/**
	 * Update data in UACI_OfferStatsAll without decaying old data. Old counts are not multiplied by the aging rate (which will be 1). The count
	 * from current transaction is just added to the count in UACI_OfferStatsAll.
	 * 
	 * @param endTime
	 * @param startTime
	 * @throws SQLException
	 */
	protected void updateAggregateOfferTableWithoutAging(Timestamp endTime, Timestamp startTime) throws SQLException {
		// Uses the statement built at class load; its ten placeholders are all start/end pairs,
		// bound alternately here.
		PreparedStatement preparedStatement = connection.prepareStatement(offerQueryNoRwa);
		preparedStatement.setTimestamp(1, startTime);
		preparedStatement.setTimestamp(2, endTime);
		preparedStatement.setTimestamp(3, startTime);
		preparedStatement.setTimestamp(4, endTime);
		preparedStatement.setTimestamp(5, startTime);
		preparedStatement.setTimestamp(6, endTime);
		preparedStatement.setTimestamp(7, startTime);
		preparedStatement.setTimestamp(8, endTime);
		preparedStatement.setTimestamp(9, startTime);
		preparedStatement.setTimestamp(10, endTime);
		preparedStatement.executeUpdate();
		DataSourceUtil.closeStatement(preparedStatement);
	}

	/**
	 * Update data in UACI_OfferStats without decaying old data. Old counts are not multiplied by the aging rate (which will be 1). The count from
	 * current transaction is just added to the count in UACI_OfferStats.
	 * 
	 * @param endTime
	 * @param startTime
	 * @throws SQLException
	 */
	protected void updateAggregateAttrTableWithoutAging(Timestamp endTime, Timestamp startTime) throws SQLException {
		// Eighteen alternating start/end bindings, matching the placeholders of getAttrQuery.
		PreparedStatement preparedStatement = connection.prepareStatement(attrQueryNoRwa);
		preparedStatement.setTimestamp(1, startTime);
		preparedStatement.setTimestamp(2, endTime);
		preparedStatement.setTimestamp(3, startTime);
		preparedStatement.setTimestamp(4, endTime);
		preparedStatement.setTimestamp(5, startTime);
		preparedStatement.setTimestamp(6, endTime);
		preparedStatement.setTimestamp(7, startTime);
		preparedStatement.setTimestamp(8, endTime);
		preparedStatement.setTimestamp(9, startTime);
		preparedStatement.setTimestamp(10, endTime);
		preparedStatement.setTimestamp(11, startTime);
		preparedStatement.setTimestamp(12, endTime);
		preparedStatement.setTimestamp(13, startTime);
		preparedStatement.setTimestamp(14, endTime);
		preparedStatement.setTimestamp(15, startTime);
		preparedStatement.setTimestamp(16, endTime);
		preparedStatement.setTimestamp(17, startTime);
		preparedStatement.setTimestamp(18, endTime);
		preparedStatement.executeUpdate();
		DataSourceUtil.closeStatement(preparedStatement);
	}

	/**
	 * @param endTime
	 * @throws SQLException
	 */
	protected void cleanAttrTransactionTable(Timestamp endTime) throws SQLException {
		// Mirrors cleanOfferTransactionTable for attribute transactions, again removing rows older
		// than the window start too.
		String query = "Delete from " + schemaName + "UACI_OfferStatsTx where LogTime <= ?";
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting transactions in UACI_OfferStatsTx till " + new Date(endTime.getTime()));
		}
		PreparedStatement preparedStatement = connection.prepareStatement(query);
		preparedStatement.setTimestamp(1, endTime);
		preparedStatement.executeUpdate();
		DataSourceUtil.closeStatement(preparedStatement);
	}

	/**
	 * @throws SQLException
	 */
	protected void deleteUnusedLearningAttributes() throws SQLException {
		// Called only after identifyLearningAttributeValues reported at least one attribute, so
		// the list built here is never empty.
		Set<String> learningAttributes = LearningOptimizerImpl.getAllLearningAttributes();
		// Example: attributes Age and Region produce ('age','region'), lowercased to match the
		// names identifyLearningAttributeValues stores.
		StringBuilder learningAttributesStr = new StringBuilder("(");
		for (String learningAttribute : learningAttributes) {
			// quotes are doubled so the name stays a single SQL literal
			learningAttributesStr.append("'").append(learningAttribute.toLowerCase().replace("'", "''")).append("'").append(",");
		}
		if (learningAttributesStr.length() > 0) {
			// Removes the comma left after the last name.
			learningAttributesStr.deleteCharAt(learningAttributesStr.length() - 1);
		}
		learningAttributesStr.append(")");

		if (logger.isDebugEnabled()) {
			logger.debug("Deleting data about attributes that are not in " + learningAttributesStr.toString());
		}

		// Both deletes go through the shared statement; offer-level aggregates in
		// UACI_OfferStatsAll are not touched.
		String query = "Delete From " + schemaName + "UACI_OfferStats  Where AttributeName Not In " + learningAttributesStr.toString();
		statement.executeUpdate(query);

		query = "Delete From " + schemaName + "UACI_AttributeValue  Where AttributeName Not In " + learningAttributesStr.toString();
		statement.executeUpdate(query);
	}

	/**
	 * @param timeEnd
	 * @throws SQLException
	 */
	protected void setLastUpdateTime(Timestamp timeEnd) throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("Setting last aggregation time to " + new Date(timeEnd.getTime()).toString());
		}
		String query = null;
		// Passing false returns null when the lock table has no row, selecting Insert for the
		// first merge; otherwise every row of the table is updated, since the Update has no Where
		// clause. LastTxId is written as 1 in both cases.
		Timestamp lastAggrTime = getLastAggregationTime(timeEnd, false);

		if (lastAggrTime == null) {
			query = new StringBuilder().append("Insert Into ").append(schemaName).append(UACI_OFFER_STATS_LCK)
					.append(" (LastMergeTimeStamp, LastTxId) values (?, ?)").toString();
		} else {
			query = new StringBuilder().append("Update ").append(schemaName).append(UACI_OFFER_STATS_LCK)
					.append(" set LastMergeTimeStamp = ?, " + "LastTxId = ? ").toString();
		}

		PreparedStatement preparedStatement = connection.prepareStatement(query);
		preparedStatement.setTimestamp(1, timeEnd);
		preparedStatement.setLong(2, 1);
		preparedStatement.executeUpdate();
		DataSourceUtil.closeStatement(preparedStatement);
	}

	/**
	 * @throws SQLException
	 */
	protected void commit() throws SQLException {
		connection.commit();
	}

	/**
	 * 
	 * @return known attribute values keyed by attribute name
	 * @throws SQLException
	 */
	protected Map<String, Set<Object>> getAttributeNamesAndValues() throws SQLException {
		// Builds a map from stored attribute name to the set of typed values parsed by
		// AttrValue.getObjectFromString; all rows of one name share a single set, so duplicate
		// values collapse.
		Map<String, Set<Object>> nameValueMap = new HashMap<String, Set<Object>>();
		String query = "Select AttributeName, AttributeValue, AttributeType from " + schemaName + "UACI_AttributeValue";
		ResultSet resultSet = statement.executeQuery(query);

		while (resultSet.next()) {
			String attrName = resultSet.getString(1);
			String attrValueStr = resultSet.getString(2);
			int attrType = resultSet.getInt(3);

			Object attrValue = AttrValue.getObjectFromString(attrValueStr, attrType);
			Set<Object> valuesForName = nameValueMap.get(attrName);

			if (valuesForName == null) {
				valuesForName = new HashSet<Object>();
				nameValueMap.put(attrName, valuesForName);
			}

			valuesForName.add(attrValue);
		}

		DataSourceUtil.closeResultSet(resultSet);
		return nameValueMap;
	}

	/**
	 * @param endTime
	 * @param startTime
	 * @return aging rate applied to the counts of the current period
	 */
	protected double computeAdjustedRecencyRate(long endTime, long startTime) {
		// Chooses the per-pass rate so that compounding it over one recency period reproduces the
		// configured factor. Example: factor 0.15, a 24 hour period (1440 minutes) and a 5 minute
		// window give 288 passes per period and 1 - 0.85^(1/288), about 0.000564; (1 -
		// 0.000564)^288 is about 0.85.
		DepInteractLearningConfig learningConfig = DeploymentCacheManager.getInstance().getLearningConfig();
		double recencyFactor = learningConfig.getRecencyWeightingFactor().floatValue();
		// convert to minutes
		long recencyPeriodInMins = learningConfig.getRecencyWeightingPeriod().intValue() * MINS_PER_HOUR;
		double timeSinceLastAggregationInMins = (endTime - startTime) * 1.0 / MILLIS_PER_MIN;

		double numAggregationsPerRecencyPeriod = recencyPeriodInMins / timeSinceLastAggregationInMins;
		double adjustedAgingRate = 0;
		// A recency period of 0 gives 0 passes per period and leaves the rate 0, selecting the
		// no-aging queries; a factor of 0 also yields 0, since 1 - 1^x is 0.
		if (numAggregationsPerRecencyPeriod != 0) {
			adjustedAgingRate = 1 - Math.pow((1 - recencyFactor), (1 / numAggregationsPerRecencyPeriod));
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Configured recency period = " + recencyPeriodInMins + " mins, " + "Configured recency rate = " + recencyFactor
					+ ", " + "Time since last aggregation = " + timeSinceLastAggregationInMins + " mins, " + "Adjusted recency rate="
					+ adjustedAgingRate);
		}
		return adjustedAgingRate;
	}

	/**
	 * @return aggregation interval
	 */
	protected long getAggregationIntervalInMillis() {
		// Reads the interval from the learning configuration, and any exception falls back to
		// DEFAULT_SLEEP_TIME_IN_MINS. Example: 10 minutes gives 600000 ms; multiplying by the long
		// constant keeps the product in long arithmetic.
		int aggregateIntervalInMins = 0;
		try {
			LearningBean learningBean = ConfigurationManager.getInstance().getLearningBean();
			aggregateIntervalInMins = learningBean.getAggregateStatsIntervalInMinutes();
		} catch (Exception ex) {
			logger.error("Error occurred while getting aggregation time for offer stats aggregation", ex);
			aggregateIntervalInMins = DEFAULT_SLEEP_TIME_IN_MINS;
		}
		long aggregateIntervalInMillis = aggregateIntervalInMins * MILLIS_PER_MIN;
		return aggregateIntervalInMillis;
	}

	/**
	 * This class starts a new thread which periodically reads new offer stats
	 * from the transactional data in UACI_OfferStatsTx and merges it into the
	 * main transactional data in UACI_OfferStats.
	 */
	public class OfferStatsAggregatorThread extends Thread {

		@Override
		public void run() {
			// The interval is read again each cycle, so a changed setting applies from the next
			// sleep, and the first pass starts one interval after initialize.
			Thread.currentThread().setName("OfferStatsAggregatorThread");
			while (!shutdown) {
				long sleepTimeInMillis = getAggregationIntervalInMillis();
				if (logger.isDebugEnabled()) {
					logger.debug("Sleeping for " + sleepTimeInMillis + " milliseconds before writing offer stats");
				}

				try {
					Thread.sleep(sleepTimeInMillis);
				} catch (InterruptedException ex) {
					// Interruption is only logged and the cycle goes on to aggregate; the shutdown
					// flag alone ends the loop.
					logger.error("", ex);
				}

				// readOfferPerf runs only when aggregateOfferStats returns normally, since both
				// share one try; any exception is logged and the loop continues with the next
				// cycle.
				try {
					aggregateOfferStats();
					reader.readOfferPerf();
				} catch (Exception ex) {
					logger.error("Error occured during aggregation or reading of offer stats", ex);
				}
			}
		}
	}

}
