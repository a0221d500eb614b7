/*
 * Holds the progress and outcome of one test run of a flowchart: its status, error details, the
 * number of finished results, and output counts summed per process box and cell. ProcessMonitor
 * creates it as RunInitialized and moves it to started, finished or failed, and finished and
 * failed both count as terminated. The run and flowchart IDs are fixed at creation. The other
 * fields change through setters and the two update methods.
 */
package com.pridaria.interact.flowchart;

import com.pridaria.interact.flowchart.testrun.TestRunFlowchartCommand;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RunStat {

    public enum RunStatus {
        RunInitialized, RunStarted, RunFinished, RunFailed
    }

    private RunStatus runStatus;
    private String errorMessage;
    private String logMessage;
    private String errorCode;
    private int finishedRows;
    private final long flowchartID;
    private final String runID;
    /**
     * Maps a process box ID to a map from cell to summed ID count; the outer map is a Hashtable,
     * and each inner HashMap is created the first time its box appears.
     */
    private final Map<Long, Map<CellInfo, Integer>> outputCounts;

    private TestRunFlowchartCommand testRunFlowchartCommand;

    public RunStat(String runID, long flowchartID) {
        this.runID = runID;
        this.flowchartID = flowchartID;
        runStatus = RunStatus.RunInitialized;
        // The error fields start as empty strings rather than null, so they hold a non-null value
        // until a setter replaces them.
        errorMessage = "";
        logMessage = "";
        errorCode = "";
        finishedRows = 0;
        outputCounts = new Hashtable<Long, Map<CellInfo, Integer>>();
    }

    public RunStatus getRunStatus() {
        return runStatus;
    }

    public void setTestRunFlowchartCommand(TestRunFlowchartCommand testRunFlowchartCommand) {
        this.testRunFlowchartCommand = testRunFlowchartCommand;
    }

    public TestRunFlowchartCommand getTestRunFlowchartCommand() {
        return testRunFlowchartCommand;
    }

    public void setRunStatus(RunStatus runStatus) {
        this.runStatus = runStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public int getFinishedRows() {
        return finishedRows;
    }

    public void setFinishedRows(int finishedRows) {
        this.finishedRows = finishedRows;
    }

    /**
     * ProcessMonitor.updateResult calls this once for each finished result.
     */
    public void updateFinishedRows() {
        finishedRows++;
    }

    public long getFlowchartID() {
        return flowchartID;
    }

    public String getRunID() {
        return runID;
    }

    public Map<Long, Map<CellInfo, Integer>> getOutputCounts() {
        return outputCounts;
    }


    /**
     * Merges counts by adding them. If box 7 already holds 5 for a cell and the new result brings
     * 3 for that same cell, the stored value becomes 8. Boxes and cells not seen before start from
     * 0.
     */
    public void updateOutputCounts(Map<Long, List<LinkIdCount>> pbOutputCount) {
        for (long processBoxId : pbOutputCount.keySet()) {
            Map<CellInfo, Integer> cellCount = outputCounts.get(processBoxId);
            if (cellCount == null) {
                cellCount = new HashMap<CellInfo, Integer>();
                outputCounts.put(processBoxId, cellCount);
            }
            for(LinkIdCount linkIdCount : pbOutputCount.get(processBoxId)) {
                CellInfo cellInfo = linkIdCount.getCellInfo();
                Integer countObject = cellCount.get(cellInfo);
                int count = (countObject == null) ? 0 : countObject;
                count += linkIdCount.getIdCount();
                cellCount.put(cellInfo, count);
            }
        }
    }

    /**
     * Terminated means finished or failed; ProcessMonitor uses this to decide whether an old run
     * can be dropped without interrupting its command.
     */
    public boolean isTerminated() {
        return runStatus == RunStatus.RunFailed || runStatus == RunStatus.RunFinished;
    }

    @Override
    public String toString() {
        return "RunStat{" +
                "runStatus=" + runStatus +
                ", errorMessage='" + errorMessage + '\'' +
                ", logMessage='" + logMessage + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", finishedRows=" + finishedRows +
                ", flowchartID=" + flowchartID +
                ", runID='" + runID + '\'' +
                ", outputCounts=" + outputCounts +
                '}';
    }
}
