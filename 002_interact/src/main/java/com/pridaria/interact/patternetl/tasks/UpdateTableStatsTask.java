package com.pridaria.interact.patternetl.tasks;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Task which updates the table statistics of the registered runtime (source) and target tables.
 */
public class UpdateTableStatsTask extends CallableContext implements Callable<Void> {
    protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());

    /**
     * List of runtime tables to be updated for statistics
     */
    private List<String> runTimeTables = null;

    /**
     * List of target tables to be updated for statistics
     */
    private List<String> targetTables = null;

    public UpdateTableStatsTask(IJobExecutionContext jobExecutionContext) {
        super(jobExecutionContext);
    }

    /**
     * This method adds a new RT table name for the statistic updates
     *
     * @param tableName
     */
    public void addRTTable(String tableName) {
        if (runTimeTables == null) {
            runTimeTables = new LinkedList<String>();
        }
        runTimeTables.add(tableName);
    }

    /**
     * This method adds a new target table name for the statistic updates
     *
     * @param tableName
     */
    public void addTargetTable(String tableName) {
        if (targetTables == null) {
            targetTables = new LinkedList<String>();
        }
        targetTables.add(tableName);
    }

    @Override
    public Void call() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Started Task: " + this.getClass().getName());
        }
        // Checked before any work so a stopped job does no statistics updates.
        jobExecutionContext.getJob().canContinue();

        updateAllStats();
        return null;
    }

    /**
     * This method returns the update statistics SQL for the given parameters
     *
     * @param dbType
     * @param fulltableName table name qualified with the schema
     * @param tableName
     * @param schema
     * @return the SQL, or null for an unsupported database type
     */
    public static String getUpdateStaticsSql(DatabaseTypes.SUPPORTED_DB_TYPES dbType, String fulltableName, String tableName, String schema) {
        // Oracle takes the schema and bare table name as separate string arguments, so the
        // schema-qualified name is not used here; other types take the qualified name.
        if (dbType == DatabaseTypes.SUPPORTED_DB_TYPES.ORACLE) {
            return "{CALL DBMS_STATS.GATHER_TABLE_STATS('" + schema + "' , '" + tableName + "')}";
        }

        else if (dbType == DatabaseTypes.SUPPORTED_DB_TYPES.DB2) {
            return "CALL SYSPROC.ADMIN_CMD('RUNSTATS ON TABLE " + fulltableName + " ON ALL COLUMNS  AND DETAILED INDEXES ALL')";
        }

        else if (dbType == DatabaseTypes.SUPPORTED_DB_TYPES.SQLSERVER) {
            return "update statistics " + fulltableName;
        }

        // Any other database type yields null, and updateStatistics then skips the table instead
        // of running an empty statement.
        return null;
    }

    /**
     * This method updates the statistics for given lists of RT and target tables.
     * Runtime and target tables are updated in separate transactions.
     *
     * @throws MigrationDAOException
     */
    protected void updateAllStats() throws MigrationDAOException {
        // A list is only created by the first add call, so null means nothing was registered and
        // no connection is opened.
        if (runTimeTables != null && runTimeTables.isEmpty() == false) {
            updateStatistics(runTimeTables, true);
        }
        if (targetTables != null && targetTables.isEmpty() == false) {
            updateStatistics(targetTables, false);
        }
    }

    /**
     * This method updates the statistics for a given list of tables. It updates the statistics
     * for all the tables using single transaction.
     *
     * @param tableNames
     * @throws MigrationDAOException
     */
    private void updateStatistics(List<String> tableNames, boolean isRuntime) throws MigrationDAOException {
        // All statements for one side are built before a connection is taken, so a list where
        // every type is unsupported still opens a connection and commits nothing.
        List<String> updateStatsSql = new LinkedList<String>();

        DatabaseTypes.SUPPORTED_DB_TYPES dbType;
        String schemaName;
        if (isRuntime) {
            // Runtime and target can be different database types and schemas, so both are read
            // from the side being updated.
            dbType = jobExecutionContext.getConfiguration().getRuntimeConnectionData().getDbType();
            schemaName = jobExecutionContext.getConfiguration().getRTDSSchema();
        } else {
            dbType = jobExecutionContext.getConfiguration().getTargetConnectionData().getDbType();
            schemaName = jobExecutionContext.getConfiguration().getTargetDSSchema();
        }

        for (String tblName : tableNames) {
            String fullTableName;
            if (isRuntime) {
                fullTableName = GeneralUtil.getRTTableNameWithSchema(tblName, jobExecutionContext.getConfiguration());
            } else {
                fullTableName = GeneralUtil.getTargetTableNameWithSchema(tblName, jobExecutionContext.getConfiguration());
            }

            String updateSql = getUpdateStaticsSql(dbType, fullTableName, tblName, schemaName);
            if (updateSql != null && !updateSql.isEmpty()) {
                updateStatsSql.add(updateSql);
            }
        }

        Connection con = null;
        try {
            if (isRuntime) {
                con = jobExecutionContext.getConManager().getRTConnection();
            } else {
                con = jobExecutionContext.getConManager().getTargetConnection();
            }

            long start = System.currentTimeMillis();

            // One statement runs every table in order, and a single commit follows; the first
            // failing table stops the rest of that side.
            Statement idxStmt = con.createStatement();
            for (String sql : updateStatsSql) {
                idxStmt.execute(sql);
            }
            con.commit();

            if (logger.isDebugEnabled()) {
                logger.debug("Took [" + (System.currentTimeMillis() - start) + "] ms to update table stats for " + updateStatsSql);
            }
        } catch (SQLException e) {
            DataSourceUtil.rollback(con);
            DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + updateStatsSql, e);
            // Ignore Exception and continue
        } catch (Throwable t) {
            // Any other error, including a failed connection, is logged only at debug level.
            logger.debug("Error in updating table stats: " + updateStatsSql, t);
            // Ignore Exception and continue
        } finally {
            // The statement is not closed separately; it is left to the connection close.
            DataSourceUtil.closeConnection(con);
        }
    }
}
