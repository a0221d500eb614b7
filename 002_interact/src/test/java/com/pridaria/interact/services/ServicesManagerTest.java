/*
 * Boots the runtime and deploys the sample channel through InteractServiceImplTest, then checks
 * the statistics logs in two ways. One way reads table sums straight from MariaDB before and after
 * a session. The other counts the uncancelled periodic flush tasks in ServicesManager's flush pool
 * while the defaulted-statistics setting is toggled. Because flushes run on a schedule, the first
 * test polls until every sum has grown and the second samples the queue several times.
 */
package com.pridaria.interact.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.Campaign.interact.deployment.SampleDeploymentSender;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceImplTest;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.configuration.ConfigChangeArea;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.unica.manager.configuration.FileConfigurationStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.EnumSet;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The statistics logs (defaulted offers, event activity, eligibility, user events), which InteractServiceImplTest's
 * boot switches on, on the sample channel it deploys.
 */
public class ServicesManagerTest {

	private static final String IC = SampleDeploymentSender.IC_NAME;

	private static String url;
	private static InteractService service;

	@BeforeClass
	public static void bootAndDeploy() throws Exception {
		InteractServiceImplTest.bootAndDeploy();
		service = InteractServiceFactory.getServiceImpl();
		// Built after the boot from the interact.db.* system properties, with localhost, 3306 and
		// interact as the defaults.
		url = "jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":" + System.getProperty("interact.db.port", "3306")
				+ "/" + System.getProperty("interact.db.name", "interact");
	}

	@AfterClass
	public static void shutDown() {
		InteractServiceImplTest.shutDown();
	}

	@Test
	public void statsReachTheirTablesAtTheFlush() throws Exception {
		String eligible = "select sum(EligibleOpps) from UACI_EligStat where OfferName = ? and IPName = ?";
		String defaulted = "select sum(Occurrences) from UACI_DefaultedStat where IPName = ? and ICID = ?";
		String activity = "select sum(Occurrences) from UACI_EventActivity where EventName = ? and ICName = ?";
		String userEvents = "select sum(Occurrences) from UACI_UserEventActivity where EventName = ? and CustomerID = ?";
		// Sums are taken first because the tables may already hold rows from earlier runs, so the
		// test checks growth rather than absolute values. The order is eligibility, defaulted,
		// event activity, then user events.
		long[] before = { sum(eligible, "SavingsAccount", "CheckoutUpsell"), sum(defaulted, "CheckoutUpsell", 1),
				sum(activity, "RejectOffer", IC), sum(userEvents, "RejectOffer", 3) };

		// customer 3 is offered SavingsAccount, rejects it, and then is served the default string
		service.startSession("stats", IC, customer(3), SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false);
		// The tracking code of the first recommended offer tells the RejectOffer event below which
		// offer is being rejected.
		String treatmentCode = service.getOffers("stats", "CheckoutUpsell", 1).getOfferList().getRecommendedOffers()[0].getTreatmentCode();
		NameValuePairImpl code = new NameValuePairImpl();
		code.setName("UACIOfferTrackingCode");
		code.setValueAsString(treatmentCode);
		code.setValueDataType(NameValuePair.DATA_TYPE_STRING);
		assertEquals(0, service.postEvent("stats", "RejectOffer", new NameValuePair[] { code }).getStatusCode());
		assertEquals("Thank you", service.getOffers("stats", "CheckoutUpsell", 1).getOfferList().getDefaultString());

		long[] after = new long[4];
		// Polls up to 100 times, 200 ms apart (about 20 seconds), and stops only once all four
		// sums exceed their before values. On timeout, the last reading is what gets asserted.
		for (int i = 0; i < 100; i++) {
			after = new long[] { sum(eligible, "SavingsAccount", "CheckoutUpsell"), sum(defaulted, "CheckoutUpsell", 1),
					sum(activity, "RejectOffer", IC), sum(userEvents, "RejectOffer", 3) };
			if (after[0] > before[0] && after[1] > before[1] && after[2] > before[2] && after[3] > before[3]) {
				break;
			}
			Thread.sleep(200);
		}
		for (int i = 0; i < before.length; i++) {
			// Each sum must grow by exactly one, for example from 12 to 13. A sum that never moved
			// fails here, with its index in the message.
			assertEquals("statistic " + i, before[i] + 1, after[i]);
		}
	}

	@Test
	public void aStatisticTurnedOffAgainHasNoFlushLeft() throws Exception {
		// Assumes defaulted statistics start on, so after off, on, off one fewer flush should
		// remain scheduled than is counted here.
		int flushes = scheduledFlushes();
		// defaulted statistics turned off, on and off again, as configuration refreshes apply the setting
		for (String enabled : new String[] { "false", "true", "false" }) {
			enableDefaultedStats(enabled);
		}
		try {
			assertEquals(flushes - 1, scheduledFlushes());
		} finally {
			// Restored in finally so that a failed assertion does not leave defaulted statistics
			// off for the other test.
			enableDefaultedStats("true");
		}
	}

	/**
	 * The store write and the ConfigurationManager reload come before the change notice, so that
	 * reinitConfigurationChanges finds the new value when it applies the defaulted-stats area.
	 */
	private static void enableDefaultedStats(String enabled) throws Exception {
		FileConfigurationStore.getInstance().put("services|defaultedStats|enableLog", enabled);
		ConfigurationManager.initialize();
		ServicesManager.getServicesInstance().reinitConfigurationChanges(EnumSet.of(ConfigChangeArea.DEFAULTEDSTATS_CONFIG));
	}

	/** Periodic flushes not cancelled: the most of a few looks, as a flush running just then is out of the queue. */
	private static int scheduledFlushes() throws Exception {
		int most = 0;
		for (int look = 0; look < 5; look++) {
			int flushes = 0;
			// Cancelled tasks of a ScheduledThreadPoolExecutor can stay in its queue until their
			// time comes, hence the isCancelled filter. The casts assume the pool is that executor
			// and that its queued tasks are Futures.
			for (Runnable task : ((ScheduledThreadPoolExecutor) ServicesManager.getFlushCacheThreadPool()).getQueue()) {
				if (!((Future<?>) task).isCancelled()) {
					flushes++;
				}
			}
			most = Math.max(most, flushes);
			Thread.sleep(20);
		}
		return most;
	}

	private static String user() {
		return System.getProperty("interact.db.user", "root");
	}

	private static String password() {
		return System.getProperty("interact.db.password", "");
	}

	/**
	 * Binds the values to the placeholders in order, then reads the single row of the aggregate.
	 * SUM over no rows gives SQL NULL, which getLong returns as 0.
	 */
	private static long sum(String sql, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection(url, user(), password());
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			try (ResultSet rows = statement.executeQuery()) {
				rows.next();
				return rows.getLong(1);
			}
		}
	}

	/**
	 * The audience id is a one-field array with CustomerID as a numeric value; for example, id 3
	 * becomes 3.0.
	 */
	private static NameValuePairImpl[] customer(int id) {
		NameValuePairImpl field = new NameValuePairImpl();
		field.setName("CustomerID");
		field.setValueAsNumeric(Double.valueOf(id));
		field.setValueDataType(NameValuePair.DATA_TYPE_NUMERIC);
		return new NameValuePairImpl[] { field };
	}
}
