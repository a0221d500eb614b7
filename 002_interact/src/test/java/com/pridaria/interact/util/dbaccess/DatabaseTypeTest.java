package com.pridaria.interact.util.dbaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The data source "type" setting names the database dialect the runtime's SQL is built for.
 */
public class DatabaseTypeTest {

	@Test
	public void dataSourceTypeSettingResolvesIgnoringCase() {
		assertEquals(DatabaseType.MYSQL, DatabaseType.getDatabaseType("MYSQL"));
		assertEquals(DatabaseType.MYSQL, DatabaseType.getDatabaseType("mysql"));
		assertEquals(DatabaseType.SQLServer, DatabaseType.getDatabaseType("sqlserver"));
		// An unsupported name gives null, not an exception, so callers must check for null.
		assertNull(DatabaseType.getDatabaseType("POSTGRES"));
		// Null input also gives null.
		assertNull(DatabaseType.getDatabaseType(null));
	}
}
