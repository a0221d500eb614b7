/*
 * Boots and deploys the sample through InteractServiceImplTest, turns on cross-session response
 * logging with one-second insert and processing periods, and restarts the runtime so those
 * settings take effect. The test then makes a contact in one session, copies the contact staging
 * rows into the DT_ history tables with plain SQL, and posts an accept by offer code from a second
 * session of the same customer. Both the contact write and the cross-session match run on timers,
 * so the staging tables are polled before each step relies on them.
 */
package com.pridaria.interact.services.xsessionresponseconsumer;

import static org.junit.Assert.assertEquals;

import com.pridaria.Campaign.interact.deployment.SampleDeploymentSender;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.InteractServiceImplTest;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.runtime.InteractServletContext;
import com.unica.manager.configuration.FileConfigurationStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cross-session responses on the sample channel: the runtime booted and the sample deployed as in InteractServiceImplTest,
 * then reloaded as AdminServlet?reload=initall does with services|crossSessionResponse on (written and matched every
 * second). A contact reaches the design-time history tables the sample maps as the README copies it there.
 */
public class XSessResponseConsumerManagerTest {

	private static final String IC = SampleDeploymentSender.IC_NAME;

	private static String url;

	@BeforeClass
	public static void bootWithCrossSessionResponses() throws Exception {
		InteractServiceImplTest.bootAndDeploy();
		// These puts take effect only through the shutdown and init that follow, because the boot
		// above has already read the earlier values.
		FileConfigurationStore.getInstance().put("services|crossSessionResponse|enableLog", "true");
		FileConfigurationStore.getInstance().put("services|crossSessionResponse|cache|insertPeriodInSecs", "1");
		FileConfigurationStore.getInstance().put("services|crossSessionResponse|xsessionProcessIntervalInSecs", "1");
		InteractServletContext.getInstance().shutdownInteract();
		// Re-initialises from the application home that the environment gives, so the three
		// settings just written are read.
		InteractServletContext.getInstance().initInteract(null, InteractServletContext.getAppHomeFromEnvironment(), false);
		url = "jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":" + System.getProperty("interact.db.port", "3306")
				+ "/" + System.getProperty("interact.db.name", "interact");
	}

	@AfterClass
	public static void shutDown() {
		InteractServiceImplTest.shutDown();
	}

	@Test
	public void offerCodeResponseInAnotherSessionReachesResponseHistoryWithTheContactedTreatment() throws Exception {
		InteractService service = InteractServiceFactory.getServiceImpl();
		service.startSession("contacted", IC, customer(4), SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false);
		String treatmentCode = service.getOffers("contacted", "HomeBanner", 1).getOfferList().getRecommendedOffers()[0].getTreatmentCode();
		// Both counts are taken before posting, since the staging tables may already hold rows
		// with this treatment code from earlier runs; the test looks for growth.
		int contacts = count("select count(*) from UACI_CHStaging where TreatmentCode = ?", treatmentCode);
		int responses = count("select count(*) from UACI_RHStaging where TreatmentCode = ?", treatmentCode);
		service.postEvent("contacted", "ContactOffer", null);
		// Waits up to 100 × 200 ms for the contact row to be written. If it never arrives, the
		// copy below has no new contact and the response check at the end fails.
		for (int i = 0; i < 100 && count("select count(*) from UACI_CHStaging where TreatmentCode = ?", treatmentCode) == contacts; i++) {
			Thread.sleep(200);
		}
		try (Connection connection = DriverManager.getConnection(url, user(), password())) {
			// INSERT IGNORE skips rows whose keys already exist, so rows copied by earlier runs do
			// not make these statements fail. Together the three copies give the contact its
			// treatment, contact and detail history rows.
			connection.createStatement().executeUpdate("INSERT IGNORE INTO DT_Treatment SELECT ContactID, TreatmentCode, OfferID, CellID, ContactID FROM UACI_CHStaging");
			connection.createStatement().executeUpdate("INSERT IGNORE INTO DT_ContactHist SELECT CustomerID, CellID, ContactID, ContactDate FROM UACI_CHStaging");
			connection.createStatement().executeUpdate("INSERT IGNORE INTO DT_DtlContactHist SELECT CustomerID, ContactID, ContactDate, RTSelectionMethod FROM UACI_CHStaging");
		}

		// the offer code, not the treatment code: the match finds the treatment contacted last
		service.startSession("responding", IC, customer(4), SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false);
		// Sends the offer code PLAT1 with the tracking code type as the number 2. Status code 0
		// only means that the event was taken, not that it has been matched yet.
		assertEquals(0, service.postEvent("responding", "AcceptOffer", new NameValuePair[] { nvp("UACIOfferTrackingCode", "PLAT1", null),
				nvp("UACIOfferTrackingCodeType", null, 2d) }).getStatusCode());

		// The match and the response insert run on the one-second timers, so the test waits again
		// before asserting exactly one new response row for the contacted treatment.
		for (int i = 0; i < 100 && count("select count(*) from UACI_RHStaging where TreatmentCode = ?", treatmentCode) == responses; i++) {
			Thread.sleep(200);
		}
		assertEquals(responses + 1, count("select count(*) from UACI_RHStaging where TreatmentCode = ?", treatmentCode));
	}

	private static String user() {
		return System.getProperty("interact.db.user", "root");
	}

	private static String password() {
		return System.getProperty("interact.db.password", "");
	}

	/**
	 * Runs a count query with one string parameter and reads its single result row.
	 */
	private static int count(String sql, String value) throws Exception {
		try (Connection connection = DriverManager.getConnection(url, user(), password());
				PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, value);
			try (ResultSet rows = statement.executeQuery()) {
				rows.next();
				return rows.getInt(1);
			}
		}
	}

	private static NameValuePairImpl[] customer(int id) {
		return new NameValuePairImpl[] { nvp("CustomerID", null, Double.valueOf(id)) };
	}

	/**
	 * Makes a string pair when text is given, otherwise a numeric pair from number. With both
	 * null, the result is a numeric pair with a null value.
	 */
	private static NameValuePairImpl nvp(String name, String text, Double number) {
		NameValuePairImpl pair = new NameValuePairImpl();
		pair.setName(name);
		if (text != null) {
			pair.setValueAsString(text);
			pair.setValueDataType(NameValuePair.DATA_TYPE_STRING);
		} else {
			pair.setValueAsNumeric(number);
			pair.setValueDataType(NameValuePair.DATA_TYPE_NUMERIC);
		}
		return pair;
	}
}
