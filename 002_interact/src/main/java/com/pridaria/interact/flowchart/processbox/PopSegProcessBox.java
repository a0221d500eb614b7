/*
 * Assigns the audience IDs of each input cell to the segment configured for that cell by reporting
 * the segment to the execution observer. Validation requires a segment for every input cell ID,
 * and execute also skips any input cell that has no segment. The result carries no output cells,
 * only the completed box.
 */
package com.pridaria.interact.flowchart.processbox;

import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.Cell;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.IExecContextChangeObserver;
import com.pridaria.interact.flowchart.Segment;
import com.pridaria.interact.flowchart.macrolang.IGlobalEvalContext;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class PopSegProcessBox extends AbstractProcessBox {
    /**
     * Maps input cell ID to target segment. As a Hashtable it rejects a null ID or segment on
     * insert, and a repeated cell ID replaces the earlier segment.
     */
    private Map<String, Segment> segmentMap = new Hashtable<String, Segment>();

    public PopSegProcessBox() {
    }

    public void addOutputSegment(String cellId, Segment segment) {
        segmentMap.put(cellId, segment);
    }

    protected void validateConfiguration(
            Flowchart flowchart,
            IGlobalEvalContext ignoredEvalContext,
            ProcessBoxAttributeGroup ignoredProfileAttributes,
            ProcessBoxAttributeGroup ignoredInheritedAttributes)
            throws FlowchartValidationException {
        // Example: inputs c1 and c2 with only c1 mapped fails validation, naming c2.
        for (String cellId : inputCellIds) {
            final Segment outSegment = segmentMap.get(cellId);
            if (outSegment == null) {
                throw new FlowchartValidationException(
                        InteractErrorCode.POPSEG_MISSING_SEGMENT_MAPPING,
                        new Serializable[] { cellId, name,
                                Long.valueOf(flowchart.getFlowchartId()),
                                flowchart.getFlowchartName() });
            }
        }

    }

    public void validateExpressions(Flowchart flowchart,
            IGlobalEvalContext ignoredEvalContext,
            ProcessBoxAttributeGroup ignoredProfileAttributes,
            ProcessBoxAttributeGroup ignoredInheritedAttributes)
            throws FlowchartValidationException {
    }

    public ProcessBoxResult execute(ProcessBoxExecutionContext pbec,
            IExecContextChangeObserver observer) {
        final ProcessBoxResult pbResult = new ProcessBoxResult();
        pbResult.setCompletedPB(this);

        final Map<String, Cell> inputCells = pbec.getInputCells();
        for (Map.Entry<String, Cell> entry : inputCells.entrySet()) {
            final String cellId = entry.getKey();
            // Cells without a mapped segment are passed over silently here, since validation is
            // expected to have caught them.
            final Segment segment = segmentMap.get(cellId);
            if (segment != null) {
                final Cell cell = entry.getValue();
                // The observer is called once per audience ID, so a cell with three IDs registers
                // the same segment three times and an empty cell registers nothing.
                for (IAudienceID audienceId : cell.getAudienceIds()) {
                    // register the output segment with the observer
                    observer.addOutputSegment(segment);
                    if (logger.isDebugEnabled()) {
                        logger.debug(getName() + ": Assigning "
                                        + audienceId + " in input cell " + cellId + " to "+ segment.toString());
                    }
                }
            }
        }
        return pbResult;
    }

    public String toString() {
        return "PopSegProcessBox{" + super.toString() + ", \nsegmentMap="
                + segmentMap + '}';
    }
}
