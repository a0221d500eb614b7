/*
 * Sets to disabled, in capped batches, the stored states of one pattern whose State is not -2.
 * call() exits at once on cancellation or when the registry reports an empty pattern state table.
 * Otherwise it repeatedly reads up to maxPattStatesToReset instance ids over a read-only
 * connection and writes EventPatternStatus.DISABLED onto each with batched updates on a second
 * connection. A full read leads to another read of the same query, a short or empty one ends the
 * loop, and SQL failures are rolled back, logged and rethrown as MigrationDAOException.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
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

public class UpdateDisabledPatStatesByPatIDTask extends CallableContext implements Callable<Void>
{
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    public final long patternId;
    public final long ICId;

    /**
     * Row cap per read, fixed at construction from the job configuration; a read returning this
     * many rows or more triggers the next read.
     */
    private final int maxPattStatesToReset;

    /**
     * Finds the pattern state instances of this pattern whose state is not -2
     * @return
     */
    protected String getSqlToRetrievePatternStateInstances()
    {
        String dbType = GeneralUtil.getDBTypeAsString(jobExecutionContext.getConfiguration().getTargetConnectionData().getDbType());
        String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", jobExecutionContext.getConfiguration());

        // The capped inner select is wrapped in an outer query aliased RHS that has no WHERE of
        // its own, hence the "WHERE" argument to the Oracle fragment where the counter task passes
        // "AND"; e.g. pattern 42 gives the inner filter "PatternId=42 AND State!=-2".
        StringBuffer buf = new StringBuffer()
                .append("SELECT PatternStateInstanceId").append(" FROM (SELECT ")
                .append(GeneralUtil.limitQueryClauseSqlServer(dbType)).append(" PatternStateInstanceId FROM ").append(patStateTableName)
                .append(" WHERE PatternId=" + patternId).append(" AND State!=-2 ) RHS ")
                .append(GeneralUtil.limitQueryClauseOracle(dbType, "WHERE")).append(GeneralUtil.limitQueryClauseDB2(dbType) + GeneralUtil.limitQueryClauseMySQL(dbType));

        // String.format substitutes maxPattStatesToReset into the format specifiers of the built
        // SQL; a stray percent sign anywhere in the text would be read as one.
        return String.format(buf.toString(), maxPattStatesToReset);
    }

    private String getSqlToSetEvPatStateState()
    {
        // Both values are bound per row: parameter 1 is the new State and parameter 2 the instance
        // id.
        return new StringBuffer().append("UPDATE ")
                .append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", jobExecutionContext.getConfiguration()))
                .append(" SET State=? ")
                .append(" WHERE PatternStateInstanceId=? ")
                .toString();
    }

    public UpdateDisabledPatStatesByPatIDTask(IJobExecutionContext jobExecutionContext, long patternId, long ICId)
    {
        super(jobExecutionContext);
        this.patternId = patternId;
        this.ICId = ICId;

        this.maxPattStatesToReset = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxPatternStatesToUpdate();
    }

    @Override
    public Void call() throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Started Task: " + getClass().getName());
        }

        jobExecutionContext.getJob().canContinue(); //throws exception if we need to cancel

        if(jobExecutionContext.getEntityReg().isPatternStateTableEmpty())
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("ETL Pattern state table empty. Not much to do.");
            }
            return null;
        }

        // Ids are re-read with no offset, so a following read returns new rows only as far as the
        // updates have taken earlier rows out of the State!=-2 filter; e.g. with a cap of 300,
        // reads of 300, 300 and 40 rows give three update passes.
        List<Long> patInstances = getPatternStateInstances();
        while ( (patInstances != null) && (!patInstances.isEmpty()) )
        {
            jobExecutionContext.getJob().canContinue(); //throws exception if we need to cancel

            resetPatStateInstances(patInstances);

            //now check if we need to fetch more
            if (patInstances.size() >= maxPattStatesToReset )
            {
                patInstances = getPatternStateInstances();
            }
            else
            {
                patInstances = null; //do not need to fetch more
            }
        }

        return null;
    }

    private List<Long> getPatternStateInstances() throws MigrationDAOException
    {
        Connection con = null;
        List<Long> patInstances = new LinkedList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sql = getSqlToRetrievePatternStateInstances();

        try
        {
            con = jobExecutionContext.getConManager().getTargetConnection();

            //force read only while reading the pattern states
            con.setReadOnly(true);
            // Read-only is set before the statement is prepared, and the finally block rolls back
            // to end that read transaction before the connection is closed.
            stmt = con.prepareStatement(sql);
            rs = stmt.executeQuery();
            while(rs.next())
            {
                patInstances.add(rs.getLong("PatternStateInstanceId"));
            } //end while()
        }
        catch(SQLException e)
        {
            DataSourceUtil.rollback(con);
            DataSourceUtil.logSQLException(logger, "Caught SQL exception when running sql: " + sql, e);
            throw new MigrationDAOException("Error getting pattern state instance for pattern id: " + patternId, e);
        }
        finally
        {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.rollback(con);
            DataSourceUtil.closeConnection(con);
        }

        return patInstances;
    }


    protected void resetPatStateInstances(List<Long> patInstances) throws MigrationDAOException
    {
        if (patInstances == null || patInstances.isEmpty())
        {
            return;
        }

        Connection con = null;
        PreparedStatement stmtToUpdateState = null;

        String sql = getSqlToSetEvPatStateState();
        if (logger.isDebugEnabled())
        {
            logger.debug("Updating disabled pattern state using sql: " + sql);
        }

        try
        {
            con = jobExecutionContext.getConManager().getTargetConnection();
            stmtToUpdateState = con.prepareStatement(sql);

            // Batches are executed and committed every maxInsertSize rows, so a later failure
            // rolls back only the current partial batch; a value of 0 or less flushes after every
            // row.
            int maxInsertSize = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxInsertSize();
            int batchSize = 0;
            Iterator<Long> it = patInstances.iterator();
            long patInstanceId = -1;

            while (it.hasNext())
            {
                patInstanceId = it.next();

                //we set state to disabled
                stmtToUpdateState.setInt(1, EventPatternStatus.DISABLED.getNumericValue());
                stmtToUpdateState.setLong(2, patInstanceId);

                stmtToUpdateState.addBatch();
                // The pre-increment counts the row just added; e.g. maxInsertSize 100 with 250 ids
                // flushes at 100 and 200, leaving 50 for the final flush.
                if ( (++batchSize) >= maxInsertSize)
                {
                    batchSize = 0;
                    flushChanges(stmtToUpdateState, con);
                }
            }
            // With 200 ids and a size of 100 the counter is back to 0 here, so no empty batch is
            // executed; this return still runs the finally block.
            if (patInstanceId == -1 || batchSize <= 0)
            {
                return;
            }

            flushChanges(stmtToUpdateState,  con);
        }
        catch (SQLException e)
        {
            DataSourceUtil.rollback(con);
            DataSourceUtil.logSQLException(logger, "Caught SQL exception while updating pattern instance state", e);
            throw new MigrationDAOException("Caught SQL exception while updating pattern instance state", e);
        }
        finally
        {
            DataSourceUtil.closeStatement(stmtToUpdateState);
            DataSourceUtil.closeConnection(con);
        }
    }

    protected void flushChanges(PreparedStatement stmtToUpdateState, Connection con) throws SQLException
    {
        logger.debug("Calling ExecuteBatch EventPattern state item batch update state operation ");
        // Each call commits on the shared connection, making every flushed batch durable on its
        // own rather than the whole list at once.
        int[] retStatus = stmtToUpdateState.executeBatch();

        if (logger.isDebugEnabled())
        {
            logger.debug("ExecuteBatch EventPattern state item batch update state operation : " + retStatus);
        }

        con.commit(); //commit the state update
        logger.debug("Commited the EventPattern states deletion");
    }
}
