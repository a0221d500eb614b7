/*
 * Each test writes its own settings file, boots configuration, monitoring and triggered messages
 * on it, and fetches a channel's handler from ComponentRepository. It then dispatches one offer
 * through DispatchingHelper. Delivery through the in-memory queue is checked by polling the
 * InteractLog gateway's NumDelivered attribute; delivery through the custom dispatcher is checked
 * through the list it records into. The teardown shuts the three services down and clears both
 * system properties, so the next test boots from scratch.
 */
package com.pridaria.interact.eventhandler.triggeredmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.interact.offerorchestration.offerdispatcher.OfferDispatcher;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferImpl;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryChannel;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryHandler;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatchingHelper;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.ConsoleGateway;
import com.pridaria.interact.monitoring.MonitoringService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.ObjectName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the triggered-message channels from the settings of INTERACT_HOME plus a triggeredMessage
 * node, as the runtime does at boot, and hands an offer to a channel's handler.
 */
public class TriggeredMessageManagerTest {

	/** A dispatcher plug-in written to the offer-orchestration interface. */
	public static class RecordingOfferDispatcher implements OfferDispatcher {
		/**
		 * Static because the runtime creates the dispatcher from its configured class name, so the
		 * test never holds the instance. Entries stay for the life of the JVM.
		 */
		static final List<String> sent = new ArrayList<String>();

		@Override
		public void sendOffer(Offer offer, NameValuePair[] profileData, String channel) {
			// Records entries such as "SilverCard via Sms".
			sent.add(offer.getOfferName() + " via " + channel);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		// Shuts down in the reverse order of boot.
		TriggeredMessageManager.shutdown();
		MonitoringService.getInstance().stopService();
		ConfigurationManager.shutdown();
		System.clearProperty("interact.config.file");
		System.clearProperty("interact.jmx.monitoring.port");
	}

	private static String handler(String name, int priority, String mode) {
		// For example, handler("Console", 100, "Addon") yields four lines such as
		// triggeredMessage|channels|Mobile|Console|priority = 100, binding the handler to the
		// InMemory dispatcher and the InteractLog gateway.
		String path = "triggeredMessage|channels|Mobile|" + name + "|";
		return path + "dispatcher = InMemory\n" + path + "gateway = InteractLog\n" + path + "mode = " + mode + "\n"
				+ path + "priority = " + priority + "\n";
	}

	/** Boots the configuration, monitoring and triggered messages on the shipped settings plus the given lines. */
	private void boot(String settingsLines) throws Exception {
		File settings = folder.newFile("interact-config.properties");
		// The path is relative, so the test must run with the module folder as its working
		// directory.
		String home = new String(Files.readAllBytes(Paths.get("src/main/home/conf/interact-config.properties")), StandardCharsets.UTF_8);
		// The extra lines are appended after the shipped settings.
		Files.write(settings.toPath(), (home + "\n" + settingsLines).getBytes(StandardCharsets.UTF_8));
		System.setProperty("interact.config.file", settings.getPath());
		// Opening a socket on port 0 picks a free port. The socket is closed before monitoring
		// binds that port, so the JMX port does not clash with other runs.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("interact.jmx.monitoring.port", String.valueOf(socket.getLocalPort()));
		}
		// Configuration is loaded first, from the file named by the property set above.
		ConfigurationManager.initialize();
		MonitoringService.initializeSingleton();
		TriggeredMessageManager.initialize();
	}

	@Test
	public void buildsChannelHandlersFromSettingsAndDelivers() throws Exception {
		// Two handlers on channel Mobile: Backup at priority 50 in Failover mode and Console at
		// priority 100 in Addon mode. Both use a one-thread in-memory queue and the console
		// gateway.
		boot("triggeredMessage|dispatchers|dispatchingThreads = 1\n"
				+ "triggeredMessage|dispatchers|InMemory|type = InMemoryQueue\n"
				+ "triggeredMessage|gateways|InteractLog|className = " + ConsoleGateway.class.getName() + "\n"
				+ handler("Backup", 50, "Failover") + handler("Console", 100, "Addon"));

		// channel names ignore case; handlers come highest priority first, with their configured modes
		DeliveryChannel mobile = ComponentRepository.getInstance().getOutboundChannel("mobile");
		List<DeliveryHandler.HandlerMode> modes = new ArrayList<DeliveryHandler.HandlerMode>();
		for (DeliveryHandler h : mobile.getHandlers()) {
			modes.add(h.getMode());
		}
		// Console, at priority 100, comes before Backup, at priority 50.
		assertEquals(Arrays.asList(DeliveryHandler.HandlerMode.Addon, DeliveryHandler.HandlerMode.Failover), modes);

		// Index 0 is therefore the Console handler.
		DeliveryHandler console = mobile.getHandlers().get(0);
		OfferImpl offer = new OfferImpl();
		offer.setOfferName("PlatinumCard");
		offer.setOfferCode(new String[] { "PLAT1" });
		offer.setAdditionalAttributes(new NameValuePair[0]);
		// True means the offer was handed to the dispatcher. The gateway call itself happens
		// later, on the queue's thread.
		assertTrue(DispatchingHelper.getInstance().dispatch(null, console.getDispatcher(), "Mobile",
				console.getGateway().getName(), Collections.<Offer>singletonList(offer), null));
		// the in-memory queue hands it on to the gateway on its own thread
		ObjectName gatewayStats = new ObjectName("com.pridaria.interact:type=Triggered Message,group=Gateways,name=InteractLog");
		long delivered = 0;
		// Polls every 100 ms for up to about 5 seconds.
		for (int i = 0; i < 50 && delivered == 0; i++) {
			Thread.sleep(100);
			delivered = (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(gatewayStats, "NumDelivered");
		}
		assertEquals(1L, delivered);
	}

	// an offer the in-memory queue cannot deliver (its gateway is gone) does not stop the queue
	@Test
	public void inMemoryQueueGoesOnAfterAFailedDelivery() throws Exception {
		boot("triggeredMessage|dispatchers|dispatchingThreads = 1\n"
				+ "triggeredMessage|dispatchers|InMemory|type = InMemoryQueue\n"
				+ "triggeredMessage|gateways|InteractLog|className = " + ConsoleGateway.class.getName() + "\n"
				+ handler("Console", 100, "Addon"));

		DeliveryHandler console = ComponentRepository.getInstance().getOutboundChannel("Mobile").getHandlers().get(0);
		OfferImpl offer = new OfferImpl();
		offer.setOfferName("SilverCard");
		offer.setOfferCode(new String[] { "SILV1" });
		offer.setAdditionalAttributes(new NameValuePair[0]);
		List<Offer> offers = Collections.<Offer>singletonList(offer);
		// Names a gateway that is not configured. The dispatch is still accepted, and its delivery
		// then fails on the queue's single thread.
		assertTrue(DispatchingHelper.getInstance().dispatch(null, console.getDispatcher(), "Mobile", "Removed", offers, null));
		// This second offer can only be delivered if that same thread survived the failure.
		assertTrue(DispatchingHelper.getInstance().dispatch(null, console.getDispatcher(), "Mobile", "InteractLog", offers, null));
		ObjectName gatewayStats = new ObjectName("com.pridaria.interact:type=Triggered Message,group=Gateways,name=InteractLog");
		long delivered = 0;
		for (int i = 0; i < 50 && delivered == 0; i++) {
			Thread.sleep(100);
			delivered = (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(gatewayStats, "NumDelivered");
		}
		// Exactly one delivery is expected: the offer for the missing gateway is not counted.
		assertEquals(1L, delivered);
	}

	// a Custom dispatcher written to the offer-orchestration OfferDispatcher interface receives its channel's offers
	@Test
	public void wrapsOfferDispatcherPlugin() throws Exception {
		String h = "triggeredMessage|channels|Sms|Omo|";
		// Uses zero dispatching threads and a Custom dispatcher whose className is the recording
		// plug-in, bound to channel Sms through handler Omo.
		boot("triggeredMessage|dispatchers|dispatchingThreads = 0\n"
				+ "triggeredMessage|dispatchers|OMO|type = Custom\n"
				+ "triggeredMessage|dispatchers|OMO|className = " + RecordingOfferDispatcher.class.getName() + "\n"
				+ "triggeredMessage|gateways|InteractLog|className = " + ConsoleGateway.class.getName() + "\n"
				+ h + "dispatcher = OMO\n" + h + "gateway = InteractLog\n" + h + "mode = Addon\n" + h + "priority = 1\n");

		DeliveryHandler omo = ComponentRepository.getInstance().getOutboundChannel("Sms").getHandlers().get(0);
		OfferImpl offer = new OfferImpl();
		offer.setOfferName("SilverCard");
		assertTrue(DispatchingHelper.getInstance().dispatch(null, omo.getDispatcher(), "Sms", "InteractLog",
				Collections.<Offer>singletonList(offer), null));
		// Checked right after dispatch with no polling, so the plug-in has received the offer by
		// the time dispatch returns.
		assertEquals(Collections.singletonList("SilverCard via Sms"), RecordingOfferDispatcher.sent);
	}
}
