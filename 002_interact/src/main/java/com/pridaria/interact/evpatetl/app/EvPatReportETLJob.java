/*
 * Runs one ETL pass that moves event pattern data from a single runtime server to the target
 * database, as a Callable submitted to the engine's thread pool. call() opens both data sources,
 * builds the event pattern model from the runtime side, truncates the target ETL tables, writes
 * the pattern details tagged with the runtime server's name, then feeds pattern states through a
 * state processor and waits for it. SQL, DAO and system errors after setup roll back the target
 * connection, any other exception is rethrown, and Cleanup runs in the finally block whenever
 * dataSources was created.
 */
package com.pridaria.interact.evpatetl.app;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.evpatetl.app.conf.EvPatETLEngineConf;
import com.pridaria.interact.evpatetl.dao.jdbc.ConnectionData;
import com.pridaria.interact.evpatetl.dao.jdbc.EvPatDAOFactory;
import com.pridaria.interact.evpatetl.dao.jdbc.EvPatETLJobDataSources;
import com.pridaria.interact.evpatetl.datamodel.EntityRegistryETL;
import com.pridaria.interact.evpatetl.exception.MigrationDAOException;
import com.pridaria.interact.evpatetl.loader.EvPatETLPatStateProcessor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * The class implements the operations for one single runtime server of the event pattern report ETL task.
 *
 */
public class EvPatReportETLJob implements Callable<Void> {

    protected final Logger logger = Logger.getLogger(this.getClass());

    private final EvPatETLEngineConf conf;
    private final ConnectionData runtimeConnData;
    private final ConnectionData targetConnData;
    private final IEvPatETLTaskProgress taskProgress;
    private EvPatETLJobDataSources dataSources = null;

    /**
     * 
     * @param conf - Event Pattern Report ETL config object
     * @param runtimeConnData - One single Runtime Server Connection Data
     */
    public EvPatReportETLJob(EvPatETLEngineConf conf, ConnectionData runtimeConnData, ConnectionData targetConnData, 
                    IEvPatETLTaskProgress taskProgress) {
        this.conf = conf;
        this.runtimeConnData = runtimeConnData;
        this.targetConnData = targetConnData;
        this.taskProgress = taskProgress;
    }


    /**
     * Builds the data sources only while dataSources is null, so a second call on the same job
     * reuses them; target auto-commit is turned off so the rollbacks in call() can undo partial
     * writes.
     */
    private void intializeDataSources() throws MigrationDAOException, SQLException {
               logger.debug("In EvPatReportETLJob::initializing datasources");
        if (dataSources == null) {
            dataSources = new EvPatETLJobDataSources(runtimeConnData, targetConnData);
            dataSources.Initialize();
            // target writes are not auto-committed; on errors they are rolled back
            dataSources.getTargetDS().setAutoCommit(false);

            // The runtime server is only read from, at read-committed isolation.
            dataSources.getRuntimeDS().setReadOnly(true);
            dataSources.getRuntimeDS().setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }
    }

    // This method actually performs the ETL job    
    @Override
    public Void call() throws Exception {
        logger.debug("In EvPatReportETLJob call()....");
        long begintime = System.currentTimeMillis();
        try {
            try {
                intializeDataSources();
            } catch (SQLException e) {
                logger.error("Error while intializing data sources", e);
                // Returning null completes the Future normally, so the engine's execute() counts
                // this failed run as a success; only thrown exceptions mark it failed.
                return null;
            } catch (MigrationDAOException e) {
                logger.error("Error while intializing data sources", e);
                return null;
            }

            // Build the event pattern model for the interactive channels before writing report data.
            try {
                EntityRegistryETL.instance.initialize();
                // If the model cannot be built, the job stops before the target tables are
                // touched.
                EvPatDAOFactory.getDeploymentDao().buildEventPatternModelForIC(dataSources.getRuntimeDS(), conf.getETLJobsettings());
            } catch (MigrationDAOException e) {
                logger.error("Error while processing deployment blobs ", e);
                return null;
            }
            
            // A failed truncate is only logged; the job still goes on to write into the existing
            // tables.
            try {
                EvPatDAOFactory.getEvPatTablesDao().truncateETLTables(dataSources.getTargetDS(), dataSources.getTargetConnData().getDbType());
            } catch (MigrationDAOException e) {
                logger.error("Error while dropping tables: ", e);
            }
            
            // Writes the event pattern details of this runtime server to the target
            EvPatDAOFactory.getEvPatDao().writeAllEventPatternDetails(dataSources.getTargetDS(), runtimeConnData.getName());

            // Processes the event pattern states
            EvPatETLPatStateProcessor patStateProcessor =  new EvPatETLPatStateProcessor(conf.getETLJobsettings(), dataSources);
            patStateProcessor.Initialize();
            EvPatDAOFactory.getEvPatStateDao().processEventPatternStates(dataSources.getRuntimeDS(), conf.getETLJobsettings(), patStateProcessor);
            // Blocks until the processor is done, so the Cleanup in finally does not close
            // dataSources while states may still be in process.
            patStateProcessor.waitTillEvPatStatesAreProcessed();
        } catch (SQLException e) {
            logger.error("Error while writing event pattern data: ", e);
            // The target connection is checked for null before the rollback, as it may never have
            // been opened.
            if (dataSources.getTargetDS() != null) {
                dataSources.getTargetDS().rollback();
            }
        } catch (MigrationDAOException e) {
            logger.error("Error while writing event pattern data: ", e);
            if (dataSources.getTargetDS() != null) {
                dataSources.getTargetDS().rollback();
            }
        } catch (SystemException e) {
            logger.error("Error while writing event pattern data: ", e);
            if (dataSources.getTargetDS() != null) {
                dataSources.getTargetDS().rollback();
            }
        } catch (Exception e) {
            logger.error("Error while writing event pattern data: ", e);
            // Rethrown so the engine's Future.get() raises ExecutionException and the run is
            // counted as failed.
            throw (e);
        } finally {
            // Early returns inside the outer try still pass through this block, so setup failures
            // also release whatever was opened.
            if (dataSources != null) {
                dataSources.Cleanup();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("ETL job completed in :" +(System.currentTimeMillis() - begintime) + " miliseconds.");
        }
        return null;
    }
}
