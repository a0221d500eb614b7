package com.pridaria.interact.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;

import java.io.File;
import java.net.ServerSocket;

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

	@BeforeClass
	public static void boot() throws Exception {
		System.clearProperty("interact.config.file");
		System.setProperty("INTERACT_HOME", new File("src/main/home").getAbsolutePath());
		System.setProperty("interact.log.dir", new File("target/logs").getAbsolutePath());
		// a free port, so a runtime already running on this machine does not hold the JMX port
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("interact.jmx.monitoring.port", String.valueOf(socket.getLocalPort()));
		}
		// every data source the settings name goes to this one database, without JNDI
		String url = "jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":"
				+ System.getProperty("interact.db.port", "3306") + "/" + System.getProperty("interact.db.name", "interact");
		DataSourceUtil.initTestDataSource("org.mariadb.jdbc.Driver", url, null, "MYSQL",
				System.getProperty("interact.db.user", "root"), System.getProperty("interact.db.password", ""));

		new InteractServletContext().contextInitialized(null);
	}

	@AfterClass
	public static void shutDown() {
		InteractServletContext.getInstance().contextDestroyed(null);
		System.clearProperty("interact.jmx.monitoring.port");
	}

	@Test
	public void bootsAndAnswersGetVersion() {
		assertNull(InteractServletContext.getInstance().getInteractInitException());
		assertEquals(InteractServletContext.State.RUNNING, InteractServletContext.getState());

		Response version = InteractServiceFactory.getServiceImpl().getVersion();
		assertEquals(Response.STATUS_SUCCESS, version.getStatusCode());
		assertEquals("1.0.0", version.getApiVersion());
	}
}
