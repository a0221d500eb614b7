/*
 * Writes one warning through InteractLogger with centralized logging enabled, then polls the
 * UACI_Log table until that message appears, checking its level, session id and logger. A second
 * test repeats the check across a logging shutdown and restart. Each check points configuration at
 * a fresh temporary copy of the shipped settings and registers a MariaDB test data source from the
 * interact.db.* properties. Configuration is initialized before logging.
 */
package com.pridaria.interact.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.unica.manager.configuration.FileConfigurationStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Centralized logging switched on in a copy of the runtime's settings, with its shipped log4j2 configuration (the
 * InteractDB appender); configuration and logging start as the runtime's boot starts them (database: the
 * system properties interact.db.*, as in InteractServiceImplTest).
 */
public class DatabaseAppenderTest {

	@AfterClass
	public static void shutDown() throws Exception {
		DatabaseLoggingManager.shutdown();
		ConfigurationManager.shutdown();
		System.clearProperty("interact.config.file");
	}

	@Test
	public void logEntriesReachUACILog() throws Exception {
		File settings = File.createTempFile("interact-config", ".properties");
		settings.deleteOnExit();
		Files.copy(new File("src/main/home/conf/interact-config.properties").toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("interact.config.file", settings.getPath());
		FileConfigurationStore store = FileConfigurationStore.getInstance();
		// Only the temporary copy enables the database logger; the shipped file is unchanged.
		store.put("general|centralizedLogger|enabled", "true");
		store.put("general|centralizedLogger|maxDelayInSec", "1");
		System.setProperty("INTERACT_HOME", new File("src/main/home").getAbsolutePath());
		System.setProperty("interact.log.dir", new File("target/logs").getAbsolutePath());
		String url = "jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":" + System.getProperty("interact.db.port", "3306")
				+ "/" + System.getProperty("interact.db.name", "interact");
		String user = System.getProperty("interact.db.user", "root");
		String password = System.getProperty("interact.db.password", "");
		DataSourceUtil.initTestDataSource("org.mariadb.jdbc.Driver", url, null, "MYSQL", user, password);
		ConfigurationManager.initialize();
		// Runs after ConfigurationManager.initialize, the same order as at boot.
		InteractLogger.initialize();

		// nanoTime makes each message unique, so earlier runs and the first half of the restart
		// test cannot match the query.
		String message = "database appender check " + System.nanoTime();
		// s-42 is the value the row is expected to store in SessionID.
		InteractLogger.getLogger(DatabaseAppenderTest.class).warn("s-42", message);

		int rows = 0;
		try (Connection connection = DriverManager.getConnection(url, user, password);
				PreparedStatement statement = connection.prepareStatement("select LogLevel, SessionID, Logger from UACI_Log where Message like ?")) {
			// warnings carry the version as a prefix
			statement.setString(1, "%" + message);
			// Up to 50 queries 200 ms apart; polling stops at the first query that returns a row.
			for (int i = 0; i < 50 && rows == 0; i++) {
				Thread.sleep(200);
				try (ResultSet result = statement.executeQuery()) {
					while (result.next()) {
						rows++;
						assertEquals("WARN", result.getString(1));
						assertEquals("s-42", result.getString(2));
						assertEquals(DatabaseAppenderTest.class.getName(), result.getString(3));
					}
				}
			}
		}
		// Exactly one row: two would mean the entry was written twice.
		assertTrue("no UACI_Log row for " + message, rows == 1);
	}

	@Test
	public void logEntriesStillReachUACILogAfterLoggingRestarts() throws Exception {
		// Each call logs its own unique message, so the second check can only pass on a row
		// written after the restart.
		logEntriesReachUACILog();
		// what AdminServlet?reload=initall does to logging (InteractServletContext.shutdownInteract, then initInteract)
		InteractLogger.shutdown();
		InteractLogger.initialize();
		logEntriesReachUACILog();
	}
}
