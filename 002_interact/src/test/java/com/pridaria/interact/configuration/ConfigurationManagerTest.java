/*
 * Copies the classpath resource interact-config.properties into a temporary folder, points
 * interact.config.file at the copy, and checks the beans ConfigurationManager builds from it.
 * setUp must copy the file and set the property before initialize(). Each test edits the copy as
 * plain text and calls initialize() again to reload it. ConfigurationSettingsHolder.refresh()
 * reports the areas changed since its previous call, so a test calls it once first to set a
 * baseline.
 */
package com.pridaria.interact.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pridaria.interact.configuration.bean.CacheConfigurationBean;
import com.pridaria.interact.configuration.bean.ProfileDataServiceBean;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean.SetAudienceMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a settings file with two audience levels and two caches through ConfigurationManager, as
 * the runtime does at boot and on every refresh.
 */
public class ConfigurationManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File settings;

	@Before
	public void setUp() throws Exception {
		settings = folder.newFile("interact-config.properties");
		try (InputStream in = getClass().getResourceAsStream("interact-config.properties")) {
			Files.copy(in, settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("interact.config.file", settings.getPath());
		ConfigurationManager.initialize();
	}

	@After
	public void tearDown() throws Exception {
		// Undoes setUp so that neither the manager nor the JVM-wide system property carries over
		// into other test classes.
		ConfigurationManager.shutdown();
		System.clearProperty("interact.config.file");
	}

	private void edit(String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		// edit fails at once when the text to replace is absent; String.replace would otherwise
		// change nothing, and the test would go on to check an unedited file.
		assertTrue(from, text.contains(from));
		Files.write(settings.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsAudienceLevelsAndCachesIntoBeans() {
		ConfigurationManager cm = ConfigurationManager.getInstance();

		assertEquals(Arrays.asList("Customer", "Household"), cm.getProfileBean().getAudienceLevels());
		// The level is listed as "Customer" but looked up here as "customer", so the lookup is
		// expected to ignore case.
		ProfileForAudienceBean customer = cm.getProfileForAudienceBean("customer");
		assertEquals("prod.UACI_Profile", customer.getProfileTable());
		assertEquals("other.UACI_CHStaging", customer.getContactHistoryTable());
		assertNull(customer.getOfferSuppressionTable());
		assertEquals(SetAudienceMode.PARAMETER_PRIORITY, customer.getSetAudienceMode());
		ProfileDataServiceBean database = customer.getDataSources().get(0);
		assertEquals("Database", database.getName());
		assertTrue(database.isEnabled());
		assertEquals(100, database.getPriority());
		assertEquals("50", database.getParameters().get("fetchSize"));
		assertEquals("select OfferCode1 from GoldOffers", customer.getOfferByRawSQLBean().getSQLTemplateMap().get("goldOffers"));
		ProfileForAudienceBean household = cm.getProfileForAudienceBean("Household");
		assertEquals("hh.UACI_HHProfile", household.getProfileTable());
		assertEquals(SetAudienceMode.PROFILE_PRIORITY, household.getSetAudienceMode());

		assertEquals(Arrays.asList("InteractCache", "PatternStateCache"), cm.getCacheManagementBean().getCacheNames());
		CacheConfigurationBean sessions = cm.getCacheConfigurationBean("InteractCache");
		assertEquals("EHCache", sessions.getMgrName());
		assertEquals(100000, sessions.getMaxElements());
		assertEquals(300, sessions.getTimeoutInSecs());
		assertNull(cm.getCacheConfigurationBean("InteractLockCache"));
		assertEquals("Local", cm.getCacheManagerBean("EHCache").getParameterMap().get("cacheType"));
	}

	@Test
	public void refreshReportsOnlyTheChangedProfileArea() throws Exception {
		// This first refresh sets the baseline, so the next one reports only the priority edit: a
		// change under the Customer level's Database service maps to
		// PROFILE_CUSTOMER_DATASERVICES.
		ConfigurationSettingsHolder.refresh();

		edit("Database|priority = 100", "Database|priority = 150");
		ConfigurationManager.initialize();
		assertEquals(EnumSet.of(ConfigChangeArea.PROFILE_CUSTOMER_DATASERVICES), ConfigurationSettingsHolder.refresh());

		edit("Offers By Raw SQL|cacheSize = 10", "Offers By Raw SQL|cacheSize = 20");
		edit("profile|enableProfileLookup = true", "profile|enableProfileLookup = false");
		ConfigurationManager.initialize();
		// Two edits in one reload, one to the raw-SQL offer settings and one to the profile-wide
		// lookup switch, are reported as the single area PROFILE_ALL_LEVEL_CONFIG.
		assertEquals(EnumSet.of(ConfigChangeArea.PROFILE_ALL_LEVEL_CONFIG), ConfigurationSettingsHolder.refresh());
	}

	@Test
	public void refreshReportsChangesWhenNoLog4jConfigIsSet() throws Exception {
		// Removes the whole log4jConfig line, newline included, so the file has no such key at
		// all; the later refresh must still report the data-service change.
		edit("general|log4jConfig = conf/interact_log4j2.xml\n", "");
		ConfigurationManager.initialize();
		ConfigurationSettingsHolder.refresh();

		edit("Database|priority = 100", "Database|priority = 150");
		ConfigurationManager.initialize();
		assertEquals(EnumSet.of(ConfigChangeArea.PROFILE_CUSTOMER_DATASERVICES), ConfigurationSettingsHolder.refresh());
	}

	@Test
	public void aDatetimeEventParameterWithoutFormatKeepsTheAfternoonHour() throws Exception {
		String gateway = "activityOrchestrator|gateways|Web|";
		String parameter = gateway + "eventMappings|clicked|parameterMappings|when|";
		String lines = "\n" + gateway + "className = com.pridaria.interact.api.activityorchestrator.InteractGateway\n"
				+ gateway + "eventMappings|clicked|messageEventID = clicked\n"
				+ gateway + "eventMappings|clicked|interactEventName = AcceptOffer\n"
				+ parameter + "messageField = when\n" + parameter + "interactField = ClickTime\n" + parameter + "type = datetime\n";
		// Appends a gateway whose event parameter is typed datetime but given no format, so
		// getDtFormat has to return a default pattern.
		Files.write(settings.toPath(), lines.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		ConfigurationManager.initialize();

		String format = ConfigurationManager.getInstance().getActivityOrchestratorBean().getGatewayConfig("Web")
				.getEventMapping("clicked").getRight().get("when").getDtFormat();
		Date afternoon = new GregorianCalendar(2020, Calendar.JANUARY, 31, 14, 5, 9).getTime();
		// Formatting an hour of 14 checks that the default pattern uses a 24-hour field; a 12-hour
		// field would print 02 here.
		assertEquals("01/31/2020 14:05:09", new SimpleDateFormat(format).format(afternoon));
	}

	@Test
	public void badSettingsFailWithTheirPathsAndKeepTheLastGoodBeans() throws Exception {
		ConfigurationManager before = ConfigurationManager.getInstance();
		// Two bad settings at once check that the error names each failing path, not only the
		// first one found.
		edit("profile|enableProfileLookup = true\n", "");
		edit("monitoring|port = 9998", "monitoring|port = 80");
		try {
			ConfigurationManager.initialize();
			fail("bad settings were accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("profile|enableProfileLookup"));
			assertTrue(e.getMessage(), e.getMessage().contains("monitoring|port"));
		}
		// assertSame shows the failed initialize kept the previous singleton, whose lookup flag
		// still reads true although the file no longer has that key.
		assertSame(before, ConfigurationManager.getInstance());
		assertTrue(ConfigurationManager.getInstance().getProfileBean().getEnableProfileLookup());
	}
}
