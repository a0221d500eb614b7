package com.pridaria.interact.monitoring.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.interact.api.ServiceAPIMonitorObject;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.monitoring.MonitoringService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Serves the runtime's MBeans over the RMI connector as the runtime starts it (J25) and polls the
 * chosen ones to files with the command-line tracker (J35), one file per bean.
 */
public class InteractMBeanTrackerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pollsTheNamedMBeanOverRmi() throws Exception {
		int port;
		// The operating system picks an unused port. The socket is closed so that the RMI
		// connector can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The shipped settings (monitoring|protocol = RMI), on a free port.
		System.setProperty("interact.config.file", "src/main/home/conf/interact-config.properties");
		// Overrides the port from the shipped settings.
		System.setProperty("interact.jmx.monitoring.port", String.valueOf(port));
		ConfigurationManager.initialize();
		MonitoringService.initializeSingleton();
		ServiceAPIMonitorObject.initialize();
		// The finally block stops the service and clears the properties even if the tracker
		// throws.
		try {
			// by name (the beans of type monitoring) and by class name
			InteractMBeanTracker.main(new String[] { "-prot", "rmi", "-p", String.valueOf(port), "-m", "type=monitoring,ServiceAPIMonitorObject",
					"-num", "2", "-int", "0", "-dir", folder.getRoot().getPath() });
		} finally {
			MonitoringService.getInstance().stopService();
			ConfigurationManager.shutdown();
			System.clearProperty("interact.jmx.monitoring.port");
			System.clearProperty("interact.config.file");
		}
		// The Locale, Logger Configuration and Exceptions beans (all of type monitoring) and the API statistics,
		// a file each; in each its type, the header and one row a poll.
		assertEquals(4, folder.getRoot().list().length);
		assertTrue(new File(folder.getRoot(), "MBeanData_type=api,group=Statistics.dat").isFile());
		List<String> lines = Files.readAllLines(new File(folder.getRoot(), "MBeanData_type=monitoring,group=Locale.dat").toPath(),
				StandardCharsets.UTF_8);
		// The type, the header, and one row for each of the 2 polls (-num 2) make 4 lines.
		assertEquals(4, lines.size());
		assertEquals("monitoring", lines.get(0));
		assertTrue(lines.get(1), lines.get(1).startsWith("Time, "));
		// A row has as many fields as the header.
		assertEquals(lines.get(1).split(", ").length, lines.get(3).split(", ").length);
	}
}
