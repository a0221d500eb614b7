package com.pridaria.interact.session;

import com.pridaria.interact.flowchart.FlowchartResult;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InteractSessionBatchExecutionContext implements Serializable
{
	private static final long serialVersionUID = -5402209009186305123L;
	private static final InteractLogger _logger = InteractLogger
			.getLogger(InteractSessionBatchExecutionContext.class);

	public final long flowchartExecutionBatchId;
	private final ConcurrentHashMap<Long, Long> flowchartIdToExecutionIdMap;

	/**
	 * Completed executions of this batch whose results have not been processed yet.
	 * 
	 * Map<Long executionId, Long flowchartId>
	 * 
	 * Note: a flowchartId of 0 marks an execution whose results were removed.
	 * 
	 */
	private final ConcurrentHashMap<Long, Long> completedNotProcessedFlowchartExecutions;

	
	/**
	 * Segmentation results of the flowchart executions of this batch.
	 */
	private final SegmentationResultCacheObject segmentationResults;
	private final String sessionId;

	/**
	 * A non-null map is kept by reference, not copied, so the caller and this context share its
	 * entries.
	 */
	public InteractSessionBatchExecutionContext(final String sessionId, final long flowchartExecutionBatchId,
			final ConcurrentHashMap<Long, Long> flowchartIdToExecutionIdMap)
	{
		this.flowchartExecutionBatchId = flowchartExecutionBatchId;
		this.sessionId = sessionId;

		// Without a given execution map the result containers start empty; otherwise they are sized by it.
		if (flowchartIdToExecutionIdMap == null)
		{
			this.flowchartIdToExecutionIdMap = new ConcurrentHashMap<Long, Long>();
			this.completedNotProcessedFlowchartExecutions = new ConcurrentHashMap<Long, Long>(0);
			this.segmentationResults = new SegmentationResultCacheObject(flowchartExecutionBatchId, 0);
		}
		else
		{
			this.flowchartIdToExecutionIdMap = flowchartIdToExecutionIdMap;
			this.completedNotProcessedFlowchartExecutions = new ConcurrentHashMap<Long, Long>(
					flowchartIdToExecutionIdMap.size());
			this.segmentationResults = new SegmentationResultCacheObject(flowchartExecutionBatchId,
					flowchartIdToExecutionIdMap.size());
		}
	}

	public SegmentationResultCacheObject getSegmentationResults()
	{
		return segmentationResults;
	}

	public void addflowchartExecution(final long flowchartId, final long executionId)
	{

		if (_logger.isDebugEnabled())
		{
			_logger.debug("Adding executionId " + executionId + " for flowchart " + flowchartId + " in session "
					+ sessionId + " - " + flowchartIdToExecutionIdMap.size());
		}

		this.flowchartIdToExecutionIdMap.put(flowchartId, executionId);
	}

	public Long getFlowchartExecutionId(final long flowchartId)
	{
		return this.flowchartIdToExecutionIdMap.get(flowchartId);
	}

	public boolean isValid(final long flowchartId, final long executionId)
	{
		final Long exID = flowchartIdToExecutionIdMap.get(flowchartId);
		// Compares unboxed values; a stale execution id for the flowchart makes this false.
		return (exID != null && exID == executionId);
	}

	public boolean isSegmentationRunning()
	{
		if (_logger.isDebugEnabled())
		{
			_logger.debug("Checking if flowchart is running. Expected: " + flowchartIdToExecutionIdMap
					+ ", finished: " + this.segmentationResults.getCompletedExecutionIDs() + " in session "
					+ this.sessionId);
		}
		// Segmentation counts as running until there is one result per expected flowchart; extra
		// or removed results make the counts differ either way.
		return this.segmentationResults.getResultCount() != this.flowchartIdToExecutionIdMap.size();
	}

	public void addFlowchartResult(final FlowchartResult result)
	{
		// Aborted results are neither stored nor announced, so isSegmentationRunning stays true
		// for that flowchart.
		if (result.isAborted())
			return; //An aborted flowchart.

		if (!isValid(result.getFlowchartId(), result.getFlowchartExecutionId()))
		{
			//Either we removed the flowchart from session or this is a old execution (old flowchart batch)
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Skipping invalid flowchart results for flowchart id:" + result.getFlowchartId()
						+ " and execution id: " + result.getFlowchartExecutionId() + " and batch id: "
						+ ((SegmentationCallbackData) result.getExecutionObject()).getBatchId());
			}
			return;
		}

		if (_logger.isDebugEnabled())
		{
			_logger.debug("Adding flowchart result " + result.getFlowchartExecutionId() + " for flowchart "
					+ result.getFlowchartId() + " in session " + this.sessionId + " - "
					+ this.segmentationResults.getCompletedExecutionIDs() + " @"
					+ System.identityHashCode(this.segmentationResults));
		}
		// The result is stored before notifying, so processFlowchartResult can find it when it
		// reads the pending entry.
		segmentationResults.addFlowchartResult(result);
		notifyExecutionResultsAvailable(flowchartExecutionBatchId, result.getFlowchartExecutionId(),
				result.getFlowchartId());
	}

	/**
	 * Tries to get flowchart results from the map of results. If the result is not removed from the map (between obtaining its ID and
	 * getting its results), it is added to a list and will be returned as attributes.
	 * 
	 * @return list of attributes related to segmentation results stored in Segmentation result object
	 */
	public List<Map<String, Object>> processFlowchartResult()
	{
		final List<Map<String, Object>> attributes = new ArrayList<Map<String, Object>>();
		// Nothing is returned while the results object belongs to an older batch than this
		// context.
		if (this.segmentationResults != null && this.segmentationResults.getResultCount() != 0
				&& !this.completedNotProcessedFlowchartExecutions.isEmpty()
				&& this.flowchartExecutionBatchId <= this.segmentationResults.getBatchId())
		{
			for (final Map.Entry<Long, Long> entry : this.completedNotProcessedFlowchartExecutions
					.entrySet())
			{
				final Long flowchartExecId = entry.getKey(); //flowchart execution Id

				final FlowchartExecutionResult result = this.segmentationResults
						.getResultByExecutionId(flowchartExecId);
				if (result != null)
				{
					final Long flowchartId = entry.getValue();

					// A flowchart id of 0 marks a removed execution; its entry is consumed without
					// returning attributes.
					if (flowchartId != 0L)
					{
						attributes.add(result._attributes);
					}

				}
				//remove execution from completed execution list
				this.completedNotProcessedFlowchartExecutions.remove(flowchartExecId);
			}
			return attributes;
		}
		else
		{
			return attributes;
		}
	}

	public void removeflowchartExecution(final long flowchartId)
	{
		// Removing the mapping first makes any late result for this execution fail isValid and be
		// skipped.
		final Long flowchartExecutionId = this.flowchartIdToExecutionIdMap.remove(flowchartId);

		if (_logger.isDebugEnabled())
		{
			_logger.debug("Removed flowchartExecutionId " + flowchartExecutionId + " for flowchart " + flowchartId
					+ " in session " + this.sessionId + " - " + this.flowchartIdToExecutionIdMap.size());
		}

		if (flowchartExecutionId != null)
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Removing flowchart result " + flowchartExecutionId + " for flowchart "
						+ flowchartId + " in session " + this.sessionId + " - " + this.segmentationResults.getResultCount() + " @"
						+ System.identityHashCode(this.segmentationResults));
			}

			this.segmentationResults.removeFlowchartResult(flowchartExecutionId);
			notifyExecutionResultsRemoved(flowchartExecutionBatchId, flowchartExecutionId, flowchartId);
		}

	}

	/**
	 * Will be called when a flowchart execution is completed.
	 * 
	 * @param batchId
	 *            flowchart batch ID
	 * @param executionId
	 *            completed execution ID
	 * @param flowchartId
	 *            flowchart ID
	 */
	public void notifyExecutionResultsAvailable(final long batchId, final long executionId, final long flowchartId)
	{
		if (_logger.isDebugEnabled())
		{
			_logger.debug("Received execution result for batch id: " + batchId + " executionId: " + executionId
					+ " flowchartId: " + flowchartId);
			if (flowchartExecutionBatchId != batchId)
			{
				_logger.debug("Mismatch Received execution result for batch id: " + batchId
						+ " expected batch id is: " + flowchartExecutionBatchId);
			}
		}
		// Notifications for another batch are logged only and otherwise ignored.
		if (this.flowchartExecutionBatchId == batchId)
			this.completedNotProcessedFlowchartExecutions.put(executionId, flowchartId);
	}

	/**
	 * Will be called when there is an removal of execution or any removal of execution result.
	 * 
	 * @param batchId
	 *            flowchart batch ID
	 * @param executionId
	 *            removed execution ID
	 * @param flowchartId
	 *            flowchart ID
	 */
	public void notifyExecutionResultsRemoved(final long batchId, final long executionId, final long flowchartId)
	{
		if (_logger.isDebugEnabled())
		{
			_logger.debug("Received execution result removal notification for batch id: " + batchId
					+ " executionId: " + executionId + " flowchartId: " + flowchartId);
			if (this.flowchartExecutionBatchId != batchId)
			{
				_logger.debug("Mismatch Received execution result removal notification for batch id: " + batchId
						+ " expected batch id is: " + this.flowchartExecutionBatchId);
			}
		}
		if (this.flowchartExecutionBatchId == batchId)
		{ //0 marks the execution as removed, so its results are not returned

			// Overwrites any pending completion for this execution so its results are dropped on
			// the next processing.
			this.completedNotProcessedFlowchartExecutions.put(executionId, 0L);
		}
	}
}
