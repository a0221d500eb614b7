/*
 * Writes a job's computed pattern states into the ETL pattern state table, and their per-event
 * counts into the item table. It updates rows that already exist and inserts the rest. call first
 * splits the input: if the entity registry reports the state table empty, every state is new;
 * otherwise one lookup per state sorts it into a map of existing instance ids to update or a list
 * to insert, and states whose stored times already match are dropped. Inserts then run before
 * updates, each phase on its own connection, with state and item batches flushed and committed
 * together.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.datamodel.BasicIDEntity;
import com.pridaria.interact.patternetl.datamodel.EventPatternEntity;
import com.pridaria.interact.patternetl.datamodel.EventPatternItemETL;
import com.pridaria.interact.patternetl.datamodel.PatStateData;
import com.pridaria.interact.patternetl.exception.JobCancelException;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Task to insert/update pattern state changes
 */
public class UpdateInsertPatStateTask extends CallableContext implements Callable<Void> {

	protected final InteractLogger logger = InteractLogger.getLogger(getClass());
	
	// List of final pattern states
	protected final List<PatStateData> patStates;
	
    /**
     * Keeps the list as given; call reads it, and when the state table is empty the same list goes
     * straight to the insert phase.
     */
    public UpdateInsertPatStateTask(IJobExecutionContext jobExecutionContext, List<PatStateData> patStates) {
        super(jobExecutionContext);
        this.patStates = patStates;
    }

	protected String getSqlToCheckIfPatternStateExists() {
		StringBuffer sql = new StringBuffer();
		// Yields the stored instance id only when the incoming update or activation time differs,
		// and -1 when both match. For example, stored times 100/50 against incoming 120/50 return
		// the row's id, while 100/50 against 100/50 return -1, meaning nothing to write. Binds
		// update time, activation time, audience level, audience id and pattern id in that order.
		sql.append("SELECT CASE WHEN UpdateTime!=? OR ActivationTime!=? THEN PatternStateInstanceId ELSE -1 END AS ExpiredState");
		sql.append(" FROM ").append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", jobExecutionContext.getConfiguration()));
		sql.append(" WHERE AudienceLevel=? and AudienceId=? and PatternId=? ");
		return sql.toString();
	}

	protected String getSqlToInsertPatternState() {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", jobExecutionContext.getConfiguration()));
		// Column order fixes the bind positions used by insertPatState: instance id first, then
		// audience key, pattern, state and scores, with the two times last.
		sql.append(" (PatternStateInstanceId, AudienceLevel, AudienceId, PatternId, State, TotalCountScore, ExpectedCountScore, UpdateTime, ActivationTime) ");
		sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ");
		return sql.toString();
	}
	
	protected String getSqlToUpdatePatternState() {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", jobExecutionContext.getConfiguration()));
		// The SET values bind at positions 1 to 5 and the instance id at 6, matching
		// updatePatState.
		sql.append(" SET State=?, TotalCountScore=?, ExpectedCountScore=?, UpdateTime=?, ActivationTime=? ");
		sql.append(" WHERE PatternStateInstanceId=? ");
		return sql.toString();
	}
	
	protected String getSqlToInsertPatternStateItem() {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(
				GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternStateItem",
						jobExecutionContext.getConfiguration()));
		// Bound by insertPatStateItems as instance id, event id, count and weight.
		sql.append(" (PatternStateInstanceId, EventId, EventCount, EventWeight)");
		sql.append(" VALUES (?, ?, ?, ?)");
		return sql.toString();
	}
	
	protected String getSqlToUpdatePatternStateItem() {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternStateItem",
				jobExecutionContext.getConfiguration()));
		// Count and weight come before the two key values, so updatePatStateItems binds in
		// SET-then-WHERE order rather than column order.
		sql.append(" SET EventCount = ?, EventWeight = ?");
		sql.append(" WHERE PatternStateInstanceId = ? and EventId = ?");
		return sql.toString();
	}
	
	/**
	 * Database bulk update/insert
	 */
	@Override
	public Void call() throws Exception {
		if(logger.isDebugEnabled()) logger.debug("Started Task: " + this.getClass().getName());
		
		// A null or empty list returns before any connection is opened.
		if(patStates == null || patStates.isEmpty()) {
			if(logger.isDebugEnabled()) logger.debug("No pattern states to write.");
			return null;
		}
		
		if(logger.isDebugEnabled()) logger.debug("Total pattern states to write [" + patStates.size() + "]");
		
		// Check if still active
		jobExecutionContext.getJob().canContinue();
		
		// Keyed by the existing PatternStateInstanceId; if two incoming states resolve to the same
		// id, the later replaces the earlier and only it is written.
		HashMap<Long,PatStateData> existingPatStateMap = new HashMap<Long, PatStateData>();
		List<PatStateData> newPatStates = null;

		// check if the UACI_ETLPatternState table is empty or not.
		// If the table is empty, it means that all the new state instance entries have to be inserted to the table.
		if(jobExecutionContext.getEntityReg().isPatternStateTableEmpty())
		{
			if(logger.isDebugEnabled()) logger.debug("ETL Pattern state table empty. All pattern states has to be inserted.");
			// The caller's list itself becomes the insert input, so no lookup query runs for any
			// state.
			newPatStates = patStates;
			
		} else{
			newPatStates = new LinkedList<PatStateData>();
			
			//Find if any entries have to be updated. Also filters out the new states and populate the newPatStates list
			this.findExistingPatternStates(existingPatStateMap, newPatStates);
		}
		
		// Check if still active
		jobExecutionContext.getJob().canContinue();
		
		//Insert newPatStates list to ETL pattern state table
		this.insertNewPatternStates(newPatStates.iterator());
		
		
		// Check if still active
		jobExecutionContext.getJob().canContinue();
		
		//Updates the existing states
		this.updatePatternStates(existingPatStateMap);

		// Inserts are flushed and committed before updates start, so when the update phase throws,
		// the inserted rows stay written while the exception leaves call.
		return null;
	}

	/**
	 * Queues one state UPDATE and its item UPDATEs per map entry on a single target connection. It
	 * flushes whenever the running row count reaches the configured maximum insert size, and once
	 * more for any remainder. On SQLException it rolls back, logs and rethrows as
	 * MigrationDAOException.
	 */
	private void updatePatternStates(HashMap<Long, PatStateData> existingPatStateMap)
			throws JobCancelException, MigrationDAOException {
		if(existingPatStateMap == null || existingPatStateMap.isEmpty()){
			return;
		}

		Connection conn = null;
		ResultSet rs = null;
        int batchSize = 0;
        int maxInsertSize = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxInsertSize();
        Iterator<Long> patIdIter = existingPatStateMap.keySet().iterator();
        long patStateInstanceID;
        
        String sqlToUpdatePatternState = getSqlToUpdatePatternState();
        if(logger.isDebugEnabled()) logger.debug("Sql to update pattern state:" + sqlToUpdatePatternState);
        
        String sqlToUpdatePatternStateItems = getSqlToUpdatePatternStateItem(); 
        if(logger.isDebugEnabled()) logger.debug("Sql to update pattern state item:" + sqlToUpdatePatternStateItems);
        
		long start = System.currentTimeMillis();
		PreparedStatement patternStateUpdateStmt = null;
		PreparedStatement patternStateItemUpdateStmt = null;
		try {
			conn = jobExecutionContext.getConManager().getTargetConnection();
			
			patternStateUpdateStmt = conn.prepareStatement(sqlToUpdatePatternState);
			patternStateItemUpdateStmt = conn.prepareStatement(sqlToUpdatePatternStateItems);
			
			PatStateData patStateInstance;
			while(patIdIter.hasNext()){
				patStateInstanceID = patIdIter.next();
				patStateInstance = existingPatStateMap.get(patStateInstanceID);
				
				updatePatState(patStateInstance, patStateInstanceID, patternStateUpdateStmt, patternStateItemUpdateStmt);
				
				// The tracker is optional; when present it receives each pattern id as soon as its
				// update is queued, before the batch is flushed.
				if(jobExecutionContext.getPatTracker() != null) {
					jobExecutionContext.getPatTracker().markModified(patStateInstance.patternId);
				}
				
                // Flush the batches if we crossed the threshold 
                batchSize += patStateInstance.getNumberOfEventCounters() + 1;
                // batchSize counts one row for the state plus one per event counter. With a
                // maximum of 1000 and four counters per state, it grows by 5 and flushes after
                // every 200 states. The count follows the state's counters, not the number of item
                // rows actually queued.
                if(batchSize >= maxInsertSize) {
                	batchSize = 0;
                	this.flushChanges(conn, patternStateUpdateStmt, patternStateItemUpdateStmt);
                }

			}
			
            // Flush any remaining batches
            if (batchSize > 0) {
            	this.flushChanges(conn, patternStateUpdateStmt, patternStateItemUpdateStmt);
            }
			
		} catch (SQLException e) {
			// Rollback reaches only work since the last flush, because flushChanges commits each
			// batch.
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger,
					"Caught SQL exception executing batch to update pattern states", e);
			throw new MigrationDAOException("Error updating pattern states", e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(patternStateItemUpdateStmt);
			DataSourceUtil.closeStatement(patternStateUpdateStmt);
			DataSourceUtil.closeConnection(conn);
		}

		if(logger.isDebugEnabled()){
			logger.debug("Update pattern states time:" + (System.currentTimeMillis() - start));
		}
		
	}

	/**
	 * Follows the same batching and error handling as updatePatternStates, but each state gets a
	 * fresh instance id in insertPatState. Cancellation is checked before every state rather than
	 * only between phases.
	 */
	private void insertNewPatternStates(Iterator<PatStateData> itPatStates)
			throws JobCancelException, MigrationDAOException {
    	if(itPatStates == null || !itPatStates.hasNext()){
    		return;
    	}
    	
    	Connection conn = null;
		ResultSet rs = null;
        int batchSize = 0;
        int maxInsertSize = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxInsertSize();
        
        String sqlInserNewPatState = getSqlToInsertPatternState();
        if(logger.isDebugEnabled()) logger.debug("Sql to insert new pattern state:" + sqlInserNewPatState);
        
        String sqlToInsertPatStateItem = getSqlToInsertPatternStateItem(); 
        if(logger.isDebugEnabled()) logger.debug("Sql to insert new pattern state item:" + sqlToInsertPatStateItem);
        
        PatStateData patStateInstance;
		long start = System.currentTimeMillis();
		PreparedStatement patternStateInsertStmt = null;
		PreparedStatement patternStateItemInsertStmt = null;
		try {
			conn = jobExecutionContext.getConManager().getTargetConnection();
			
			patternStateInsertStmt = conn.prepareStatement(sqlInserNewPatState);
			patternStateItemInsertStmt = conn.prepareStatement(sqlToInsertPatStateItem);
			
			while(itPatStates.hasNext()){
				// Check if still active
				jobExecutionContext.getJob().canContinue();
				
				patStateInstance = itPatStates.next();
				
				insertPatState(patStateInstance, patternStateInsertStmt, patternStateItemInsertStmt);
				
                // Flush the batches if we crossed the threshold 
                batchSize += patStateInstance.getNumberOfEventCounters() + 1;
                
                // The pattern is marked, and batchSize grows, even when insertPatState skipped the
                // state because its pattern entity was missing.
                if(jobExecutionContext.getPatTracker() != null) {
                	jobExecutionContext.getPatTracker().markModified(patStateInstance.patternId);
                }
                
                // Same threshold rule as the update path: a state with no counters still adds one.
                if(batchSize >= maxInsertSize) {
                	batchSize = 0;
                	this.flushChanges(conn, patternStateInsertStmt, patternStateItemInsertStmt);
                }
				
			}
			
            // Flush any remaining batches
            if (batchSize > 0) {
            	this.flushChanges(conn, patternStateInsertStmt, patternStateItemInsertStmt);
            }
			
		} catch (SQLException e) {
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger,
					"Caught SQL exception executing batch to insert/update pattern states", e);
			throw new MigrationDAOException("Error writing pattern states", e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(patternStateItemInsertStmt);
			DataSourceUtil.closeStatement(patternStateInsertStmt);
			DataSourceUtil.closeConnection(conn);
		}

		if(logger.isDebugEnabled()){
			logger.debug("Insert pattern states time:" + (System.currentTimeMillis() - start));
		}

	}
	

	/**
	 * Runs the existence query once per input state on one connection and sorts each state into
	 * the two output collections. No row means the state is new. A row with an id means its stored
	 * times differ and it must be updated. A -1 row means the state is already current and is
	 * dropped. Only the first returned row is read.
	 */
	private void findExistingPatternStates(HashMap<Long, PatStateData> existingPatStateMap,
			List<PatStateData> newPatStates) 
			throws JobCancelException, MigrationDAOException {
		Connection conn = null;
		ResultSet rs = null;
		
		PreparedStatement patternStateExistStmt = null;
		long expiredPatStateInstance;
		String sqlQuery = getSqlToCheckIfPatternStateExists();
		
		try {
			conn = jobExecutionContext.getConManager().getTargetConnection();
			// The lookup only reads, so the connection is marked read-only.
			conn.setReadOnly(true);
			
			patternStateExistStmt = conn.prepareStatement(sqlQuery);
			
			PatStateData patStateData;
			
			Iterator<PatStateData> it = patStates.iterator();
			while(it.hasNext()){
				// Check if still active
				jobExecutionContext.getJob().canContinue();
				
				patStateData = it.next();
				
				patternStateExistStmt.setLong(1, patStateData.updateTime);
				patternStateExistStmt.setLong(2, patStateData.activationTime);
				patternStateExistStmt.setString(3, patStateData.audLevel);
				patternStateExistStmt.setString(4, patStateData.audId);
				patternStateExistStmt.setLong(5, patStateData.patternId);
				
				rs = patternStateExistStmt.executeQuery();
				if(rs.next()){
					expiredPatStateInstance = rs.getLong("ExpiredState");
					if(expiredPatStateInstance != -1){
						// Keyed by the stored instance id so updatePatternStates can bind it
						// directly in the WHERE clause.
						existingPatStateMap.put(expiredPatStateInstance, patStateData);
					}
				} else {
					newPatStates.add(patStateData);
				}
				// Each result set is closed inside the loop so only one is open at a time across
				// many queries; the finally block closes whatever is left after an exception.
				DataSourceUtil.closeResultSet(rs);
			}
		} catch(SQLException e) {
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlQuery, e);
			DataSourceUtil.rollback(conn);
			throw new MigrationDAOException("Error while checking if pattern state exists", e);
		} finally {
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(patternStateExistStmt);
			DataSourceUtil.closeConnection(conn);
		}
	}

	/**
	 * Queues one UPDATE for the state row. Its total score is the sum of the counters, so [2, 0,
	 * 3] gives 5. Its expected score is the pattern's count weight, or 0 when the registry holds
	 * no EventPatternEntity for the id. Item updates are queued only for an EventPatternEntity, so
	 * an unknown pattern still updates the state row.
	 */
	private void updatePatState(PatStateData patStateInstance, long patStateInstanceID, 
			PreparedStatement patternStateUpdateStmt, PreparedStatement patternStateItemUpdateStmt) throws SQLException {
		patternStateUpdateStmt.setInt(1, patStateInstance.status);
		
		int totalCountscore = 0;
		// Null counters leave the total at 0.
		if (patStateInstance.eventCounters != null) {
			int index = 0;
			while (index < patStateInstance.eventCounters.length) {
				totalCountscore += patStateInstance.eventCounters[index];
				index++;
			}
		}

		patternStateUpdateStmt.setInt(2, totalCountscore);
		
		int expectedCountScore = 0;

		BasicIDEntity entity = jobExecutionContext.getEntityReg().getEntityById(patStateInstance.patternId);
		if (entity != null && entity instanceof EventPatternEntity) {
			expectedCountScore = ((EventPatternEntity) entity).getCountWeight();
		} else {
			logger.debug("Cannot find EventPattern id :" + patStateInstance.patternId
					+ " expected count/score will be 0");
		}
		
		patternStateUpdateStmt.setInt(3, expectedCountScore);
		patternStateUpdateStmt.setLong(4, patStateInstance.updateTime);
		patternStateUpdateStmt.setLong(5, patStateInstance.activationTime);
		patternStateUpdateStmt.setLong(6, patStateInstanceID);
		patternStateUpdateStmt.addBatch();
		
		// now update pattern state items in batch. 
		if (entity instanceof EventPatternEntity) {
			updatePatStateItems(patStateInstance, patStateInstanceID, (EventPatternEntity)entity, patternStateItemUpdateStmt);
		}
	}

	
	/**
	 * Unlike the update path, a pattern id unknown to the registry means the state is not queued
	 * at all and no instance id is drawn.
	 */
	private void insertPatState(PatStateData patStateInstance, PreparedStatement patternStateInsertStmt, 
			PreparedStatement patternStateItemInsertStmt) throws SQLException  {
		
		BasicIDEntity entity = jobExecutionContext.getEntityReg().getEntityById(patStateInstance.patternId);
		
        if (entity == null) {
        	if(logger.isDebugEnabled()) logger.debug("Could not find the pattern state with id:" + patStateInstance.patternId);
        	// should we throw an exception here?. The state instance will be lost in this case. 
        	return;
        }
        
        // Each queued state takes the context's next count as its PatternStateInstanceId, the key
        // its item rows are inserted under.
        long patIdentifier = jobExecutionContext.getNextCount();
        
        patternStateInsertStmt.setLong(1, patIdentifier);
        patternStateInsertStmt.setString(2, patStateInstance.audLevel);
        patternStateInsertStmt.setString(3, patStateInstance.audId);
        patternStateInsertStmt.setLong(4, patStateInstance.patternId);
        patternStateInsertStmt.setInt(5, patStateInstance.status);

		int totalCountscore = 0;
		if (patStateInstance.eventCounters != null) {
			int index = 0;
			while (index < patStateInstance.eventCounters.length) {
				totalCountscore += patStateInstance.eventCounters[index];
				index++;
			}
		}

        patternStateInsertStmt.setInt(6, totalCountscore);
		
		int expectedCountScore = 0;

		// The entity is non-null here, so only its type decides between the count weight and 0.
		if (entity != null && entity instanceof EventPatternEntity) {
			expectedCountScore = ((EventPatternEntity) entity).getCountWeight();
		} else {
			logger.debug("Cannot find EventPattern id :" + patStateInstance.patternId
					+ " expected count/score will be 0");
		}

        patternStateInsertStmt.setInt(7, expectedCountScore);
        patternStateInsertStmt.setLong(8, patStateInstance.updateTime);
        patternStateInsertStmt.setLong(9, patStateInstance.activationTime);
        patternStateInsertStmt.addBatch();

        // Now dump all the event states
        if (entity instanceof EventPatternEntity) {
            insertPatStateItems(patStateInstance, patIdentifier, (EventPatternEntity)entity, patternStateItemInsertStmt);
        }
        
        if(logger.isDebugEnabled()) logger.debug("Inserting pattern state: " + patIdentifier + " to the batch.");
	}

	/**
	 * Queues one item row per event item of the pattern entity, pairing the item at position n
	 * with counter n and using 0 where the state has fewer counters. With three items and counters
	 * [4, 1], the counts are 4, 1 and 0; counters beyond the item count are ignored. The weight
	 * column takes the item's value.
	 */
	protected void insertPatStateItems(PatStateData evPatState, long patInstanceId, EventPatternEntity evPatEntity, PreparedStatement patternStateItemInsertStmt) throws SQLException {
        
		if(logger.isDebugEnabled()) { 
			logger.debug("Inserting EvPatState Items for AudId: " + evPatState.audId + " and PatternId: " + evPatState.patternId + patternStateItemInsertStmt.toString());
			logger.debug("There are " + evPatState.getNumberOfEventCounters() + " events related to EvPat: " + evPatState.patternId + " name: " + evPatEntity.name);
			logger.debug("There are " + evPatEntity.numberOfEventItems() + " event items related to EvPatEntity: " + evPatEntity.id + " name: " + evPatEntity.name);
        }
		
        // An entity with no event items queues nothing, while the state row queued by the caller
        // still stands.
        if (evPatEntity.numberOfEventItems() <= 0) {
            if(logger.isDebugEnabled()) {
                logger.debug("There are no events for EventPattern id: " + evPatEntity.id + " name: " + evPatEntity.name);
            }
            return;
        }

        // A count mismatch is only logged; the loop below pads or truncates by position.
        if (evPatState.getNumberOfEventCounters() != evPatEntity.numberOfEventItems()) {
            logger.debug("Number of events mismatch for AudId: " + evPatState.audId + " and PatternId: " + evPatState.patternId + " name" + evPatEntity.name);
        }

        // Insert each event count into the item table
        final Iterator<EventPatternItemETL> it = evPatEntity.getEventItemsIterator();
        EventPatternItemETL evPatItemETL;
        int count = 0;
        while(it.hasNext()) {
            evPatItemETL = it.next();
            
            patternStateItemInsertStmt.setLong(1, patInstanceId);
            patternStateItemInsertStmt.setLong(2, evPatItemETL.event.id);
            // Each counter is narrowed to int for the EventCount column.
            patternStateItemInsertStmt.setInt(3, (count < evPatState.getNumberOfEventCounters()) ? (int) evPatState.eventCounters[count] : 0);
            patternStateItemInsertStmt.setLong(4, evPatItemETL.value);
            
            patternStateItemInsertStmt.addBatch();
            count++;
        }
	}
	
	/**
	 * Same position-by-position pairing as insertPatStateItems, but each row updates the existing
	 * item matched by instance id and event id. An event with no stored item row changes zero rows
	 * and is not inserted.
	 */
	protected void updatePatStateItems(PatStateData evPatState, long patInstanceId, EventPatternEntity evPatEntity, PreparedStatement patternStateItemUpdateStmt) throws SQLException {
        
		if(logger.isDebugEnabled()) { 
			logger.debug("Updating EvPatState Items for AudId: " + evPatState.audId + " and PatternId: " + evPatState.patternId + patternStateItemUpdateStmt.toString());
			logger.debug("There are " + evPatState.getNumberOfEventCounters() + " events related to EvPat: " + evPatState.patternId + " name: " + evPatEntity.name);
			logger.debug("There are " + evPatEntity.numberOfEventItems() + " event items related to EvPatEntity: " + evPatEntity.id + " name: " + evPatEntity.name);
        }
		
        if (evPatEntity.numberOfEventItems() <= 0) {
            if(logger.isDebugEnabled()) {
                logger.debug("There are no events for EventPattern id: " + evPatEntity.id + " name: " + evPatEntity.name);
            }
            return;
        }

        if (evPatState.getNumberOfEventCounters() != evPatEntity.numberOfEventItems()) {
            logger.debug("Number of events mismatch for AudId: " + evPatState.audId + " and PatternId: " + evPatState.patternId + " name" + evPatEntity.name);
        }

        // Update each event count in the item table
        final Iterator<EventPatternItemETL> it = evPatEntity.getEventItemsIterator();
        EventPatternItemETL evPatItemETL;
        int count = 0;
        // A null iterator queues no rows.
        while(it != null && it.hasNext()) {
            evPatItemETL = it.next();

            patternStateItemUpdateStmt.setInt(1, (count < evPatState.getNumberOfEventCounters()) ? (int) evPatState.eventCounters[count] : 0);
            patternStateItemUpdateStmt.setLong(2, evPatItemETL.value);
            patternStateItemUpdateStmt.setLong(3, patInstanceId);
            patternStateItemUpdateStmt.setLong(4, evPatItemETL.event.id);
            
            patternStateItemUpdateStmt.addBatch();
            count++;
        }
	}
	
	
	/**
	 * Executes the state batch and commits, then executes the item batch and commits, so state
	 * rows are written before the item rows that carry their instance ids. Because of the two
	 * commits, a failure in the item batch leaves that flush's state rows committed. Executing a
	 * batch empties it, so both statements are reused for the next round.
	 */
	private void flushChanges(Connection con, PreparedStatement patternStateStmt, PreparedStatement patternStateItemsStmt ) 
			throws SQLException  {

        if(logger.isDebugEnabled()) logger.debug("Calling ExecuteBatch to insert/update event pattern states");
        int[] retStatus = patternStateStmt.executeBatch();
        if(logger.isDebugEnabled()) logger.debug("Status of ExecuteBatch ExecuteBatch to insert/update event pattern states : " + retStatus);

        con.commit();
        if(logger.isDebugEnabled()) logger.debug("Commited the EventPattern states insert/update  operation.");

        if(logger.isDebugEnabled()) logger.debug("Calling ExecuteBatch to insert new event pattern state items ");
        retStatus = patternStateItemsStmt.executeBatch();
        if(logger.isDebugEnabled()) logger.debug("Status of ExecuteBatch to insert/update event pattern state items : " + retStatus);
        
        con.commit();
        if(logger.isDebugEnabled()) logger.debug("Commited the EventPattern states/state items insert/update  operation.");
        
	}

}
