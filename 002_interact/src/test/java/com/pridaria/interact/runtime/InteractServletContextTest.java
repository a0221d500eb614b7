package com.pridaria.interact.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.unica.manager.configuration.FileConfigurationStore;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Boots the runtime as the web container does, with the settings of the INTERACT_HOME folder
 * (src/main/home) against the MariaDB schema of src/main/sql/mariadb (load.sh), then asks it for its
 * version. The database is found through the system properties interact.db.host, interact.db.port,
 * interact.db.name, interact.db.user and interact.db.password (defaults: localhost, 3306, interact,
 * root, empty), the same ones WEB-INF/jetty-env.xml reads.
 */
public class InteractServletContextTest {

	private static String url;
	private static int statsBefore;

	@BeforeClass
	public static void boot() throws Exception {
		// a copy of its settings: without the pattern-state loader/writer, whose JNDI data source is not here, and with
		// the JMX statistics written to the database every second
		File settings = File.createTempFile("interact-config", ".properties");
		settings.deleteOnExit();
		Files.copy(new File("src/main/home/conf/interact-config.properties").toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("interact.config.file", settings.getPath());
		FileConfigurationStore store = FileConfigurationStore.getInstance();
		store.remove("cacheManagement|Caches|PatternStateCache|loaderWriter");
		store.put("monitoring|activitySubscribers|heartbeatPeriodInSecs", "1");
		String[][] target = { { "enabled", "true" }, { "type", "RelationalDB" }, { "continuousErrorsForAbort", "5" },
				{ "timeoutInMillis", "5000" }, { "jmxInclusionCycles", "1" } };
		for (String[] setting : target) {
			store.put("monitoring|activitySubscribers|database|" + setting[0], setting[1]);
		}
		// the default offer monitor and the cross-session response consumer, each a thread of its own
		store.put("profile|enableDefaultOfferLookup", "true");
		store.put("profile|defaultOfferUpdatePollPeriod", "60");
		store.put("services|crossSessionResponse|enableLog", "true");
		System.setProperty("INTERACT_HOME", new File("src/main/home").getAbsolutePath());
		System.setProperty("interact.log.dir", new File("target/logs").getAbsolutePath());
		// a free port, so a runtime already running on this machine does not hold the JMX port
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("interact.jmx.monitoring.port", String.valueOf(socket.getLocalPort()));
		}
		// every data source the settings name goes to this one database, without JNDI
		url = "jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":"
				+ System.getProperty("interact.db.port", "3306") + "/" + System.getProperty("interact.db.name", "interact");
		DataSourceUtil.initTestDataSource("org.mariadb.jdbc.Driver", url, null, "MYSQL",
				System.getProperty("interact.db.user", "root"), System.getProperty("interact.db.password", ""));
		statsBefore = jmxStatsCount();

		new InteractServletContext().contextInitialized(null);
	}

	@AfterClass
	public static void shutDown() {
		InteractServletContext.getInstance().contextDestroyed(null);
		System.clearProperty("interact.jmx.monitoring.port");
		System.clearProperty("interact.config.file");
	}

	@Test
	public void bootsAndAnswersGetVersion() {
		assertNull(InteractServletContext.getInstance().getInteractInitException());
		assertEquals(InteractServletContext.State.RUNNING, InteractServletContext.getState());

		Response version = InteractServiceFactory.getServiceImpl().getVersion();
		assertEquals(Response.STATUS_SUCCESS, version.getStatusCode());
		assertEquals("1.0.0", version.getApiVersion());
	}

	@Test
	public void initAllStopsTheMonitorThreadsAndStartsNewOnes() throws Exception {
		InteractServletContext context = InteractServletContext.getInstance();
		Thread monitor = context.getDefaultOfferMonitor();
		Thread consumer = context.getXSessResponseConsumerService();
		assertTrue(monitor.isAlive());
		assertTrue(consumer.isAlive());

		// as the admin page's reload=initall does
		context.shutdownInteract();
		monitor.join(5000);
		consumer.join(5000);
		context.initInteract(null, InteractServletContext.getAppHomeFromEnvironment(), false);

		assertFalse(monitor.isAlive());
		assertFalse(consumer.isAlive());
		assertEquals(InteractServletContext.State.RUNNING, InteractServletContext.getState());
		assertTrue(context.getDefaultOfferMonitor().isAlive());
		assertTrue(context.getXSessResponseConsumerService().isAlive());
	}

	@Test
	public void publishesJmxStatisticsToTheDatabase() throws Exception {
		// SystemUsage samples this JVM at each heartbeat, and the RelationalDB target writes the sample to UACI_JmxStats
		for (int i = 0; i < 50 && jmxStatsCount() == statsBefore; i++) {
			Thread.sleep(200);
		}
		assertTrue(jmxStatsCount() > statsBefore);
	}

	private static int jmxStatsCount() throws Exception {
		try (Connection connection = DriverManager.getConnection(url, System.getProperty("interact.db.user", "root"), System.getProperty("interact.db.password", ""));
				ResultSet rows = connection.createStatement().executeQuery("select count(*) from UACI_JmxStats")) {
			rows.next();
			return rows.getInt(1);
		}
	}
}
