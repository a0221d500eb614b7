/*
 * Runs the event pattern state query on a connection the caller supplies and passes each row's
 * customer id and raw state bytes to a processor, which handles them from there. A failure on a
 * single row is logged and the loop moves on. A failure while preparing or executing the query is
 * logged and rethrown as MigrationDAOException. The result set and statement are closed here; the
 * connection is not.
 */
package com.pridaria.interact.evpatetl.dao.jdbc;

import com.pridaria.interact.evpatetl.dao.config.EvPatETLJobSetting;
import com.pridaria.interact.evpatetl.dao.config.EvPatETLQueryConfig;
import com.pridaria.interact.evpatetl.exception.MigrationDAOException;
import com.pridaria.interact.evpatetl.loader.IEvPatETLPatStateProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class EvPatStateDAOJDBC extends EvPatDAOJDBC {

	/**
	 * getClass() names the logger after the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger logger = Logger.getLogger(this.getClass());

	

	public void processEventPatternStates(Connection connSourceDB, EvPatETLJobSetting config,
			IEvPatETLPatStateProcessor patStateProcessor) throws MigrationDAOException {

		
		if (logger.isDebugEnabled()) {
			logger.debug("Querying for Deployment data using sql:" + EvPatETLQueryConfig.sqlToQueryDeploymentBlob);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			stmt = connSourceDB.prepareStatement(EvPatETLQueryConfig.sqlToQueryEventPatternStateBlob);
			// Zero or a negative setting leaves the driver's default fetch size in place.
			if (config.getFetchSize() > 0)
				stmt.setFetchSize(config.getFetchSize());
			rs = stmt.executeQuery();

			/*** Read event pattern state data from resultset ****/
			while (rs.next()) {

				try {
					patStateProcessor.scheduleEvPatStateForProcessing(rs.getLong("CustomerID"),
							rs.getBytes("State"));
				} catch (SQLException e) {
					DataSourceUtil.logException(logger, "Caught exception while reading EventPatternstate BLOB", e);
				}
			}

		} catch (SQLException e) {
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: "
					+ EvPatETLQueryConfig.sqlToQueryDeploymentBlob, e);
			throw new MigrationDAOException("Caught SQL exception in query: "
					+ EvPatETLQueryConfig.sqlToQueryDeploymentBlob, e);
		} finally {	
        	DataSourceUtil.closeResultSet(rs);
			
			DataSourceUtil.closeStatement(stmt);
		}
	}

}
