/*
 * Writes a snapshot of audience data into an output table. In execute, the IDs from all input
 * cells are merged, and each export expression is parsed to find the database columns it reads.
 * Those columns are fetched once per audience ID and grouped into one result per column. Each
 * expression is then evaluated against those results, and the values are passed to the flowchart
 * DB access layer for writing with the configured table operation. The setters must fill the
 * fields before execute or validation runs. Any SystemException during execute is stored on the
 * returned result rather than thrown, and it stops the remaining steps.
 */
package com.pridaria.interact.flowchart.processbox;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.IExecContextChangeObserver;
import com.pridaria.interact.flowchart.dataaccess.IFlowchartDBAccess;
import com.pridaria.interact.flowchart.dataaccess.IRuntimeDBAccess;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.ExprParser;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.IGlobalEvalContext;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SnapshotProcessBox extends AbstractProcessBox {
    /**
     * Table operation codes: validateConfiguration rejects any other value, and execute passes the
     * chosen code unchanged to setColumnsValues.
     */
    public static final int TABLE_OPERATION_APPEND = 0;
    public static final int TABLE_OPERATION_UPDATE = 1;
    public static final int TABLE_OPERATION_REPLACE = 2;
    private String outputTableName;
    /**
     * Keyed by output column, with the export expression as the value, so adding a second
     * expression for the same column replaces the first.
     */
    private Map<String, String> exportFields = new HashMap<String, String>();
    private int tableOperation;
    /**
     * Tables that expression parsing and data lookup may read; both execute and
     * validateExpressions place this list on their eval context.
     */
    private List<String> availableTables = new LinkedList<String>();

    public void setTableOperation(int tableOperation) {
        this.tableOperation = tableOperation;
    }

    public void setOutputTableName(String outputTableName) {
        this.outputTableName = outputTableName;
    }

    /**
     * The arguments are stored in reverse order: outputColumn becomes the key and exportField the
     * value.
     */
    public void addExportField(String exportField, String outputColumn) {
        exportFields.put(outputColumn, exportField);
    }

    public void addAvailableTables(List<String> availableTables) {
        this.availableTables.addAll(availableTables);
    }

    public void addAvailableTable(String availableTable) {
        this.availableTables.add(availableTable);
    }

    /**
     * Returns the live list itself, so changes made by a caller alter what later executions and
     * validations see.
     */
    public List<String> getAvailableTables() {
        return availableTables;
    }

    @Override
    public ProcessBoxResult execute(ProcessBoxExecutionContext pbec,
            IExecContextChangeObserver execContextChangeObserver) {
        ProcessBoxResult pbResult = new ProcessBoxResult();
        pbResult.setCompletedPB(this);
        // An audience ID present in several input cells is collected once, so it is fetched and
        // written only once.
        Set<IAudienceID> audienceIdSet = mergeIdsRemovingDuplicates(pbec.getInputCells());
        List<IAudienceID> audienceIds = new LinkedList<IAudienceID>(audienceIdSet);
        EvalContext evalContext = pbec.getEvalContext();
        evalContext.setAudienceIds(audienceIds);
        evalContext.setAvailableTables(availableTables);
        Set<String> databaseColumns = new HashSet<String>();
        ExprParser exprParser;
        // Step 1: collects the union of columns referenced by all expressions, so each audience ID
        // needs one lookup; release runs in finally even when the method returns early.
        for (String exportField : exportFields.values()) {
            if (exportField == null)
                continue;
            exprParser = new ExprParser(exportField, evalContext);
            try {
                databaseColumns.addAll(exprParser.getDatabaseColumns());
            }
            catch (SystemException se) {
                pbResult.setFlowchartException(se);
                return pbResult;
            }
            finally {
                exprParser.release();
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Table Columns: " + databaseColumns);
        }
        // 2. Retrieve data
        IRuntimeDBAccess runtimeDBAccess = evalContext.getRuntimeDBAccess();
        // Holds one ExprResult per column, filled per audience ID; for example, with IDs A and B
        // and a column "age", the "age" entry holds A's value list and B's value list.
        Map<String, ExprResult> tableColumnValues = new HashMap<String, ExprResult>();
        try {
            Map<String, List<Object>> valuesForId;
            for (IAudienceID audienceId : audienceIds) {
                valuesForId = runtimeDBAccess.getColumnValues(databaseColumns, audienceId, pbec.getSessionData(),
                        evalContext.getAvailableTables(), true);
                for (Map.Entry<String, List<Object>> entry : valuesForId.entrySet()) {
                    String column = entry.getKey();
                    List<Object> value = entry.getValue();
                    // A null value list is skipped, so a column that has no values for any ID
                    // never gets an entry here.
                    if (value == null)
                        continue;
                    if (!tableColumnValues.containsKey(column)) {
                        tableColumnValues.put(column, new ExprResult());
                    }
                    ExprResult exprResult = tableColumnValues.get(column);
                    exprResult.setResult(audienceId, value);
                }
            }
        }
        catch (SystemException se) {
            pbResult.setFlowchartException(se);
            return pbResult;
        }

        Map<String, ExprResult> columnValues = new HashMap<String, ExprResult>();
        // Step 3: evaluates every expression against the fetched values; a null expression is
        // still recorded, under a null key with a null result.
        for (String exportField : exportFields.values()) {
            ExprResult exprResult = null;
            if (exportField != null) {
                exprParser = new ExprParser(exportField, evalContext);
                try {
                    exprResult = exprParser.getValue(tableColumnValues);
                }
                catch (SystemException e) {
                    logger.error("Error while creating snapshot output: " + e.getMessage(), e);
                    pbResult.setFlowchartException(e);
                    return pbResult;
                }
                finally {
                    exprParser.release();
                }
            }
            // columnValues is keyed by expression text, not by output column, so two columns with
            // the same expression share one entry.
            columnValues.put(exportField, exprResult);
            if (logger.isTraceEnabled()) {
                logger.trace("Snapshot Export Column [" + exportField + "] with values: " + exprResult);
            }
        }

        IFlowchartDBAccess flowchartDBAccess = evalContext.getFlowchartDBAccess();
        try {
            // exportFields goes along so the writer can map each output column to its expression's
            // result in columnValues.
            flowchartDBAccess.setColumnsValues(columnValues, exportFields, outputTableName, tableOperation, audienceIds);
            return pbResult;
        }
        catch (SystemException e) {
            logger.error("Error while creating snapshot output: " + e.getMessage(), e);
            pbResult.setFlowchartException(e);
            return pbResult;
        }
    }

    @Override
    protected void validateConfiguration(Flowchart flowchart, IGlobalEvalContext globalEvalContext,
            ProcessBoxAttributeGroup profileAttributes, ProcessBoxAttributeGroup inheritedAttributes)
            throws FlowchartValidationException {
        // Configuration checks need no expression parsing: a blank table name or an unknown
        // operation code fails at once.
        if (StringUtil.isBlank(outputTableName))

            throw new FlowchartValidationException(InteractErrorCode.SNAPSHOT_OUTPUT_TABLE_NOT_DEFINED,
                    new Serializable[]{getName(), Long.valueOf(flowchart.getFlowchartId()),
                    flowchart.getFlowchartName()});
        if (tableOperation != TABLE_OPERATION_APPEND && tableOperation != TABLE_OPERATION_REPLACE && tableOperation != TABLE_OPERATION_UPDATE)
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_TABLE_OPERATION,
                    new Serializable[]{Integer.valueOf(tableOperation), getName(),
                    Long.valueOf(flowchart.getFlowchartId()), flowchart.getFlowchartName()});

    }

    @Override
    public void validateExpressions(Flowchart flowchart, IGlobalEvalContext globalEvalContext,
            ProcessBoxAttributeGroup profileAttributes, ProcessBoxAttributeGroup inheritedAttributes)
            throws FlowchartValidationException {
        EvalContext evalContext = createEvalContext(globalEvalContext, globalEvalContext.getUserVariables(),
                profileAttributes, inheritedAttributes);
        evalContext.setAvailableTables(getAvailableTables());
        Set<String> unknownVariables = new HashSet<String>();
        // validating the expressions corresponding to the field columns
        ExprParser exprParser;
        // Unknown symbols are gathered across all expressions, so a single error reports every one
        // of them; a parse failure is rethrown only after the parser is released.
        for (String exportField : exportFields.values()) {
            if (exportField != null) {
                exprParser = new ExprParser(exportField, evalContext);
                try {
                    unknownVariables.addAll(exprParser.validateAndGetUnkownVariables());
                }
                catch (FlowchartValidationException fve) {
                    throw fve;
                }
                finally {
                    exprParser.release();
                }
            }
        }
        if (unknownVariables.size() > 0) {
            throw new FlowchartValidationException(InteractErrorCode.PROCESSBOX_UNKNOWN_SYMBOLS,
                    new Serializable[]{name, unknownVariables.toString()});
        }
    }

    @Override
    public String toString() {
        return "SnapshotProcessBox{" +
                super.toString() +
                ", \noutputTableName='" + outputTableName + '\'' +
                ", exportFields=" + exportFields +
                ", tableOperation=" + tableOperation +
                ", availableTables=" + availableTables +
                '}';
    }
}
