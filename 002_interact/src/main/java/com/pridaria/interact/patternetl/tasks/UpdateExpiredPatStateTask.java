/*
 * Marks expired pattern states as reset (State=-1) for one audience level and one ICId, working in
 * rounds until no full round remains. call() returns at once if the pattern state table is empty;
 * otherwise it repeats resetPatterns. Each round selects at most MAX_RESET_PATTERNTSTAES ids whose
 * EndTime is positive and already past and whose State is not -1. It then updates those ids in
 * committed batches on a new target connection and passes them to the pattern tracker when one
 * exists. Reset rows fail the State != -1 filter afterwards, so each later round sees only rows
 * not yet reset.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs as a Callable whose only effect is the database update, and its result is always null;
 * jobExecutionContext is the context handed to CallableContext by the constructor.
 */
public class UpdateExpiredPatStateTask extends CallableContext implements Callable<Void>{

    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    private final String audienceLevel;
    private final long ICId;
    /**
     * Read once from the job configuration, this is both the row cap of each select and the
     * threshold that decides whether call() runs another round.
     */
    private final int MAX_RESET_PATTERNTSTAES;

    public UpdateExpiredPatStateTask(String audienceLevel, long ICId, IJobExecutionContext jobExecutionContext) {
        super(jobExecutionContext);
        this.audienceLevel = audienceLevel;
        this.ICId = ICId;
        this.MAX_RESET_PATTERNTSTAES = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxPatternStatesToUpdate();
    }

    @Override
    public Void call() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Started Task: " + this.getClass().getName());
        }

        jobExecutionContext.getJob().canContinue();

        // An empty table means no round is needed, so no query is issued.
        if(jobExecutionContext.getEntityReg().isPatternStateTableEmpty()){
            if(logger.isDebugEnabled()){
                logger.debug("ETL Pattern state table empty. Not much to do.");
            }
            return null;
        }
        
        int markedPatterns = 0;
        // A full round may leave more expired rows behind, so another round follows; for a cap of
        // 1000, rounds returning 1000 then 1000 then 250 stop after the third.
        do {
            markedPatterns = resetPatterns();
        } while (markedPatterns >= MAX_RESET_PATTERNTSTAES);

        return null;
    }
    
    
    private String getSqlToGetExpiredPatStates(){
        String dbType = GeneralUtil.getDBTypeAsString(this.jobExecutionContext.getConfiguration().getTargetConnectionData().getDbType());
        
        String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", this.jobExecutionContext.getConfiguration());
        String patInfoTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", this.jobExecutionContext.getConfiguration());
        
        // EndTime is compared numerically with this value, so only rows whose EndTime is below the
        // current formatted timestamp qualify; EndTime 0 is excluded by the previous condition.
        long now = DateUtil.formatTimestamp(new Date());
        
        // The audience level is bound as the statement's first parameter
        StringBuffer buf = new StringBuffer()
            .append("SELECT PatternStateInstanceId FROM (")
            .append("SELECT ")
            .append(GeneralUtil.limitQueryClauseSqlServer(dbType))
            .append(" PatternStateInstanceId FROM ")
            .append(patStateTableName)
            .append(" , ")
            .append(patInfoTableName)
            .append(" WHERE PatternId=PatternEventId ")
            .append(" AND AudienceLevel=?")
            .append(" AND ICId=")
            .append(this.ICId)
            .append(" AND State != -1")
            .append(" AND EndTime > 0")
            .append(" AND EndTime <  ")
            .append(now)
            .append(" ) RHS ")
            .append(GeneralUtil.limitQueryClauseOracle(dbType, "WHERE"))
            .append(GeneralUtil.limitQueryClauseDB2(dbType) + GeneralUtil.limitQueryClauseMySQL(dbType));

        // String.format fills any format specifier produced by the dialect-specific limit clauses
        // with the row cap, so any other literal % in the text, such as in a table name, would be
        // read as a specifier.
        return String.format(buf.toString(), MAX_RESET_PATTERNTSTAES);
    }
    
    
    /**
     * One parameter, the instance id, lets a single prepared statement be reused for every id in a
     * batch.
     */
    private String getSqlToReSetExpiredPatternState(){
        String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", this.jobExecutionContext.getConfiguration());
        
        return new StringBuffer()
        .append("UPDATE ")
        .append(patStateTableName)
        .append(" SET State=-1 WHERE PatternStateInstanceId=?").toString();
    }
    
    
    /**
     * Queries for pattern instances with EndTime filled in the past and returns their ids
     * @return list of instance ids
     * @throws MigrationDAOException
     */
    private List<Long> getPatStateInstancesToReset() throws MigrationDAOException{
        List<Long> patInstances = new LinkedList<Long>();
        String sqlToGetResetPatterns = getSqlToGetExpiredPatStates();

        if (logger.isDebugEnabled()) {
            logger.debug("Qurying pattern states using sql:" + sqlToGetResetPatterns);
        }
        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = jobExecutionContext.getConManager().getTargetConnection();
            // The select only reads, so the connection is marked read-only for this query.
            con.setReadOnly(true);
            stmt = con.prepareStatement(sqlToGetResetPatterns);
            stmt.setString(1, this.audienceLevel);
            
            int fetchSize = jobExecutionContext.getConfiguration().getJobConfiguration().getFetchSize();
            // A fetch size of zero or less leaves the driver default in place.
            if (fetchSize > 0) {
                stmt.setFetchSize(fetchSize);
            }
         
            rs = stmt.executeQuery();
            while (rs.next()) {
                patInstances.add(rs.getLong("PatternStateInstanceId"));
            }
        } catch (SQLException e) {
            DataSourceUtil.rollback(con);
            DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlToGetResetPatterns, e);
            throw new MigrationDAOException("Error in querying expired pattern state", e);
        } finally {
            // Closing runs in the finally block, so result set, statement and connection are
            // released on success and on failure alike.
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(con);
        }

        return patInstances;
    }
    
    /**
     * Gets the Pattern State instances and then updates them by setting state to -1
     * @return number of patterns updated
     * @throws MigrationDAOException
     */
    private int resetPatterns() throws MigrationDAOException {
        // The returned count is the number of ids selected, which call() compares with the cap; it
        // is not the driver's count of updated rows.
        List<Long> patInstances = getPatStateInstancesToReset();
        int patternsToUpdate = patInstances.size();

        if (patternsToUpdate > 0) {
            updateExpiredPatternStates(patInstances);

            // The tracker is told only after updateExpiredPatternStates returns without throwing,
            // so ids from a failed update are never marked modified.
            if (jobExecutionContext.getPatTracker() != null) {
                jobExecutionContext.getPatTracker().markModified(patInstances.iterator());
            }
        }

        return patternsToUpdate;
    }
    
    /**
     * Sets the state of the given pattern state instances to -1 in batches
     * @param patInstances
     * @throws MigrationDAOException
     */
    private void updateExpiredPatternStates(List<Long> patInstances) throws MigrationDAOException{
        // An empty list opens no connection.
        if(patInstances.isEmpty()){
            return;
        }
        String sqlToReSetPatStates = getSqlToReSetExpiredPatternState();

        if (logger.isDebugEnabled())
            logger.debug("Resetting pattern states using sql:" + sqlToReSetPatStates);

        // The batch size comes from the delete-size setting; with 500 and 1200 ids, batches of 500
        // and 500 are flushed in the loop and the last 200 after it.
        int maxUpdateSize = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxDeleteSize();
        int batchSize = 0;
        Iterator<Long> it = patInstances.iterator();
        long patStateInstanceID;

        Connection con = null;
        PreparedStatement stmtResetPatState = null;
        
        try {
            con = jobExecutionContext.getConManager().getTargetConnection();
            stmtResetPatState = con.prepareStatement(sqlToReSetPatStates);
            
            while (it.hasNext()) {
                patStateInstanceID = it.next();
                stmtResetPatState.setLong(1, patStateInstanceID);
                stmtResetPatState.addBatch();
                ++batchSize;
                // The counter is cleared before flushing so the next batch counts from zero.
                if (batchSize >= maxUpdateSize) {
                    // Time to flush
                    batchSize = 0;
                    flushChanges(stmtResetPatState, con);
                }
            }

            // Flush the rest
            if (batchSize > 0) {
                flushChanges(stmtResetPatState, con);
            }
        } catch (SQLException e) {
            // Batches already flushed were committed, so rollback undoes only statements added
            // since the last commit.
            DataSourceUtil.rollback(con);
            DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlToReSetPatStates, e);
            throw new MigrationDAOException("Error in resetting pattern state", e);
        } finally {
            DataSourceUtil.closeStatement(stmtResetPatState);
            DataSourceUtil.closeConnection(con);
        }
    }
    
    /**
     * Executes batch
     * @param stmtUpdateExpiredState
     * @throws SQLException
     */
    protected void flushChanges(PreparedStatement stmtUpdateExpiredState, Connection con) throws SQLException {
        logger.debug("Calling ExecuteBatch to expire EventPattern states batch operation ");
        // Every statement added since the last flush runs as one batch.
        int[] retStatus = stmtUpdateExpiredState.executeBatch();

        if (logger.isDebugEnabled()) {
            logger.debug("ExecuteBatch to expire EventPattern states batch operation : " + retStatus);
        }

        // Committing after each batch keeps earlier batches in place if a later batch fails.
        con.commit();
        logger.debug("Commited the expired EventPattern states update");
    }
}
