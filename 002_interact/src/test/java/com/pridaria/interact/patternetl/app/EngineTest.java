/*
 * Integration tests of the pattern-state ETL against a live MariaDB reached through the
 * interact.db system properties. The main test writes a file-mode configuration and seeds a
 * deployment, its global data and one visitor's serialized pattern state. It then runs the Engine
 * twice on a background thread and compares the run status and state rows each run leaves. The
 * other two tests check the waiting of JobExecutionContext and JobProgressTracker without starting
 * the engine.
 */
package com.pridaria.interact.patternetl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.Campaign.interact.deployment.SampleDeploymentSender;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.interact.deployment.RTDeploymentManager;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateUtil;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.patternetl.app.conf.Configuration;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.job.JobProgressTracker;
import com.pridaria.interact.patternetl.util.ConnectionData;
import com.pridaria.interact.util.DateUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two runs of the pattern-state ETL in file mode with MariaDB as runtime and target (the test database):
 * the sample channel stored as deployed and a visitor who met its pattern TwoContacts (no reset duration);
 * the first run completes and writes the visitor's state, still met, and its event count; the second keeps it.
 */
public class EngineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Host, port and database fall back to localhost, 3306 and interact when the properties are
	 * unset; user and password fall back to root and empty.
	 */
	private final String url = "jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":"
			+ System.getProperty("interact.db.port", "3306") + "/" + System.getProperty("interact.db.name", "interact");
	private final String user = System.getProperty("interact.db.user", "root");
	private final String password = System.getProperty("interact.db.password", "");

	@After
	public void tearDown() {
		System.clearProperty("com.ibm.interact.evpatetl.conf");
	}

	@Test
	public void runWritesTheMetStateOnMariaDB() throws Exception {
		int port;
		// Binding port 0 and closing at once yields a currently free port for the engine's
		// communicationPort, though another process could take it before the engine binds.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The configuration file holds passwords Base64-encoded, so the plain password is encoded
		// before it is written.
		String pw = java.util.Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
		File confFile = folder.newFile("patternetl.properties");
		Files.write(confFile.toPath(), String.join("\n", "communicationPort = " + port, "runOnceADay = no",
				"target.ds.databaseType = MariaDB", "audlevel.evpatstate.Customer = UACI_EventPatternState",
				"target.ds.driver = org.mariadb.jdbc.Driver", "target.ds.serverurl = " + url, "target.ds.user = " + user, "target.ds.password = " + pw,
				"runtime.ds.driver = org.mariadb.jdbc.Driver", "runtime.ds.serverurl = " + url, "runtime.ds.user = " + user, "runtime.ds.password = " + pw)
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("com.ibm.interact.evpatetl.conf", confFile.getPath());

		// The current time serves as a deployment id unique to this run, and the pattern's
		// activation is set one hour (3600000 ms) earlier.
		long deploymentId = System.currentTimeMillis();
		long activation = deploymentId - 3600000;
		try (Connection connection = DriverManager.getConnection(url, user, password);
				Statement statement = connection.createStatement()) {
			// Rows of visitor -106 left by an earlier run are removed first, so the assertions see
			// only this run's state.
			statement.executeUpdate("DELETE FROM UACI_EventPatternState WHERE CustomerID = -106");
			statement.executeUpdate("DELETE FROM UACI_ETLPatternState WHERE AudienceId = '-106'");
			// the sample channel and its global data, stored as the runtime stores a deployment
			DeploymentPackage pkg = SampleDeploymentSender.createPackage(deploymentId);
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO UACI_RTDeployment"
					+ " (RTDeploymentID, ICID, DeploymentData, RTDepStatusID, UpdateDate) VALUES (?, ?, ?, 3, NOW(3))")) {
				insert.setLong(1, deploymentId);
				insert.setLong(2, SampleDeploymentSender.IC_ID);
				insert.setBytes(3, SampleDeploymentSender.toDeploymentData(pkg));
				insert.executeUpdate();
			}
			try (PreparedStatement insert = connection.prepareStatement(
					"INSERT INTO UACI_RTDepGlobal (RTDepGlobalID, DeploymentData, RTDepStatusID) VALUES (?, ?, 3)")) {
				insert.setLong(1, deploymentId);
				insert.setBytes(2, RTDeploymentManager.getDeploymentGlobalData(pkg.getGlobalData()));
				insert.executeUpdate();
			}
			try (PreparedStatement insert = connection.prepareStatement(
					"INSERT INTO UACI_EventPatternState (UpdateTime, State, CustomerID) VALUES (?, ?, -106)")) {
				// update times in the runtime's yyyyMMddHHmmssSSS form, the activation time in milliseconds
				long updated = DateUtil.formatTimestamp(new Date(deploymentId));
				insert.setLong(1, updated);
				// The stored state holds one pattern, id 601, in CONDITION_MET, with a single
				// event counter of 2 and the activation time from above.
				insert.setBytes(2, EventPatternStateUtil.toByteArray(null, new PatternStatesForAudience(updated, Collections.singletonMap(601L,
						new PatternState(EventPatternStatus.CONDITION_MET, updated, -1, activation, new short[] { 2 }, null))), false));
				insert.executeUpdate();
			}

			// Any run started from one second before the deployment id onward counts as the first
			// run.
			String first = run(connection, statement, deploymentId - 1000);
			// a second run, the runtime state unchanged, leaves the state as the first wrote it
			String second = run(connection, statement, System.currentTimeMillis());
			statement.executeUpdate("DELETE FROM UACI_EventPatternState WHERE CustomerID = -106");
			statement.executeUpdate("DELETE FROM UACI_RTDeployment WHERE RTDeploymentID = " + deploymentId);
			statement.executeUpdate("DELETE FROM UACI_RTDepGlobal WHERE RTDepGlobalID = " + deploymentId);
			// run status 3 (done); state 1 (met) with its count and activation; event 501 (ContactOffer) counted twice
			assertEquals("run 3, state 1 2 " + activation + " 501 2", first);
			// Equal strings mean the second run ended with the same status and left the same state
			// and item rows.
			assertEquals(first, second);
		}
	}

	@Test
	public void endOfAJobWaitsForItsRunningTasks() throws Exception {
		Configuration conf = new Configuration();
		conf.setRuntimeConnectionData(new ConnectionData("RuntimeDS", "org.mariadb.jdbc.Driver", url, user, password, 0, 0));
		conf.setTargetConData(new ConnectionData("TargetDS", "org.mariadb.jdbc.Driver", url, user, password, 0, 0));
		JobExecutionContext context = new JobExecutionContext(conf, new JobProgressTracker());
		final AtomicBoolean done = new AtomicBoolean();
		context.getInitExecutor().submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				Thread.sleep(3000);
				done.set(true);
				return null;
			}
		});
		// The task sleeps three seconds, so done is true at the assert only if
		// waitTillAllTasksAreCompleted blocks until the task has ended.
		context.shutDown();
		context.waitTillAllTasksAreCompleted();
		context.cleanup();
		assertTrue(done.get());
	}

	/**
	 * Completion is notified before the wait starts, so waitTillJobCompletion must return at once;
	 * a wait that missed the earlier notice would hang until the ten-second timeout fails the
	 * test.
	 */
	@Test(timeout = 10000)
	public void waitForAJobThatHasCompletedReturns() throws Exception {
		JobProgressTracker tracker = new JobProgressTracker();
		tracker.notifyCompletion();
		tracker.waitTillJobCompletion(0L);
	}

	/** Starts the engine, waits for its run started at or after since to end, stops it; the run's status and the state written. */
	private String run(Connection connection, Statement statement, long since) throws Exception {
		final Engine engine = new Engine();
		Thread running = new Thread(new Runnable() {
			@Override
			public void run() {
				engine.startEngine();
			}
		});
		running.start();
		String result = null;
		// Polls every 200 ms, up to 150 times (about 30 seconds), for a run row that started at or
		// after since and whose status is no longer 1.
		for (int i = 0; i < 150 && result == null; i++) {
			Thread.sleep(200);
			try (PreparedStatement query = connection.prepareStatement("SELECT Status FROM UACI_ETLPatternStateRun WHERE Status <> 1 AND Starttime >= ?")) {
				query.setTimestamp(1, new Timestamp(since));
				try (ResultSet rs = query.executeQuery()) {
					result = rs.next() ? "run " + rs.getInt(1) : null;
				}
			}
		}
		// The stop goes through a fresh Engine, not the running one. The thread then gets up to 20
		// seconds to end, and join does not fail if it is still alive.
		new Engine().stopEngine();
		running.join(20000);
		try (ResultSet rs = statement.executeQuery("SELECT s.State, s.TotalCountScore, s.ActivationTime, i.EventId, i.EventCount"
				+ " FROM UACI_ETLPatternState s JOIN UACI_ETLPatternStateItem i ON i.PatternStateInstanceId = s.PatternStateInstanceId"
				+ " WHERE s.AudienceId = '-106' AND s.PatternId = 601")) {
			while (rs.next()) {
				// Each item row appends state, total count score, activation time, event id and
				// event count. With one item, the first run gives "run 3, state 1 2", the
				// activation, then "501 2".
				result += ", state " + rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getLong(3) + " " + rs.getLong(4) + " " + rs.getInt(5);
			}
		}
		return result;
	}
}
