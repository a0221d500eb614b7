/*
 * Passes when the configured version table is found in the data source and records comments for
 * either outcome.
 */
package com.pridaria.interact.testclient;

public class VersionTableTest extends BaseValidationTest {

	private String versionTable=null;

	public VersionTableTest() {
		super();
	}

	public String getVersionTable() {
		return versionTable;
	}

	public void setVersionTable(String versionTable) {
		this.versionTable = versionTable;
	}

	@Override
	public void execute() throws Exception {
		Object[] arr = {getVersionTable()};
		// The stored name is used as a message pattern, with the table name as its only argument.
		setName(formatMsg(getName(), arr));
		boolean valid = ValidationHelper.isTableValid(getConfig(), getVersionTable());
		if( valid ) { 
			this.setSuccessfull(true);
			setComments();
			return;
		}
		
		this.setSuccessfull(false);
		
        String tableName = getVersionTable();
        // The failure message gets the schema-qualified name and the JNDI name, for example
        // "app.VERSION" when the schema is set.
        if( getSchema() != null ) tableName = getSchema() + "." + tableName;

		Object[] objArray = {tableName,getJndiName()};
		setComments(objArray);
	}
}
