/*
 * Seeds one stored pattern state for customer -104 and one stale report row. It runs
 * EvPatETLEngine on its own thread against the test database and polls until the stale row is gone
 * and the state has been written as a report row. The engine reads its settings from a copy of the
 * shipped file named by a system property, with the port and database login replaced. A second
 * engine instance sends the stop command, and the test checks that the running thread then ends.
 */
package com.pridaria.interact.evpatetl.app;

import static org.junit.Assert.assertEquals;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateUtil;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One run of the event-pattern report ETL with the shipped configuration and table script, the
 * runtime and target being the test database: the run empties the report tables and writes the
 * pattern states (fewer than a batch, so only the end-of-data flush writes them), then the stop
 * command ends the engine.
 */
public class EvPatETLEngineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The database location and login come from system properties, with local defaults.
	 */
	private final String url = "jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":"
			+ System.getProperty("interact.db.port", "3306") + "/" + System.getProperty("interact.db.name", "interact");
	private final String user = System.getProperty("interact.db.user", "root");
	private final String password = System.getProperty("interact.db.password", "");

	@After
	public void tearDown() {
		System.clearProperty("com.ibm.interact.evpatetl.conf");
		System.clearProperty("com.ibm.interact.evpatetl.installdir");
	}

	@Test
	public void runRewritesTheReportTablesAndStops() throws Exception {
		int port;
		// A free port replaces the shipped communicationPort, so the engine does not clash with
		// any other process on that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Each replace targets a line of the shipped file. The password is written Base64-encoded,
		// the form in which the file's password setting is read.
		String conf = new String(Files.readAllBytes(new File("src/main/home/etl/evpatetl.properties").toPath()),
				StandardCharsets.UTF_8)
				.replace("communicationPort = 9093", "communicationPort = " + port)
				.replace("jdbc:mariadb://localhost:3306/interact", url)
				.replace("user = root", "user = " + user)
				.replace("password =", "password = " + java.util.Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
		File confFile = folder.newFile("evpatetl.properties");
		Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
		System.setProperty("com.ibm.interact.evpatetl.conf", confFile.getPath());
		// The install directory is the shipped etl folder, where the engine finds the table
		// script.
		System.setProperty("com.ibm.interact.evpatetl.installdir", new File("src/main/home/etl").getAbsolutePath());

		try (Connection connection = DriverManager.getConnection(url, user, password);
				Statement statement = connection.createStatement()) {
			// a visitor's state of pattern -104, as the runtime stores it
			statement.executeUpdate("DELETE FROM UACI_EventPatternState WHERE CustomerID = -104");
			try (PreparedStatement insert = connection.prepareStatement(
					"INSERT INTO UACI_EventPatternState (UpdateTime, State, CustomerID) VALUES (1, ?, -104)")) {
				// Serialized the way the runtime stores it: pattern -104 in CONDITION_NOT_MET with
				// a single event counter of 1.
				insert.setBytes(1, EventPatternStateUtil.toByteArray(null, new PatternStatesForAudience(1, Collections.singletonMap(-104L,
						new PatternState(EventPatternStatus.CONDITION_NOT_MET, 1, -1, -1, new short[] { 1 }, null))), false));
				insert.executeUpdate();
			}
			// A stale report row that the run must remove when it empties the report tables.
			statement.executeUpdate("DELETE FROM UACI_ETLPatternState WHERE PatternStateInstanceId = -104");
			statement.executeUpdate("INSERT INTO UACI_ETLPatternState (PatternStateInstanceId, AudienceId, PatternId, State)"
					+ " VALUES (-104, '1', -1, 0)");

			final EvPatETLEngine engine = new EvPatETLEngine();
			// startEngine runs until it is stopped, so it gets its own thread while this one
			// polls.
			Thread running = new Thread(new Runnable() {
				@Override
				public void run() {
					engine.startEngine();
				}
			});
			running.start();
			long count = 1;
			long written = 0;
			// Polls every 200 ms for up to about 20 seconds, until the stale row is gone and the
			// new row exists.
			for (int i = 0; i < 100 && (count > 0 || written == 0); i++) {
				Thread.sleep(200);
				try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM UACI_ETLPatternState WHERE PatternStateInstanceId = -104")) {
					rs.next();
					count = rs.getLong(1);
				}
				// The written row carries customer id -104 as AudienceId, the pattern id, and a
				// TotalCountScore of 1, matching the single counter seeded above.
				try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM UACI_ETLPatternState WHERE AudienceId = '-104'"
						+ " AND PatternId = -104 AND State = 0 AND TotalCountScore = 1")) {
					rs.next();
					written = rs.getLong(1);
				}
			}
			// A separate instance issues the stop, and the running engine must end within 20
			// seconds.
			new EvPatETLEngine().stopEngine();
			running.join(20000);
			// The seeded state is deleted before the assertions, so a failed check does not leave
			// it behind.
			statement.executeUpdate("DELETE FROM UACI_EventPatternState WHERE CustomerID = -104");
			assertEquals(0, count);
			assertEquals(1, written);
			assertEquals(false, running.isAlive());
		}
	}
}
