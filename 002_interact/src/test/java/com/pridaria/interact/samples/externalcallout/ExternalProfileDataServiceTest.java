/*
 * Boots the Interact runtime with an extra web-service profile data service for the Customer
 * audience level, then starts sessions that draw profile data through it. The class setup starts
 * the HTTP DataProfileService, boots and deploys the runtime, writes the service's className and
 * priority keys into the FileConfigurationStore, and then reloads the configuration and the
 * profile data services, in that order. All tests share the static HttpServer and the running
 * runtime. The tests that change the priority or stop the server put them back in finally blocks,
 * so later tests see the setup state whatever order they run in.
 */
package com.pridaria.interact.samples.externalcallout;

import static org.junit.Assert.assertEquals;

import com.pridaria.Campaign.interact.deployment.SampleDeploymentSender;
import com.pridaria.dataprofileservice.DataProfileService;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.InteractServiceImplTest;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.session.profiledataservice.InteractProfileDataServiceManager;
import com.sun.net.httpserver.HttpServer;
import com.unica.manager.configuration.FileConfigurationStore;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ExternalProfileDataService configured as a second profile data service of audience level Customer, loaded by the
 * runtime (booted and deployed as in InteractServiceImplTest, then its settings reloaded), calling the
 * DataProfileService stand-in of stubs/ on the WSDL's address.
 */
public class ExternalProfileDataServiceTest {

	private static HttpServer profileService;

	@BeforeClass
	public static void bootWithWebServiceProfile() throws Exception {
		// Started before any session begins, so the profile service is listening when the runtime
		// calls it.
		profileService = DataProfileService.start(null);
		InteractServiceImplTest.bootAndDeploy();
		// The trailing "|" lets each setting name be appended directly to form its full key, for
		// example "...|WebService|className".
		String ds = "profile|Audience Levels|Customer|Profile Data Services|WebService|";
		FileConfigurationStore.getInstance().put(ds + "className", ExternalProfileDataService.class.getName());
		FileConfigurationStore.getInstance().put(ds + "priority", "50");
		// The configuration is reloaded after both puts so it reads them, and the profile data
		// services are rebuilt after that so the manager picks up the new WebService entry.
		ConfigurationManager.initialize();
		InteractProfileDataServiceManager.reinitialize();
	}

	@AfterClass
	public static void shutDown() {
		InteractServiceImplTest.shutDown();
		// The runtime is shut down first so no session is still calling the server; stop(0) closes
		// it without waiting for open exchanges.
		profileService.stop(0);
	}

	@Test
	public void sessionProfileHoldsTheWebServiceFields() {
		InteractService service = InteractServiceFactory.getServiceImpl();
		// Customer 2 is sent as a numeric CustomerID, built the same way as by customer(2) below.
		NameValuePairImpl id = new NameValuePairImpl();
		id.setName("CustomerID");
		id.setValueAsNumeric(2.0);
		id.setValueDataType(NameValuePair.DATA_TYPE_NUMERIC);
		assertEquals(0, service.startSession("ws", SampleDeploymentSender.IC_NAME, new NameValuePairImpl[] { id },
				SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false).getStatusCode());

		// Field names are lowercased so the lookups below do not depend on how each source
		// capitalizes its columns.
		Map<String, Object> profile = new HashMap<String, Object>();
		for (NameValuePair field : service.getProfile("ws").getProfileRecord()) {
			profile.put(field.getName().toLowerCase(), field.getValueAsString());
		}
		// Name and Zip come only from the stand-in's rows, Tier only from UACI_CustomerProfile
		assertEquals("Bob Baker", profile.get("name"));
		assertEquals("60614", profile.get("zip"));
		assertEquals("Silver", profile.get("tier"));
	}

	@Test
	public void aServiceOfTheSamePriorityAsTheDatabaseIsLoadedToo() throws Exception {
		String priority = "profile|Audience Levels|Customer|Profile Data Services|WebService|priority";
		// Raises the WebService priority to 100, the value the test's name treats as the
		// database's, so both sources share a priority.
		FileConfigurationStore.getInstance().put(priority, "100");
		ConfigurationManager.initialize();
		InteractProfileDataServiceManager.reinitialize();
		try {
			InteractService service = InteractServiceFactory.getServiceImpl();
			assertEquals(0, service.startSession("same", SampleDeploymentSender.IC_NAME, customer(2),
					SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false).getStatusCode());
			Map<String, Object> profile = new HashMap<String, Object>();
			for (NameValuePair field : service.getProfile("same").getProfileRecord()) {
				profile.put(field.getName().toLowerCase(), field.getValueAsString());
			}
			assertEquals("Bob Baker", profile.get("name"));
			assertEquals("Silver", profile.get("tier"));
		} finally {
			// Restores priority 50 and reloads even if an assertion failed, so the other tests run
			// against the setup configuration.
			FileConfigurationStore.getInstance().put(priority, "50");
			ConfigurationManager.initialize();
			InteractProfileDataServiceManager.reinitialize();
		}
	}

	@Test
	public void anOutageOfTheServiceIsReportedAndACustomerItLacksIsNot() throws Exception {
		InteractService service = InteractServiceFactory.getServiceImpl();
		// the stand-in answers a customer it lacks with a fault: not found, the session starts with a warning
		Response missing = service.startSession("missing", SampleDeploymentSender.IC_NAME, customer(5), SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false);
		// Customer 5 gives status 1 with advisory code 38 first, not a failure status.
		assertEquals(1, missing.getStatusCode());
		assertEquals(38, missing.getAdvisoryMessages()[0].getMessageCode());

		// With the server stopped, the call for customer 2 cannot connect, and the test expects
		// status 2 with advisory code 8 first.
		profileService.stop(0);
		try {
			Response outage = service.startSession("outage", SampleDeploymentSender.IC_NAME, customer(2), SampleDeploymentSender.AUDIENCE_LEVEL, null, false, false);
			assertEquals(2, outage.getStatusCode());
			assertEquals(8, outage.getAdvisoryMessages()[0].getMessageCode());
		} finally {
			// A new server is started and stored in the shared field, so later tests and
			// shutDown's stop act on a live server.
			profileService = DataProfileService.start(null);
		}
	}

	/**
	 * Builds a one-element ID array holding a numeric CustomerID, for example id 5 becomes 5.0.
	 */
	private static NameValuePairImpl[] customer(int id) {
		NameValuePairImpl field = new NameValuePairImpl();
		field.setName("CustomerID");
		field.setValueAsNumeric(Double.valueOf(id));
		field.setValueDataType(NameValuePair.DATA_TYPE_NUMERIC);
		return new NameValuePairImpl[] { field };
	}
}
