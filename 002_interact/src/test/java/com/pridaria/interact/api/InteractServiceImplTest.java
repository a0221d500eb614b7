/*
 * Boots the runtime once for the whole class against a MariaDB database, deploys the sample
 * package through the deployment context, then drives the service API by session id. bootAndDeploy
 * fills the static url, deploymentId and service fields that every test and helper reads, so it
 * must finish before any test runs. Each test opens a session under its own id, so the tests can
 * share one runtime and one deployment in any order. Some tests restart the runtime in place with
 * shutdownInteract and initInteract, and later tests keep calling the service fetched at first
 * boot. Database checks bypass the runtime and query the tables over plain JDBC with the same url
 * and credentials.
 */
package com.pridaria.interact.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pridaria.Campaign.interact.deployment.DeploymentConstants;
import com.pridaria.Campaign.interact.deployment.SampleDeploymentSender;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.logging.LogCapture;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.InteractServletContext;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.DeploymentContextObject;
import com.unica.manager.configuration.FileConfigurationStore;

import java.io.File;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The visitor calls on the sample channel of SampleDeploymentSender, deployed the way DeploymentServlet takes a
 * deployment in, on the runtime booted as the web container boots it (database: the system properties
 * interact.db.host, port, name, user, password, as in InteractServletContextTest; schema and sample customers from
 * src/main/sql/mariadb). Customers 1 and 4 are Gold, so segment GoldCustomers: PlatinumCard in zone Home,
 * TravelInsurance in every zone; 2 and 3 are not: SilverCard in Home, SavingsAccount in Checkout.
 */
public class InteractServiceImplTest {

	/**
	 * Every startSession passes this channel name. The audience level is also used to build the
	 * AudienceIdV2 key that looks up pattern states, so the two must match.
	 */
	private static final String IC = SampleDeploymentSender.IC_NAME;
	private static final String CUSTOMER = SampleDeploymentSender.AUDIENCE_LEVEL;

	/**
	 * Built in bootAndDeploy, with ANSI_QUOTES appended to the session's sql_mode. count and the
	 * restart test reuse it for direct JDBC reads.
	 */
	private static String url;
	/**
	 * The current time in milliseconds at deploy, so each run gets a fresh id. Its string form
	 * names the deployment context, and the number is used to look up the deployment status.
	 */
	private static long deploymentId;
	/**
	 * Fetched once after contextInitialized. Tests that restart the runtime later still call this
	 * same reference.
	 */
	private static InteractService service;

	/**
	 * The order matters: every configuration value, system property, users file entry and the test
	 * data source are set up before contextInitialized boots the runtime, and the package is
	 * deployed only once the runtime is up.
	 */
	@BeforeClass
	public static void bootAndDeploy() throws Exception {
		// the runtime's settings, with history written every second instead of every minute
		File settings = File.createTempFile("interact-config", ".properties");
		settings.deleteOnExit();
		Files.copy(new File("src/main/home/conf/interact-config.properties").toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("interact.config.file", settings.getPath());
		// Setting both history flush periods to 1 lets postEventLogsContactAndResponseHistory see
		// the new staging rows within its 20-second polling limit.
		FileConfigurationStore.getInstance().put("services|contactHist|cache|insertPeriodInSecs", "1");
		FileConfigurationStore.getInstance().put("services|responseHist|cache|insertPeriodInSecs", "1");
		// and the statistics logs on, written every second too
		for (String log : new String[] { "defaultedStats", "eventActivity", "eligOpsStats" }) {
			// The keys are built per log, for example "services|eventActivity|enableLog".
			FileConfigurationStore.getInstance().put("services|" + log + "|enableLog", "true");
			FileConfigurationStore.getInstance().put("services|" + log + "|cache|insertPeriodInSecs", "1");
		}
		FileConfigurationStore.getInstance().put("services|eventPattern|enableUserEventLog", "true");
		FileConfigurationStore.getInstance().put("services|eventPattern|userEventCache|insertPeriodInSecs", "1");
		System.setProperty("INTERACT_HOME", new File("src/main/home").getAbsolutePath());
		System.setProperty("interact.log.dir", new File("target/logs").getAbsolutePath());
		// Port 0 makes the operating system pick a free port. The socket is closed when the try
		// block ends, so the JMX monitor can bind that port afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("interact.jmx.monitoring.port", String.valueOf(socket.getLocalPort()));
		}
		// the profile and flowchart SQL quotes names with double quotes
		url = "jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":" + System.getProperty("interact.db.port", "3306")
				+ "/" + System.getProperty("interact.db.name", "interact") + "?sessionVariables=sql_mode=concat(@@sql_mode,',ANSI_QUOTES')";
		// no JNDI here: the pattern-state loader/writer connects on its own, as user asm_admin's data source "interact"
		File users = File.createTempFile("users", ".properties");
		users.deleteOnExit();
		Files.copy(new File("src/main/home/conf/users.properties").toPath(), users.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Appends the login and the password for data source "interact" of user asm_admin. The
		// password is Base64 text of the UTF-8 bytes of the interact.db.password property. The
		// asmUser and asmDataSource settings below name exactly this user and data source.
		Files.write(users.toPath(), Arrays.asList("asm_admin.dataSource.interact.login = " + user(), "asm_admin.dataSource.interact.password = "
				+ Base64.getEncoder().encodeToString(System.getProperty("interact.db.password", "").getBytes("UTF-8"))), StandardOpenOption.APPEND);
		System.setProperty("interact.users.file", users.getPath());
		// Each setting name below is appended to this prefix, for example
		// "...|jdbcSettings|interact|enabled".
		String jdbc = "cacheManagement|Caches|PatternStateCache|loaderWriter|jdbcSettings|interact|";
		String[][] jdbcSettings = { { "enabled", "true" }, { "driverClassName", "org.mariadb.jdbc.Driver" }, { "databaseUrl", url },
				{ "asmUser", "asm_admin" }, { "asmDataSource", "interact" }, { "type", "MYSQL" }, { "maxConnection", "5" } };
		for (String[] setting : jdbcSettings) {
			FileConfigurationStore.getInstance().put(jdbc + setting[0], setting[1]);
		}
		// Registers a data source built from the same driver, url and credentials, so database
		// code in the runtime can connect without a container.
		DataSourceUtil.initTestDataSource("org.mariadb.jdbc.Driver", url, null, "MYSQL", user(), System.getProperty("interact.db.password", ""));
		// Boots the runtime as the web container would.
		new InteractServletContext().contextInitialized(null);
		service = InteractServiceFactory.getServiceImpl();

		// what DeploymentServlet does with a deployData request (here the whole package in one chunk), then notify
		deploymentId = System.currentTimeMillis();
		byte[] data = SampleDeploymentSender.toDeploymentData(SampleDeploymentSender.createPackage(deploymentId));
		Map<String, Serializable[]> errors = new HashMap<String, Serializable[]>();
		DeploymentContextObject context = DeploymentContextObject.getInstance(String.valueOf(deploymentId));
		// Reset before and after the request, so no chunk state from earlier is used and none is
		// left behind.
		context.reset();
		// The total size and the chunk size are both data.length, so the whole package arrives as
		// a single chunk. Any problems are written into the errors map.
		context.requestToDeploy(String.valueOf(data.length), String.valueOf(data.length), String.valueOf(deploymentId),
				String.valueOf(SampleDeploymentSender.IC_ID), "0", data, "1", errors, DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT);
		context.reset();
		assertTrue(errors.toString(), errors.isEmpty());
		// Deploying alone is not enough: the channel's deployment cache is initialized here before
		// any test asks for offers.
		DeploymentCacheManager.initialize(SampleDeploymentSender.IC_ID);
	}

	@AfterClass
	public static void shutDown() {
		// Stops the runtime, then clears the three properties that pointed at this class's
		// temporary files and JMX port.
		InteractServletContext.getInstance().contextDestroyed(null);
		System.clearProperty("interact.jmx.monitoring.port");
		System.clearProperty("interact.config.file");
		System.clearProperty("interact.users.file");
	}

	@Test
	public void deployedSampleSegmentsCustomersAndServesTheirOffers() throws Exception {
		// Checks that the deployment recorded in bootAndDeploy finished successfully before any
		// offers are read.
		assertEquals(DeploymentConstants.DEPLOY_STATUS_SUCCESSFUL, DeploymentContextObject.getRTDeploymentStatus(deploymentId));

		// Customer 1 is Gold. Five offers are requested but only two qualify: PlatinumCard from
		// the segment's Home offer and TravelInsurance from the all-zone offer, in that order.
		assertEquals(0, service.startSession("gold", IC, customer(1), CUSTOMER, null, false, false).getStatusCode());
		Response offers = service.getOffers("gold", "HomeBanner", 5);
		assertEquals(0, offers.getStatusCode());
		assertEquals("[PlatinumCard, TravelInsurance]", names(offers.getOfferList()).toString());
		// The treatment code must not be empty, because the event test uses it to find its history
		// rows.
		assertTrue(offers.getOfferList().getRecommendedOffers()[0].getTreatmentCode().length() > 0);
		assertEquals("[TravelInsurance]", names(service.getOffers("gold", "CheckoutUpsell", 5).getOfferList()).toString());

		assertEquals(0, service.startSession("other", IC, customer(2), CUSTOMER, null, false, false).getStatusCode());
		// Both requests are answered in a single call, and getAllOfferLists keeps the request
		// order: index 0 is HomeBanner and index 1 is CheckoutUpsell.
		Response both = service.getOffersForMultipleInteractionPoints("other",
				new GetOfferRequest[] { request("HomeBanner"), request("CheckoutUpsell") });
		assertEquals(0, both.getStatusCode());
		assertEquals("[SilverCard]", names(both.getAllOfferLists()[0]).toString());
		assertEquals("[SavingsAccount]", names(both.getAllOfferLists()[1]).toString());
	}

	@Test
	public void postEventLogsContactAndResponseHistory() throws Exception {
		service.startSession("events", IC, customer(4), CUSTOMER, null, false, false);
		String treatmentCode = service.getOffers("events", "HomeBanner", 1).getOfferList().getRecommendedOffers()[0].getTreatmentCode();
		// The staging tables keep rows from earlier runs, so the test compares counts taken before
		// and after the events instead of absolute counts.
		int contacts = count("UACI_CHStaging", treatmentCode);
		int responses = count("UACI_RHStaging", treatmentCode);

		assertEquals(0, service.postEvent("events", "ContactOffer", null).getStatusCode());
		// AcceptOffer names the served offer through the UACIOfferTrackingCode parameter, which
		// holds the treatment code.
		assertEquals(0, service.postEvent("events", "AcceptOffer", new NameValuePair[] { nvp("UACIOfferTrackingCode", treatmentCode) }).getStatusCode());

		// written by the history services at their next flush
		for (int i = 0; i < 100 && (count("UACI_CHStaging", treatmentCode) == contacts || count("UACI_RHStaging", treatmentCode) == responses); i++) {
			// Polls until both counts change, for at most 100 waits of 200 ms (20 s), which is
			// well above the one-second flush period set at boot.
			Thread.sleep(200);
		}
		assertEquals(contacts + 1, count("UACI_CHStaging", treatmentCode));
		assertEquals(responses + 1, count("UACI_RHStaging", treatmentCode));
	}

	@Test
	public void patternStatesAreWrittenAndReadBackAfterARestart() throws Exception {
		// Built the same way as the session's audience, so it finds the state of customer 3's
		// session.
		IAudienceID audienceId = AudienceIdV2.create(CUSTOMER, customer(3));
		service.startSession("pattern", IC, customer(3), CUSTOMER, null, false, false);
		service.getOffers("pattern", "CheckoutUpsell", 1);
		// Read before the event. updated > before then shows that the ContactOffer event touched
		// the pattern state.
		long before = EventPatternStateManager.getInstance().getPatternStates(audienceId).getLastUpdateTime();
		assertEquals(0, service.postEvent("pattern", "ContactOffer", null).getStatusCode());
		long updated = EventPatternStateManager.getInstance().getPatternStates(audienceId).getLastUpdateTime();
		assertTrue(updated > before);

		// a restart: the states still waiting to be written behind are written at shutdown, and read back after
		InteractServletContext.getInstance().shutdownInteract();
		// Reads the stored time straight from the table while the runtime is down. The value must
		// equal the in-memory time recorded before shutdown.
		try (Connection connection = DriverManager.getConnection(url, user(), System.getProperty("interact.db.password", ""));
				ResultSet rows = connection.createStatement().executeQuery("select max(UpdateTime) from UACI_EventPatternState where CustomerID = 3")) {
			rows.next();
			assertEquals(updated, rows.getLong(1));
		} finally {
			// Restarts in finally, so the tests that follow still have a running runtime even when
			// the database check fails.
			InteractServletContext.getInstance().initInteract(null, InteractServletContext.getAppHomeFromEnvironment(), false);
		}
		// After the restart the state has to come back from the database with the same update
		// time.
		assertEquals(updated, EventPatternStateManager.getInstance().getPatternStates(audienceId).getLastUpdateTime());
	}

	@Test
	public void setAudienceResegmentsAndGetProfileShowsTheProfile() throws Exception {
		service.startSession("switch", IC, customer(2), CUSTOMER, null, false, false);
		assertEquals("[SilverCard]", names(service.getOffers("switch", "HomeBanner", 5).getOfferList()).toString());

		// Switches the same session to Gold customer 1, so the next getOffers serves the Gold
		// offers.
		assertEquals(0, service.setAudience("switch", customer(1), CUSTOMER, null).getStatusCode());
		assertEquals("[PlatinumCard, TravelInsurance]", names(service.getOffers("switch", "HomeBanner", 5).getOfferList()).toString());
		Map<String, Object> profile = new HashMap<String, Object>();
		for (NameValuePair field : service.getProfile("switch").getProfileRecord()) {
			// String fields keep their text and numeric fields become Doubles, which is why age is
			// compared to 41.0.
			profile.put(field.getName(), field.getValueAsString() != null ? field.getValueAsString() : field.getValueAsNumeric());
		}
		assertEquals("Gold", profile.get("tier"));
		assertEquals("Ann", profile.get("firstname"));
		assertEquals(41.0, profile.get("age"));

		assertEquals(0, service.setDebug("switch", true).getStatusCode());
		assertEquals(0, service.endSession("switch").getStatusCode());
		// the re-segmentation's completion may still hold the session; it is dropped when the last holder closes
		Response after = service.getOffers("switch", "HomeBanner", 5);
		// endSession may take effect late, so this polls up to 50 times at 100 ms (5 s) until
		// getOffers stops succeeding. It then expects status 2 with code 1, the code
		// wrongInputIsAnsweredWithTheCodesMessage shows for a missing session.
		for (int i = 0; i < 50 && after.getStatusCode() == Response.STATUS_SUCCESS; i++) {
			Thread.sleep(100);
			after = service.getOffers("switch", "HomeBanner", 5);
		}
		assertMessage(after, 2, 1);
	}

	@Test
	public void requestsWithoutAttributeRequirementsAreServed() {
		// the Java client's string form {ip,n,policy} leaves the requirements null
		service.startSession("noreqs", IC, customer(2), CUSTOMER, null, false, false);
		// No setOfferAttributes call here, unlike the request helper.
		GetOfferRequest request = new GetOfferRequest(3, 1);
		request.setIpName("CheckoutUpsell");
		Response response = service.getOffersForMultipleInteractionPoints("noreqs", new GetOfferRequest[] { request });
		assertEquals(0, response.getStatusCode());
		assertEquals("[SavingsAccount]", names(response.getAllOfferLists()[0]).toString());
	}

	@Test
	public void reloadInitallLeavesTheRuntimeServing() {
		// what AdminServlet?reload=initall runs
		InteractServletContext.getInstance().shutdownInteract();
		InteractServletContext.getInstance().initInteract(null, InteractServletContext.getAppHomeFromEnvironment(), false);
		InteractService reloaded = InteractServiceFactory.getServiceImpl();
		assertEquals(0, reloaded.startSession("reloaded", IC, customer(1), CUSTOMER, null, false, false).getStatusCode());
		assertEquals("[PlatinumCard, TravelInsurance]", names(reloaded.getOffers("reloaded", "HomeBanner", 5).getOfferList()).toString());
	}

	@Test
	public void wrongInputIsAnsweredWithTheCodesMessage() {
		// Status 2 with message code 1 is the answer for an unknown session. The next line checks
		// the text that comes with it.
		assertMessage(service.getOffers("no-such-session", "HomeBanner", 5), 2, 1);
		assertEquals("Session no-such-session does not exist.", service.getOffers("no-such-session", "HomeBanner", 5).getAdvisoryMessages()[0].getMessage());
		service.startSession("wrong", IC, customer(3), CUSTOMER, null, false, false);
		// An unknown interaction point in a live session gives status 2 with code 5.
		assertMessage(service.getOffers("wrong", "NoSuchPoint", 5), 2, 5);
		// a customer missing from the profile table: the session still starts, with a warning
		assertMessage(service.startSession("unknown", IC, customer(999), CUSTOMER, null, false, false), 1, 38);
	}

	@Test
	public void executeBatchRunsTheCommandsInOrder() {
		// Each command carries only the fields its method reads. The session id is given once, to
		// executeBatch.
		CommandImpl start = command("startSession");
		start.setInteractiveChannel(IC);
		start.setAudienceID(customer(3));
		start.setAudienceLevel(CUSTOMER);
		CommandImpl getOffers = command("getOffers");
		getOffers.setInteractionPoint("CheckoutUpsell");
		getOffers.setNumberRequested(3);
		CommandImpl contact = command("postEvent");
		contact.setEvent("ContactOffer");

		BatchResponse batch = service.executeBatch("batch", new Command[] { start, getOffers, contact, command("endSession") });

		// One response comes back per command, in order, so index 1 holds the getOffers result.
		assertEquals(0, batch.getBatchStatusCode());
		assertEquals(4, batch.getResponses().length);
		assertEquals("[SavingsAccount]", names(batch.getResponses()[1].getOfferList()).toString());
	}

	@Test
	public void setDebugTurnsTheSessionsDebugLogOnAndOff() {
		service.startSession("debug", IC, customer(2), CUSTOMER, null, false, false);
		assertEquals(0, service.setDebug("debug", true).getStatusCode());
		// The captured getOffers log contains "CFS DEBUG" only while the session's debug flag is
		// on.
		assertTrue(getOffersLog("debug").contains("CFS DEBUG"));
		assertEquals(0, service.setDebug("debug", false).getStatusCode());
		assertFalse(getOffersLog("debug").contains("CFS DEBUG"));
	}

	@Test
	public void endSessionAfterGetVersionInABatchEndsTheSession() {
		service.startSession("late-end", IC, customer(3), CUSTOMER, null, false, false);
		assertEquals(0, service.getOffers("late-end", "CheckoutUpsell", 3).getStatusCode());

		// endSession placed after getVersion in the same batch must still end the session, so a
		// later getOffers gets the missing-session code 1.
		BatchResponse batch = service.executeBatch("late-end", new Command[] { command("getVersion"), command("endSession") });

		assertEquals(0, batch.getBatchStatusCode());
		assertMessage(service.getOffers("late-end", "CheckoutUpsell", 3), 2, 1);
	}

	// what a getOffers logs, caught as the offer simulator catches a call's log
	private static String getOffersLog(String sessionId) {
		// The name comes from LogCapture.getUniqueName("getOffers"). stopCapture by that name
		// returns what was logged during the call.
		LogCapture.CapturerDefinition capture = new LogCapture.CapturerDefinition(LogCapture.getUniqueName("getOffers"));
		LogCapture.startCapture(capture);
		service.getOffers(sessionId, "HomeBanner", 5);
		return LogCapture.stopCapture(capture.getCapturerName());
	}

	private static String user() {
		return System.getProperty("interact.db.user", "root");
	}

	/**
	 * The table name is joined into the SQL text because a bind parameter cannot name a table.
	 * Callers pass only the two staging table names.
	 */
	private static int count(String table, String treatmentCode) throws Exception {
		try (Connection connection = DriverManager.getConnection(url, user(), System.getProperty("interact.db.password", ""));
				PreparedStatement statement = connection.prepareStatement("select count(*) from " + table + " where TreatmentCode = ?")) {
			statement.setString(1, treatmentCode);
			try (ResultSet rows = statement.executeQuery()) {
				rows.next();
				return rows.getInt(1);
			}
		}
	}

	/**
	 * Only the first advisory message is checked.
	 */
	private static void assertMessage(Response response, int statusCode, int messageCode) {
		assertEquals(statusCode, response.getStatusCode());
		assertNotNull(response.getAdvisoryMessages());
		assertEquals(messageCode, response.getAdvisoryMessages()[0].getMessageCode());
	}

	/**
	 * Keeps the offers in the order they were returned, so the string comparisons also check
	 * ranking.
	 */
	private static List<String> names(OfferList offerList) {
		List<String> names = new ArrayList<String>();
		for (Offer offer : offerList.getRecommendedOffers()) {
			names.add(offer.getOfferName());
		}
		return names;
	}

	/**
	 * The audience id is a single numeric CustomerID field, so customer 3 becomes CustomerID 3.0.
	 */
	private static NameValuePairImpl[] customer(int id) {
		NameValuePairImpl field = new NameValuePairImpl();
		field.setName("CustomerID");
		field.setValueAsNumeric(Double.valueOf(id));
		field.setValueDataType(NameValuePair.DATA_TYPE_NUMERIC);
		return new NameValuePairImpl[] { field };
	}

	private static NameValuePairImpl nvp(String name, String value) {
		NameValuePairImpl pair = new NameValuePairImpl();
		pair.setName(name);
		pair.setValueAsString(value);
		pair.setValueDataType(NameValuePair.DATA_TYPE_STRING);
		return pair;
	}

	/**
	 * Gives the request an empty OfferAttributeRequirements, unlike
	 * requestsWithoutAttributeRequirementsAreServed, which leaves it null.
	 */
	private static GetOfferRequest request(String interactionPoint) {
		GetOfferRequest request = new GetOfferRequest(3, 1);
		request.setIpName(interactionPoint);
		request.setOfferAttributes(new OfferAttributeRequirements());
		return request;
	}

	private static CommandImpl command(String method) {
		CommandImpl command = new CommandImpl();
		command.setMethodIdentifier(method);
		return command;
	}
}
