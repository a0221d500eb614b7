/*
 * Boots and deploys the sample runtime through InteractServiceImplTest, then calls
 * SimulatorService directly, with no HTTP server. The coverage test inserts a history row for
 * scenario 1 keyed by the current time, runs the coverage, and reads back over JDBC both the
 * results table for one customer and the history row's status and processed count. The basic test
 * sends a JSON command list (start a session, get offers at two points, end the session) and
 * checks the offer names in the response body.
 */
package com.pridaria.interact.simulator.restservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.interact.api.InteractServiceImplTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A coverage run of the simulator over the sample channel (scenario 1 of src/main/sql/mariadb/04_simulator_tables.sql:
 * audience level Customer, zones Home (1) and Checkout (2)), on the runtime booted and deployed as
 * InteractServiceImplTest does it. The design time asks for a run by adding a pending row to UACI_SimulationHistory.
 */
public class SimulatorServiceTest {

	@BeforeClass
	public static void bootAndDeploy() throws Exception {
		InteractServiceImplTest.bootAndDeploy();
	}

	@AfterClass
	public static void shutDown() {
		InteractServiceImplTest.shutDown();
	}

	@Test
	public void coverageRunWritesTheOffersOfEveryCustomerPerZone() throws Exception {
		// The current time in milliseconds serves as a run id that is unlikely to clash with older
		// rows; the history lookup below finds the run by it.
		long runId = System.currentTimeMillis();
		try (Connection connection = connect()) {
			// Only the run id and scenario 1 are given, and the other columns take their table
			// defaults.
			PreparedStatement insert = connection.prepareStatement("insert into UACI_SimulationHistory (RunID, ScenarioID) values (?, 1)");
			insert.setLong(1, runId);
			insert.executeUpdate();
		}

		// The response entity goes into each assertion message, so a failure shows the body that
		// came back. The run counts only if that body carries statusCode 2.
		Response response = new SimulatorService().runCoverage("{}", "asm_admin", 1L);
		assertEquals(String.valueOf(response.getEntity()), 200, response.getStatus());
		assertTrue(String.valueOf(response.getEntity()), String.valueOf(response.getEntity()).contains("\"statusCode\":2"));

		StringBuilder offers = new StringBuilder();
		try (Connection connection = connect();
				ResultSet rows = connection.createStatement().executeQuery(
						"select ZoneID, OfferID from UACI_SimResults_1 where CustomerID = 3 order by ZoneID");
				PreparedStatement history = connection.prepareStatement("select Status, AudienceProcessed from UACI_SimulationHistory where RunID = ?")) {
			while (rows.next()) {
				// Builds zone:offer pairs in zone order, so that zone 1 with offer 1003 gives
				// 1:1003; and the whole result compares as one string.
				offers.append(rows.getLong(1)).append(':').append(rows.getLong(2)).append(';');
			}
			history.setLong(1, runId);
			try (ResultSet run = history.executeQuery()) {
				assertTrue(run.next());
				// Status 2 with four audience members processed is what this scenario's run is
				// expected to record.
				assertEquals(2, run.getInt(1));
				assertEquals(4, run.getInt(2));
			}
		}
		// Carla (not Gold): SilverCard (1003) in Home, SavingsAccount (1004) in Checkout
		assertEquals("1:1003;2:1004;", offers.toString());
	}

	@Test
	public void basicRunListsTheOffersOfEveryInteractionPoint() {
		// Customer 2 is sent as a numeric audience id, and three offers are requested at each
		// point.
		String run = "{\"sessionId\":\"basic\",\"commands\":[{\"action\":\"startSession\",\"ic\":\"SampleWebSite\",\"audienceLevel\":\"Customer\","
				+ "\"audienceID\":[{\"n\":\"CustomerID\",\"v\":\"2\",\"t\":\"numeric\"}]},{\"action\":\"getOffers\",\"ip\":\"HomeBanner\",\"numberRequested\":3},"
				+ "{\"action\":\"getOffers\",\"ip\":\"CheckoutUpsell\",\"numberRequested\":3},{\"action\":\"endSession\"}]}";

		Response response = new SimulatorService().runBasic("asm_admin", run, null);

		String body = String.valueOf(response.getEntity());
		assertEquals(body, 200, response.getStatus());
		// Bob (not Gold): SilverCard in Home, SavingsAccount in Checkout
		assertTrue(body, body.contains("\"n\":\"SilverCard\"") && body.contains("\"n\":\"SavingsAccount\""));
	}

	/**
	 * Opens a new connection on each call, from the interact.db.* properties with local defaults.
	 */
	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":"
				+ System.getProperty("interact.db.port", "3306") + "/" + System.getProperty("interact.db.name", "interact"),
				System.getProperty("interact.db.user", "root"), System.getProperty("interact.db.password", ""));
	}
}
