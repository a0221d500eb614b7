/*
 * Loads event pattern states into the database through JDBC batch inserts held in a shared
 * EvPatETLJdbcLoaderContext. Each state adds one row to the state batch, and one row per event
 * item of its pattern to the item batch. A running count of added rows in the context decides when
 * both batches are executed and committed together. A task whose CustomerID is -1 writes nothing
 * and forces that flush, which makes it the final flush. Any failure rolls back the shared
 * connection and rethrows.
 */
package com.pridaria.interact.evpatetl.loader;

import com.pridaria.interact.evpatetl.datamodel.EntityETL;
import com.pridaria.interact.evpatetl.datamodel.EntityRegistryETL;
import com.pridaria.interact.evpatetl.datamodel.EvPatStateETL;
import com.pridaria.interact.evpatetl.datamodel.EventPatternEntityETL;
import com.pridaria.interact.evpatetl.datamodel.EventPatternItemETL;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class EvPatETLJdbcDataLoaderTask extends AbstractEvPatETLDataLoaderTask {
		
	private final EvPatETLJdbcLoaderContext context;
	protected final Logger logger = Logger.getLogger(this.getClass());

	public EvPatETLJdbcDataLoaderTask(EvPatETLJdbcLoaderContext context) {
			this.context = context;
		}
	
	@Override
	public Void call() throws Exception {
		try
		{
			// -1 marks the flush-only task; passing -1 to flushCacheIfNeeded skips the size
			// threshold.
			if(CustomerID==-1){
				flushCacheIfNeeded(-1);
			}
			else{
				writeEvPatState();
			}
		}
		catch(Exception e)
		{
			logger.warn("Error happened while procesing event pattern state information.");
			if (logger.isDebugEnabled()) 
				logger.debug("EvPatETLJdbcDataLoaderTask: Error happened while procesing event pattern state information" , e);
			// Rollback covers every uncommitted row on the shared connection, including rows
			// batched by earlier tasks since the last flush.
			context.conn.rollback();
			throw e;
		}		
		return null;
	}

	
	protected void writeEvPatState() throws SQLException{
		if(evPatList==null || evPatList.isEmpty()) return;
		
		Iterator<EvPatStateETL> it = evPatList.iterator();
		while(it.hasNext()){
			EvPatStateETL evPatState = it.next();
			logger.debug("In EvPatETLJdbcDataLoaderTask writeEvPatState");
			PreparedStatement stmt = context.getInsertEvPatStatePreparedStatement();
			if (logger.isDebugEnabled()) 
				logger.debug("Inserting EvPatState for AudId: " + evPatState.audId +" and PatternId: " + evPatState.patternId + stmt.toString());

			// The instance id from the context becomes the first column of this state row and of
			// each of its item rows.
			int evPatInstId = context.getNextEventPatternStateId();
			stmt.setLong(1, evPatInstId);
			stmt.setLong(2, evPatState.audId);
			stmt.setLong(3, evPatState.patternId);
			stmt.setInt(4, evPatState.status);
			
			// Total score is the sum of the counters, e.g. counters {2, 0, 3} give 5; null
			// counters give 0.
			int totalCountscore = 0;
			if (evPatState.eventCounters != null)
				for(int index = 0; index < evPatState.eventCounters.length; index++){
					totalCountscore += evPatState.eventCounters[index];
				}
			stmt.setInt(5, totalCountscore);
			
			int expectedCountScore = 0;
			// Expected score is the pattern's count weight; an unknown id or a non-pattern entity
			// leaves it at 0.
			EntityETL entity = EntityRegistryETL.instance.getEntityById(evPatState.patternId);
			if (entity != null && (entity instanceof EventPatternEntityETL)){
				expectedCountScore = ((EventPatternEntityETL)entity).getCountWeight();
			}else{
				logger.warn("Cannot find EventPattern id :"+ evPatState.patternId+ " expected count/score will be 0");
			}
			stmt.setInt(6, expectedCountScore);
			
			stmt.addBatch();

			// write the pattern's event items
			if (entity instanceof EventPatternEntityETL) {
				writeEvPatStateItems(evPatState, evPatInstId, (EventPatternEntityETL)entity);
				flushCacheIfNeeded(((EventPatternEntityETL)entity).numberOfEventItems() + 1);
			} else {
				flushCacheIfNeeded(1);
			}
		}
		return ;
	}


	/**
	 * itemsAdded of -1 forces a flush; otherwise the rows are added to the context counter and a
	 * flush happens once the total reaches the max insert size, e.g. max 1000 with 998 pending
	 * plus 5 gives 1003 and flushes. State rows are executed before item rows, and a single commit
	 * follows.
	 */
	protected void flushCacheIfNeeded(int itemsAdded) throws SQLException{

		if(itemsAdded != -1 && context.incrementEvPatStateOrItemsCounter(itemsAdded) < context.conf.getMaxInsertSize())
			return;

		// flush statements
		context.resetEvPatStateOrItemsCounter();
		logger.debug("Calling ExecuteBatch EventPattern state batch operation ");
		int[] retStatus = context.getInsertEvPatStatePreparedStatement().executeBatch();
		if(logger.isDebugEnabled())	logger.debug("ExecuteBatch EventPattern return status of batch operation: " + retStatus);
		
		logger.debug("Calling ExecuteBatch EventPatternStateItems batch operation ");
		retStatus = context.getprepSeqInsertEvPatStateItem().executeBatch();
		if(logger.isDebugEnabled())	logger.debug("ExecuteBatch EventPatternStateItems return status of batch operation: " + retStatus);
		
		context.conn.commit();
		logger.debug("Commited the EventPattern states");
		// Auto-commit stays off so that the following rows build up in one transaction until the
		// next flush.
		context.conn.setAutoCommit(false);
	}

	protected void writeEvPatStateItems(EvPatStateETL evPatState, long patInstancedId, EventPatternEntityETL evPatEntity) throws SQLException {
		
		PreparedStatement stmt = context.getprepSeqInsertEvPatStateItem();
		if(logger.isDebugEnabled()){
			logger.debug("Inserting EvPatState Items for AudId: " + evPatState.audId +" and PatternId: " + evPatState.patternId + stmt.toString());
			logger.debug("There are " +(evPatState.eventCounters == null ? 0 : evPatState.eventCounters.length) +" events related to EvPat: " +evPatState.patternId + " name: " +  evPatEntity.name);
			logger.debug("There are " +evPatEntity.numberOfEventItems() +" event items related to EvPatEntity: " +evPatEntity.id + " name: " +  evPatEntity.name);
		}		
		
		// A pattern with no items adds no item rows.
		if(evPatEntity.numberOfEventItems() <= 0){
			if(logger.isDebugEnabled()) logger.debug("There are no events for EventPattern id: "+evPatEntity.id + " name: "+ evPatEntity.name);
			return;
		}
		
		// A mismatch is only warned about; the loop below still walks the pattern's items.
		if((evPatState.eventCounters == null ? 0 : evPatState.eventCounters.length) != evPatEntity.numberOfEventItems()){
			logger.warn("Number of events mismatch for AudId: " + evPatState.audId +" and PatternId: " 
								+ evPatState.patternId + " name" +  evPatEntity.name );
		}
		
		Iterator<EventPatternItemETL> it = evPatEntity.getEventItemsIterator();
		int count = 0;
		while(it.hasNext()){
			EventPatternItemETL evPatItemETL = it.next(); 			
			stmt.setLong(1, patInstancedId);
			stmt.setLong(2, evPatItemETL.event.id);
			// Each item takes the counter at its own position, cast to int; items past the end get
			// 0, e.g. 3 items and 2 counters give 0 for the third.
			stmt.setInt(3, count < evPatState.getNumberOfEventCounters() ? (int)evPatState.eventCounters[count] :0);
			stmt.setLong(4, evPatItemETL.value);
			stmt.addBatch();
			count++;
		}
		
	}
}
