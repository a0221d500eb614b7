/*
 * Writes the pattern state rows parsed by the base class as delimited lines in staging files for
 * an external bulk loader. Each state gets one state line, then one line per event item of its
 * pattern. The shared EvPatETLExternalLoaderContext supplies instance IDs and the open batch file,
 * and counts lines so that a new batch starts once 500 are reached. A task whose customer ID is -1
 * writes nothing and instead closes the open batch as the last one.
 */
package com.pridaria.interact.patternetl.loader;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.datamodel.Entity;
import com.pridaria.interact.patternetl.datamodel.EntityRegistry;
import com.pridaria.interact.patternetl.datamodel.EventPatternEntity;
import com.pridaria.interact.patternetl.datamodel.EventPatternItemETL;
import com.pridaria.interact.patternetl.datamodel.PatStateData;
import com.pridaria.interact.services.FileSystemUtil;

import java.io.IOException;
import java.util.Iterator;

public class EvPatETLExternalDataLoaderTask extends AbstractEvPatETLDataLoaderTask {

	private final EvPatETLExternalLoaderContext context;
	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());

	public EvPatETLExternalDataLoaderTask(EvPatETLExternalLoaderContext context) {
		this.context = context;
	}

	@Override
	public Void call() throws Exception {
		try {
			if (CustomerID == -1) {
				flushCacheIfNeeded(-1);
			} else {
				writeEvPatState();
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Error happened while procesing event pattern state information.");
				logger.debug("EvPatETLExternalDataLoaderTask: Error happened while procesing event pattern state information", e);
			}
			// Errors are logged only at debug level and are then rethrown to the caller of call().
			throw e;
		}

		return null;
	}

	protected void writeEvPatState() throws IOException {
		if (evPatList == null || evPatList.isEmpty())
			return;
		for (Iterator<PatStateData> it = evPatList.iterator(); it.hasNext();) {
			PatStateData evPatState = it.next();
			if (logger.isDebugEnabled())
				logger.debug("EvPatETLExternalDataLoaderTask: Writing event patern state: " + evPatState.toString());
			// The loader is fetched for every row, not once, because a flush after the previous
			// row may have swapped in a new batch file.
			writeEvPatState(evPatState, context.getLoader());
		}
	}

	protected void writeEvPatState(PatStateData evPatState, EvPatETLExternalLoaderFile loaderFile) throws IOException {
		logger.debug("In EvPatETLExternalDataLoaderTask writeEvPatState");
		EvPatETLLoaderConfig loaderConfig = loaderFile.getLoaderConfig();

		StringBuilder attriBuf = new StringBuilder();
		int evPatInstId = context.getNextEventPatternStateId();
		attriBuf.append(evPatInstId);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
		attriBuf.append(evPatState.audId);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
		attriBuf.append(evPatState.patternId);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
		attriBuf.append(evPatState.status);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
		// TotalCountScore is the sum of all event counters, so counters {2, 3} give 5; with no
		// counters it stays 0.
		int totalCountscore = 0;
		if (evPatState.eventCounters != null) {
			for (int index = 0; index < evPatState.eventCounters.length; index++) {
				totalCountscore += evPatState.eventCounters[index];
			}
		}
		attriBuf.append(totalCountscore);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
		int expectedCountScore = 0;
		// ExpectedCountScore is the pattern's count weight from the entity registry, or 0 when the
		// ID is unknown or does not belong to an event pattern.
		Entity entity = EntityRegistry.instance.getEntityById(evPatState.patternId);
		if (entity != null && entity instanceof EventPatternEntity) {
			expectedCountScore = ((EventPatternEntity) entity).getCountWeight();
		} else
			logger.debug("Cannot find EventPattern id :" + evPatState.patternId + " expected count/score will be 0");
		attriBuf.append(expectedCountScore);
		attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
		// Checking if delimiter should be added at the end
		if (loaderConfig.getLoaderDelimiterAtEndForAppend()) {
			// Every field already ends with a delimiter, so with this option and delimiter | a
			// line such as 7|42|10|1|5|5| gets a second trailing delimiter.
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
		}
		attriBuf.append(FileSystemUtil.DEFAULT_LINE_SEPARATOR);
		// Output is UTF-16LE only when the database type is exactly "SQLServer"; any other type
		// gets UTF-8. The item file uses the same rule.
		loaderFile.getEvPatStateDataFile().addRow(
				attriBuf.toString(),
				loaderConfig.getLoaderDatabaseType().equals("SQLServer") ? "UTF-16LE"
						: "UTF-8");

		// Items can only be written when the pattern entity is known
		if (entity instanceof EventPatternEntity) {
			writeEvPatStateItems(evPatState, evPatInstId, (EventPatternEntity) entity, loaderFile);
			// The count passed on is the state line plus one per event item, so 3 items add 4 to
			// the batch total and a pattern with 0 items adds just 1.
			flushCacheIfNeeded(((EventPatternEntity) entity).numberOfEventItems()+1);
		} else {
			flushCacheIfNeeded(1);
		}
	}

	private void flushCacheIfNeeded(int itemsAdded) {
		// -1 forces a final flush. Otherwise the running total is checked after adding, so 495
		// plus 6 gives 501 and triggers a flush; a batch can therefore pass 500 lines.
		if (itemsAdded == -1 || context.addNumberOfPatStItemsToInsert(itemsAdded) >= 500) {
			try {
				// Closing comes first because incrementBatch replaces the loader without closing
				// it. With -1 and no batch opened yet, getLoader opens Batch1 only for it to be
				// closed here.
				context.getLoader().closeAllChannels();
				context.incrementBatch(itemsAdded == -1);
			} catch (IOException e) {
				logger.error("Error while writing staging files.", e);
				throw new RuntimeException(e);
			}
		}

	}

	protected void writeEvPatStateItems(PatStateData evPatState, long patInstanceId, EventPatternEntity evPatEntity, EvPatETLExternalLoaderFile loaderFile) throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("Inserting EvPatState Items for AudId: " + evPatState.audId + " and PatternId: " + evPatState.patternId);
			logger.debug("There are " + evPatState.getNumberOfEventCounters() + " events related to EvPat: " + evPatState.patternId + " name: "
					+ evPatEntity.name);
			logger.debug("There are " + evPatEntity.numberOfEventItems() + " event items related to EvPatEntity: " + evPatEntity.id + " name: "
					+ evPatEntity.name);
		}

		if (evPatEntity.numberOfEventItems() <= 0) {
			if (logger.isDebugEnabled())
				logger.debug("There are no events for EventPattern id: " + evPatEntity.id + " name: " + evPatEntity.name);
			return;
		}
		EvPatETLLoaderConfig loaderConfig = loaderFile.getLoaderConfig();
		// A count mismatch is only logged; lines are still written for every entity item.
		if (evPatState.eventCounters == null || evPatState.eventCounters.length != evPatEntity.numberOfEventItems()) {
			logger.debug("Number of events mismatch for AudId: " + evPatState.audId + " and PatternId: " + evPatState.patternId + " name"
					+ evPatEntity.name);
		}

		Iterator<EventPatternItemETL> it = evPatEntity.getEventItemsIterator();
		int count = 0;
		while (it.hasNext()) {
			EventPatternItemETL evPatItemETL = it.next();
			StringBuilder attriBuf = new StringBuilder();

			attriBuf.append(patInstanceId);
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
			attriBuf.append(evPatItemETL.event.id);
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
			// Counters are matched to items by position, and an item past the end of the counters
			// gets 0. For example, 3 items with counters {4, 1} write 4, 1 and 0, while extra
			// counters are not written.
			attriBuf.append(count < evPatState.getNumberOfEventCounters() ? evPatState.eventCounters[count] : 0);
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());
			attriBuf.append(evPatItemETL.value);
			attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

			// Checking if delimiter should be added at the end
			if (loaderConfig.getLoaderDelimiterAtEndForAppend())
				attriBuf.append(loaderConfig.getLoaderDelimiterForAppend());

			attriBuf.append(FileSystemUtil.DEFAULT_LINE_SEPARATOR);

			loaderFile.getEvPatStateItemsDataFile().addRow(
					attriBuf.toString(),
					loaderConfig.getLoaderDatabaseType().equals("SQLServer") ? "UTF-16LE"
							: "UTF-8");
			count++;
		}
	}
}
