package com.pridaria.interact.testclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The validation report as ValidationServlet builds it from applicationContext-validator.xml, with the runtime's
 * settings (src/main/home) against the MariaDB schema of src/main/sql/mariadb (load.sh; found through the
 * interact.db.* system properties, as in InteractServletContextTest), again after a settings reload turns a table's log on,
 * then against a database that cannot be reached.
 */
public class ValidationServletTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		// Shut down so the next test's initialize reads the file that test names. Clearing the
		// property keeps later tests off a file the TemporaryFolder deletes.
		ConfigurationManager.shutdown();
		System.clearProperty("interact.config.file");
	}

	@Test
	public void reportsEveryDataSourceAndSkipsTheChecksOfOneThatCannotConnect() throws Exception {
		System.setProperty("interact.config.file", new File("src/main/home/conf/interact-config.properties").getAbsolutePath());
		ConfigurationManager.initialize();
		String db = System.getProperty("interact.db.host", "localhost") + ":" + System.getProperty("interact.db.port", "3306");
		useDatabase("jdbc:mariadb://" + db + "/" + System.getProperty("interact.db.name", "interact"));
		ValidationServlet servlet = new ValidationServlet();
		// Initialized with no ServletConfig, so this passes only while init reads none.
		servlet.init(null);

		String report = get(servlet);
		// one line per validator: the one TabValidator with a tab per data source
		assertEquals(1, report.split(System.lineSeparator()).length);
		assertTrue(report, report.contains("Validating existence of table <b>UACI_OfferStatsLck</b>"));
		assertFalse(report, report.contains("Failed"));
		// the statistics tables are checked only when their logs are on (services|eligOpsStats|enableLog = false)
		assertFalse(report, report.contains("UACI_EligStat"));
		assertFalse(report, report.contains("UACI_EventActivity"));

		// reload=config with services|eventActivity|enableLog turned on: the same servlet now checks its table
		File settings = folder.newFile("interact-config.properties");
		// A literal replace: if the shipped file spells this setting differently, nothing changes
		// and the check on UACI_EventActivity fails.
		Files.write(settings.toPath(), new String(Files.readAllBytes(new File(System.getProperty("interact.config.file")).toPath()), "UTF-8")
				.replace("services|eventActivity|enableLog = false", "services|eventActivity|enableLog = true").getBytes("UTF-8"));
		System.setProperty("interact.config.file", settings.getAbsolutePath());
		// The same servlet is not initialized again, so it must read the reloaded settings on each
		// request.
		ConfigurationManager.initialize();
		report = get(servlet);
		assertTrue(report, report.contains("Validating existence of table UACI_EventActivity"));
		assertFalse(report, report.contains("Failed"));

		// A database name that does not exist, so the connection fails. Its checks are skipped,
		// and neither results nor table names appear.
		useDatabase("jdbc:mariadb://" + db + "/interact_no_such_database");
		report = get(servlet);
		assertTrue(report, report.contains("Unable to connect to the datasource pointed by jndi <b>java:comp/env/jdbc/InteractLearningDS</b>"));
		assertFalse(report, report.contains("Successful"));
		assertFalse(report, report.contains("UACI_OfferStatsLck"));
	}

	private static void useDatabase(String url) {
		// without nullDatabaseMeansCurrent the JDBC metadata finds a table in any database of the server
		DataSourceUtil.initTestDataSource("org.mariadb.jdbc.Driver", url + "?nullDatabaseMeansCurrent=true", null, "MYSQL",
				System.getProperty("interact.db.user", "root"), System.getProperty("interact.db.password", ""));
	}

	private static String get(ValidationServlet servlet) throws Exception {
		final StringWriter out = new StringWriter();
		// Every call returns null. A request method with a primitive return type would throw
		// NullPointerException, so doGet must not need one.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Only getWriter is answered, and what the servlet writes collects in out.
						return "getWriter".equals(method.getName()) ? new PrintWriter(out, true) : null;
					}
				});
		servlet.doGet(request, response);
		return out.toString();
	}
}
