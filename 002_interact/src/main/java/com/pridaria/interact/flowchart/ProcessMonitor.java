/*
 * Tracks test runs of flowcharts, keeping one RunStat per run in two tables: one keyed by a
 * generated run ID and one keyed by flowchart ID. registerNewRun must come first. It clears any
 * earlier run of the same flowchart, interrupting that run's command if it is still going, and
 * returns the new run ID. Later calls look the run up by that ID and throw SystemException if it
 * is unknown; they change the status, add finished results or record a failure. getRunResult drops
 * both entries once the run has terminated, so a terminated result can be read only once.
 */
package com.pridaria.interact.flowchart;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.flowchart.testrun.TestRunFlowchartCommand;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.id.IdentifierUtils;

public class ProcessMonitor {
    /**
     * Created lazily by getInstance; the public constructor also allows separate instances, each
     * with its own tables.
     */
    private static ProcessMonitor theInstance = null;

    private final InteractLogger logger = InteractLogger.getLogger(ProcessMonitor.class);

    public static ProcessMonitor getInstance() {
        if (theInstance == null) {
            theInstance = new ProcessMonitor();
        }

        return theInstance;
    }

    /**
     * Both maps hold the same RunStat objects, and removeRunStat removes from both together so
     * they stay in step.
     */
    private final Map<String, RunStat> runStatsByRunID;

    private final Map<Long, RunStat> runStatsByFlowchartID;

    public ProcessMonitor() {
        runStatsByRunID = new Hashtable<>();
        runStatsByFlowchartID = new Hashtable<>();
    }

    public void runStarted(String runID) throws SystemException {
        getRunStat(runID).setRunStatus(RunStat.RunStatus.RunStarted);
    }

    public void runFinished(String runID) throws SystemException {
        getRunStat(runID).setRunStatus(RunStat.RunStatus.RunFinished);
        if (logger.isDebugEnabled()) {
            logger.debug("Run id: " + runID + " finished all runs.");
            logger.debug("Rusult:" + getRunStat(runID));
        }
    }

    public void runFailed(String runID, String errorMessage, String logMessage, String errorCode) throws SystemException {
        RunStat runStat = getRunStat(runID);
        runStat.setErrorMessage(errorMessage);
        runStat.setLogMessage(logMessage);
        runStat.setErrorCode(errorCode);
        runStat.setRunStatus(RunStat.RunStatus.RunFailed);
    }


    /**
     * Adds one finished result to the run: it increments the finished count and merges the
     * result's per-process-box output counts. The execution object must be an Integer, because it
     * is cast before the debug check whether or not logging is on.
     */
    public RunStat updateResult(String runID, FlowchartResult result) throws SystemException {
        int seqID = (Integer) result.getExecutionObject();
        if (logger.isDebugEnabled()) {

            logger.debug("Run id: " + runID + " finished run seq id: " + seqID);
            logger.debug("Flowchart Result:" + result);
        }
        RunStat runStat = getRunStat(runID);
        runStat.updateFinishedRows();
        runStat.updateOutputCounts(result.getPbOutputCount());
        return runStat;
    }

    public RunStat getRunResult(String runID) throws SystemException {
        RunStat runStat = getRunStat(runID);
        // A finished or failed stat is returned one last time and then removed, so a second call
        // with the same ID throws SystemException.
        if (runStat.isTerminated()) {
            logger.warn("Removing run result [runId=" + runID + "] for flowchart [id=" + runStat.getFlowchartID() + "].");
            removeRunStat(runID, runStat.getFlowchartID());
        }
        return runStat;
    }

    private void removeRunStat(String runID, long flowchartID) {
        runStatsByRunID.remove(runID);
        runStatsByFlowchartID.remove(flowchartID);
    }

    private RunStat getRunStat(String runID) throws SystemException {
        RunStat runStat = runStatsByRunID.get(runID);
        if (runStat == null) {
            // Unknown or already removed run IDs are reported with the run ID as the error
            // argument.
            throw new SystemException(InteractErrorCode.FLOWCHART_TEST_RUN_CANNOT_FIND_ID, new Serializable[]{runID});
        }
        return runStat;
    }

    public synchronized String registerNewRun(long flowchartID) throws SystemException {
        // 同一个flowchart可能仍有之前的run，需要先将其移除。
        RunStat runStat = runStatsByFlowchartID.get(flowchartID);
        if (runStat != null) {
            if (runStat.isTerminated()) {
                // test run has terminated, remove flowchart which has failed |finished its previous run.
                logger.warn("Removing previous run result [runId=" + runStat.getRunID() + "] for flowchart [id=" + flowchartID + "].");
                removeRunStat(runStat.getRunID(), flowchartID);
            } else {
                // test run was not terminated. Stop flowchart using testRunFlowchartCommand, then remove test run.
                TestRunFlowchartCommand testRunFlowchartCommand = runStat.getTestRunFlowchartCommand();
                if (testRunFlowchartCommand != null) {
                    testRunFlowchartCommand.interrupt();
                }
                removeRunStat(runStat.getRunID(), flowchartID);
            }
        }
        // The new stat starts as RunInitialized and is indexed under both the new run ID and the
        // flowchart ID.
        String runID = IdentifierUtils.nextStringSessionIdentifier();
        runStat = new RunStat(runID, flowchartID);
        runStatsByRunID.put(runID, runStat);
        runStatsByFlowchartID.put(flowchartID, runStat);
        logger.debug("Registered a new run [runId=" + runID + "] for flowchart [id=" + flowchartID + "].");
        return runID;
    }

    /**
     * Stores the command so that a later registerNewRun for the same flowchart can interrupt this
     * run if it has not terminated.
     */
    public void setTestRunFlowchartCommand(String runID, TestRunFlowchartCommand testRunFlowchartCommand) throws SystemException {
        RunStat runStat = getRunStat(runID);
        runStat.setTestRunFlowchartCommand(testRunFlowchartCommand);
    }

    @Override
    public String toString() {
        return "ProcessMonitor{" +
                "runStats=" + runStatsByRunID +
                '}';
    }
}
