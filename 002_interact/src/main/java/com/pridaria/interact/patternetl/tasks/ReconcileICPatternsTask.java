package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.datamodel.BasicIDEntity;
import com.pridaria.interact.patternetl.datamodel.Entity;
import com.pridaria.interact.patternetl.datamodel.EventPatternEntity;
import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * This class updates changed event pattern details and writes details of new event patterns. 
 */
public class ReconcileICPatternsTask extends CallableContext implements Callable<Void> {

    /**
     * Local Logger.
     */
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());

    /**
     * IC id whose event patterns are reconciled
     */
    public final long ICId;
    
    /**
     * The update time provided by deployment of the IC
     */
    public final long UpdateTime;
    
    /**
     * Snapshot of the stored expiration and enabled flag of one table row, used to detect changes
     * against the registered entity.
     */
    private class PatternEventData {
        public final long expiration;
        public final boolean enabled;
        
        public PatternEventData(long expiration, boolean enabled) {
            this.expiration = expiration;
            this.enabled = enabled;
        }
    }

    /**
     * UpdateTime is compared with the last successful ETL run time to decide whether an already
     * known IC has to be reconciled.
     */
    public ReconcileICPatternsTask(long ICId, long UpdateTime, IJobExecutionContext jobExecutionContext) {
        super(jobExecutionContext);
        this.ICId = ICId;
        this.UpdateTime = UpdateTime;
    }
    
    @Override
    public Void call() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Started Task: " + this.getClass().getName());
        }
        
        // Before running a task, check if the job has been canceled or not.
        this.jobExecutionContext.getJob().canContinue();
        
        // check if the IC is a new deployment -> write all out
        boolean icInETLTables = checkICInETLTables();
        // With no rows for this IC in the table, every registered entity is inserted and no
        // comparison is made.
        if (!icInETLTables) {
            if (logger.isDebugEnabled()) {
                logger.debug("Encountered new deployment IC: " + ICId);
            }
            // write all pattern details
            writeAllEventPatternDetails();
        } else {
            // check if the IC has been updated since the last ETL run 
            long lastRunTime = this.jobExecutionContext.getEntityReg().getLastSucessfulETLRunTime();
            // The IC is reconciled only when its deployment time is at or after the last
            // successful ETL run; equal times still go through reconciliation.
            if (lastRunTime > UpdateTime) {
                if (logger.isDebugEnabled()) {
                    logger.debug("IC["+ICId+"] with deployment updatetime["+UpdateTime+"] hasn't been updated since last successful ETL runtime["+lastRunTime+"]");
                }
            } else {
                // update event pattern details if required
                reconcileEventPatternDetails();
            }
        }
        return null;
    }

    /*
     * Compare the registered entities of the IC with the existing data in the ETL info table.
     * find any changes and update the status of the event patterns 
     */
    private void reconcileEventPatternDetails() throws JobCancelException, MigrationDAOException {
        // Get pattern and event ids associated with IC[ICId] in UACI_ETLPatternEventInfo table.
        Map<Long, PatternEventData> allPatternsAndEventsInTable = getAllPatternAndEventIds();
        // Holds only rows with TYPE>0, so event rows are never among the ids considered for
        // deletion.
        List<Long> allPatternsInTable = getAllPatternsIds();
        
        // Before doing anything check if this job has been canceled or not.
        this.jobExecutionContext.getJob().canContinue();
                
        Set<BasicIDEntity> newPatterns = new HashSet<BasicIDEntity>(); // new patterns
        // list of patterns which have been updated as pattern ids
        Set<Long> updatedPatterns = new HashSet<Long>();        
        List<Long> disabledPatterns = null; // list of patterns which have been disabled
        // loop through the event / pattern ids registered for the IC.
        Iterator<BasicIDEntity> it = this.jobExecutionContext.getEntityReg().getIterator(ICId);
        // A null iterator means the IC has no registered entities; every pattern still in the
        // table is then treated as deleted.
        while (it != null && it.hasNext()) {
            BasicIDEntity entity = it.next();
            
            // Check if the pattern/event exists in the table or not.
            if (!allPatternsAndEventsInTable.containsKey(entity.id)) {
                // found an unknown id, write all the pattern details
                newPatterns.add(entity);
            } else {
                // update pattern event details
                EventPatternEntity evPatEntity = 
                        (entity instanceof EventPatternEntity) ? (EventPatternEntity)entity : null;
                // An id known to the table whose registered entity is not an EventPatternEntity is
                // skipped, so it stays in both table collections and, when it is a pattern row, is
                // scheduled for deletion below.
                if (evPatEntity == null) {
                    continue;
                }
                
                // disable/enable
                PatternEventData existingPatEventData = allPatternsAndEventsInTable.get(entity.id);
                
                // Only an enabled-to-disabled change is collected here, so the states of those
                // patterns can be reset once the loop has finished.
                if (!evPatEntity.isEnabled() && existingPatEventData.enabled) {
                    if (disabledPatterns == null) {
                        disabledPatterns = new LinkedList<Long>();
                    }
                    disabledPatterns.add(entity.id);
                }
                
                // check expiration; an end time of 0 or less means no expiration
                if (evPatEntity.isEnabled() && !existingPatEventData.enabled) {
                    this.jobExecutionContext.getEntityReg().addEnabledPattern(entity.id);
                } else {
                    // Only a later expiration counts: both end times are mapped so that 0 or less
                    // becomes Long.MAX_VALUE, then compared. A stored 5000 and a new 0 give 5000
                    // against MAX_VALUE, so the pattern is marked as extended; a stored 0 and a
                    // new 5000 give MAX_VALUE against 5000, which is a shortening and marks
                    // nothing.
                    if (evPatEntity.getEndTime() != existingPatEventData.expiration) {
                        long endTime1 = ((evPatEntity.getEndTime()>0) ? evPatEntity.getEndTime() : Long.MAX_VALUE);
                        long endTime2 = ((existingPatEventData.expiration>0) ? existingPatEventData.expiration : Long.MAX_VALUE);
                        if (endTime1 > endTime2) {
                            this.jobExecutionContext.getEntityReg().addExpirationExtendedPattern(entity.id);
                        }
                    }
                }
                
                // The id is queued for a full row update whether or not any field changed.
                updatedPatterns.add(entity.id);
                
                // remove the id from the map.
                // and from the list of possible deleted patterns
                allPatternsAndEventsInTable.remove(entity.id);
                // Removing by a Long value goes through List.remove(Object), not remove(int
                // index), because entity.id is boxed to match the element type. Whatever remains
                // in this list after the loop has no registered entity and is treated as deleted.
                allPatternsInTable.remove(entity.id);
            }
        }
        
        // schedule state cleanup of deleted and disabled patterns, then write new and updated details
        schedulePatternStatesDeletion(allPatternsInTable.iterator());
        if (null != disabledPatterns) {
            scheduleDisabledPatternStatesReset(disabledPatterns.iterator());
        }
        writeAllEventPatternDetails(newPatterns.iterator());
        updateModifiedPatterns(updatedPatterns);
}
    
    private void updateModifiedPatterns(Set<Long> updatedPatterns) throws JobCancelException, MigrationDAOException {
        // An empty set returns before any connection is opened.
        if (updatedPatterns.isEmpty()) {
            return;
        }
        
        Iterator<Long> it = updatedPatterns.iterator();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int batchSize = 0;

        String sourceDB = jobExecutionContext.getConfiguration().getRuntimeConnectionData().getName();
        int maxInsertSize = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxInsertSize();
        
        String sql = getUpdateEvpatInfoSql(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", jobExecutionContext.getConfiguration()));
        if (logger.isDebugEnabled()) {
            logger.debug("Updating new event pattern details using sql: " + sql);
        }
        
        try {
            conn = this.jobExecutionContext.getConManager()
                    .getTargetConnection();
            stmt = conn.prepareStatement(sql);
            
            while (it.hasNext()) {
                // before processing the current activity check if the job has been canceled or not.
                this.jobExecutionContext.getJob().canContinue();
                
                // Ids are looked up in the registry again because the set holds only ids; anything
                // that is not a BasicIDEntity is skipped and does not count toward the batch size.
                Entity entity = this.jobExecutionContext.getEntityReg().getEntityById(ICId, it.next());
                if (!(entity instanceof BasicIDEntity)) {
                    continue;
                }
                
                updateBasicIDEntity((BasicIDEntity)entity, conn, stmt, sourceDB);
            
                 // Flush changes in batch size chunks.
                batchSize++;
                // Each full batch is executed and committed on its own, so an SQLException rolls
                // back only the batch still open. Batches committed earlier stay written.
                if (batchSize >= maxInsertSize) {
                    batchSize = 0;
                    
                    flushChanges(conn, stmt);
                }
            }
            
            // flush remaining changes
            if (batchSize > 0) {
                flushChanges(conn, stmt);
            }
        } catch (SQLException e) {
            // This rollback covers only the uncommitted batch; rows from earlier flushes remain in
            // the table.
            DataSourceUtil.rollback(conn);
            
            DataSourceUtil.logSQLException(logger,
                    "Caught SQL exception executing batch to insert/update pattern states",
                    e);
            throw new MigrationDAOException("Error writing pattern states",
                    e);            
        } finally {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn);
        }        
    }
    
    private void schedulePatternStatesDeletion(Iterator<Long> deletedPatternIdsIter) {
        List<Task> taskList = new LinkedList<Task>();
        while (deletedPatternIdsIter.hasNext()) {
            Long patternID = deletedPatternIdsIter.next();
            // Long.MAX_VALUE is passed as the time bound for the pattern state deletion.
            CancellableTask task = new CancellableTask(
                new DeletePatStatesByPatIDTask(jobExecutionContext, patternID, Long.MAX_VALUE));
            // add to last incoming task list of ForkJoinTask
            ForkJoinTask forkJoinTask = this.jobExecutionContext.getLastExecutionTask();
            // Each task is also chained to the last fork-join task, when there is one, so that
            // task waits for this cleanup to finish.
            if (forkJoinTask != null) {
                forkJoinTask.addIncomingTask(task);
            }
            taskList.add(task);
            // The id is recorded as deleted so RemoveDeletedEventPatternsTask later removes its
            // row from the info table.
            this.jobExecutionContext.getEntityReg().addDeletedPattern(patternID);
        }

        // Tasks are submitted only after all of them have been attached to the fork-join task.
        Iterator<Task> taskIt = taskList.iterator();
        while (taskIt.hasNext()) {
            Task task = taskIt.next();
            this.jobExecutionContext.getETLWriterExecutor().submit(task);
        }
    }
    
    private void scheduleDisabledPatternStatesReset(Iterator<Long> disabledPatternIdsIter) {
        List<Task> taskList = new LinkedList<Task>();
        while (disabledPatternIdsIter.hasNext()) {
            // Disabled pattern states are reset with a value of 0L.
            CancellableTask task = new CancellableTask(
                new UpdateDisabledPatStatesByPatIDTask(jobExecutionContext, disabledPatternIdsIter.next(), 0L));
            // add to last incoming task list of ForkJoinTask
            ForkJoinTask forkJoinTask = this.jobExecutionContext.getLastExecutionTask();
            if (forkJoinTask != null) {
                forkJoinTask.addIncomingTask(task);
            }
            taskList.add(task);
        }

        Iterator<Task> taskIt = taskList.iterator();
        while (taskIt.hasNext()) {
            Task task = taskIt.next();
            this.jobExecutionContext.getETLWriterExecutor().submit(task);
        }
    }

    /*
     * Generates SQL for querying out list of patterns/event ids of a given IC from
     * UACI_ETLPatternEventInfo table.
     */
    private String getSqlToGetAllPatternAndEventIds() {
        return new StringBuffer().append("SELECT PatternEventId, isEnabled, EndTime FROM ")
                .append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", this.jobExecutionContext.getConfiguration()))
                .append(" WHERE ICId=? ")
                .toString();
    }
    
    /*
     * Generates SQL for querying out list of pattern ids of a given IC from
     * UACI_ETLPatternEventInfo table.
     */
    private String getSqlToGetAllPatternIds() {
        // TYPE>0 limits the result to patterns; non-pattern entities are written with type -1.
        return new StringBuffer().append("SELECT PatternEventId FROM ")
                .append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", this.jobExecutionContext.getConfiguration()))
                .append(" WHERE ICId=? AND TYPE>0")
                .toString();
    }

    /*
     * Generates SQL for inserting common fields of basic id entity into UACI_ETLPatternEventInfo table.
     * Note that the SQL ends with VALUES(?, ?, ..., ....). This is intentional. This is to allow batch insert.
     */
    private String getInsertEvpatInfoSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ")
           .append(tableName)
           .append(" (PatternEventId, Name, CategoryId, CategoryName, ICId, ICName, SourceDB, Type, UpdateTime, StartTime, EndTime, resetDuration, isEnabled)")
           .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
           return sql.toString();
    }

    /*
     * Generates SQL for updating common fields of basic id entity in UACI_ETLPatternEventInfo table.
     * The SQL uses parameter placeholders to allow batch update.
     */
    private String getUpdateEvpatInfoSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ")
           .append(tableName)
           .append(" SET ")
           .append(" Name=?, CategoryId=?, CategoryName=?, ICName=?, SourceDB=?, Type=?, UpdateTime=?, StartTime=?, EndTime=?, resetDuration=?, isEnabled=?")
           .append(" WHERE PatternEventId=?");
           return sql.toString();
    }

    /* 
     * Given an IC id, get all the event and pattern ids associated with
     * the IC from UACI_ETLPatternEventInfo table.
     */
    private Map<Long, PatternEventData> getAllPatternAndEventIds() throws MigrationDAOException {
        Map<Long, PatternEventData> patternIds = new HashMap<Long, PatternEventData>();
        String sql = getSqlToGetAllPatternAndEventIds();
        if (logger.isDebugEnabled()) {
            logger.debug("Get pattern and event ids for IC["+ICId+"] using sql: " + sql);
        }
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = this.jobExecutionContext.getConManager()
                    .getTargetConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, ICId);
            rs = stmt.executeQuery();
            
            // A repeated PatternEventId would overwrite the earlier entry, so the last row read
            // wins.
            while(rs.next()) {
                // Get patterns and events associated with a IC[ICId] in UACI_ETLPatternEventInfo table.
                // Put pattern and event id in map.
                patternIds.put(rs.getLong("PatternEventId"),
                        new PatternEventData(rs.getLong("EndTime"), rs.getInt("isEnabled") > 0));
            }
        } catch (SQLException e) {
            DataSourceUtil.rollback(conn);
            
            DataSourceUtil.logSQLException(logger,
                    "Caught SQL exception when retrieving pattern and event ids of IC",
                    e);
            throw new MigrationDAOException("Error retrieving pattern and event ids of IC[" + ICId + "]",
                    e);
        } finally {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn);
        }
        return patternIds;
    }
    
    private List<Long> getAllPatternsIds() throws MigrationDAOException {
        List<Long> patternIds = new LinkedList<Long>();
        String sql = getSqlToGetAllPatternIds();
        if (logger.isDebugEnabled()) {
            logger.debug("Get pattern ids for IC["+ICId+"] using sql: " + sql);
        }
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = this.jobExecutionContext.getConManager()
                    .getTargetConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, ICId);
            rs = stmt.executeQuery();
            
            while(rs.next()) {
                // Get patterns associated with a IC[ICId] in UACI_ETLPatternEventInfo table.
                patternIds.add(rs.getLong("PatternEventId"));
            }
        } catch (SQLException e) {
            DataSourceUtil.rollback(conn);
            
            DataSourceUtil.logSQLException(logger,
                    "Caught SQL exception when retrieving pattern ids of IC",
                    e);
            throw new MigrationDAOException("Error retrieving pattern ids of IC[" + ICId + "]",
                    e);
        } finally {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn);
        }
        return patternIds;
    }
    
    private void writeAllEventPatternDetails() throws JobCancelException, MigrationDAOException {
        // -- get an iterator to iterate through all the known events and patterns
        Iterator<BasicIDEntity> it = this.jobExecutionContext.getEntityReg().getIterator(ICId);
        
        writeAllEventPatternDetails(it);
    }
    
    /*
     * Write all the event pattern basic details
     */
    private void writeAllEventPatternDetails(Iterator<BasicIDEntity> it) throws JobCancelException, MigrationDAOException {
                
        // A null or empty iterator returns before any connection or statement is opened.
        if (it == null || !it.hasNext()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No pattern/events for IC["+ICId+"]");
            }
            return;
        }
        
        String sql = getInsertEvpatInfoSql(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", jobExecutionContext.getConfiguration()));
        if (logger.isDebugEnabled()) {
            logger.debug("Inserting new event pattern details using sql: " + sql);
        }
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int batchSize = 0;

        String sourceDB = jobExecutionContext.getConfiguration().getRuntimeConnectionData().getName();
        int maxInsertSize = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxInsertSize();
        
        try {
            conn = this.jobExecutionContext.getConManager()
                    .getTargetConnection();
            stmt = conn.prepareStatement(sql);
            
            // Cancellation is checked before every entity, so a cancel can stop the job partway
            // and leave earlier batches committed.
            while (it.hasNext()) {
                // before processing the current activity check if the job has been canceled or not.
                this.jobExecutionContext.getJob().canContinue();
                
                // process pattern event.
                BasicIDEntity idEntity = it.next();
                
                writeBasicIDEntity(idEntity, conn, stmt, sourceDB);
                
                // Flush changes in batch size chunks.
                batchSize++;
                if (batchSize >= maxInsertSize) {
                    batchSize = 0;
                    
                    flushChanges(conn, stmt);
                }
                
            }
            // flush remaining changes
            if (batchSize > 0) {
                flushChanges(conn, stmt);
            }
        } catch (SQLException e) {
            DataSourceUtil.rollback(conn);
            
            DataSourceUtil.logSQLException(logger,
                    "Caught SQL exception executing batch to insert/update pattern states",
                    e);
            throw new MigrationDAOException("Error writing pattern states",
                    e);            
        } finally {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn);
        }
    }    
    
    private void flushChanges(Connection con, PreparedStatement stmt) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Calling ExecuteBatch to insert new event pattern event details");
        }
        // The returned status array is only logged, and printing it shows the array reference, not
        // the counts.
        int[] retStatus = stmt.executeBatch();
        if (logger.isDebugEnabled()) {
            logger.debug("Status of ExecuteBatch ExecuteBatch to insert new event pattern event details : "
                    + retStatus);
        }
        con.commit();
        if (logger.isDebugEnabled()) {
            logger.debug("Commited the EventPattern info insert operation.");
        }
    }
    
    private void updateBasicIDEntity(BasicIDEntity idEntity, Connection conn, PreparedStatement stmt, String sourceDB) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Updating entity details for id:"+idEntity.id + " name: "+idEntity.name);
        }
        
        stmt.setString(1, idEntity.name);
        stmt.setLong(2, idEntity.details.CategoryId);
        stmt.setString(3, idEntity.details.CategoryName);
        stmt.setString(4, idEntity.details.ICName);
        stmt.setString(5, sourceDB);

        // get the event pattern entity cast if possible
        EventPatternEntity evPatEntity =
                (idEntity instanceof EventPatternEntity) ? (EventPatternEntity)idEntity : null;
        
        // Non-pattern entities are stored with type -1, start and end -1, reset duration 0 and a
        // NULL enabled flag; writeBasicIDEntity uses the same defaults.
        if (evPatEntity != null) {
            stmt.setInt(6, evPatEntity.getPatternType());    
        } else {
            stmt.setInt(6, -1);
        }
        stmt.setLong(7, idEntity.details.UpdateTime);

        if (evPatEntity != null) {
            stmt.setLong(8, evPatEntity.getStartTime());
        } else {
            stmt.setLong(8, -1);
        }        
        if (evPatEntity != null) {
            stmt.setLong(9, evPatEntity.getEndTime());
        } else {
            stmt.setLong(9, -1);
        }
        if (evPatEntity != null) {
            stmt.setLong(10, evPatEntity.getResetDuration());
            stmt.setInt(11, evPatEntity.isEnabled() ? 1 : 0);
        } else {
            stmt.setLong(10, 0);
            stmt.setNull(11, Types.INTEGER);
        }
        
        // pattern id
        stmt.setLong(12, idEntity.id);
        
        // Add to batch
        stmt.addBatch();
    }
    
    private void writeBasicIDEntity(BasicIDEntity idEntity, Connection conn, PreparedStatement stmt, String sourceDB) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Writing entity details for id:"+idEntity.id + " name: "+idEntity.name);
        }

        // get the event pattern entity cast if possible
        EventPatternEntity evPtEntity =
                (idEntity instanceof EventPatternEntity) ? (EventPatternEntity)idEntity : null;
                
        // event/pattern id
        stmt.setLong(1, idEntity.id);
        
        // name
        stmt.setString(2, idEntity.name);

        // category information
        stmt.setLong(3, idEntity.details.CategoryId);
        stmt.setString(4, idEntity.details.CategoryName);

        // IC information
        stmt.setLong(5, idEntity.details.ICId);
        stmt.setString(6, idEntity.details.ICName);

        // source DB of the IC information
        stmt.setString(7, sourceDB);

        // event pattern type
        stmt.setInt(8, (evPtEntity!=null) ? evPtEntity.getPatternType() : -1);

        // update information
        stmt.setLong(9, idEntity.details.UpdateTime);

        // pattern start time information
        if (evPtEntity != null) {
            stmt.setLong(10, evPtEntity.getStartTime());
        } else {
            stmt.setLong(10, -1);
        }        
        
        // pattern end time information
        if (evPtEntity != null) {
            stmt.setLong(11, evPtEntity.getEndTime());
        } else {
            stmt.setLong(11, -1);
        }        

        // pattern reset time information
        if (evPtEntity != null) {
            stmt.setLong(12, evPtEntity.getResetDuration());
            stmt.setInt(13, evPtEntity.isEnabled() ? 1 : 0);
        } else {
            stmt.setLong(12, 0);
            stmt.setNull(13, Types.INTEGER);
        }        
        
        // Add to batch
        stmt.addBatch();
    }
    
    /*
     * Generate the query returning at most one PatternEventId for the specified IC
     */
    private String getICExistsQuery(String tableName, String dbType) {
        // The dialect helpers add the row-limit syntax for each database type, and String.format
        // then puts in a limit of 1. The query only has to show whether at least one row exists
        // for the IC.
        StringBuffer buf = new StringBuffer()
            .append("SELECT PatternEventId"
                + " FROM (SELECT " + GeneralUtil.limitQueryClauseSqlServer(dbType)
                + " PatternEventId"
                + " FROM ")
                .append(tableName)
                .append(" WHERE ICId = ?"
                + " ORDER BY UpdateTime"
                + ") RHS ")
            .append(GeneralUtil.limitQueryClauseOracle(dbType, "WHERE"))
            .append(GeneralUtil.limitQueryClauseDB2(dbType)
                + GeneralUtil.limitQueryClauseMySQL(dbType));
        return String.format(buf.toString(), 1);
    }
    
    private boolean checkICInETLTables() throws MigrationDAOException {
        String sql = getICExistsQuery(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", this.jobExecutionContext.getConfiguration()),
                GeneralUtil.getDBTypeAsString(this.jobExecutionContext.getConfiguration().getTargetConnectionData().getDbType()));
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean bExists = false;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Checking if a IC["+ICId+"] was ETLed.");
            }
            
            conn = this.jobExecutionContext.getConManager().getTargetConnection();

            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, ICId);
            rs = stmt.executeQuery();
            // A single row is enough to treat the IC as already loaded by an earlier ETL run.
            if(rs.next()) {
                bExists = true;
            }
        } catch (SQLException e) {
            DataSourceUtil.rollback(conn);
            
            DataSourceUtil.logSQLException(logger,
                    "Caught SQL exception when checking if given IC exists in event pattern info table",
                    e);
            throw new MigrationDAOException("Error quering checking existence of IC["+ICId+"]", e);
        } finally {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn);
        }
        return bExists;
    }
    
}
