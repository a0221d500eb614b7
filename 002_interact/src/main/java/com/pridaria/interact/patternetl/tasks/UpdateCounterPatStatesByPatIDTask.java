/*
 * Re-evaluates, in capped batches, the stored states of one event pattern whose expected count
 * score no longer matches the pattern's current count weight. call() stops at once on cancellation
 * or when the registry reports an empty pattern state table. Otherwise it repeatedly reads up to
 * maxPattStatesToReset matching rows over a read-only connection, hands each batch to a
 * PatternEvaluator, and marks the pattern modified in the tracker if one is set. A full batch
 * triggers another read of the same query; a short or empty one ends the loop.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.datamodel.BasicIDEntity;
import com.pridaria.interact.patternetl.datamodel.EventPatternEntity;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.patternetl.util.PatternEvaluationData;
import com.pridaria.interact.patternetl.util.PatternEvaluator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateCounterPatStatesByPatIDTask extends CallableContext implements Callable<Void>
{
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    public final long patternId;
    public final long ICId;
    /**
     * Batch cap read from the job configuration at construction; it limits each query and decides
     * whether another fetch follows.
     */
    private final int maxPattStatesToReset;

    /**
     * Finds the pattern state instances of this pattern whose expected count score differs from the pattern's current count weight
     * @return
     */
    protected String getSqlToRetrievePatternStateInstances()
    {

        BasicIDEntity entity = jobExecutionContext.getEntityReg().getEntityById(ICId, patternId);
        EventPatternEntity patEntity = entity instanceof EventPatternEntity ? (EventPatternEntity) entity : null;
        // Rows already scored with the current weight are excluded; e.g. pattern 42 with weight 5
        // yields "WHERE PatternId=42 AND ExpectedCountScore!=5", so only states scored under
        // another weight come back.
        int expectedCount = patEntity.getCountWeight();

        // The database type string is handed to each per-dialect limit helper below, whose
        // fragments are placed right after SELECT and after the filter.
        String dbType = GeneralUtil.getDBTypeAsString(jobExecutionContext.getConfiguration().getTargetConnectionData().getDbType());
        String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", jobExecutionContext.getConfiguration());

        //we only effect pattern state rows were the 'expected' pattern score has changed. i.e. the pattern weight has change from n to m

        StringBuffer buf = new StringBuffer()
                .append(" SELECT ") /*SQL SERVER ONLY */.append(GeneralUtil.limitQueryClauseSqlServer(dbType))
                .append(" PatternStateInstanceId, UpdateTime, ActivationTime, State, ExpectedCountScore, TotalCountScore FROM ")
                .append(patStateTableName).append(" WHERE PatternId=" + patternId)
                .append(" AND ExpectedCountScore!=" + expectedCount).append(" ")
                .append(GeneralUtil.limitQueryClauseOracle(dbType, "AND")).append(GeneralUtil.limitQueryClauseDB2(dbType) + GeneralUtil.limitQueryClauseMySQL(dbType));

        // String.format puts maxPattStatesToReset into the format specifiers of the assembled
        // text, so any percent sign in it is read as a specifier.
        return String.format(buf.toString(), maxPattStatesToReset);
    }

    public UpdateCounterPatStatesByPatIDTask(IJobExecutionContext jobExecutionContext, long patternId, long ICId)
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

        // The query has no offset, so a re-fetch returns new rows only as far as evaluation has
        // moved earlier ones out of the ExpectedCountScore filter; e.g. with a cap of 500, 500
        // rows are evaluated and fetched again, then 120 are evaluated and the loop ends.
        List<PatternEvaluationData> patInstances = getPatternStateInstances();
        while ( (patInstances != null) && (!patInstances.isEmpty()) )
        {
            jobExecutionContext.getJob().canContinue(); //throws exception if we need to cancel
            evaluatePatStateInstances(patInstances);

            if (!patInstances.isEmpty() && jobExecutionContext.getPatTracker() != null)
            {
                // The tracker is optional; the pattern id is marked after every evaluated batch,
                // so one pattern may be marked several times.
                jobExecutionContext.getPatTracker().markModified(patternId);
            }

            //now check if we need to fetch more
            if (patInstances.size() >= maxPattStatesToReset)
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

    protected void evaluatePatStateInstances(List<PatternEvaluationData> patInstances) throws MigrationDAOException
    {
        if (patInstances == null || patInstances.isEmpty())
        {
            return; //cant do much here
        }

        PatternEvaluator patStateEval = new PatternEvaluator(jobExecutionContext);
        patStateEval.evaluateAndUpdatePattens(patInstances);
    }

    private List<PatternEvaluationData> getPatternStateInstances() throws MigrationDAOException
    {
        Connection con = null;
        List<PatternEvaluationData> patInstances = new LinkedList<PatternEvaluationData>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sql = getSqlToRetrievePatternStateInstances();

        try
        {
            con = jobExecutionContext.getConManager().getTargetConnection();

            //force read only while reading the pattern states
            con.setReadOnly(true);


            stmt = con.prepareStatement(sql);

            rs = stmt.executeQuery();
            while(rs.next())
            {
                // Each row becomes one PatternEvaluationData keyed by its instance id, this task's
                // pattern and IC ids and the stored TotalCountScore; the timing, expected score
                // and state columns are copied onto its fields.
                PatternEvaluationData aPatData = new PatternEvaluationData(rs.getLong("PatternStateInstanceId"), patternId, ICId, rs.getLong("TotalCountScore"));
                aPatData.activationTime = rs.getLong("ActivationTime");
                aPatData.expectedScore = rs.getLong("ExpectedCountScore");

                aPatData.updateTime = rs.getLong("UpdateTime");
                aPatData.state = rs.getInt("State");

                patInstances.add(aPatData);
            } //end while()
        }
        catch(SQLException e)
        {
            // On failure the read is rolled back, logged with its SQL text and rethrown as
            // MigrationDAOException, which ends call() for this pattern.
            DataSourceUtil.rollback(con);
            DataSourceUtil.logSQLException(logger, "Caught SQL exception when running sql: " + sql, e);
            throw new MigrationDAOException("Error getting pattern state instance for pattern id: " + patternId, e);
        }
        finally
        {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            // Rolling back after a successful read too ends the read-only transaction before the
            // connection is closed; nothing was written, so no commit is needed.
            DataSourceUtil.rollback(con);
            DataSourceUtil.closeConnection(con);
        }

        return patInstances;
    }
}
