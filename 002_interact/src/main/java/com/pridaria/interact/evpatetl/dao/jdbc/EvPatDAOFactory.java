/*
 * Hands out the four ETL DAOs, creating a new instance on every call, with nothing cached or
 * shared between calls.
 */
package com.pridaria.interact.evpatetl.dao.jdbc;

public class EvPatDAOFactory {
	public static EvPatDetailsDAOJDBC getEvPatDao() {
		return new EvPatDetailsDAOJDBC();
	}
	
	public static EvPatStateDAOJDBC getEvPatStateDao() {
		return new EvPatStateDAOJDBC();
	}
	
	public static DeploymentDAOJDBC getDeploymentDao() {
		return new DeploymentDAOJDBC();
	}
	
	public static EvPatETLTablesDAOJDBC getEvPatTablesDao() {
		return new EvPatETLTablesDAOJDBC();
	}
	
	
}
