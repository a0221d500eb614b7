/*
 * Finds IC ids that occur in the target pattern event info table but that the entity registry does
 * not report as valid. It records them in the registry as undeployed, looks up their pattern event
 * ids in the same table, and submits one cancellable pattern-state deletion task per pattern id to
 * the ETL writer executor. call drives the order: getDeleletedICs (through getListofICs), then
 * getEvPatIDOfICs, then schedulePatStateDeletion. It returns early when either list is empty. Each
 * query opens and closes its own target connection, so the only shared state is the registry and
 * executor reached through the job execution context.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class DeletePatStatesForUnDepICTask
        extends CallableContext
        implements Callable<Void>
{
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    /**
     * Optional. When set, each deletion task is also registered with it before submission. When
     * null, the tasks are only submitted to the executor.
     */
    private ForkJoinTask forkJoinTask;

    public DeletePatStatesForUnDepICTask(JobExecutionContext jobExecutionContext)
    {
        super(jobExecutionContext);
    }

    @Override
    public Void call()
            throws Exception
    {
        if (logger.isDebugEnabled())
            logger.debug("Started Task: " + getClass().getName());

        // The job is checked before the IC scan and again before the registry is changed and the
        // pattern lookup runs.
        jobExecutionContext.getJob().canContinue();

        // get list of Deleted ICIds
        List<Long> deletedIcs = getDeleletedICs();

        // return if empty list
        if (deletedIcs == null || deletedIcs.isEmpty())
            return null;

        jobExecutionContext.getJob().canContinue();

        // mark the Deleted ICs as Undeployed by updating the Map *undeployedICs*
        jobExecutionContext.getEntityReg().addUndeployedIC(deletedIcs);

        // get pattern IDs of Deleteed ICs
        List<Long> evPatIDsList = getEvPatIDOfICs(deletedIcs);
        // return if empty list
        if (evPatIDsList == null || evPatIDsList.isEmpty())
            return null;

        // schedule deletion of pat state instances related to all evPatIDs
        schedulePatStateDeletion(evPatIDsList);

        return null;
    }

    public void setForkJoinTask(ForkJoinTask forkJoinTask)
    {
        this.forkJoinTask = forkJoinTask;
    }

    /**
     * Schedules an asynchronous pattern state deletion task for each pattern ID in the provided list.
     * 
     * @param evPatIDsList
     */
    private void schedulePatStateDeletion(List<Long> evPatIDsList)
    {
        Iterator<Long> it = evPatIDsList.iterator();
        // Every deletion task gets Long.MAX_VALUE as its update time, the same value the debug
        // line prints.
        long updateTime = Long.MAX_VALUE;
        List<Task> taskList = new LinkedList<Task>();
        while (it.hasNext())
        {
            Long patternId = it.next();
            // Null ids are skipped, so a list [4, null, 9] yields two tasks.
            if (patternId == null)
                continue;

            if (logger.isDebugEnabled())
                logger.debug("Scheduling patern state deletion for Pattern ID:" + patternId + " ,UpdateTime:" + Long.MAX_VALUE);
            // The deletion work is wrapped in a CancellableTask, and that wrapper is what gets
            // registered and submitted.
            Task task = new CancellableTask(new DeletePatStatesByPatIDTask(jobExecutionContext, patternId, updateTime));
            if (forkJoinTask != null)
            {
                forkJoinTask.addIncomingTask(task);
            }
            taskList.add(task);
        }
        // Submission starts only after every task is built and, when forkJoinTask is set,
        // registered, so all registrations exist before the first task can run on the executor.
        Iterator<Task> taskIt = taskList.iterator();
        while (taskIt.hasNext())
        {
            jobExecutionContext.getETLWriterExecutor().submit(taskIt.next());
        }
    }

    /**
     * commaSepICIds is pasted into the SQL unquoted, so it must be a comma-separated list of
     * numbers; for example "7, 12, 30" gives WHERE ICId IN ( 7, 12, 30 ).
     */
    protected String getSqlToGetAlPatterns(String commaSepICIds)
    {
        return "SELECT PatternEventId FROM " + GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", jobExecutionContext.getConfiguration()) + " WHERE ICId IN ( " + commaSepICIds + " )";
    }

    private List<Long> getEvPatIDOfICs(List<Long> deletedIcs)
            throws MigrationDAOException
    {
        // this should never be executed
        if (deletedIcs == null || deletedIcs.isEmpty())
            return null;

        // Joins the ids with ", " by writing the separator before every id except the first: [7,
        // 12, 30] becomes "7, 12, 30".
        StringBuffer commaSepICs = new StringBuffer();

        Iterator<Long> it = deletedIcs.iterator();
        boolean isfirstIC = true;
        while (it.hasNext())
        {
            if (!isfirstIC)
                commaSepICs.append(", ");

            commaSepICs.append(it.next());

            if (isfirstIC)
                isfirstIC = false;
        }

        String sqlToGetAllPatterns = getSqlToGetAlPatterns(commaSepICs.toString());

        // Rows go into a new list in result order. An IC with no pattern rows contributes nothing,
        // so the list can be empty and make call return early.
        List<Long> patternList = new LinkedList<Long>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        try
        {
            // Takes a fresh target connection for this one query; the finally block closes the
            // result set, statement and connection in that order whether or not the query
            // succeeded.
            con = jobExecutionContext.getConManager().getTargetConnection();
            stmt = con.prepareStatement(sqlToGetAllPatterns);
            rs = stmt.executeQuery();
            if (logger.isDebugEnabled())
                logger.debug("Retriving list of all paterns related to deleted ICs:  " + commaSepICs.toString());
            while (rs.next())
            {
                patternList.add(rs.getLong("PatternEventId"));
            }
        }
        catch (SQLException e)
        {
            DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlToGetAllPatterns, e);
            // On failure the connection is rolled back before the wrapped MigrationDAOException is
            // thrown, and the finally block still closes everything.
            DataSourceUtil.rollback(con);
            throw new MigrationDAOException("Error getting list of all Patterns IDs related to deleted ICs.", e);
        }
        finally
        {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(con);
        }
        return patternList;
    }

    /**
     * returns a list of IC Ids that interact has in its DB but not present on AC-DMa side.
     * 
     * @throws MigrationDAOException
     */
    private List<Long> getDeleletedICs()
            throws MigrationDAOException
    {

        // get list of allICs
        List<Long> allIcs = getListofICs();

        // remove valid ICs
        Iterator<Long> it = allIcs.iterator();
        // Removal goes through the iterator, so the returned list is the very list getListofICs
        // built, left holding only ids the registry does not report as valid. For example, table
        // ids [1, 2, 3] with 1 and 3 valid leave [2].
        while (it.hasNext())
        {
            Long icID = it.next();
            if (icID == null)
                continue;
            if (jobExecutionContext.getEntityReg().isValidICId(icID))
            {
                it.remove();
            }
        }

        return allIcs;
    }

    /**
     * DISTINCT makes each IC id appear once even when many pattern event rows share it.
     */
    protected String getSqlToGetAlICs()
    {
        return "SELECT DISTINCT  ICId FROM " + GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", jobExecutionContext.getConfiguration());
    }

    /**
     * Retrieves all distinct IC Ids present in the pattern event info table.
     * 
     * @throws MigrationDAOException
     */
    private List<Long> getListofICs()
            throws MigrationDAOException
    {
        String sqlToGetAllICS = getSqlToGetAlICs();
        if (logger.isDebugEnabled())
            logger.debug("Retrieving all ICids using sql: " + sqlToGetAllICS);

        // A list is returned even when the table has no rows, so getDeleletedICs can iterate the
        // result without a null check.
        List<Long> icList = new LinkedList<Long>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        try
        {
            con = jobExecutionContext.getConManager().getTargetConnection();
            stmt = con.prepareStatement(sqlToGetAllICS);
            rs = stmt.executeQuery();
            if (logger.isDebugEnabled())
                logger.debug("Retriving list of all ICS completed. ");
            while (rs.next())
            {
                icList.add(rs.getLong("ICId"));
            }
        }
        catch (SQLException e)
        {
            DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlToGetAllICS, e);
            DataSourceUtil.rollback(con);
            throw new MigrationDAOException("Error getting list of all ICIds.", e);
        }
        finally
        {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(con);
        }
        return icList;
    }

}
