package com.pridaria.interact.flowchart.processbox;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.Cell;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.IExecContextChangeObserver;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.ExprParser;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.IGlobalEvalContext;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.flowchart.macrolang.storedobjs.UserVariable;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Select Process Box is used to select (or filter) the members of the current cell based upon an expression,
 * which is evaluated against each member.
 *
 * The SelectProcessBox has a field called selectAllIds, which is a shortcut for selecting all members.
 *
 * An Exception is thrown if the expression contains unknown symbols or references Profile Defined Derived Fields which
 * are not yet known to InteractRT.
 */
public class SelectProcessBox extends AbstractProcessBox {

    private static final InteractLogger logger = InteractLogger.getLogger(SelectProcessBox.class);

    /**
     * If true, should not evaluate the selectExpression all ids will be returned.
     */
    private boolean selectAllIds;

    /**
     * The expression used to filter ids on.  If the result is non zero, the id will not be excluded.
     */
    private String selectExpression;

    /**
     * List of tables which can be referenced in the match expression.
     */
    private List<String> availableTables = new LinkedList<>();


    public boolean isSelectAllIds() {
        return selectAllIds;
    }


    public void setSelectAllIds(boolean selectAllIds) {
        this.selectAllIds = selectAllIds;
    }


    public String getSelectExpression() {
        return selectExpression;
    }


    public void setSelectExpression(String selectExpression) {
        this.selectExpression = selectExpression;
    }

    public void addAvailableTables(List<String> availableTables) {
        this.availableTables.addAll(availableTables);
    }

    public void addAvailableTable(String availableTable) {
        this.availableTables.add(availableTable);
    }

    public List<String> getAvailableTables() {
        return availableTables;
    }

    @Override
    public ProcessBoxResult execute(ProcessBoxExecutionContext pbec, IExecContextChangeObserver observer) {
        ProcessBoxResult pbResult = new ProcessBoxResult();
        pbResult.setCompletedPB(this);
        // Ids present in several input cells are counted once, so a member appears at most once in
        // the output even when the input cells overlap.
        Set<IAudienceID> audienceIdSet = mergeIdsRemovingDuplicates(pbec.getInputCells());
        List<IAudienceID> audienceIds = new LinkedList<>(audienceIdSet);

        List<IAudienceID> outputAudienceIds = new LinkedList<>();

        EvalContext evalContext = pbec.getEvalContext();
        // The audience ids and available tables must be set on the shared context before any
        // expression is parsed, because the parser evaluates against whatever ids and tables the
        // context holds.
        evalContext.setAudienceIds(audienceIds);
        evalContext.setAvailableTables(availableTables);

        ExprParser exprParser = null;
        try {
            // With selectAllIds the expression is never parsed, so a null or blank
            // selectExpression is tolerated here and every merged id passes straight through.
            if (selectAllIds) {
                outputAudienceIds.addAll(audienceIds);
            } else {
                exprParser = new ExprParser(this.selectExpression, evalContext);
                ExprResult exprResult = exprParser.getValue();
                // Only ids that the expression result reports are considered; an id missing from
                // the result is dropped rather than kept.
                for (IAudienceID audienceId : exprResult.getAudienceIds()) {
                    List<Object> valuesForId = exprResult.getResult(audienceId);
                    if (isNonZero(valuesForId)) {
                        outputAudienceIds.add(audienceId);
                    }
                }
            }
            // Persistent derived fields and user variables are still processed when selectAllIds
            // is set, so their side effects on the observer happen whether or not any filtering
            // ran.
            addPersistentDerivedFields(observer, evalContext, evalContext.getInheritedAttributes(), pbResult);

            assignUserVariables(evalContext, observer);

            // One Cell instance is shared by every output cell id, so all outputs carry the same
            // list object.
            Cell outputCell = new Cell();
            outputCell.setAudienceIds(outputAudienceIds);
            for (String outputCellId : getOutputCellIds()) {
                pbResult.setOutputCell(outputCellId, outputCell);
            }
        } catch (SystemException e) {
            logger.error("Error while evaluating expression " + this.selectExpression, e);
            pbResult.setFlowchartException(e);
        } finally {
            // The parser is released even when evaluation fails; it is null only when selectAllIds
            // skipped parsing.
            if (exprParser != null) {
                exprParser.release();
            }
        }
        return pbResult;
    }

    /**
     * Pushes the value of every derived field whose name marks it as a user variable to the
     * observer. For a per-audience result only the first value of the first id the result iterates
     * over is used, so one scalar stands for the whole cell; an ExprResult with no ids leaves the
     * variable untouched.
     */
    private void assignUserVariables(EvalContext evalContext, IExecContextChangeObserver observer) throws SystemException {
        Map<String, DerivedField> derivedFields = evalContext.getDerivedFields();
        for (Map.Entry<String, DerivedField> entry : derivedFields.entrySet()) {
            String derivedFieldName = entry.getKey();
            if (UserVariable.isUserVariable(derivedFieldName)) {
                Object result = entry.getValue().getValue(evalContext);
                if (result instanceof ExprResult) {
                    ExprResult exprResult = (ExprResult)result;
                    Iterator<IAudienceID> audienceIdsInResult = exprResult.getAudienceIds().iterator();
                    if (audienceIdsInResult.hasNext()) {
                        IAudienceID audienceId = audienceIdsInResult.next();
                        List<Object> valuesForId = exprResult.getResult(audienceId);
                        // Assumes the list for an id is non-empty; an empty list would throw here.
                        Object value = valuesForId.get(0);
                        observer.setUserVariableValue(derivedFieldName, value);
                    }
                } else {
                    observer.setUserVariableValue(derivedFieldName, result);
                }
            }
        }
    }

    /**
     * A failure here is recorded on the result instead of being thrown, so execute still goes on
     * to assign user variables and build the output cell.
     */
    protected void addPersistentDerivedFields(IExecContextChangeObserver observer, EvalContext evalContext,
                                                            ProcessBoxAttributeGroup inheritedAttributes,
                                                            ProcessBoxResult pbResult) {
        try {
            evalContext.evaluatePersistentDerivedFields();
            // Copied into a new list because massagePdfs removes entries while iterating.
            List<DerivedField> pdfs = new LinkedList<>(evalContext.getPersistentDerivedFields());
            ProcessBoxAttributeGroup pbOutputAttributes = massagePdfs(pdfs, inheritedAttributes);
            pbResult.setPBOutputAttributes(pbOutputAttributes);
        } catch (SystemException e) {
            pbResult.setFlowchartException(e);
        }
    }

    /**
     * Returns null when every persistent derived field is already inherited; otherwise returns the
     * inherited attributes plus each newly evaluated field. Each new field is flagged inherited so
     * later boxes skip it.
     */
    private ProcessBoxAttributeGroup massagePdfs(List<DerivedField> pdfs, ProcessBoxAttributeGroup inheritedAttributes) {
        ProcessBoxAttributeGroup pbOutputAttributes = null;
        for (Iterator<DerivedField> iterator = pdfs.iterator(); iterator.hasNext(); ) {
            DerivedField pdf = iterator.next();
            if (pdf.isInherited()) {
                iterator.remove();
                continue;
            }

            // The output group is built lazily, so inherited attributes are copied only when at
            // least one new field is present.
            if (pbOutputAttributes == null) {
                pbOutputAttributes = new ProcessBoxAttributeGroup();
                pbOutputAttributes.addAll(inheritedAttributes);
            }

            pdf.setInherited(true);

            // Go through all AudienceId values associated with this Derived field and keep only the first entry
            Object result = pdf.getValue();
            if (result instanceof ExprResult) {
                ExprResult resultForId = (ExprResult)result;
                for (IAudienceID audienceId : resultForId.getAudienceIds()) {
                    List<Object> valuesForId = resultForId.getResult(audienceId);
                    // Trims each id to its first value. For example, values [5, 7, 9] for one id
                    // become [5]. Lists of size 0 or 1 and null lists are left as they are.
                    if (valuesForId != null && valuesForId.size() > 1) {
                        List<Object> newValuesForId = new LinkedList<>();
                        newValuesForId.add(valuesForId.get(0));
                        resultForId.setResult(audienceId, newValuesForId);
                    }
                }

            }
            pbOutputAttributes.addAttribute(pdf);
            if (logger.isTraceEnabled()) {
                logger.trace(getName() + ": Value of pdf '" + pdf.getName() + "' is " + result);
            }
        }
        return pbOutputAttributes;
    }

    /**
     * Validate SelectProcessBox contents. There is no configuration to validate for this box.
     *
     * @param flowchart the flowchart declaring the Select box
     * @param globalEvalContext provides the predefined user variables
     * @param profileAttributes the Profile Attributes which are available
     * @param inheritedAttributes the Profile Defined Derived Fields which are available because they have been inherited by the box
     */
    @Override
    protected void validateConfiguration(Flowchart flowchart, IGlobalEvalContext globalEvalContext, ProcessBoxAttributeGroup profileAttributes, ProcessBoxAttributeGroup inheritedAttributes) throws FlowchartValidationException {
        // Nothing to do
    }

    /**
     * This is the implementation of the SelectProcessBox's semantic checking.  It verifies that the
     * select expression does not contain any unknown variables.
     *
     * @param flowchart the flowchart declaring the Select box
     * @param globalEvalContext provides the predefined user variables
     * @param profileAttributes the Profile Attributes which are available
     * @param inheritedAttributes the Profile Defined Derived Fields which are available because they have been inherited by the box
     * @throws FlowchartValidationException
     */
    @Override
    public void validateExpressions(Flowchart flowchart, IGlobalEvalContext globalEvalContext,
                                    ProcessBoxAttributeGroup profileAttributes,
                                    ProcessBoxAttributeGroup inheritedAttributes) throws FlowchartValidationException {
        // A Set, so a symbol that shows up both in the expression and in a derived field is
        // reported once.
        Set<String> unknownVariables = new HashSet<String>();

        EvalContext evalContext = createEvalContext(globalEvalContext, globalEvalContext.getUserVariables(), profileAttributes, inheritedAttributes);
        evalContext.setAvailableTables(availableTables);

        // With selectAllIds the expression is not checked, matching execute, which never parses it
        // in that mode.
        if (!selectAllIds) {
            ExprParser exprParser = new ExprParser(this.selectExpression, evalContext);
            try {
                unknownVariables.addAll(exprParser.validateAndGetUnkownVariables());
            } catch (FlowchartValidationException fve) {
                throw fve;
            } finally {
                exprParser.release();
            }
        }
        try {
            // Persistent derived fields are checked even when selectAllIds is set, since execute
            // evaluates them in both modes.
            for (DerivedField pdf : evalContext.getPersistentDerivedFields()) {
                unknownVariables.addAll(pdf.getUnknownVariables(evalContext));
            }
        } catch (SystemException se) {
            // The SystemException's error code and arguments are carried over so the validation
            // error reports the same cause.
            throw new FlowchartValidationException(se.getErrorCodeWithBundle(), se.getSerializableArguments());
        }
        // Unknown symbols are gathered first and then reported together in a single exception,
        // rather than failing on the first one found.
        if (unknownVariables.size() > 0) {
            throw new FlowchartValidationException(InteractErrorCode.PROCESSBOX_UNKNOWN_SYMBOLS,
                    new Serializable[] { this.name, unknownVariables.toString() });
        }
    }

    @Override
    public String toString() {
        return "SelectProcessBox{" +
                super.toString() +
                ", \nselectAllIds=" + selectAllIds +
                ", selectExpression='" + selectExpression + '\'' +
                ", availableTables=" + availableTables +
                '}';
    }
}
