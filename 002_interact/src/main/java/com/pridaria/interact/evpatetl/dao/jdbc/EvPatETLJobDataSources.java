/*
 * Owns the two JDBC connections of one ETL job, one to the runtime database and one to the target.
 * Initialize opens whichever is not yet open, target first. Cleanup closes both and clears the
 * fields, so the pair can be opened again.
 */
package com.pridaria.interact.evpatetl.dao.jdbc;

import com.pridaria.interact.evpatetl.exception.MigrationDAOException;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class EvPatETLJobDataSources {
	private static final Logger logger = Logger.getLogger(EvPatETLJobDataSources.class);

	/* connections are opened and closed by this class, not injected */
	
	private Connection targetDS = null;
	private Connection runtimeDS = null;
	
	private final ConnectionData runtimeConnData;
	private final ConnectionData targetConnData;
	
	public ConnectionData getRuntimeConnData() {
		return runtimeConnData;
	}

	public ConnectionData getTargetConnData() {
		return targetConnData;
	}
			
    public EvPatETLJobDataSources(ConnectionData runtimeConnData, ConnectionData targetConnData) {
		this.runtimeConnData = runtimeConnData;
		this.targetConnData = targetConnData;
	}

    /**
     * A second call opens nothing new. If the runtime connection fails to open, the target
     * connection stays open until Cleanup.
     */
    public void Initialize() throws MigrationDAOException{
		logger.debug("EvPatETLDataSources Initialize() ");
    
		if (targetDS == null) {
			logger.info("Opening Target DS connection ");
			targetDS = DataSourceUtil.getConnection(targetConnData);
		}
    	
		if (runtimeDS == null) {
			logger.info("Opening Runtime DS connection ");
			runtimeDS = DataSourceUtil.getConnection(runtimeConnData);
    	}
    }

    /**
     * Close errors are only logged, so both fields are cleared even when closing fails.
     */
    public void Cleanup() {
		logger.debug("Cleanup closing all connections" );
    	if (targetDS != null) {
    		DataSourceUtil.closeConnection(targetDS);
    		targetDS = null;
    	}
    	
    	if (runtimeDS != null) {
    		DataSourceUtil.closeConnection(runtimeDS);
    		runtimeDS = null;
    	}
    	
    }
    
	/**
	 * Returns null before Initialize and after Cleanup.
	 */
	public Connection getTargetDS() {
		return targetDS;
	}

	public Connection getRuntimeDS() {
		return runtimeDS;
	}

}
