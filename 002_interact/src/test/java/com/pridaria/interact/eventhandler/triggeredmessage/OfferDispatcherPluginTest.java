package com.pridaria.interact.eventhandler.triggeredmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.interact.offerorchestration.offerdispatcher.OfferDispatcher;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferImpl;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryHandler;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatchingHelper;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.ConsoleGateway;
import com.pridaria.interact.monitoring.MonitoringService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Custom dispatcher written to the offer-orchestration OfferDispatcher interface, loaded by the
 * TriggeredMessageManager from the settings as at boot, receives the offers handed to its channel.
 */
public class OfferDispatcherPluginTest {

	/** A dispatcher plug-in written to the offer-orchestration interface. */
	public static class RecordingOfferDispatcher implements OfferDispatcher {
		static final List<String> sent = new ArrayList<String>();

		@Override
		public void sendOffer(Offer offer, NameValuePair[] profileData, String channel) {
			sent.add(offer.getOfferName() + " via " + channel);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		TriggeredMessageManager.shutdown();
		MonitoringService.getInstance().stopService();
		ConfigurationManager.shutdown();
		System.clearProperty("interact.config.file");
		System.clearProperty("interact.jmx.monitoring.port");
	}

	@Test
	public void wrapsOfferDispatcherPlugin() throws Exception {
		File settings = folder.newFile("interact-config.properties");
		String home = new String(Files.readAllBytes(Paths.get("src/main/home/conf/interact-config.properties")), StandardCharsets.UTF_8);
		String h = "triggeredMessage|channels|Sms|Omo|";
		Files.write(settings.toPath(), (home + "\ntriggeredMessage|dispatchers|dispatchingThreads = 0\n"
				+ "triggeredMessage|dispatchers|OMO|type = Custom\n"
				+ "triggeredMessage|dispatchers|OMO|className = " + RecordingOfferDispatcher.class.getName() + "\n"
				+ "triggeredMessage|gateways|InteractLog|className = " + ConsoleGateway.class.getName() + "\n"
				+ h + "dispatcher = OMO\n" + h + "gateway = InteractLog\n" + h + "mode = Addon\n" + h + "priority = 1\n")
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("interact.config.file", settings.getPath());
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("interact.jmx.monitoring.port", String.valueOf(socket.getLocalPort()));
		}
		ConfigurationManager.initialize();
		MonitoringService.initializeSingleton();
		TriggeredMessageManager.initialize();

		DeliveryHandler omo = ComponentRepository.getInstance().getOutboundChannel("Sms").getHandlers().get(0);
		OfferImpl offer = new OfferImpl();
		offer.setOfferName("SilverCard");
		assertTrue(DispatchingHelper.getInstance().dispatch(null, omo.getDispatcher(), "Sms", "InteractLog",
				Collections.<Offer>singletonList(offer), null));
		assertEquals(Collections.singletonList("SilverCard via Sms"), RecordingOfferDispatcher.sent);
	}
}
