/*
 * Records pattern IDs as modified or deleted, singly or from an iterator.
 */
package com.pridaria.interact.patternetl.report;

import java.util.Iterator;

public interface IPatternTracker {
    void markModified(long patternID);
    void markModified(Iterator<Long> patternIDs);
    void markDeleted(long patternID);
    void markDeleted(Iterator<Long> patternIDs);    
}
