/*
 * Builds by hand the Customer table mapping: base table customerprofile, with dimension table
 * accounts joined on CustomerID. It then asks CachedRuntimeDBAccess for column values out of a
 * session, with a null data source config. Each requested column comes back as a list with one
 * entry per joined row. The first test gives a session holding one plain value and no loaded
 * tables. The second builds the session a profile load with two account rows would produce.
 */
package com.pridaria.interact.flowchart.dataaccess;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.JoinInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.session.ISessionDataRootNode;
import com.pridaria.interact.session.InteractSessionData;
import com.pridaria.interact.session.SessionDataUtils;
import com.pridaria.interact.session.profiledataservice.DatabaseProfileDataService;
import com.pridaria.interact.session.profiledataservice.ProfileDataServiceContainer;
import com.pridaria.interact.treatment.optimization.IAudienceID;

/**
 * Column values read from a visitor's session, as a Snapshot box asks for them, over the sample's profile table
 * (UACI_CustomerProfile) with a dimension table Accounts joined to it on CustomerID.
 */
public class CachedRuntimeDBAccessTest {

	private CachedRuntimeDBAccess access;
	private BaseTableInfo profile;
	private DimensionTableInfo accounts;
	private IAudienceID customer1;

	@Before
	public void setUp() {
		// ColumnInfo takes the logical name first and the physical name second; the columns helper
		// keys the map by the lower-case logical name, the same form the requested column names
		// use.
		profile = new BaseTableInfo("customerprofile", "UACI_CustomerProfile", null,
				columns(new ColumnInfo("customerid", "CustomerID", 2, 1), new ColumnInfo("tier", "Tier", 1, 2), new ColumnInfo("age", "Age", 2, 3)), "A0");
		accounts = new DimensionTableInfo("accounts", "Accounts", null,
				columns(new ColumnInfo("customerid", "CustomerID", 2, 1), new ColumnInfo("balance", "Balance", 2, 2)), "A1");
		// As a flowchart's TableRelation gives it: dimension field to base field, join type 1 (default).
		Map<String, String> on = new LinkedHashMap<String, String>();
		on.put("CustomerID", "CustomerID");
		// The same join is registered on both sides: the dimension names its parent, and the base
		// table names its dimension, each keyed by the other's logical name.
		accounts.addParentTableMap("customerprofile", new JoinInfo("customerprofile", 1, on));
		profile.addDimensionJoinTableMap("accounts", new JoinInfo("accounts", 1, on));
		TableMappingInfo mapping = new TableMappingInfo("Customer");
		mapping.addTableInfo(profile);
		mapping.addTableInfo(accounts);
		access = CachedRuntimeDBAccess.createCachedRuntimeDBAccess(mapping, (DataSourceConfig) null);
		// The visitor's id is the numeric CustomerID 1.0, the same value used as the account rows'
		// join key.
		customer1 = AudienceIdV2.create("Customer", new NameValuePairImpl("CustomerID", NameValuePair.DATA_TYPE_NUMERIC, 1.0));
	}

	@Test
	public void keepsTheProfileValuesWhenTheSessionHoldsNoJoinedTable() throws Exception {
		// A visitor missing from the profile table: the session holds only what the visitor passed at its start.
		InteractSessionData session = new InteractSessionData();
		session.setValue("Tier", "Gold");

		Map<String, List<Object>> values = access.getColumnValues(new HashSet<String>(Arrays.asList("tier", "accounts.balance")),
				customer1, session, null, true);

		// Tier comes back as one value even though accounts.balance was also asked for and the
		// session has no accounts table to join.
		assertEquals(Arrays.asList("Gold"), values.get("tier"));
	}

	@Test
	public void joinsAccountsToAProfileColumnWithoutValue() throws Exception {
		// A mapped column the profile table lacks is left out of the profile load: here Age, then Tier.
		Map<String, List<Object>> values = access.getColumnValues(new HashSet<String>(Arrays.asList("tier", "age", "accounts.balance")),
				customer1, sessionWithTwoAccounts("tier", "Gold"), null, true);

		// Two account rows give two result rows, so each profile value repeats once per row: Gold
		// twice, and Age, absent from the profile row, as two nulls.
		assertEquals(Arrays.asList("Gold", "Gold"), values.get("tier"));
		assertEquals(Arrays.asList(null, null), values.get("age"));
		assertEquals(Arrays.asList(100.0, 250.0), values.get("accounts.balance"));

		values = access.getColumnValues(new HashSet<String>(Arrays.asList("tier", "age", "accounts.balance")),
				customer1, sessionWithTwoAccounts("age", 41.0), null, true);

		// With Age present and Tier absent the roles swap, so the rule does not depend on which
		// column the profile row holds.
		assertEquals(Arrays.asList(null, null), values.get("tier"));
		assertEquals(Arrays.asList(41.0, 41.0), values.get("age"));
		assertEquals(Arrays.asList(100.0, 250.0), values.get("accounts.balance"));
	}

	/** The session of customer 1 as a profile load builds it: the profile row with one more column, and two accounts. */
	private InteractSessionData sessionWithTwoAccounts(String column, Object value) {
		BaseTableContents profileRow = new BaseTableContents();
		profileRow.setTableInfo(profile);
		profileRow.setPreLoaded(true);
		profileRow.addRowData("customerid", 1.0);
		profileRow.addRowData(column, value);
		DimensionTableContents accountRows = new DimensionTableContents();
		accountRows.setTableInfo(accounts);
		accountRows.setPreLoaded(true);
		// Both account rows go in under one join key, CustomerID 1.0. The test expects two
		// balances back, so a second setRowData with the same key adds a row rather than replacing
		// the first.
		JoinKey customer = new JoinKey();
		customer.addKeyComponent(1.0);
		for (double balance : new double[] { 100.0, 250.0 }) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("customerid", 1.0);
			row.put("balance", balance);
			accountRows.setRowData(customer, row);
		}
		profileRow.setDimensionTableContents("accounts", accountRows);
		ISessionDataRootNode loaded = SessionDataUtils.createRootNode("customerprofile");
		// Turns the profile row and its joined accounts into a session data tree under a root node
		// named after the base table's logical name.
		DatabaseProfileDataService.createSessionData("", customer1, loaded, profileRow);
		InteractSessionData session = new InteractSessionData();
		// The tree is added as coming from a data service named Database with priority 100;
		// setProfileTableName then tells the session which node holds the profile table.
		session.addDataFromDataSource(new ProfileDataServiceContainer("Database", 100), loaded);
		session.setProfileTableName("customerprofile");
		return session;
	}

	private static Map<String, ColumnInfo> columns(ColumnInfo... columns) {
		Map<String, ColumnInfo> columnInfoMap = new LinkedHashMap<String, ColumnInfo>();
		for (ColumnInfo column : columns) {
			columnInfoMap.put(column.getLogicalColumnName(), column);
		}
		return columnInfoMap;
	}
}
