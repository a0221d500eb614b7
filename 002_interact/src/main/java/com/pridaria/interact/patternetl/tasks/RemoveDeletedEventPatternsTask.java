/*
 * Deletes from UACI_ETLPatternEventInfo every row whose PatternEventId the entity registry lists
 * as deleted, then passes a second iterator over the same ids to the pattern tracker's
 * markDeleted. call only logs and delegates to removeDeletedEvPatterns. Deletes are queued on one
 * prepared statement and committed in chunks sized by the job's max delete size. Rows are matched
 * on PatternEventId alone, with no ICId filter.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * This class removes all event patterns detected to be deleted from the events pattern
 * details table. It also marks them as deleted in the pattern tracker.
 */
public class RemoveDeletedEventPatternsTask extends CallableContext implements Callable<Void> {

    /**
     * Local Logger.
     */
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());

    public RemoveDeletedEventPatternsTask(JobExecutionContext jobExecutionContext) {
        super(jobExecutionContext);
    }
    
    @Override
    public Void call() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Started Task: " + this.getClass().getName());
        }
        
        // remove deleted event patterns from the ETL EventPattern table
        removeDeletedEvPatterns();

        return null;
    }

    /*
     * Generates SQL for deleting pattern event entities from UACI_ETLPatternEventInfo table.
     */
    private String getDeleteEvPatternsSql() {
        return new StringBuffer().append("DELETE FROM ")
                .append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", this.jobExecutionContext.getConfiguration()))
                .append(" WHERE ").append("PatternEventId").append("=? ")
                .toString();
    }

    /**
     * Expects the registry's deleted-pattern ids to have been filled by earlier tasks, such as
     * ReconcileICPatternsTask.schedulePatternStatesDeletion.
     */
    public void removeDeletedEvPatterns() throws MigrationDAOException {
        // Get an iterator to iterate through all the known deleted patterns
        Iterator<Long> iter = this.jobExecutionContext.getEntityReg().getDeletedPatternsIterator();

        // Returning here also skips marking the tracker, so with no deleted ids nothing is
        // touched.
        if (iter == null || !iter.hasNext()) {
            // no iterator or nothing to do
            return;
        }

        String sql = getDeleteEvPatternsSql();
        if (logger.isDebugEnabled()) {
            logger.debug("Removing deleted event pattern with sql: " + sql);
        }
        
        Connection conn = null;
        PreparedStatement stmt = null;

        // Example: with a max of 500 and 1200 ids, batches are flushed after ids 500 and 1000 in
        // the loop, and the last 200 by the check after it. A max of zero or less makes every row
        // its own batch, because batchCount >= maxBatchSize holds after each add.
        int maxBatchSize = this.jobExecutionContext.getConfiguration().getJobConfiguration().getMaxDeleteSize();

        try {   
            int batchCount = 0;
            conn = this.jobExecutionContext.getConManager().getTargetConnection();
            stmt = conn.prepareStatement(sql);

            while (iter.hasNext()) {
                stmt.setLong(1, iter.next());
                stmt.addBatch();
                batchCount++;

                if (batchCount >= maxBatchSize) {
                    flushChanges(stmt, conn);
                    batchCount = 0;
                }
            }

            if (batchCount > 0) {
                flushChanges(stmt, conn);
                batchCount = 0;
            }
        } catch (SQLException e) {
            // Only the batch since the last commit is undone; earlier flushed chunks stay deleted.
            // The throw also skips the tracker marking below.
            DataSourceUtil.rollback(conn);
            
            DataSourceUtil.logSQLException(logger,
                    "Caught SQL exception when removing undeployed IC event patterns",
                    e);
            throw new MigrationDAOException("Caught SQL exception when removing undeployed IC event patterns", e);
        } finally {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn);
        }
        
        // mark the deleted pattern ids in the pattern tracker; the first iterator is used up
        Iterator<Long> deletedIter = this.jobExecutionContext.getEntityReg().getDeletedPatternsIterator();
        // Both the tracker and the iterator may be null; either one skips marking without error.
        if (deletedIter != null) {
            if (jobExecutionContext.getPatTracker() != null) {
                this.jobExecutionContext.getPatTracker().markDeleted(deletedIter);
            }
        }
    }

    /**
     * executeBatch followed by commit makes each flush its own transaction. Callers must reset
     * their batch counter after calling this.
     */
    protected void flushChanges(PreparedStatement stmt, Connection con) throws SQLException {
        logger.debug("Calling ExecuteBatch to remove deleted EventPatterns ");
        int[] retStatus = stmt.executeBatch();
        if (logger.isDebugEnabled()) {
            logger.debug("ExecuteBatch to remove deleted EventPatterns batch operation : " + retStatus);
        }
        con.commit();
        logger.debug("Commited removal of deleted event patterns.");
    }
}
