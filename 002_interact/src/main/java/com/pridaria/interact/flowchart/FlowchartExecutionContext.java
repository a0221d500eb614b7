/*
 * Holds the working state of one flowchart run: its ids, input audience, debug and cell-count
 * flags, the list of ready process boxes, completed boxes, each box's result, output segments and
 * profile attributes, and the errors raised together with the ids of the boxes that raised them.
 * The constructor records the start time in nanoTime units and gives this run its own UserVariable
 * for each of the flowchart's global user variables, so values set during the run stay on this
 * run's variables. Most getters hand back the live collections, so process boxes and the engine
 * share and change the same objects. The abort flag is volatile so that other threads reading it
 * see the change.
 */
package com.pridaria.interact.flowchart;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;
import com.pridaria.interact.flowchart.macrolang.storedobjs.UserVariable;
import com.pridaria.interact.flowchart.processbox.AbstractProcessBox;
import com.pridaria.interact.flowchart.processbox.ProcessBoxResult;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Holds data for the current execution of a Flowchart
 */
public class FlowchartExecutionContext {
	
	private final long flowchartId;
	private final long flowchartExecutionId;
	/**
	 * Value taken from System.nanoTime, meaningful only as a difference from another nanoTime
	 * reading.
	 */
	private long startTime;
	
	private final IAudienceID inputAudienceId;
	
	private final List<AbstractProcessBox> readyPBs;
	private final Map<String, Boolean> completedPBs;
	
	/**
	 * volatile, so a write by one thread is seen by others that later call isAborted.
	 */
	private volatile boolean isAborted;
	
	/**
	 * Kept index-aligned with flowchartExceptionPBIds: the entry at position i here was raised by
	 * the box whose id sits at position i there.
	 */
	private List<SystemException> flowchartExceptions;
	private List<Long> flowchartExceptionPBIds;
	
	private final boolean debug;
	private final boolean keepCellCount;
	
	// Processbox Results
	private final Map<String, ProcessBoxResult> pbResults;
	
	// Output
	// 	Attributes/Segments
	private final Set<Segment> outputSegments;
	/**
	 * Starts as an empty group and can be replaced whole through setProfileAttributes.
	 */
	private ProcessBoxAttributeGroup profileAttributes;
	
	// Execution Listener
	private final IResultNotification callback;
	
	// Opaque object supplied by the caller of the execution
	private final Object executionObject;
	
	// Local copies of the flowchart's global user variables
	private Map<String, UserVariable> userVariables;
    
	// Session data for this execution
	private IInteractSessionData sessionData;
	
	/**
	 * Returns the live per-run map, not a copy.
	 */
	public Map<String, UserVariable> getUserVariables() {
		return userVariables;
	}
	
	/**
	 * A name with no matching variable is ignored; no new variable is created.
	 */
	public void setUserVariableValue(String name, Object value) {
	    UserVariable userVariable = userVariables.get(name);
	    if (userVariable != null) {
	        userVariable.setValue(value);
	    }
	}
	
	public FlowchartExecutionContext(final Flowchart flowchart, 
									 final long flowchartExecutionId, 
									 final IAudienceID audienceId, 
									 final boolean debug, 
									 final boolean keepCellCount, 
									 final IResultNotification callback,
									 final Object executionObject,
									 final IInteractSessionData sessionData){
        this.flowchartExecutionId = flowchartExecutionId;
        flowchartId = flowchart.getFlowchartId();
        inputAudienceId = audienceId;
        this.debug = debug;
        this.keepCellCount = keepCellCount;
        this.callback = callback;
        this.executionObject = executionObject;
        
        readyPBs = new LinkedList<AbstractProcessBox>();
        completedPBs = new Hashtable<String, Boolean>();
        profileAttributes = new ProcessBoxAttributeGroup();
        pbResults = new Hashtable<String, ProcessBoxResult>();
        // Ordered by SegmentComparator, which sorts by segment id.
        outputSegments = new ConcurrentSkipListSet<Segment>(new SegmentComparator());
        setStartTime(System.nanoTime());
        
        this.sessionData =  sessionData;
        
        flowchartExceptions = new LinkedList<SystemException>();
        flowchartExceptionPBIds = new LinkedList<Long>();
        
        Map<String,UserVariable> globalUserVariables = flowchart.getGlobalEvalContext().getUserVariables();
        // Sized to the number of global variables, one local entry for each.
        userVariables = new ConcurrentHashMap<String,UserVariable>(globalUserVariables.size());
        UserVariable localUserVar;
        for (UserVariable userVar : globalUserVariables.values()) {
        	// Each local variable is a new UserVariable holding the value read from the global one
        	// through getValue(null), so setValue on it does not touch the global UserVariable
        	// object.
        	localUserVar = new UserVariable(userVar.getName(), userVar.getValue(null));
        	userVariables.put(localUserVar.getName(), localUserVar);
        }
        
	}
	
	public boolean isAborted() {
		return isAborted;
	}

	public void setAborted(boolean isAborted) {
		this.isAborted = isAborted;
	}

	public Map<String, Boolean> getCompletedPBs() {
		return completedPBs;
	}

	public boolean isDebug() {
		return debug;
	}
	
	public boolean isKeepCellCount() {
		return keepCellCount;
	}

	public IAudienceID getInputAudienceId() {
		return inputAudienceId;
	}

	public ProcessBoxAttributeGroup getProfileAttributes() {
		return profileAttributes;
	}

	public void setProfileAttributes(ProcessBoxAttributeGroup profileAttributes) {
		this.profileAttributes = profileAttributes;
	}
	
	public Set<Segment> getOutputSegments() {
		return outputSegments;
	}

	public void addOutputSegment(Segment segment) {
		this.outputSegments.add(segment);
	}

	/**
	 * Orders segments by id and returns 0 only for equal segments. Example: ids 3 and 7 give -1.
	 * Two segments that are not equal but have the same id get 1, so the set keeps both.
	 */
	private static class SegmentComparator implements Comparator<Segment>, Serializable {
		private static final long serialVersionUID = 5203375837802431585L;

		@Override
		public int compare(Segment seg1, Segment seg2) {
			if (seg1.equals(seg2)) {
				return 0;
			}
			else {
				return (seg1.getSegmentId() < seg2.getSegmentId() ? -1 : 1); 
			}
		}
	}
	
	public Map<String, ProcessBoxResult> getPbResults() {
		return pbResults;
	}
	
	/**
	 * Returns the output of the specified process box.
	 * 
	 * @param pbName
	 * @return ProcessBoxAttributeGroup
	 */
	public ProcessBoxAttributeGroup getPBOutputAttributes(String pbName) {
		// Returns null when no result is stored under that name.
		ProcessBoxResult pbResult = pbResults.get(pbName);
		return ((pbResult != null) ? pbResult.getOutputAttributes() : null);
	}
	
	public List<AbstractProcessBox> getReadyPBs() {
		return readyPBs;
	}

	/**
	 * Appends to the end of the ready list.
	 */
	public void addReadyPB(AbstractProcessBox processBox) {
		this.readyPBs.add(processBox);
	}

	public IResultNotification getCallback() {
		return callback;
	}

	public Object getExecutionObject() {
		return executionObject;
	}

	public List<SystemException> getFlowchartExceptions() {
		return flowchartExceptions;
	}

	/**
	 * Both lists are appended in the same call, so their entries stay aligned by index.
	 */
	public void addFlowchartExceptionDetails(SystemException flowchartException, long flowchartExceptionPBId) {
		flowchartExceptions.add(flowchartException);
		flowchartExceptionPBIds.add(flowchartExceptionPBId);
	}

	public long getFlowchartExecutionId() {
		return flowchartExecutionId;
	}

	public long getFlowchartId() {
		return flowchartId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public List<Long> getFlowchartExceptionPBIds() {
		return flowchartExceptionPBIds;
	}
	
	public IInteractSessionData getSessionData(){
		return sessionData;
	}
}
