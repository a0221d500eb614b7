/*
 * Base type for flowchart process boxes, holding an identity, ordered sets of input and output
 * cell IDs, and a local evaluation context, while subclasses supply execution and the two
 * validation steps. validate checks that the box has a name, then runs validateExpressions and
 * then validateConfiguration. createEvalContext builds a new EvalContext on each call from the
 * global context, the user variables, two attribute groups and this box's local tables and derived
 * fields. Helpers merge the audience IDs of the input cells and test whether a list of numbers
 * holds a non-zero value.
 */
package com.pridaria.interact.flowchart.processbox;

import com.unica.afc.utils.StringUtil;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.Cell;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.IExecContextChangeObserver;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.IGlobalEvalContext;
import com.pridaria.interact.flowchart.macrolang.ILocalEvalContext;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;
import com.pridaria.interact.flowchart.macrolang.storedobjs.UserVariable;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractProcessBox {

    /**
     * Reported with the flowchart's ID and name when validation finds no box name.
     */
    protected long id;
    
    protected String name;
    protected String description;

    /**
     * LinkedHashSet keeps cell IDs in insertion order and drops duplicates.
     */
    protected Set<String> inputCellIds = new LinkedHashSet<String>();
    protected Set<String> outputCellIds = new LinkedHashSet<String>();

    /**
     * Its available tables and derived fields are copied into every context built by
     * createEvalContext.
     */
    protected ILocalEvalContext localEvalContext = new EvalContext();

    public abstract ProcessBoxResult execute(ProcessBoxExecutionContext executionContext, IExecContextChangeObserver changeObserver);
    
    protected abstract void validateConfiguration(Flowchart flowchart, IGlobalEvalContext globalEvalContext,
                                        ProcessBoxAttributeGroup profileAttributes, ProcessBoxAttributeGroup inheritedAttributes)
            throws FlowchartValidationException;

    public abstract void validateExpressions(Flowchart flowchart, IGlobalEvalContext globalEvalContext,
                                       ProcessBoxAttributeGroup profileAttributes,
                                       ProcessBoxAttributeGroup inheritedAttributes) throws FlowchartValidationException;

    protected static final InteractLogger logger = InteractLogger.getLogger(AbstractProcessBox.class);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<String> getInputCellIds() {
        return inputCellIds;
    }

    public void setInputCellIds(Set<String> inputCellIds) {
        // Stores the given set itself, so later addInputCellId calls change that set and follow
        // its ordering and duplicate rules.
        this.inputCellIds = inputCellIds;
    }

    public void addInputCellId(String inputCellId) {
        inputCellIds.add(inputCellId);
    }

    public Set<String> getOutputCellIds() {
        return outputCellIds;
    }

    public void setOutputCellIds(Set<String> outputCellIds) {
        // Stores the given set itself, as setInputCellIds does.
        this.outputCellIds = outputCellIds;
    }

    public void addOutputCellId(String outputCellId) {
        outputCellIds.add(outputCellId);
    }

    public ILocalEvalContext getLocalEvalContext() {
        return localEvalContext;
    }

    public void setLocalEvalContext(ILocalEvalContext context) {
        this.localEvalContext = context;
    }

    /**
     * Merges IDs from inputCells removing duplicates 
     */
    protected Set<IAudienceID> mergeIdsRemovingDuplicates(Map<String, Cell> inputCells) {
        // A HashSet counts an ID found in several cells once, as judged by equals and hashCode,
        // and keeps no order; an empty map gives an empty set.
        Set<IAudienceID> inputAudienceIds = new HashSet<IAudienceID>();
        for (Map.Entry<String, Cell> entry : inputCells.entrySet()) {
            Cell inputCell = entry.getValue();
            inputAudienceIds.addAll(inputCell.getAudienceIds());
        }
        return inputAudienceIds;
    }

    /**
     * Returns true when any Double has a non-zero integer part; other types and nulls are skipped,
     * and a null or empty list gives false.
     */
    protected boolean isNonZero(List<Object> values) {
        boolean retVal = false;
        // if all values are 0, return false
        if (values != null) {
            for (Object value : values) {
                if (value != null && value instanceof Double) {
                    // intValue truncates toward zero: 0.5 counts as zero, while -1.7 becomes -1
                    // and counts as non-zero.
                    if (((Double)value).intValue() != 0) {
                        // if any value is non-zero then return true
                        retVal = true;
                        break;
                    }
                }
            }
        }
        return retVal;
    }
    
    /**
     * A blank name fails before any subclass check runs, and expressions are validated before
     * configuration.
     */
    public void validate(Flowchart flowchart, IGlobalEvalContext globalEvalContext,
                                        ProcessBoxAttributeGroup profileAttributes, ProcessBoxAttributeGroup inheritedAttributes)
            throws FlowchartValidationException {
        logger.debug("Validate Process Box: " + this.getName());
        if (StringUtil.isBlank(name)) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_PROCESS_BOX_NAME_REQUIRED,
                new Serializable[] { Long.valueOf(id), Long.valueOf(flowchart.getFlowchartId()),
                flowchart.getFlowchartName() });
        }
        validateExpressions(flowchart, globalEvalContext, profileAttributes, inheritedAttributes);
        validateConfiguration(flowchart, globalEvalContext, profileAttributes, inheritedAttributes);
    }
    
    /**
     * Built new on each call, so changes to one returned context do not reach another.
     */
    public EvalContext createEvalContext(IGlobalEvalContext globalEvalContext,
                                         Map<String, UserVariable> userVariables,
                                         ProcessBoxAttributeGroup profileAttributes, 
                                         ProcessBoxAttributeGroup inheritedAttributes) {
        EvalContext evalContext = new EvalContext();
        evalContext.setFlowchartDBAccess(globalEvalContext.getFlowchartDBAccess());
        evalContext.setRuntimeDBAccess(globalEvalContext.getRuntimeDBAccess());
        evalContext.setInteractionTableName(globalEvalContext.getInteractionTableName());
        evalContext.setCustomMacros(globalEvalContext.getCustomMacros());
        evalContext.setUserVariables(userVariables);
        evalContext.addAvailableTables(localEvalContext.getAvailableTables());
        // Profile and inherited attributes are added with the flag false, and this box's own
        // derived fields are added last with it true.
        evalContext.addDerivedFields(profileAttributes.getAttributes().values(), false);
        evalContext.addDerivedFields(inheritedAttributes.getAttributes().values(), false);
        evalContext.addDerivedFields(localEvalContext.getDerivedFields().values(), true);
        evalContext.setJepFactory(globalEvalContext.getJepFactory());
        evalContext.setInheritedAttributes(inheritedAttributes);
        evalContext.setInteractiveChannelId(globalEvalContext.getInteractiveChannelId());
        Set<String> patternNames = globalEvalContext.getEventPatternNames();
        // Each pattern name is copied into the new context one at a time.
        for (String pattern : patternNames) {
            evalContext.addEventPatternName(pattern);
        }
        // The global runtime attributes are used when present and non-empty; otherwise the
        // deployment cache's map is used when available, and failing both the context keeps none.
        if (null != globalEvalContext.getRtAttributes() && 
            !globalEvalContext.getRtAttributes().isEmpty()) {
            evalContext.setRtAttributes(globalEvalContext.getRtAttributes());
        } else if (null != DeploymentCacheManager.getInstance() && 
            null != DeploymentCacheManager.getInstance().getRtAttributeMap()) {
            evalContext.setRtAttributes(DeploymentCacheManager.getInstance().getRtAttributeMap());
        }
        return evalContext;
    }

    @Override
    public String toString() {
        // Includes the full local context, starting on a new line.
        return "AbstractProcessBox{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", description='" + description + '\'' +
            ", inputCellIds=" + inputCellIds +
            ", outputCellIds=" + outputCellIds +
            ", \nlocalEvalContext=\n" + localEvalContext +
            '}';
    }

    public String basicInfoToString() {
        // Short form carrying only the ID and name.
        return "AbstractProcessBox{" +
            "id=" + id +
            ", name='" + name + '\'' +
            '}';
    }
}
