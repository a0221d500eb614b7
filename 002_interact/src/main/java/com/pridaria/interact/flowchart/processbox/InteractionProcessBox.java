/*
 * Passes every deduplicated input audience ID through unchanged and exposes the session's
 * interaction-table attributes to later boxes as inherited derived fields. execute first checks
 * that each configured interaction-table column is either an audience key column or a session
 * parameter. A gap aborts with a flowchart exception unless the runtime DB access is a
 * CachedRuntimeDBAccess. It then builds one derived field per matching session parameter, fills in
 * a value for every audience ID, and puts the same cell on each output cell ID. The setters
 * lowercase column and key names so the checks compare in lower case.
 */
package com.pridaria.interact.flowchart.processbox;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.Cell;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.IExecContextChangeObserver;
import com.pridaria.interact.flowchart.dataaccess.CachedRuntimeDBAccess;
import com.pridaria.interact.flowchart.dataaccess.IRuntimeDBAccess;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.IGlobalEvalContext;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InteractionProcessBox extends AbstractProcessBox {
    /**
     * Holds the lowercased column names of the interaction table. A session parameter becomes a
     * derived field only if its lowercased name is here.
     */
    private final Set<String> columnsInInteractionTable = new HashSet<String>();
    /**
     * Maps audience key name to logical column name, both lowercased. The values are the key
     * columns that need no session parameter and never become derived fields.
     */
    private final Map<String, String> audienceIDToLogicalNameMap = new HashMap<String, String>();
    private boolean selectAllRecords;
    private long maxNumberOfRecords;

    public InteractionProcessBox() {
    }

    public boolean isSelectAllRecords()
    {
        return selectAllRecords;
    }

    public void setSelectAllRecords(boolean selectAllRecords)
    {
        this.selectAllRecords = selectAllRecords;
    }

    public long getMaxNumberOfRecords()
    {
        return maxNumberOfRecords;
    }

    public void setMaxNumberOfRecords(long maxNumberOfRecords)
    {
        this.maxNumberOfRecords = maxNumberOfRecords;
    }

    public ProcessBoxResult execute(ProcessBoxExecutionContext pbec,
            IExecContextChangeObserver ignoredObserver) {
        final ProcessBoxResult pbResult = new ProcessBoxResult();
        pbResult.setCompletedPB(this);
        Set<IAudienceID> audienceIdSet = mergeIdsRemovingDuplicates(pbec
                .getInputCells());

        List<IAudienceID> audienceIds = new LinkedList<IAudienceID>(
                audienceIdSet);

        IInteractSessionData sessionData = pbec.getSessionData();
        String interactionTableName = pbec.getEvalContext()
                .getInteractionTableName();

        SystemException flowchartException = null;

        String missingAttributes = findMissingAttributesInInput(sessionData,
                interactionTableName);

        IRuntimeDBAccess runtimeDBAccess = pbec.getEvalContext()
                .getRuntimeDBAccess();

        // Example: columns {age, zip} with a session holding only "Age" gives "zip", which is an
        // error unless caching is in use.
        if (missingAttributes.length() > 0) {
            // without caching, attributes missing in the input are an error;
            // with CachedRuntimeDBAccess, one of them is read through the
            // session data instead
            if (runtimeDBAccess instanceof CachedRuntimeDBAccess) {
                // With several gaps, only the first name in the comma-joined list is passed to
                // getValue.
                sessionData.getValue(missingAttributes.split(",")[0]);
            } else {
                logger.error("Attributes missing in flowchart run: "
                        + missingAttributes);
                flowchartException = new SystemException(
                        InteractErrorCode.INTERACTION_MISSING_ATTRIBUTE,
                        new Serializable[] { missingAttributes, name });
            }
        }

        // When the check failed, no output cells or attributes are set, only the exception.
        if (flowchartException == null) {

            final Map<String, DerivedField> pdfsFromInteraction = createPdfsFromAttributes(
                    audienceIds, sessionData, interactionTableName);

            ProcessBoxAttributeGroup outputAttributes = new ProcessBoxAttributeGroup();
            for (DerivedField outputAttribute : pdfsFromInteraction.values()) {
                outputAttributes.addAttribute(outputAttribute);
            }
            pbResult.setPBOutputAttributes(outputAttributes);

            final Cell outputCell = new Cell();
            // A single Cell instance holding all input IDs is shared by every output cell ID.
            outputCell.setAudienceIds(audienceIds);

            for (String outputCellId : getOutputCellIds()) {
                pbResult.setOutputCell(outputCellId, outputCell);
            }
        } else {
            pbResult.setFlowchartException(flowchartException);
        }
        return pbResult;
    }

    // checks for missing attributes in input
    private String findMissingAttributesInInput(
            IInteractSessionData sessionData, String interactionTableName) {
        List<String> missingAttributes = new LinkedList<String>();
        // Session parameter names are lowercased so they match the lowercased column set
        // regardless of case.
        Set<String> profileAttributesInSession = sessionData
                .getParameterNames();
        Set<String> profileAttributesInSessionLC = new HashSet<String>(
                profileAttributesInSession.size());
        for (String attribute : profileAttributesInSession) {
            profileAttributesInSessionLC.add(attribute.toLowerCase());
        }

        for (String columnName : columnsInInteractionTable) {
            // A column counts as present when it is a key column or a session parameter. Example:
            // columns {cust_id, age, zip}, a key mapped to cust_id and a session parameter "AGE"
            // leave only zip missing.
            if (!audienceIDToLogicalNameMap.values().contains(columnName)
                    && !profileAttributesInSessionLC.contains(columnName)) {
                missingAttributes.add(columnName);
            }
        }

        // Names are joined with commas and the trailing comma is removed, so an empty result means
        // nothing is missing. With several names, their order follows HashSet iteration.
        StringBuilder sb = new StringBuilder();
        for (String missingAttribute : missingAttributes) {
            sb.append(missingAttribute);
            sb.append(",");
        }
        // delete last "," character
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    protected void validateConfiguration(Flowchart flowchart,
            IGlobalEvalContext evalContext,
            ProcessBoxAttributeGroup ignoredProfileAttributes,
            ProcessBoxAttributeGroup ignoredInheritedAttributes)
            throws FlowchartValidationException {
        // Execution reads the interaction table name from the eval context, so a flowchart without
        // one is rejected here at validation.
        if (evalContext.getInteractionTableName() == null) {
            throw new FlowchartValidationException(
                    InteractErrorCode.FLOWCHART_XML_ONE_MAPPED_TABLE_REQUIRED_FOR_INTERACTION,
                    new Serializable[] { name,
                            Long.valueOf(flowchart.getFlowchartId()),
                            flowchart.getFlowchartName() });
        }
    }

    public void validateExpressions(Flowchart flowchart,
            IGlobalEvalContext evalContext,
            ProcessBoxAttributeGroup ignoredProfileAttributes,
            ProcessBoxAttributeGroup ignoredInheritedAttributes)
            throws FlowchartValidationException {
    }

    public void setColumnsInInteractionTable(
            Set<String> columnsInInteractionTable) {
        // Names are added lowercased to the existing set without clearing it, so repeated calls
        // accumulate columns.
        for (String columnName : columnsInInteractionTable) {
            this.columnsInInteractionTable.add(columnName.toLowerCase());
        }
    }

    public Set<String> getColumnsInInteractionTable() {
        // Returns the live internal set, so a caller that modifies it changes this box's
        // configuration.
        return columnsInInteractionTable;
    }

    public Map<String, String> getAudienceIDToLogicalNameMap() {
        return audienceIDToLogicalNameMap;
    }

    public void setAudienceIDToLogicalNameMap(
            Map<String, String> audienceIDToLogicalNameMap) {
        // Keys and values are both lowercased and merged into the existing map; a repeated key
        // overwrites its earlier value.
        for (Map.Entry<String, String> entry : audienceIDToLogicalNameMap
                .entrySet()) {
            this.audienceIDToLogicalNameMap.put(entry.getKey().toLowerCase(),
                    entry.getValue().toLowerCase());
        }
    }

    public String toString() {
        return "InteractionProcessBox{" + super.toString()
                + ", \ncolumnsInInteractionTable='"
                + columnsInInteractionTable + '\''
                + ", audienceIDToFieldIdMap=" + audienceIDToLogicalNameMap
                + '}';
    }

    private Map<String, DerivedField> createPdfsFromAttributes(
            List<IAudienceID> audienceIds, IInteractSessionData sessionData,
            String interactionTableName) {
        // Keyed by derived field name, with one field per interaction column shared across all
        // audience IDs.
        final Map<String, DerivedField> derivedFields = new Hashtable<String, DerivedField>();

        for (IAudienceID audienceId : audienceIds) {
            // Each value is read from the session without the audience ID, so every audience ID
            // receives the same value for a given parameter.
            for (String attributeName : sessionData.getParameterNames()) {
                if (audienceIDToLogicalNameMap.values().contains(attributeName)) {
                    // never create PDFs for key attributes
                    continue;
                }
                final Object attributeValue = sessionData
                        .getValue(attributeName);

                if (columnsInInteractionTable
                        .contains(attributeName.toLowerCase())) {
                    // generate PDF name
                    final String pdfName = Flowchart
                            .createDerivedFieldNameFromAttribute(attributeName,
                                    interactionTableName);

                    addValueToDerivedField(derivedFields, audienceId,
                            attributeValue, pdfName);
                }
            }
        }
        return derivedFields;
    }

    private void addValueToDerivedField(
            final Map<String, DerivedField> derivedFields,
            IAudienceID audienceId, final Object derivedFieldValue,
            final String derivedFieldName) {
        // On the first value for a name, the field is created with an empty expression, marked
        // inherited and given an empty ExprResult. Later calls add to that same result.
        DerivedField derivedField = derivedFields.get(derivedFieldName);
        ExprResult exprResult = null;
        if (derivedField == null) {
            derivedField = new DerivedField(derivedFieldName, "", true);
            derivedField.setInherited(true);
            derivedField.setValue(new ExprResult());
            derivedFields.put(derivedField.getName(), derivedField);
        }
        exprResult = (ExprResult) derivedField.getValue();
        // A List value is handed whole to setResult for the ID; any other value goes through
        // addResult.
        if (derivedFieldValue instanceof List) {
            exprResult.setResult(audienceId, (List) derivedFieldValue);
        } else {
            exprResult.addResult(audienceId, derivedFieldValue);
        }
    }
}
