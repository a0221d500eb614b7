/*
 * Starts a session for customer 1, posts the SendOffer event, and waits for the InteractLog
 * gateway's NumDelivered MBean attribute to reach 1. The class setup and teardown boot and stop
 * the shared runtime once for both tests. Name order makes the plain delivery run first, followed
 * by the same check after a full shutdown and re-init of the runtime.
 */
package com.pridaria.interact.eventhandler.triggeredmessage;

import static org.junit.Assert.assertEquals;

import com.pridaria.Campaign.interact.deployment.SampleDeploymentSender;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.InteractServiceImplTest;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.runtime.InteractServletContext;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sample's SendOffer event, on the runtime booted with the shipped settings and the sample deployed as
 * InteractServiceImplTest does it: the message goes to channel Email, whose in-memory queue hands it to the console
 * gateway InteractLog, which writes it to the log.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendOfferTest {

	@BeforeClass
	public static void bootAndDeploy() throws Exception {
		InteractServiceImplTest.bootAndDeploy();
	}

	@AfterClass
	public static void shutDown() {
		InteractServiceImplTest.shutDown();
	}

	@Test
	public void sendOfferDeliversAMessageThroughChannelEmail() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Statistics of the InteractLog gateway as registered in the platform MBean server.
		ObjectName gateway = new ObjectName("com.pridaria.interact:type=Triggered Message,group=Gateways,name=InteractLog");
		InteractService service = InteractServiceFactory.getServiceImpl();
		NameValuePairImpl customer = new NameValuePairImpl();
		customer.setName("CustomerID");
		customer.setValueAsNumeric(1d);
		customer.setValueDataType(NameValuePair.DATA_TYPE_NUMERIC);
		service.startSession("message", SampleDeploymentSender.IC_NAME, new NameValuePair[] { customer }, SampleDeploymentSender.AUDIENCE_LEVEL,
				null, false, false);

		// Status code 0 means the event was accepted. The delivery itself happens later, on the
		// queue's thread.
		assertEquals(0, service.postEvent("message", "SendOffer", null).getStatusCode());
		// Polls every 100 ms for up to about 5 seconds, stopping as soon as anything has been
		// delivered.
		for (int i = 0; i < 50 && (Long) server.getAttribute(gateway, "NumDelivered") == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1L, server.getAttribute(gateway, "NumDelivered"));
	}

	@Test
	public void sendOfferStillDeliversAfterReloadInitall() throws Exception {
		// what AdminServlet?reload=initall does
		InteractServletContext.getInstance().shutdownInteract();
		InteractServletContext.getInstance().initInteract(null, InteractServletContext.getAppHomeFromEnvironment(), false);
		// Expecting 1 again after the first test's delivery means the re-init must start the
		// gateway's counter over. The session is also started anew on the rebuilt runtime.
		sendOfferDeliversAMessageThroughChannelEmail();
	}
}
