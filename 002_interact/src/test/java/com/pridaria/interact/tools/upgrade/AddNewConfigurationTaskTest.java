/*
 * Runs AddNewConfigurationTask against a temporary copy of the shipped settings file and checks
 * what it writes back. Each test points the task at the copy through the interact.config.file
 * system property, and tearDown clears that property so nothing later reads a deleted file. The
 * second test also loads the upgraded file through ConfigurationManager and shuts it down
 * afterwards.
 */
package com.pridaria.interact.tools.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.migration.common.TaskStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the upgrade step that adds the newer runtime settings (task 1009) over a copy of the shipped
 * settings file, as the upgrade framework runs it.
 */
public class AddNewConfigurationTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty("interact.config.file");
	}

	@Test
	public void addsTheMissingSettingsToTheFile() throws Exception {
		// The TemporaryFolder rule deletes this file after each test, so both tests can use the
		// same name.
		File settings = folder.newFile("interact-config.properties");
		// An installation being upgraded has the external learning category, which the shipped file leaves out.
		String text = new String(Files.readAllBytes(Paths.get("src/main/home/conf/interact-config.properties")),
				StandardCharsets.UTF_8) + "\nofferserving|External Learning Config|class = \n";
		Files.write(settings.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The property must be set before execute, because the task reads and rewrites whichever
		// file it names.
		System.setProperty("interact.config.file", settings.getPath());

		TaskStatus status = new AddNewConfigurationTask().execute();

		// The task reports through its public _status and _taskID fields.
		assertEquals("Success", status._status);
		assertEquals(1009, status._taskID);
		String upgraded = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		assertTrue(upgraded.contains("monitoring|activitySubscribers|heartbeatPeriodInSecs = 60"));
		assertTrue(upgraded.contains("offerserving|alwaysLogLearningAttributes = False"));
		// Only the jndiSettings key prefix is checked, not its value.
		assertTrue(upgraded.contains("cacheManagement|Caches|PatternStateCache|loaderWriter|jndiSettings"));
		// the audience mode under the name ProfileForAudienceBean reads
		assertTrue(upgraded.contains("profile|Audience Levels|Customer|setAudienceMode = PARAMETER_PRIORITY"));
	}

	@Test
	public void addsTheSimulatorSettingsWhereTheRuntimeReadsThem() throws Exception {
		File settings = folder.newFile("interact-config.properties");
		// an installation from before the simulator
		StringBuilder text = new StringBuilder();
		// Every line beginning "simulator|" is dropped, leaving all other settings as shipped.
		for (String line : Files.readAllLines(Paths.get("src/main/home/conf/interact-config.properties"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("simulator|"))
				text.append(line).append('\n');
		}
		text.append("offerserving|External Learning Config|class = \n");
		Files.write(settings.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("interact.config.file", settings.getPath());

		assertEquals("Success", new AddNewConfigurationTask().execute()._status);

		// Loads the file the task just rewrote, so the assertion checks that the added simulator
		// data source is readable where the runtime looks for it.
		ConfigurationManager.initialize();
		try {
			assertEquals("SQLServer", ConfigurationManager.getInstance().getSimulatorBean().getScenarioDataSource().getType());
		} finally {
			// Shut down in finally so a loaded configuration does not carry over into other tests.
			ConfigurationManager.shutdown();
		}
	}
}
