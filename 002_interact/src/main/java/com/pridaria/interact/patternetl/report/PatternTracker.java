/*
 * Remembers each pattern ID the first time it is marked modified or deleted and submits exactly
 * one MarkChangedDeletedPatternTask for it, wrapped in a CancellableTask, to the ETL writer
 * executor. The task gets a flag saying whether the pattern was deleted. One concurrent map is
 * shared by all callers, so marking an ID again from any thread does nothing.
 */
package com.pridaria.interact.patternetl.report;

import com.pridaria.interact.patternetl.tasks.CancellableTask;
import com.pridaria.interact.patternetl.tasks.IJobExecutionContext;
import com.pridaria.interact.patternetl.tasks.MarkChangedDeletedPatternTask;
import com.pridaria.interact.patternetl.tasks.Task;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class PatternTracker implements IPatternTracker {
    
	
	
	private final IJobExecutionContext context;
	
	public PatternTracker(IJobExecutionContext context){
		this.context = context;
	}
	
	
    /**
     * Value FALSE means modified and TRUE means deleted; the first mark wins, so markDeleted after
     * markModified on the same ID submits nothing. The map starts with capacity 100 and load
     * factor 0.9.
     */
    private ConcurrentHashMap<Long, Boolean> deltaPatterns = new ConcurrentHashMap<Long, Boolean>(100, 0.9f);
    @Override
    public void markModified(long patternID) {
        // containsKey is a quick exit; putIfAbsent returning null picks the single caller that
        // submits when two threads race on the same ID.
        if (deltaPatterns.containsKey(patternID))
            return;
        
        if (deltaPatterns.putIfAbsent(patternID, Boolean.FALSE) == null){
        	Task task = new CancellableTask(new MarkChangedDeletedPatternTask (context, patternID, false));
        	context.getETLWriterExecutor().submit(task);
        }
    }

    @Override
    public void markModified(Iterator<Long> patternIDs) {
        // A null iterator is ignored; each ID goes through the single-ID method and gets the same
        // duplicate handling.
        if (patternIDs == null) return;
        while (patternIDs.hasNext())
            markModified(patternIDs.next());
    }
    @Override
    public void markDeleted(long patternID) {
        if (deltaPatterns.containsKey(patternID))
            return;
        
        if (deltaPatterns.putIfAbsent(patternID, Boolean.TRUE) == null){
        	Task task = new CancellableTask(new MarkChangedDeletedPatternTask (context, patternID, true));
        	context.getETLWriterExecutor().submit(task);
        }
    }

    @Override
    public void markDeleted(Iterator<Long> patternIDs) {
        // Same null handling and per-ID delegation as the markModified overload.
        if (patternIDs == null) return;
        while (patternIDs.hasNext())
            markDeleted(patternIDs.next());
    }
}
