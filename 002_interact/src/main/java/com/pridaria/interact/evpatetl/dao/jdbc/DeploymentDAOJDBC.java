/*
 * Reads the latest deployment package of each interaction channel from the database and feeds it
 * into the shared event-pattern model. buildEventPatternModelForIC runs the deployment query and
 * pulls each row's BLOB through getBlobData. It hands the bytes to getDeploymentObject, which
 * unzips and deserializes them, and passes the result to EvPatDataModelBuilder.instance. A row
 * that cannot be read is logged and skipped, while a failure of the query itself ends the run with
 * MigrationDAOException.
 */
package com.pridaria.interact.evpatetl.dao.jdbc;

import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.interact.evpatetl.dao.config.EvPatETLJobSetting;
import com.pridaria.interact.evpatetl.dao.config.EvPatETLQueryConfig;
import com.pridaria.interact.evpatetl.datamodel.EvPatDataModelBuilder;
import com.pridaria.interact.evpatetl.exception.MigrationDAOException;
import com.pridaria.interact.evpatetl.exception.MigrationDataException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

public class DeploymentDAOJDBC extends EvPatDAOJDBC{
	/* Queries the latest deployment data per interaction channel */
	
	protected static final Logger logger = Logger.getLogger(DeploymentDAOJDBC.class);
	/**
	 * The caller owns conn and must keep it open for the whole loop; only the statement and result
	 * set are closed here.
	 */
	public void buildEventPatternModelForIC(final Connection conn, final EvPatETLJobSetting config) throws MigrationDAOException {
		if (logger.isDebugEnabled()){
		        logger.debug("buildEventPatternModelForIC: Querying for Deployment data using sql:" + EvPatETLQueryConfig.sqlToQueryDeploymentBlob);
		}
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			stmt = conn.prepareStatement(EvPatETLQueryConfig.sqlToQueryDeploymentBlob);
			// Only positive sizes reach the driver; the setter blocks other values, but the
			// two-argument constructor stores fetchSize without checking it.
			if (config.getFetchSize()>0){
				stmt.setFetchSize(config.getFetchSize());
			}
			rs = stmt.executeQuery();
			
			// Rows arrive oldest UpdateDate first, so packages enter the model in that order.
			while(rs.next()) {
				DeploymentPackage depPkg = null;
						
				try{
					// A row whose BLOB is null yields a null package here, and that null is still
					// passed on to readDeploymentPackage.
					depPkg = DeploymentDAOJDBC.getDeploymentObject(getBlobData(rs, "DeploymentData"), rs.getLong("ICID"), rs.getLong("DeploymentVersion"), rs.getString("Version"));
				}catch(MigrationDataException e) {
					DataSourceUtil.logException(logger, "Caught exception while deserializing deployment BLOB", e);
					continue;
				}catch(SQLException e){
					DataSourceUtil.logException(logger, "Caught exception while deserializing deployment BLOB", e);
					continue;
				}
				//Create data model using deployment package for ICId.
				EvPatDataModelBuilder.instance.readDeploymentPackage(depPkg);
			}
		}
		catch(SQLException e) {
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + EvPatETLQueryConfig.sqlToQueryDeploymentBlob, e);
			throw new MigrationDAOException("Caught SQL exception in query: " + EvPatETLQueryConfig.sqlToQueryDeploymentBlob, e);
		}
		finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
		}
	}

	/**
	 * Wraps the bytes in a GZIP stream and reads one serialized DeploymentPackage, returning null
	 * when data is null. A class-version mismatch, a bad stream or an unknown class becomes a
	 * MigrationDataException naming icID, which the caller treats as a reason to skip the row.
	 */
	public static DeploymentPackage getDeploymentObject (byte[] data, final long icID, final long srcDeploymentVersion, final String srcProductVersion ) throws MigrationDataException  {
		if (logger.isDebugEnabled()){
		        logger.debug("getDeploymentObject: reading Depolyment blob for iCId: " + icID);
		}
        
        DeploymentPackage dp = null;
        if (data != null) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            GZIPInputStream gz = null;
            ObjectInputStream ois = null;
            try {
                gz = new GZIPInputStream(bais);
                ois = new ObjectInputStream(gz);
                dp = (DeploymentPackage)ois.readObject();
            } catch (final InvalidClassException ice) {
                // A negative source version is reported as version 1: -1 for channel 7 gives
                // "Incompatible deployment version:1 for interaction channel:7".
                if (srcDeploymentVersion < 0) {
                    throw new MigrationDataException("Incompatible deployment version:" + 1 + " for interaction channel:" + icID, ice);
                }
                throw new MigrationDataException("Incompatible deployment version:" + srcDeploymentVersion + " for interaction channel:" + icID, ice);
                
            } catch (final IOException e) {
                throw new MigrationDataException("Bad deployment data for interaction channel:" + icID, e);
            } catch (final ClassNotFoundException e) {
                throw new MigrationDataException("Bad deployment data for interaction channel:" + icID, e);
            }
            finally { 
                // The streams close outermost first; an IOException while closing is dropped so
                // that it cannot replace an exception already thrown from the try block.
                try {
                	if (ois != null) {
                		ois.close();
                	}
                	if(gz != null){
                		gz.close();
                	}
                	if(bais != null) {
                		bais.close();
                	}
                } catch (IOException ie) {
                    //do nothing
                }
            }
        }
        return dp;
	}
}
