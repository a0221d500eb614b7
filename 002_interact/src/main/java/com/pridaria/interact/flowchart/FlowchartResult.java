/*
 * Carries the outcome of one flowchart run back to the caller: its ids, audience, output attribute
 * map, output segments, per-process-box output counts, the errors raised with the ids of the boxes
 * that raised them, the abort and debug flags, and the caller's request object. Collections come
 * from the constructor or from field initializers, and the getters return them live.
 * addPbOutputCount groups counts by box id. setFlowchartExceptionDetails appends to the existing
 * lists rather than replacing them.
 */
package com.pridaria.interact.flowchart;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the results of an executed Flowchart
 */
public class FlowchartResult {

    // Unique Execution ID
    private long flowchartExecutionId;

    /**
     * Stays 0 until setFlowchartId is called.
     */
    private long flowchartId;
    private IAudienceID audienceId;

    /**
     * Output Attributes.
     * The interpretation of this attribute is:
     *  Map key attributeName
     *  Map value attributeValue;
     */
    private Map<String, Object> outputAttributes;

    /**
     * A HashSet made in the constructor that setOutputSegments can replace; addOutputSegment adds
     * to whichever set is current at the time.
     */
    private Set<Segment> outputSegments;

    // Holds the number of IDs output through each
    // output handle
    private Map<Long, List<LinkIdCount>> pbOutputCount;

    // Holds the list of exceptions encountered during the flowchart execution
    private List<SystemException> flowchartExceptions = new LinkedList<SystemException>();
    
    // Holds the ID of ProcessBox for each exception
    private List<Long> flowchartExceptionPBIds = new LinkedList<Long>();
    
    // Flag to show if flowchart is executed successfully or not.
    private boolean isAborted;
    
    // Flag to show if flowchart debug info should be generated.
    private boolean debug;

    // Object from flowchart request
    private Object executionObject;

    public boolean isAborted() {
        return isAborted;
    }

    public void setAborted(boolean isAborted) {
        this.isAborted = isAborted;
    }
    
    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public FlowchartResult() {
        outputSegments = new HashSet<Segment>();
        outputAttributes = new HashMap<String, Object>();
        pbOutputCount = new Hashtable<Long, List<LinkIdCount>>();
    }

    public List<SystemException> getFlowchartExceptions() {
		return flowchartExceptions;
	}

	/**
	 * Appends both lists, so repeated calls accumulate. The two lists stay index-aligned only if
	 * the inputs are aligned, and a null input makes addAll throw NullPointerException.
	 */
	public void setFlowchartExceptionDetails(List<SystemException> flowchartExceptions, List<Long> flowchartExceptionPBIds) {
		this.flowchartExceptions.addAll(flowchartExceptions);
		this.flowchartExceptionPBIds.addAll(flowchartExceptionPBIds);
	}

	public long getFlowchartExecutionId() {
        return flowchartExecutionId;
    }

    public void setFlowchartId(long flowchartId) {
    	this.flowchartId = flowchartId;
    }

    public long getFlowchartId() {
    	return flowchartId;
    }

    public void setFlowchartExecutionId(long flowchartExecutionId) {
        this.flowchartExecutionId = flowchartExecutionId;
    }

    public Map<String, Object> getOutputAttributes() {
        return outputAttributes;
    }

    /**
     * Replaces the map, so later calls to getOutputAttributes return the caller's own map.
     */
    public void setOutputAttributes(Map<String, Object> outputAttributes) {
        this.outputAttributes = outputAttributes;
    }

    public void setAudienceId(IAudienceID audienceId) {
    	this.audienceId = audienceId;
    }

    public IAudienceID getAudienceId() {
    	return this.audienceId;
    }

    public Set<Segment> getOutputSegments() {
		return outputSegments;
	}

	public void addOutputSegment(Segment segment) {
		this.outputSegments.add(segment);
	}

	public void setOutputSegments(Set<Segment> outputSegments) {
		this.outputSegments = outputSegments;
	}

	public Map<Long, List<LinkIdCount>> getPbOutputCount() {
        return pbOutputCount;
    }

    /**
     * Creates the list for a box on first use and then appends one LinkIdCount on every call, with
     * no merging of repeated cells. Example: box 5 with cell A holding 10 ids and cell B holding 4
     * ids gives [A:10, B:4] under key 5.
     */
    public void addPbOutputCount(long processBoxId, CellInfo cellInfo, int idCount) {
    	// The long id is boxed to a Long to serve as the map key.
    	List<LinkIdCount> inputCounts = pbOutputCount.get(processBoxId);
    	if (inputCounts == null) {
    		inputCounts = new LinkedList<LinkIdCount>();
    		pbOutputCount.put(processBoxId, inputCounts);
    	}

    	LinkIdCount inputCount = new LinkIdCount();
    	inputCount.setCellInfo(cellInfo);
    	inputCount.setIdCount(idCount);
    	inputCounts.add(inputCount);
    }

    public Object getExecutionObject() {
        return executionObject;
    }

    public void setExecutionObject(Object executionObject) {
        this.executionObject = executionObject;
    }

	public List<Long> getFlowchartExceptionPBIds() {
		return flowchartExceptionPBIds;
	}

	@Override
	public String toString() {
		// Includes every field except flowchartId and audienceId.
		return "FlowchartResult{" + "flowchartExecutionId=" + flowchartExecutionId + ", outputSegments=" + outputSegments + ", outputAttributes=" + outputAttributes + ", pbOutputCount=" + pbOutputCount + ", flowchartExceptions=" + flowchartExceptions + ", flowchartExceptionPBIds=" + flowchartExceptionPBIds + ", isAborted=" + isAborted + ", debug=" + debug + ", executionObject=" + executionObject + '}';
	}
}
