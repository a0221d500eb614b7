/*
 * Checks offer-count constraints end to end on a booted runtime. The class setup redeploys the
 * sample channel with an extra hourly limit tied to PlatinumCard. Each test drives sessions
 * through InteractService and then reads the per-constraint count from ConstraintStateManager. The
 * GiftCard test first deletes that constraint's rows in UACI_OfferCount, because the count is kept
 * in the database. The refill test swaps in a ConstraintStateManager whose database read fails
 * while the lock is held, and it resets the test mode with null in a finally block.
 */
package com.pridaria.interact.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridaria.Campaign.interact.deployment.DeploymentConstants;
import com.pridaria.Campaign.interact.deployment.SampleDeploymentSender;
import com.pridaria.Campaign.interact.deployment.model.DepConstraint;
import com.pridaria.Campaign.interact.deployment.model.DepOffer;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.InteractServiceImplTest;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferList;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.util.DeploymentContextObject;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample channel redeployed with a constraint of at most 2 PlatinumCard offers per hour, on the runtime booted
 * as in InteractServiceImplTest (settings: maxDistributionPerIntervalPerInstanceFactor 100, no reduction). The sample's own
 * constraint GiftCardLimit allows 3 GiftCard offers in all.
 */
public class ConstraintManagerTest {

	/**
	 * Id of the added constraint. The same value goes into the channel's constraint list and into
	 * each PlatinumCard offer's constraint ids, which is what ties that offer to the limit.
	 */
	private static final long CONSTRAINT_ID = 901L;
	/**
	 * Id of the sample's own GiftCardLimit constraint, used to clear and then read its count.
	 */
	private static final long GIFT_CARD_LIMIT_ID = 701L;

	@BeforeClass
	public static void bootAndDeployWithConstraint() throws Exception {
		// Boots the runtime the same way InteractServiceImplTest does, before the altered package
		// is deployed on top of it.
		InteractServiceImplTest.bootAndDeploy();

		// The current time serves as the deployment id, so each run gets its own id. The same id
		// also keys the DeploymentContextObject below.
		long deploymentId = System.currentTimeMillis();
		DeploymentPackage pkg = SampleDeploymentSender.createPackage(deploymentId);
		DepConstraint constraint = new DepConstraint();
		constraint.setId(CONSTRAINT_ID);
		constraint.setInteractChannel(pkg.getInteractChannel());
		// The limit starts now with a one-hour interval and a maximum of 2. The first two serves
		// in this hour pass and later ones are dropped.
		constraint.setStartTime(new Date());
		constraint.setDistInterval(DistributionIntervals.BY_HOUR);
		constraint.setMaxPerInterval(2);
		// The constraint must be added to the package before toDeploymentData serializes it,
		// because only what is serialized gets deployed.
		pkg.getInteractChannel().getConstraints().add(constraint);
		for (DepOffer offer : pkg.getOffers()) {
			if (offer.getName().equals("PlatinumCard")) {
				offer.getConstraintIDs().add(CONSTRAINT_ID);
			}
		}
		// The whole package is sent as one request. Any problem is collected in errors, which must
		// stay empty.
		byte[] data = SampleDeploymentSender.toDeploymentData(pkg);
		Map<String, Serializable[]> errors = new HashMap<String, Serializable[]>();
		DeploymentContextObject context = DeploymentContextObject.getInstance(String.valueOf(deploymentId));
		context.reset();
		context.requestToDeploy(String.valueOf(data.length), String.valueOf(data.length), String.valueOf(deploymentId),
				String.valueOf(SampleDeploymentSender.IC_ID), "0", data, "1", errors, DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT);
		context.reset();
		assertTrue(errors.toString(), errors.isEmpty());
		// Loads the newly deployed channel into the runtime cache so that the test sessions see
		// the constraint.
		DeploymentCacheManager.initialize(SampleDeploymentSender.IC_ID);
	}

	@AfterClass
	public static void shutDown() {
		InteractServiceImplTest.shutDown();
	}

	@Test
	public void offerStopsAtItsMaxPerIntervalAndTakesItsCountFromUACIOfferCount() {
		// Four new sessions for the same customer each ask HomeBanner for up to 5 offers. The
		// offer names of each response are joined with spaces.
		InteractService service = InteractServiceFactory.getServiceImpl();
		List<String> served = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			String session = "constraint" + i;
			service.startSession(session, SampleDeploymentSender.IC_NAME, customer(1), SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false);
			StringBuilder names = new StringBuilder();
			for (Offer offer : service.getOffers(session, "HomeBanner", 5).getOfferList().getRecommendedOffers()) {
				names.append(offer.getOfferName()).append(' ');
			}
			served.add(names.toString().trim());
		}

		// Trace: sessions 0 and 1 each take PlatinumCard, which brings the hourly count to the
		// limit of 2. Sessions 2 and 3 then get only TravelInsurance.
		assertEquals("[PlatinumCard TravelInsurance, PlatinumCard TravelInsurance, TravelInsurance, TravelInsurance]", served.toString());
		// this instance took a block of offers (maxOfferAllocationInMemoryPerInstance) from the shared count
		assertTrue(ConstraintStateManager.getInstance().getCurrentOfferCount(CONSTRAINT_ID) >= 100);
	}

	@Test
	public void sampleGiftCardIsServedUpToItsMaxOffersThenDropped() throws Exception {
		// the count in UACI_OfferCount outlives the runtime: start it over
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("interact.db.host", "localhost") + ":"
				+ System.getProperty("interact.db.port", "3306") + "/" + System.getProperty("interact.db.name", "interact"),
				System.getProperty("interact.db.user", "root"), System.getProperty("interact.db.password", ""));
				PreparedStatement delete = connection.prepareStatement("delete from UACI_OfferCount where ConstraintID = ?")) {
			// Deleting this constraint's rows makes its count start at zero, so the expected
			// sequence holds however often the test has run before.
			delete.setLong(1, GIFT_CARD_LIMIT_ID);
			delete.executeUpdate();
		}
		// One session asks PromoBanner for a single offer five times. When no offer is
		// recommended, the list's default string is recorded instead.
		InteractService service = InteractServiceFactory.getServiceImpl();
		service.startSession("promo", SampleDeploymentSender.IC_NAME, customer(3), SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false);
		List<String> served = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			OfferList offers = service.getOffers("promo", "PromoBanner", 1).getOfferList();
			served.add(offers.getRecommendedOffers() == null ? offers.getDefaultString() : offers.getRecommendedOffers()[0].getOfferName());
		}

		// GiftCardLimit allows 3 in all. Requests 1 to 3 get GiftCard, requests 4 and 5 get the
		// default string, and the count stays at 3.
		assertEquals("[GiftCard, GiftCard, GiftCard, No promotion today, No promotion today]", served.toString());
		assertEquals(3, ConstraintStateManager.getInstance().getCurrentOfferCount(GIFT_CARD_LIMIT_ID));
	}

	@Test
	public void aFailedBlockRefillReleasesTheConstraintsLock() throws Exception {
		// the database fails when PlatinumCard's constraint takes a block of offers, with its lock held
		ConstraintStateManager.initializeUnitTestMode(new ConstraintStateManager() {
			@Override
			public void updateStateFromDB(DepConstraint constraint, ConstraintState constraintState) {
				// Only a read made while the constraint state is locked fails, which is the block
				// refill; unlocked reads pass through.
				if (constraintState.isLocked()) {
					throw new IllegalStateException("database unavailable");
				}
			}
		});
		try {
			final InteractService service = InteractServiceFactory.getServiceImpl();
			service.startSession("refill", SampleDeploymentSender.IC_NAME, customer(1), SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false);
			// This call hits the failing refill for the PlatinumCard constraint.
			service.getOffers("refill", "HomeBanner", 5);
			// the next request for the same constraint does not wait for that lock
			Thread next = new Thread(() -> service.getOffers("refill", "HomeBanner", 5));
			// A daemon thread cannot keep the JVM alive if the second call blocks for good. The
			// join waits at most 10 seconds; if the thread is still running after that, the lock
			// was never given back.
			next.setDaemon(true);
			next.start();
			next.join(10000);
			assertFalse(next.isAlive());
		} finally {
			// Runs even when an assertion fails, so the failing manager does not carry over into
			// other tests.
			ConstraintStateManager.initializeUnitTestMode(null);
		}
	}

	/**
	 * Builds a one-field profile holding a numeric CustomerID, in the form startSession takes it.
	 */
	private static NameValuePairImpl[] customer(int id) {
		NameValuePairImpl field = new NameValuePairImpl();
		field.setName("CustomerID");
		field.setValueAsNumeric(Double.valueOf(id));
		field.setValueDataType(NameValuePair.DATA_TYPE_NUMERIC);
		return new NameValuePairImpl[] { field };
	}
}
