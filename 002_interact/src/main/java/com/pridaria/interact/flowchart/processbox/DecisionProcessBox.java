/*
 * Routes each deduplicated audience ID from the input cells into named branch output cells by
 * evaluating one condition expression per branch. execute walks the branches in insertion order.
 * It parses each condition with ExprParser against the shared EvalContext, narrowed to that
 * branch's tables, and assigns every ID whose result passes isNonZero. Branches with a null
 * condition are catch-alls, filled only after all conditions have run. With mutually exclusive
 * branches, the first branch that takes an ID keeps it. A failed evaluation is collected, logged,
 * skipped or turned into a flowchart exception, depending on the mode, the error text and a
 * system-property list of ignorable messages.
 */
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
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DecisionProcessBox extends AbstractProcessBox {
    private static final InteractLogger logger = InteractLogger
            .getLogger(DecisionProcessBox.class);

    /**
     * Maps branch name to condition expression. It is a LinkedHashMap so that execute sees
     * branches in the order they were added, which decides the winner under mutual exclusion. A
     * null condition marks a catch-all branch. Re-adding an existing name replaces its condition
     * but keeps its original position.
     */
    private Map<String, String> branchConditions = new LinkedHashMap<String, String>();

    /**
     * Maps branch name to the tables its condition may use. addBranchCondition keeps it in step
     * with branchConditions, and the list is handed to the EvalContext before each branch is
     * parsed or validated.
     */
    private Map<String, List<String>> branchTables = new LinkedHashMap<String, List<String>>();

    /**
     * When true, an audience ID lands in at most one branch: the first branch in insertion order
     * whose condition is true for it, otherwise the first catch-all.
     */
    private boolean isMutuallyExclusiveBranches = false;

    /**
     * Read once when the class loads. When true, the per-ID message for unassigned IDs under
     * mutual exclusion is logged at debug level instead of error.
     */
    private static boolean bMuffleErrorsForMutuallyExclusiveBranchesWithNullValues = System
            .getProperty(
                    "Interact.DPB.MuffleErrorsForMutuallyExclusiveBranchesWithNullValues",
                    "false").equalsIgnoreCase("true");

    /**
     * Read once when the class loads. When true, execute writes none of its error logs.
     */
    private static boolean disableDecisionProcessBoxAndAdvOptTreatmentLogging = System
            .getProperty("DisableDecisionProcessBoxAndAdvOptTreatmentLogging",
                    "false").equalsIgnoreCase("true");

    /**
     * Holds semicolon-separated message fragments, with "~" standing for a space.
     * shouldIgnoreExceptionForBranchAndAdvTreatmentLogic parses it on first use.
     */
    private static String continueEvaluatingBranchAndAdvOptTreatmentLogicDespiteExMessageList = System
            .getProperty(
                    "ContinueEvaluatingBranchAndAdvOptTreatmentLogicDespiteExMessageList",
                    null);

    /**
     * Built lazily from the property above on the first call to
     * shouldIgnoreExceptionForBranchAndAdvTreatmentLogic and reused for every later call. Null
     * means it has not been built yet.
     */
    private static ArrayList<String> listOfexceptionMessagesToBeIgnored = null;

    public DecisionProcessBox() {
    }

    public void addBranchCondition(String branch, String condition,
            List<String> tableList) {
        // Both maps are keyed by the same branch name, so a later call with the same name replaces
        // both the condition and the table list.
        branchConditions.put(branch, condition);
        branchTables.put(branch, tableList);
    }

    public void setMutuallyExclusiveBranches(boolean isMutuallyExclusive) {
        this.isMutuallyExclusiveBranches = isMutuallyExclusive;
    }

    /**
	 * This method executes the expression for every audienceID in the input
	 * cell. Assigns the audienceID to a output-cell, if the expression returns
	 * a true.
	 */
    public ProcessBoxResult execute(ProcessBoxExecutionContext pbec,
            IExecContextChangeObserver ignoredObserver) {
        final ProcessBoxResult pbResult = new ProcessBoxResult();
        pbResult.setCompletedPB(this);

        // Merging through a Set drops IDs that appear in more than one input cell, so each ID is
        // evaluated once per branch.
        Set<IAudienceID> audienceIdSet = mergeIdsRemovingDuplicates(pbec
                .getInputCells());

        List<IAudienceID> audienceIds = new LinkedList<IAudienceID>(
                audienceIdSet);

        EvalContext evalContext = pbec.getEvalContext();
        // One EvalContext is shared by all branches; only its available tables change per branch
        // below.
        evalContext.setAudienceIds(audienceIds);

        List<String> evaluationErrors = new ArrayList<String>();
        // Records the last branch each ID was assigned to. Under mutual exclusion a non-null entry
        // means the ID is taken and later branches skip it.
        final Map<IAudienceID, String> assignedBranchForId = new HashMap<IAudienceID, String>();
        // Holds a deferred "no value set" error. It is reported at the end unless mutual exclusion
        // clears it or its message is ignorable.
        SystemException evaluationEx = null;

        // Catch-all branches are queued in encounter order and processed after every conditional
        // branch, so they see the final assignments.
        final Deque<String> catchAllBranchQueue = new ArrayDeque<String>();

        // execute the branch conditions IN THE ORDER THEY'VE BEEN ADDED,
        // don't change this (important for MutuallyExclusiveBranches)
        for (Map.Entry<String, String> branchE : branchConditions.entrySet()) {
            final String branchName = branchE.getKey();
            final String branchExpr = branchE.getValue();

            // Created fresh for each branch. A branch whose evaluation fails without leaving the
            // loop still gets an empty output cell.
            final List<IAudienceID> audienceIdsForBranch = new LinkedList<IAudienceID>();

            if (branchExpr == null) {
                catchAllBranchQueue.addLast(branchName);
                continue;
            }

            ExprParser exprParser = null;

            try {
                // set the evalContext to the AvaiableTables of this branch
                evalContext.setAvailableTables(branchTables.get(branchName));

                // A new parser is built per branch, and the finally block releases it whether
                // evaluation succeeds, is skipped or breaks out.
                exprParser = new ExprParser(branchExpr, evalContext);
                ExprResult exprResult = null;
                try {
                    exprResult = exprParser.getValue();
                } catch (SystemException e) {
                    if (isMutuallyExclusiveBranches) {
                        // Under mutual exclusion a "no value set" failure is only collected: the
                        // branch yields no IDs, and later branches, including catch-alls, may
                        // still take those IDs. Any other failure is logged and the branch is
                        // skipped.
                        if (e.getMessage().indexOf("no value set") >= 0) {
                            evaluationErrors.add(e.getMessage()
                                    + " in process box " + pbec.getName());
                            evaluationEx = e;
                        } else {
                            if (!disableDecisionProcessBoxAndAdvOptTreatmentLogging) {
                                logger
                                        .error(
                                                "Error while evaluating expression "
                                                        + branchExpr
                                                        + " for branch "
                                                        + branchName
                                                        + " in process box "
                                                        + pbec.getName()
                                                        + " - skip this branch",
                                                e);
                            }
                        }

                    } else {
                        // Without mutual exclusion, "no value set" is logged and kept in
                        // evaluationEx for the final check. If the message is in the ignore list,
                        // exprResult stays null and the branch gets an empty cell.
                        if (e.getMessage().indexOf("no value set") >= 0) {
                            if (!disableDecisionProcessBoxAndAdvOptTreatmentLogging) {
                                logger
                                        .error(e.getMessage()
                                                + " in process box "
                                                + pbec.getName()
                                                + " - abort the execution of this flowchart");
                            }

                            evaluationEx = e;
                            // Breaking here skips the output cell of this branch and of every
                            // later branch. Catch-alls queued before this branch are still filled
                            // afterwards.
                            if (shouldIgnoreExceptionForBranchAndAdvTreatmentLogic(e)) {
                                // if exception message tells to continue evaluation branch logic despite exception arises
                                // leave catch block after logging and continue with 'if (exprResult != null)'
                            } else {
                                // leave for-branch-loop if no value is set but a value
                                // is needed
                                // This also leaves the complete flowchart execution,
                                // because there
                                // is no regular outcoming cell!
                                break;
                            }
                        } else if (!shouldIgnoreExceptionForBranchAndAdvTreatmentLogic(e)) {
                            // Any other failure that is not ignorable goes to the outer catch,
                            // which stores it as the flowchart exception and stops evaluating
                            // branches.
                            throw e;
                        }
                        // if exception message tells to continue evaluation branch logic despite exception arises
                        // leave catch block after logging and continue with 'if (exprResult != null)'
                    }
                }

                // assign all audience-ids
                if (exprResult != null) {
                    // Iterates the IDs present in the result, not the full input list, so an ID
                    // with no result cannot match this branch.
                    for (IAudienceID audienceId : exprResult.getAudienceIds()) {
                        final List<Object> valuesForId = exprResult
                                .getResult(audienceId);
                        if (assignedBranchForId.get(audienceId) != null
                                && isMutuallyExclusiveBranches) {
                            // if the audience is already assigned when the
                            // branches are mutually exclusive, don't use it
                            continue;
                        }
                        // check expression's results for a TRUE value
                        if (isNonZero(valuesForId)) {
                            // Without mutual exclusion the same ID can be added to several
                            // branches; assignedBranchForId then keeps only the last one.
                            assignIdToBranch(audienceId, branchName,
                                    assignedBranchForId, audienceIdsForBranch);
                        }
                    }
                }
            } catch (SystemException e) {
                if (!disableDecisionProcessBoxAndAdvOptTreatmentLogging) {
                    logger.error("Error while evaluating expression "
                            + branchExpr + " for branch " + branchName
                            + " in process box " + pbec.getName(), e);
                }
                // An exception set here takes priority: the final check reports evaluationEx only
                // when no flowchart exception is already set.
                pbResult.setFlowchartException(e);
                break; // leave for-branch-loop
            } finally {
                if (exprParser != null) {
                    exprParser.release();
                }
            }
            // Reached for every branch that did not break, including skipped and failed ones, so
            // each such branch has an output cell, possibly empty.
            final Cell outputCell = new Cell();
            outputCell.setAudienceIds(audienceIdsForBranch);
            pbResult.setOutputCell(branchName, outputCell);
        }

        if (!catchAllBranchQueue.isEmpty()) {

            while (!catchAllBranchQueue.isEmpty()) {
                final List<IAudienceID> audienceIdsForBranch = new LinkedList<IAudienceID>();
                final String catchAllBranch = catchAllBranchQueue
                        .removeFirst();

                // A catch-all iterates the full input list rather than an expression result.
                // Example: with IDs A, B and C, and A taken by a conditional branch under mutual
                // exclusion, the first catch-all gets B and C and a second catch-all gets nothing.
                // Without mutual exclusion every catch-all gets all three.
                for (IAudienceID audienceId : audienceIds) {
                    if (assignedBranchForId.get(audienceId) != null
                            && isMutuallyExclusiveBranches) {
                        continue;
                    }

                    assignIdToBranch(audienceId, catchAllBranch,
                            assignedBranchForId, audienceIdsForBranch);

                    if (isMutuallyExclusiveBranches) {
                        // Under mutual exclusion, once a catch-all absorbs any ID the deferred "no
                        // value set" error is dropped.
                        evaluationEx = null;
                    }
                }
                final Cell outputCell = new Cell();
                outputCell.setAudienceIds(audienceIdsForBranch);
                pbResult.setOutputCell(catchAllBranch, outputCell);
            }
        }

        // check if there are audiences which haven't been assigned to any
        // branch (=output-cell)
        if (isMutuallyExclusiveBranches) {
            // A single assigned ID clears both the collected errors and the deferred exception.
            // Each unassigned ID still gets its own log message.
            for (IAudienceID audienceId : audienceIds) {
                if (assignedBranchForId.get(audienceId) != null) {
                    // set the evaluation-errors to null -> no error is logged
                    // as error later
                    evaluationErrors = null;
                    evaluationEx = null;
                } else {
                    final String msg = "Error while evaluating expression(s) in process box "
                            + pbec.getName()
                            + " for audience ID "
                            + audienceId
                            + ": " + evaluationErrors;
                    if (!disableDecisionProcessBoxAndAdvOptTreatmentLogging) {

                        if (bMuffleErrorsForMutuallyExclusiveBranchesWithNullValues) {
                            logger.debug(msg);
                        } else {
                            logger.error(msg);
                        }
                    }
                }
            }
        }

        // Example: with mutual exclusion off, branch X fails with "no value set" and the message
        // matches an ignore entry. The error is logged, evaluation continues, and here the
        // exception is dropped instead of reported.
        if ((pbResult.getFlowchartException() == null) && (evaluationEx != null)) {
            if (shouldIgnoreExceptionForBranchAndAdvTreatmentLogic(evaluationEx)) {
                // don't warn the flowchart of this exception
            } else {
                pbResult.setFlowchartException(evaluationEx);
            }
        }

        return pbResult;
    }

    /**
     * Returns true when the exception message contains any configured fragment. Example: a
     * property value of "no value set;bad~input" yields the fragments "no value set" and "bad
     * input".
     */
    public static boolean shouldIgnoreExceptionForBranchAndAdvTreatmentLogic(
            Exception exception) {
        if (listOfexceptionMessagesToBeIgnored == null) {
            // set for the first time
            listOfexceptionMessagesToBeIgnored = new ArrayList<String>();
            if (continueEvaluatingBranchAndAdvOptTreatmentLogicDespiteExMessageList != null) {
                String[] items = continueEvaluatingBranchAndAdvOptTreatmentLogicDespiteExMessageList
                        .replaceAll("\\~", " ").split(";");
                listOfexceptionMessagesToBeIgnored.addAll(Arrays
                        .asList(items));
            }
        }
        if (listOfexceptionMessagesToBeIgnored.size() > 0) {
            String msg = exception.getMessage();
            for (String s : listOfexceptionMessagesToBeIgnored) {
                if (msg.contains(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The only place IDs are added to branch lists, so a branch's output list and the assignment
     * map always change together.
     */
    private void assignIdToBranch(IAudienceID audienceId, String branchName,
            Map<IAudienceID, String> assignedBranchForId,
            List<IAudienceID> audienceIdsForBranch) {
        if (logger.isTraceEnabled()) {
            logger.trace(getName() + ": Adding " + audienceId.toString()
                    + " to output cell " + branchName);
        }
        audienceIdsForBranch.add(audienceId);
        assignedBranchForId.put(audienceId, branchName);
    }

    protected void validateConfiguration(Flowchart flowchart,
            IGlobalEvalContext evalContext,
            ProcessBoxAttributeGroup profileAttributes,
            ProcessBoxAttributeGroup ignoredInheritedAttributes)
            throws FlowchartValidationException {
        // Example: three output cells with only two configured branches fails validation; fewer
        // output cells than branches passes.
        final int numOutputCells = outputCellIds.size();
        final int numBranches = branchConditions.keySet().size();
        final int numTables = branchTables.keySet().size();
        if (numOutputCells > numBranches || numOutputCells > numTables) {
            throw new FlowchartValidationException(
                    InteractErrorCode.DECISION_MISSING_CELL_MAPPING,
                    new Serializable[] { name,
                            Long.valueOf(flowchart.getFlowchartId()),
                            flowchart.getFlowchartName() });
        }
    }

    public void validateExpressions(Flowchart flowchart,
            IGlobalEvalContext evalContext,
            ProcessBoxAttributeGroup profileAttributes,
            ProcessBoxAttributeGroup ignoredInheritedAttributes)
            throws FlowchartValidationException {
        // user variables are stored in global EvalContext
        final Set<String> unknownVariables = new HashSet<String>();
        // Each non-null condition is checked in a fresh EvalContext that carries the global user
        // variables and is limited to that branch's tables. Catch-all branches have nothing to
        // validate.
        for (String branchName : branchConditions.keySet()) {
            String branchCondition = branchConditions.get(branchName);
            if (branchCondition != null) {
                EvalContext newContext = createEvalContext(
                        evalContext,
                        evalContext.getUserVariables(), // reuse the already
                                                        // filled user variables
                        profileAttributes, ignoredInheritedAttributes);
                newContext.setAvailableTables(branchTables.get(branchName));
                ExprParser exprParser = new ExprParser(branchCondition,
                        newContext);
                try {
                    // Unknown variables from all branches are gathered so that one exception lists
                    // them together. A FlowchartValidationException from parsing propagates at
                    // once, after the parser is released.
                    unknownVariables.addAll(exprParser
                            .validateAndGetUnkownVariables());
                } catch (FlowchartValidationException ex) {
                    throw ex;
                } finally {
                    exprParser.release();
                }
            }
        }

        if (unknownVariables.size() > 0) {
            throw new FlowchartValidationException(
                    InteractErrorCode.PROCESSBOX_UNKNOWN_SYMBOLS,
                    new Serializable[] { name, unknownVariables.toString() });
        }
    }

    public String toString() {
        return "DecisionProcessBox{" + super.toString()
                + ", \nbranchConditions=" + branchConditions
                + ", branchTables=" + branchTables
                + ", isMutuallyExclusiveBranches="
                + isMutuallyExclusiveBranches + '}';
    }
}
