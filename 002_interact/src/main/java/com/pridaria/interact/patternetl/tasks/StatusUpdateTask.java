/*
 * Records one run of the pattern state ETL job in the UACI_ETLPatternStateRun target table, with a
 * flag chosen at construction deciding which write call() makes. With the flag set it inserts a
 * row holding the job's start time and Status 1. Otherwise it stamps the end time and Status 2
 * (cancelled) or 3 (completed) on the newest row still at Status 1, so the end write needs an
 * earlier start write or it updates no rows. Each write opens its own target connection, commits
 * on success, rolls back and rethrows as MigrationDAOException on SQLException, and always closes
 * the statement and connection.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.job.JobProgressTracker;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class StatusUpdateTask extends CallableContext implements Callable<Void>
{
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    /**
     * Fixed per instance: true writes the start row and false closes the open row, so one instance
     * never does both.
     */
    public final boolean startOfExecution;


    public StatusUpdateTask(JobExecutionContext jobExecutionContext, boolean startOfExecution)
    {
        super(jobExecutionContext);
        this.startOfExecution = startOfExecution;
    }

    /**
     * Only Starttime and Status are inserted; Endtime stays unset until the end write updates this
     * row.
     */
    private String getSqlUpdateStartETLRun()
    {
        return "INSERT INTO  " + GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternStateRun",
                jobExecutionContext.getConfiguration()) + " (Starttime, Status) VALUES (?, ?) ";
    }

    /**
     * The subquery picks the newest Starttime among rows still at Status 1; e.g. rows at T1 with
     * Status 3 and T2 with Status 1 give T2. Every row whose Starttime equals that value is
     * updated whatever its own Status, and nothing is touched when no row is at Status 1.
     */
    private String getSqlUpdateEndETLRun()
    {
        String tableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternStateRun", jobExecutionContext.getConfiguration());

        return "UPDATE " + tableName + " SET Endtime=?, Status=? WHERE Starttime in " +
                "(SELECT max(Starttime) from " + tableName + " WHERE Status=1) ";
    }

    @Override
    public Void call() throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Started Task: " + getClass().getName());
        }

        if (startOfExecution)
        {
            writeStartOfJob();
        }
        else
        {
            writeEndOfJob();
        }

        return null;
    }

    private void writeStartOfJob() throws MigrationDAOException
    {
        String sqlWriteNewRun = getSqlUpdateStartETLRun();
        if (logger.isDebugEnabled())
        {
            logger.debug("Recording new Pattern state ETL run using query: " + sqlWriteNewRun);
        }

        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = jobExecutionContext.getConManager().getTargetConnection();

            stmt = conn.prepareStatement(sqlWriteNewRun);

            // The job's start time in milliseconds becomes the Timestamp, written against a
            // calendar in the JVM's default time zone, so the stored wall-clock value follows the
            // server's zone.
            stmt.setTimestamp(1, new Timestamp(jobExecutionContext.getJob().getStartTime()),
                    Calendar.getInstance(TimeZone.getDefault()));
            stmt.setInt(2, 1);

            int result = stmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Sql insert new ETL run returned: " + result);
            }

            // The insert becomes durable only at this explicit commit; on SQLException the
            // rollback below discards it instead.
            conn.commit();
        }
        catch(SQLException e)
        {
            DataSourceUtil.rollback(conn);
            DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlWriteNewRun, e);
            throw new MigrationDAOException("Error writing new Pattern state ETL run", e);
        }
        finally
        {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn);
        }
    }

    private void writeEndOfJob() throws MigrationDAOException
    {
        boolean isCancelled = jobExecutionContext.getJob().isCancelled();
        // When the job also tracks progress, end() is called before getEndTime() is read for the
        // log line and for the statement below.
        if (jobExecutionContext.getJob() instanceof JobProgressTracker)
        {
            ((JobProgressTracker) jobExecutionContext.getJob()).end();
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Job started at [" + jobExecutionContext.getJob().getStartTime() +
                    "] is " + (isCancelled ? "cancelled" : "completed") + " at [" + jobExecutionContext.getJob().getEndTime() + "]");
        }
        String sqlWriteEndRun = getSqlUpdateEndETLRun();
        if (logger.isDebugEnabled())
        {
            logger.debug("Recording Pattern state ETL end run using query: " + sqlWriteEndRun);
        }

        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = jobExecutionContext.getConManager().getTargetConnection();

            stmt = conn.prepareStatement(sqlWriteEndRun);

            stmt.setTimestamp(1, new Timestamp(jobExecutionContext.getJob().getEndTime()),
                    Calendar.getInstance(TimeZone.getDefault()));
            // 2 marks a cancelled run and 3 a completed one; the open row leaves Status 1 here, so
            // a later end write finds no row unless a new start row exists.
            stmt.setInt(2, jobExecutionContext.getJob().isCancelled() ? 2 : 3 );

            int result = stmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Sql insert new ETL run returned: " + result);
            }

            conn.commit();
        }
        catch(SQLException e)
        {
            DataSourceUtil.rollback(conn);
            DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: " + sqlWriteEndRun, e);
            throw new MigrationDAOException("Error writing end of Pattern state ETL run", e);
        }
        finally
        {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn);
        }
    }
}
