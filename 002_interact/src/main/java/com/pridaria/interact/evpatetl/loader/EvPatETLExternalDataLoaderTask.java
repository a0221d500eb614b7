package com.pridaria.interact.evpatetl.loader;

import com.pridaria.interact.evpatetl.datamodel.EntityETL;
import com.pridaria.interact.evpatetl.datamodel.EntityRegistryETL;
import com.pridaria.interact.evpatetl.datamodel.EvPatStateETL;
import com.pridaria.interact.evpatetl.datamodel.EventPatternEntityETL;
import com.pridaria.interact.evpatetl.datamodel.EventPatternItemETL;
import com.pridaria.interact.services.FileSystemUtil;

import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This is a complete EventPattern mirgation task created for external loader.
 * 
 */
public class EvPatETLExternalDataLoaderTask extends AbstractEvPatETLDataLoaderTask {


	/** loader context object */
	private final EvPatETLExternalLoaderContext context;

	/** Logger object for this class */
	// Use protected to allow sub-class to use this as well
	protected final Logger logger = Logger.getLogger(this.getClass());

	public EvPatETLExternalDataLoaderTask(EvPatETLExternalLoaderContext context) {
		this.context = context;
	}

	/** @see java.util.concurrent.Callable#call() */
	public Void call() throws Exception {
		// If any exception to be thrown out of the call method,
		// throw after logging exception first so that error can be trace properly

		try {
			// A task initialized with -1 carries no states and only forces the final flush that
			// closes the last batch.
			if (CustomerID == -1)
				flushCacheIfNeeded(-1);
			else
				writeEvPatState();
				
			return null;
		} catch (Exception e) {
			logger.warn("Error happened while procesing event pattern state information.");
			if (logger.isDebugEnabled()) {
				logger.debug("EvPatETLExternalDataLoaderTask: Error happened while procesing event pattern state information", e);
			}

			// Logged first so the failure is traceable, then rethrown for the Future caller.
			throw e;		
		}		
	}

	/**
	 * Write all EventPattern states of this task to the current loader file.
	 * 
	 * @throws IOException 
	 */
	protected void writeEvPatState() throws IOException {

		// Nothing to write when the blob had no states or failed to parse.
		if (evPatList == null || evPatList.isEmpty())
			return;

		EvPatStateETL evPatState;
		
		for (Iterator<EvPatStateETL> it = evPatList.iterator(); it.hasNext();) {

			evPatState = it.next();

			if (logger.isDebugEnabled())
				logger.debug("EvPatETLExternalDataLoaderTask: Writing event patern state: " + evPatState.toString());
			// getLoader() is called per state, because a flush after the previous state may have
			// opened a new batch file.
			writeEvPatState(evPatState, context.getLoader());
		}
	}

	/**
	 * @param evPatState
	 * @param loaderFile
	 * @throws IOException
	 */
	protected void writeEvPatState(EvPatStateETL evPatState, EvPatETLExternalLoaderFile loaderFile) throws IOException {

		logger.debug("In EvPatETLExternalDataLoaderTask writeEvPatState");

		EvPatETLLoaderConfig loaderConfig = loaderFile.getLoaderConfig();

		int index;
		StringBuilder attriBuf = new StringBuilder();
		// generate a unique id for each pattern instance
		int evPatInstId = context.getNextEventPatternStateId();
		// create line for EvPatState
		attriBuf.append(evPatInstId);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

		attriBuf.append(evPatState.audId);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

		attriBuf.append(evPatState.patternId);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

		attriBuf.append(evPatState.status);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

		// Sum of the per-event counters, e.g. counters {2,0,3} give 5.
		int totalCountscore = 0;
		if (evPatState.eventCounters != null) {
			for (index = 0; index < evPatState.eventCounters.length; ++index)
				totalCountscore += evPatState.eventCounters[index];
		}
		attriBuf.append(totalCountscore);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

		// write expectedCountscore
		int expectedCountScore = 0;
		// Unknown pattern ids still get a state row, with expected count/score 0 and no item rows.
		EntityETL entity = EntityRegistryETL.instance.getEntityById(evPatState.patternId);
		if (entity != null && entity instanceof EventPatternEntityETL){
			expectedCountScore = ((EventPatternEntityETL)entity).getCountWeight();
		}
		else{
			logger.warn("Cannot find EventPattern id :" + evPatState.patternId + " expected count/score will be 0");
		}
		attriBuf.append(expectedCountScore);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
		
		// Append the trailing delimiter when the loader is configured for it.
		if (loaderConfig.getLoaderDelimiterAtEndForAppend()) {
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
		}
		attriBuf.append(FileSystemUtil.DEFAULT_LINE_SEPARATOR);

		// Add the pattern instance to the file, SQLServer files are written in UTF-16LE, all others in UTF-8
		loaderFile.getEvPatStateDataFile().addRow(attriBuf.toString(),
							     (loaderConfig.getLoaderDatabaseType().equals("SQLServer") ? "UTF-16LE" : "UTF-8"));

		// Add the event items of this pattern instance, only known EventPatterns have items
		if (entity instanceof EventPatternEntityETL) {
			writeEvPatStateItems(evPatState, evPatInstId, (EventPatternEntityETL) entity, loaderFile);

			// Counts the state row plus one row per event item toward the batch limit.
			flushCacheIfNeeded(((EventPatternEntityETL)entity).numberOfEventItems() + 1);
		} else {
			flushCacheIfNeeded(1);
		}
	}

	/**
	 * See if the limit has been reached for the write cache, and when needed, close the current file channels so that the buffered contents can be written to disk (thereby clearing it)
	 * 
	 * @param itemsAdded
	 */
	private void flushCacheIfNeeded(int itemsAdded) {
		// -1 forces a flush regardless of the counter and marks the last batch; otherwise the
		// counter is checked against the configured maximum.
		if (itemsAdded == -1 || context.addNumberOfPatStItemsToInsert(itemsAdded) >= context.conf.getMaxInsertSize()) {
			// it flush the ByteBuffer
			try {
				context.getLoader().closeAllChannels();
				// increase the batch number
				context.incrementBatch(itemsAdded == -1);
			} catch (IOException e) {
				// Write errors are logged and then rethrown so the task fails.
				logger.error("Error while writing staging files.", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Insert EvPatStateItems to the file
	 * 
	 * @param evPatState
	 * @param patInstanceId
	 * @param evPatEntity
	 * @param loaderFile
	 * @throws IOException
	 */
	protected void writeEvPatStateItems(EvPatStateETL evPatState, long patInstanceId, EventPatternEntityETL evPatEntity, EvPatETLExternalLoaderFile loaderFile) throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("Inserting EvPatState Items for AudId: " + evPatState.audId + " and PatternId: " + evPatState.patternId);
			logger.debug("There are " + (evPatState.eventCounters == null ? 0 : evPatState.eventCounters.length) + " events related to EvPat: " + evPatState.patternId + " name: " + evPatEntity.name);
			logger.debug("There are " + evPatEntity.numberOfEventItems() + " event items related to EvPatEntity: " + evPatEntity.id + " name: " + evPatEntity.name);
		}

		// The early return keeps the eventCounters length check below from running when the entity
		// has no items.
		if (evPatEntity.numberOfEventItems() <= 0) {
			if (logger.isDebugEnabled())
				logger.debug("There are no events for EventPattern id: " + evPatEntity.id + " name: " + evPatEntity.name);

			return;
		}
		EvPatETLLoaderConfig loaderConfig = loaderFile.getLoaderConfig();

		// Still written on mismatch: missing counters are written as 0 and extra counters are
		// ignored.
		if ((evPatState.eventCounters == null ? 0 : evPatState.eventCounters.length) != evPatEntity.numberOfEventItems()) {
			// Should not occur; only a warning is logged and the items are still written.
			logger.warn("Number of events mismatch for AudId: " + evPatState.audId + " and PatternId: " + evPatState.patternId + " name" + evPatEntity.name);
		}

		int count = 0;
		for (Iterator<EventPatternItemETL> it = evPatEntity.getEventItemsIterator(); it.hasNext(); ++count) {
			EventPatternItemETL evPatItemETL = it.next();
			StringBuilder attriBuf = new StringBuilder();
			attriBuf.append(patInstanceId);
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

			attriBuf.append(evPatItemETL.event.id);
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

			// Guards against fewer counters than items.
			attriBuf.append((count < evPatState.getNumberOfEventCounters() ? evPatState.eventCounters[count] : 0));
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

			// write the item value
			attriBuf.append(evPatItemETL.value);
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
						
			if (loaderConfig.getLoaderDelimiterAtEndForAppend()) {
				attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
			}
			attriBuf.append(FileSystemUtil.DEFAULT_LINE_SEPARATOR);

			// Add the pattern state item to the file, SQLServer files are written in UTF-16LE, all others in UTF-8
			loaderFile.getEvPatStateItemsDataFile().addRow(attriBuf.toString(), (loaderConfig.getLoaderDatabaseType().equals("SQLServer") ? "UTF-16LE" : "UTF-8"));
		}

	}

}
