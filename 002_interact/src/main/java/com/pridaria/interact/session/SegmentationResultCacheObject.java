package com.pridaria.interact.session;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.flowchart.FlowchartResult;
import com.pridaria.interact.flowchart.Segment;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Object that is used to cache the segmentation results in memory
 */
public class SegmentationResultCacheObject implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final InteractLogger _logger = InteractLogger.getLogger(SegmentationResultCacheObject.class);
	
	private final long _currentBatchID;
	/**
	 * Keyed by flowchart execution id; each id holds at most one result, so a repeated add
	 * replaces the earlier one.
	 */
	private final ConcurrentHashMap<Long, FlowchartExecutionResult> resultsMap;
	/**
	 * Reference count per segment across cached results: a segment stays in getSegments() while at
	 * least one cached result still lists it.
	 */
	private final ConcurrentHashMap<Segment, AtomicInteger> segmentsTrackerMap = new ConcurrentHashMap<Segment, AtomicInteger>();

	public SegmentationResultCacheObject(long batchId) {
		_currentBatchID = batchId;
		resultsMap = new ConcurrentHashMap<Long, FlowchartExecutionResult>();
	}
	

	/**
	 * expectedResults only sizes the map up front; it never limits how many results can be added.
	 */
	public SegmentationResultCacheObject(long batchId, int expectedResults) {
		_currentBatchID = batchId;
		resultsMap = new ConcurrentHashMap<Long, FlowchartExecutionResult>(expectedResults);
	}

	/**
	 * Returns the set of the segments.
	 * 
	 * @return Set of {@link Segment} objects.
	 */
	public Set<Segment> getSegments() {
		// Live view of the tracker map, not a copy, so later adds and removals show through to the
		// caller.
		return segmentsTrackerMap.keySet();
	}
	
	
	/**
	 * Get flowchart result for a particular flowchart execution id.
	 * @param executionId flowchart execution id
	 * @return A {@link FlowchartExecutionResult} object
	 */
	public FlowchartExecutionResult getResultByExecutionId(long executionId) {
		return resultsMap.get(executionId);
	}

	/**
	 * Get all the completed flowchart execution ids.
	 * 
	 * @return set of {@link Long} object containing execution ids of the flowchart results
	 */
	public Set<Long> getCompletedExecutionIDs() {
		// Live key view; it changes as results are added or removed.
		return resultsMap.keySet();
	}


	/**
	 * Get an iterator over the flowchart results.
	 * @return Iterator of Flowchart Results
	 */
	public Iterator<Entry<Long, FlowchartExecutionResult>> getResultsIterator() {
		return resultsMap.entrySet().iterator();
	}


	/**
	 * Get the number of flowchart results that have been cached in this object.
	 * 
	 * @return Integer representing number of flowcharts
	 */
	public int getResultCount() {
		return resultsMap.size();
	}
	
	/**
	 * Get current batch Id
	 * 
	 * @return batch Id
	 */
	public long getBatchId() {
		return _currentBatchID;
	}

	/**
	 * Get the exceptions associated with this particular batch of results cached
	 * 
	 * @return Map of {@link Long} objects containing execution ids and {@link List} of {@link SystemException} objects
	 */
	public Map<Long, List<SystemException>> getExceptions() {
		Map<Long, List<SystemException>> exceptions = new HashMap<Long, List<SystemException>>();

		Iterator<Entry<Long, FlowchartExecutionResult>> it = getResultsIterator();		
		while (it.hasNext()) {
			Map.Entry<Long, FlowchartExecutionResult> entry = it.next();
			// Entries without a result are left out, so the returned map can have fewer ids than
			// getResultCount().
			if (entry ==  null || entry.getValue() == null) {
				continue;
			}
			// The list is the result's own, possibly the shared empty list, so callers should not
			// modify it.
			exceptions.put(entry.getKey(), entry.getValue()._exceptions);
		}
		return exceptions;
	}

	
	/**
	 * Remove flowchart results for the given flowchart execution id.
	 * 
	 * @param flowchartExecutionId the flowchart execution id.
	 */
	public void removeFlowchartResult(long flowchartExecutionId) {
		FlowchartExecutionResult exeResult = resultsMap.get(flowchartExecutionId);
		if (exeResult == null) {
			return;
		}

		//Rollback the counts
		for (Segment seg: exeResult._segments) {
			AtomicInteger counter = segmentsTrackerMap.get(seg);

			//(another thread could have decremented it already) So, safe to remove it
			if (counter == null || counter.intValue() == 1) { 
				segmentsTrackerMap.remove(seg);
				continue;
			}
			//counter > 1
			counter.decrementAndGet(); //reduce count by 1
		}
		
		//get a lock on the map, remove its entry and release lock
		synchronized(resultsMap) {
			String preExecutionIDs = _logger.isTraceEnabled() ?  resultsMap.keySet().toString() : null;
			resultsMap.remove(flowchartExecutionId);

			if (_logger.isTraceEnabled()) {
				String postExecutionIDs = resultsMap.keySet().toString();
				_logger.trace("Removed flowchart result " + flowchartExecutionId +  " for flowchart " + exeResult.flowchartId +
						": " + preExecutionIDs + " -> " + postExecutionIDs);
			}
		}
	}


	/**
	 * Add a flowchart result to the collection. Results from a batch older than the
	 * current one are skipped.
	 * 
	 * @param result {@link FlowchartResult} object containing the flowchart result
	 */
	public void addFlowchartResult(FlowchartResult result) {
		SegmentationCallbackData data = (SegmentationCallbackData) result.getExecutionObject();
		// Results tagged with an older batch than this cache are dropped, so late callbacks from a
		// previous run cannot mix in. Equal or newer batch ids are accepted.
		if(data.getBatchId() < _currentBatchID) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Skipping flowchart results for flowchart id:" + result.getFlowchartId() + " and execution id: " + result.getFlowchartExecutionId() + " and batch id: " + data.getBatchId() + " as expected batch id is:" + _currentBatchID);
			}
			return;
		}
		
		// Null or empty inputs are normalised to shared empty collections, so readers never see
		// null.
		Set<Segment> segments = (result.getOutputSegments() == null || result.getOutputSegments().size() == 0) ? Collections.<Segment> emptySet() : result.getOutputSegments();
		List<SystemException> exceptions = (result.getFlowchartExceptions() == null || result.getFlowchartExceptions().size() == 0) ? Collections.<SystemException>emptyList() : result.getFlowchartExceptions();		
		Map<String, Object> attributes = (result.getOutputAttributes() == null || result.getOutputAttributes().keySet().size() == 0) ? Collections.<String, Object> emptyMap() : result.getOutputAttributes();		
		FlowchartExecutionResult exeResult = new FlowchartExecutionResult(result.getFlowchartId(), segments, exceptions, attributes);
		
		// The result is stored before segment counts rise, so a segment can briefly be counted
		// later than its result is visible.
		FlowchartExecutionResult previous;
		synchronized(resultsMap) {
			String preExecutionIDs = _logger.isTraceEnabled() ?  resultsMap.keySet().toString() : null;
			previous = resultsMap.put(result.getFlowchartExecutionId(), exeResult);

			if (_logger.isTraceEnabled()) {
				String postExecutionIDs = resultsMap.keySet().toString();
				_logger.trace("Added flowchart result " + result.getFlowchartExecutionId() +  " for flowchart " + result.getFlowchartId() +
						": " + preExecutionIDs + " -> " + postExecutionIDs);
			}
		}

		//increase the segments map
		for (Segment seg: segments) {
			AtomicInteger counter = segmentsTrackerMap.get(seg);
			// The get followed by put is not atomic; two threads adding the same new segment at
			// once can each put 1, losing a count.
			if (counter == null) { //first occurrence of this segment
				counter = new AtomicInteger(1);
				segmentsTrackerMap.put(seg, counter);
				continue;
			}
			counter.incrementAndGet(); //increase count by 1
		}

		//Rollback the counts of the replaced result
		if (previous != null) {
			for (Segment seg: previous._segments) {
				AtomicInteger counter = segmentsTrackerMap.get(seg);
				if (counter == null || counter.intValue() == 1) {
					segmentsTrackerMap.remove(seg);
					continue;
				}
				counter.decrementAndGet(); //reduce count by 1
			}
		}
	}
}
