/*
 * Carries what is needed to open one JDBC connection: the driver class, URL, credentials, a label
 * and the database type. Credentials can be replaced after construction, and dbType is set
 * separately, so it is null until setDbType is called.
 */
package com.pridaria.interact.evpatetl.dao.jdbc;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes;

public class ConnectionData {
	private String jdbcDriverClassName;
	private String jdbcURI;
	private String userName;
	private String password;
	private String name;
	private DatabaseTypes.SUPPORTED_DB_TYPES dbType;

	public ConnectionData(String name, String jdbcDriverClassName, String jdbcURI, String userName, String password)
	{
		this.name=name;
		this.jdbcDriverClassName = jdbcDriverClassName;
		this.jdbcURI = jdbcURI;
		this.userName = userName;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}

	public String getJdbcURI() {
		return jdbcURI;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
	
	/**
	 * Replaces both credentials together; only connections opened afterwards use the new values.
	 */
	public void updateUserNamePasswd(String userName, String password){
		this.userName=userName;
		this.password=password;
	}

	public DatabaseTypes.SUPPORTED_DB_TYPES getDbType() {
		return dbType;
	}

	public void setDbType(DatabaseTypes.SUPPORTED_DB_TYPES dbType) {
		this.dbType = dbType;
	}

	/**
	 * The password and name are left out of the text, which is what lets DataSourceUtil put this
	 * object into its error messages.
	 */
	@Override
	public String toString()
	{
		return "ConnectionData: {" +
 			", driver: "  + this.jdbcDriverClassName +
			", uri: "  + this.jdbcURI + 
			", user: "  + this.userName +
			", dbType: " + this.dbType + 
			"}" ;
	}
}
