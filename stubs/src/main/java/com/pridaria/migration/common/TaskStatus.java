// Stand-in for the upgrade framework's result of one task (not in this tree).
package com.pridaria.migration.common;

public class TaskStatus {

    public int _stageID;
    public int _taskID;
    /** "Success" or "error". */
    public String _status;

    @Override
    public String toString() {
        return "stage " + _stageID + " task " + _taskID + ": " + _status;
    }
}
