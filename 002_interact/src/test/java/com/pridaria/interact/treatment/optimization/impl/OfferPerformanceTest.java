/*
 * Exercises OfferPerformance in memory and OfferStatsAggregator against MariaDB. A map-backed
 * IInteractSessionData feeds attribute values to addContact and addAccept, and the resulting
 * counts are read back per offer and per lower-cased attribute name. History supplied through the
 * setters is then read with mixed-case names and a fallback row. The last test inserts rows for
 * offer -7 in an uncommitted transaction, runs the aggregator's merge on that same connection,
 * checks the totals and rolls back.
 */
package com.pridaria.interact.treatment.optimization.impl;

import static org.junit.Assert.assertEquals;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.InteractDataType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Built-in learning (getOffers with learning on) records presents and accepts per offer and
 * learning-attribute value, and scores offers from the aggregated statistics.
 */
public class OfferPerformanceTest {

	/**
	 * Session data over a plain map: setValue writes into the map, and every data type is reported
	 * as Unknown.
	 */
	private static IInteractSessionData session(final Map<String, Object> values) {
		return new IInteractSessionData() {
			public Set<String> getParameterNames() { return values.keySet(); }
			public Object getValue(String name) { return values.get(name); }
			public void setValue(String name, Object value) { values.put(name, value); }
			public InteractDataType getDataType(String name) { return InteractDataType.Unknown; }
		};
	}

	@Test
	public void countsAreKeptPerOfferAndLowerCasedAttributeValue() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("Gender", "F");
		IInteractSessionData data = session(values);
		// Only Gender is a learning attribute. Its count key is stored as gender, lower-cased,
		// while the value F keeps its case.
		Set<String> attrs = new HashSet<String>(Arrays.asList("Gender"));

		OfferPerformance perf = new OfferPerformance();
		// Offer 7 gets two presents and one accept, while offer 9 gets an accept with no present.
		perf.addContact(7L, data, attrs);
		perf.addContact(7L, data, attrs);
		perf.addAccept(7L, data, attrs);
		// an accept of an offer presented before the last flush still yields a row to write
		perf.addAccept(9L, data, attrs);

		Map<Long, Long> offerPresents = new HashMap<Long, Long>();
		for (Map.Entry<Long, Long> e : perf.getOfferCurrentPresentCountEntries())
			offerPresents.put(e.getKey(), e.getValue());
		assertEquals(Long.valueOf(2), offerPresents.get(7L));
		// Offer 9 has a present entry with count 0, created by the accept alone.
		assertEquals(Long.valueOf(0), offerPresents.get(9L));
		assertEquals(Long.valueOf(1), perf.getCurrentAcceptCount(9L));

		Map<String, Long> attrPresents = new HashMap<String, Long>();
		for (Map.Entry<OfferPerformance.AttributeValueKey, Long> e : perf.getAttrCurrentPresentCountEntries())
			attrPresents.put(e.getKey().getOfferId() + ":" + e.getKey().getAttributeName() + "=" + e.getKey().getValue(), e.getValue());
		assertEquals(Long.valueOf(2), attrPresents.get("7:gender=F"));
		assertEquals(Long.valueOf(0), attrPresents.get("9:gender=F"));
		assertEquals(Long.valueOf(1), perf.getCurrentAcceptCount(7L, "gender", "F"));
		// An attribute value that was never recorded reads as 0, not null.
		assertEquals(Long.valueOf(0), perf.getCurrentAcceptCount(7L, "gender", "M"));
	}

	@Test
	public void historyLookupFallsBackToTheOtherValue() {
		OfferPerformance perf = new OfferPerformance();
		perf.setOtherAttributeValue("Other");
		perf.setOfferAcceptProb(7L, 0.2);
		// Offer 7's age has its own row for 30.0 (accept 0.5, reject 0.25, 40 presents) and an
		// Other row (0.1, 0.3, 10 presents).
		perf.setAttributeValueStats(7L, "age", 30.0, 0.5, 0.25, 40L);
		perf.setAttributeValueStats(7L, "age", "Other", 0.1, 0.3, 10L);

		assertEquals(0.2, perf.getAcceptProb(7L), 0);
		// An offer with no history gives 0 rather than an error.
		assertEquals(0, perf.getAcceptProb(8L), 0);
		assertEquals(0.5, perf.getAttrProbGivenAccept(7L, "AGE", 30.0), 0);
		assertEquals(0.25, perf.getAttrProbGivenReject(7L, "Age", 30.0), 0);
		// a value without its own row is read from the row the aggregator folds overflow values into
		assertEquals(0.1, perf.getAttrProbGivenAccept(7L, "age", 55.0), 0);
		assertEquals(10L, perf.getHistoricalPresentCount(7L, "age", 55.0));
		// The per-attribute total adds both rows: 40 + 10 = 50.
		assertEquals(50L, perf.getHistoricalPresentCount(7L, "Age"));
		assertEquals(0, perf.getAttrProbGivenAccept(8L, "age", 30.0), 0);
	}

	@Test
	public void agedMergeAddsTheWindowsCountsToTheOfferTotals() throws Exception {
		// the aggregator builds its queries with the learning tables' schema of the shipped settings
		System.setProperty("interact.config.file", "src/main/home/conf/interact-config.properties");
		ConfigurationManager.initialize();
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":"
				+ System.getProperty("interact.db.port", "3306") + "/" + System.getProperty("interact.db.name", "interact"),
				System.getProperty("interact.db.user", "root"), System.getProperty("interact.db.password", ""))) {
			// Autocommit is off so the inserts and the aggregator's update stay in one
			// transaction, which the rollback below undoes. The offer id -7 keeps these rows apart
			// from the sample's offers.
			connection.setAutoCommit(false);
			long now = System.currentTimeMillis();
			connection.createStatement().executeUpdate(
					"insert into UACI_OfferStatsAll (OfferId, AcceptRWA, AcceptCount, PresentCount) values (-7, 0.5, 1, 2)");
			PreparedStatement tx = connection.prepareStatement(
					"insert into UACI_OfferTxAll (OfferId, AcceptCount, PresentCount, LogTime) values (-7, 1, 4, ?)");
			// One window row, logged a minute ago, falls inside the range from two minutes ago to
			// now that is passed to the merge.
			tx.setTimestamp(1, new Timestamp(now - 60000));
			tx.executeUpdate();

			OfferStatsAggregator aggregator = new OfferStatsAggregator();
			// The aggregator works on this very connection, so it sees the uncommitted rows.
			aggregator.connection = connection;
			aggregator.schemaName = "";
			// the window's rate 1/4 weighs half against the stored 0.5
			aggregator.updateAggregateOfferTable(new Timestamp(now), new Timestamp(now - 120000), 0.5);

			ResultSet row = connection.createStatement().executeQuery(
					"select AcceptRWA, AcceptCount, PresentCount from UACI_OfferStatsAll where OfferId = -7");
			row.next();
			// Expected values: 0.5 × 0.5 + 0.5 × 0.25 = 0.375. Accepts add up as 1 + 1 = 2, and
			// presents as 2 + 4 = 6.
			assertEquals(0.375, row.getDouble(1), 1e-9);
			assertEquals(2, row.getLong(2));
			assertEquals(6, row.getLong(3));
			connection.rollback();
		} finally {
			// Shut down in finally, so the shipped settings do not stay loaded for later tests.
			ConfigurationManager.shutdown();
			System.clearProperty("interact.config.file");
		}
	}
}
