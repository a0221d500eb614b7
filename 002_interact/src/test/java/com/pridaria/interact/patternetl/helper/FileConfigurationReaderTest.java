/*
 * Writes a small properties file to a temporary folder, points the conf system property at it, and
 * lets the pattern ETL's ConfigurationManager read it through FileConfigurationReader. The first
 * test checks that port, flags, queue and pool sizes, data source names and types, the decoded
 * password and the audience-level table map come through. It also checks that the raw properties
 * stay readable. The other two check that a file without communicationPort is refused, both by the
 * reader alone and through refresh.
 */
package com.pridaria.interact.patternetl.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes.SUPPORTED_DB_TYPES;
import com.pridaria.interact.patternetl.app.conf.ConfigurationManager;
import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.patternetl.exception.InvalidConfigException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File mode of the pattern state ETL: ConfigurationManager loads this reader by name and makes its
 * configuration and properties current.
 */
public class FileConfigurationReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty("com.ibm.interact.evpatetl.conf");
	}

	private void useFile(String content) throws Exception {
		// newFile without a name gives each call a fresh file, and tearDown clears the property so
		// no later test reads it.
		File confFile = folder.newFile();
		Files.write(confFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
		System.setProperty("com.ibm.interact.evpatetl.conf", confFile.getPath());
	}

	@Test
	public void refreshReadsTheConfigurationFile() throws Exception {
		useFile("communicationPort = 9094\nrunOnceADay = yes\nqueueLength = 1000\nconnectionpoolSize = 3\n"
				+ "target.ds.serverurl = jdbc:mariadb://localhost:3306/interact\ntarget.ds.user = etl\n"
				+ "target.ds.password = c2VjcmV0\ntarget.ds.databaseType = oracle\n"
				+ "runtime.ds.name = rt\nruntime.ds.password = bad*\naudlevel.evpatstate.Customer = UACI_PatState\n");
		IConfiguration conf = ConfigurationManager.refreshConfiguration();

		assertEquals(9094, conf.getCommPort());
		assertEquals(true, conf.runOnceADay());
		assertEquals(1000, conf.getJobConfiguration().getProcessingQueueLength());
		assertEquals(3, conf.getRTDSConnectionPoolSize());
		assertEquals("TargetDS", conf.getTargetConnectionData().getName());
		// No target.ds.name is given, so the name TargetDS is a default; the password is stored
		// Base64-encoded and comes back decoded.
		assertEquals("secret", conf.getTargetConnectionData().getPassword());
		// databaseType is set only for the target, in lower case, yet the runtime data source
		// reports ORACLE, so the type is shared between both sources and matched without regard to
		// case.
		assertEquals(SUPPORTED_DB_TYPES.ORACLE, conf.getRuntimeConnectionData().getDbType());
		// a password that does not decrypt is left out
		assertEquals("rt", conf.getRuntimeConnectionData().getName());
		assertNull(conf.getRuntimeConnectionData().getPassword());
		Map.Entry<String, String> audLevel = conf.getAudLevelToPatStateTableIterator().next();
		assertEquals("Customer=UACI_PatState", audLevel.getKey() + "=" + audLevel.getValue());
		assertEquals("etl", ConfigurationManager.getProperties().getProperty("target.ds.user"));
	}

	@Test(expected = InvalidConfigException.class)
	public void missingPortIsRejected() throws Exception {
		useFile("target.ds.databaseType = DB2\n");
		new FileConfigurationReader().read();
	}

	@Test(expected = InvalidConfigException.class)
	public void refreshWithAMissingPortIsRejected() throws Exception {
		useFile("target.ds.databaseType = DB2\n");
		ConfigurationManager.refreshConfiguration();
	}
}
