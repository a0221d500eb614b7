/*
 * Drives TestRunFlowchartServlet.doPost directly through proxied request and response objects. One
 * post starts a test run of the sample flowchart, later posts poll its result, and the segment
 * output table is then read over JDBC. The runtime is booted and deployed once for the class
 * through InteractServiceImplTest and shut down after, so this test needs the same MariaDB
 * database as that class.
 */
package com.pridaria.interact.flowchart.testrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.Campaign.interact.deployment.SampleDeploymentSender;
import com.pridaria.interact.api.InteractServiceImplTest;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A flowchart test run as the design time sends one to TestRunFlowchartServlet: the sample channel's flowchart and
 * profile table mapping (SampleDeploymentSender) over the sample customers, on the runtime booted and deployed as
 * InteractServiceImplTest does it. The result is polled with GetTestRunResult and read from TestSeg_<flowchart id>.
 */
public class TestRunFlowchartServletTest {

	@BeforeClass
	public static void bootAndDeploy() throws Exception {
		InteractServiceImplTest.bootAndDeploy();
	}

	@AfterClass
	public static void shutDown() {
		InteractServiceImplTest.shutDown();
	}

	@Test
	public void testRunSegmentsEveryProfileRowIntoTheOutputTables() throws Exception {
		// The XML of the first flowchart in the sample package's interaction channel.
		String flowchart = SampleDeploymentSender.createPackage(1L).getInteractChannel().getIntFlowchart().iterator().next().getFlowchartXML();
		// The XML declaration is stripped because the flowchart is embedded inside the request
		// document, and a declaration anywhere but at the start is not well-formed XML. The
		// audience level definition repeats the Customer level with its numeric CustomerID.
		String reply = post("<request><action>TestRunFlowchart</action><language>en</language><country>US</country>"
				+ "<flowchartid>401</flowchartid><icid>1</icid><audiencelevel>Customer</audiencelevel>"
				+ "<flowchartxml>" + flowchart.replaceFirst("<\\?xml[^>]*\\?>", "") + "</flowchartxml><audienceLevelDefs><audienceLevelDef>"
				+ "<name>Customer</name><fields><field><name>CustomerID</name><type>numeric</type></field></fields></audienceLevelDef>"
				+ "</audienceLevelDefs>" + SampleDeploymentSender.TABLE_MANAGER + "</request>");
		assertTrue(reply, reply.startsWith("<response><status>success</status>"));
		// 11 is the length of "<testRunID>", so the substring is exactly the text between the two
		// tags.
		String runId = reply.substring(reply.indexOf("<testRunID>") + 11, reply.indexOf("</testRunID>"));

		// the run goes on in its own thread: state 0 initialized, 1 started, 2 finished, 3 failed
		String result = "";
		// Up to 100 polls 100 ms apart, about ten seconds in all. The loop ends early once state
		// is 2 or 3, and result starts empty so at least one poll always runs.
		for (int i = 0; i < 100 && !result.matches(".*<state>[23]</state>.*"); i++) {
			Thread.sleep(100);
			result = post("<request><action>GetTestRunResult</action><language>en</language><country>US</country><testRunID>"
					+ runId + "</testRunID></request>");
		}
		// A failed run or a timeout leaves no state 2, and the full result is shown as the
		// message.
		assertTrue(result, result.contains("<state>2</state>") && result.contains("<finishedRows>4</finishedRows>"));

		StringBuilder segments = new StringBuilder();
		// The same interact.db.* properties and defaults the runtime setup uses, so the query sees
		// the table the run wrote.
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":"
				+ System.getProperty("interact.db.port", "3306") + "/" + System.getProperty("interact.db.name", "interact"),
				System.getProperty("interact.db.user", "root"), System.getProperty("interact.db.password", ""));
				ResultSet rows = connection.createStatement().executeQuery("select customerid, Assigned_SegmentName from TestSeg_401 order by customerid")) {
			while (rows.next()) {
				// Each row becomes "id segment;", so the expected string lists customers 1 to 4 in
				// id order.
				segments.append(rows.getLong(1)).append(' ').append(rows.getString(2)).append(';');
			}
		}
		assertEquals("1 GoldCustomers;2 OtherCustomers;3 OtherCustomers;4 GoldCustomers;", segments.toString());
	}

	private static String post(final String xml) throws Exception {
		final StringWriter out = new StringWriter();
		// The request answers only getReader, with the given XML, and getCharacterEncoding, with
		// UTF-8; every other call returns null, so a call to a method with a primitive return type
		// would throw NullPointerException.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getReader".equals(method.getName())) {
							return new BufferedReader(new StringReader(xml));
						}
						return "getCharacterEncoding".equals(method.getName()) ? "UTF-8" : null;
					}
				});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Each getWriter call gets a new autoflushing PrintWriter over the same
						// StringWriter, so everything written reaches out without a close.
						return "getWriter".equals(method.getName()) ? new PrintWriter(out, true) : null;
					}
				});
		new TestRunFlowchartServlet().doPost(request, response);
		// Read after doPost returns, so it holds the servlet's whole reply.
		return out.toString();
	}
}
