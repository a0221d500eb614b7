/*
 * Registers the pattern state and pattern state item tables as targets, then runs the inherited
 * table statistics update.
 */
package com.pridaria.interact.patternetl.tasks;

public class TargetUpdateTableStatsTask extends UpdateTableStatsTask
{

    public TargetUpdateTableStatsTask(final IJobExecutionContext jobExecutionContext)
    {
        super(jobExecutionContext);
    }

    @Override
    public Void call() throws Exception
    {

        this.addTargetTable("UACI_ETLPatternState");
        this.addTargetTable("UACI_ETLPatternStateItem");

        return super.call();
    }
}
