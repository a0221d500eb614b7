package com.pridaria.interact.configuration.bean;

/**
 * Base configuration bean for a Database Connection.
 */
public abstract class BaseDBConnectionBean {

	private String dbType;

	/**
	 * Package-private, so only beans in this package can define new connection kinds.
	 */
	BaseDBConnectionBean(String dbType) {
		this.dbType = dbType;
	}

	public String getDbType() {
		return dbType;
	}
}
