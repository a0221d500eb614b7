/*
 * Evaluates, for one pattern id and its IC id, the rows of the target pattern state table whose
 * State is -2, at most the configured maximum per read. call skips all work when the registry
 * reports the pattern state table empty. Otherwise it repeatedly reads a batch with
 * getPatternStateInstances and hands it to a new PatternEvaluator through
 * evaluatePatStateInstances. It also marks the pattern modified in the pattern tracker when one is
 * present. A batch smaller than the maximum ends the loop, and a full batch triggers another read.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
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

/**
 * This Job Task evaluates the ETL Pattern State instances of an enabled Event Pattern ID that are pending evaluation.
 */
public class EvaluateEnabledPatStatesByPatIDTask
        extends CallableContext
        implements Callable<Void>
{
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());

    /** The unique generated ID of the corresponding event pattern */
    public final long patternId;

    /** The ICid of the corresponding event pattern */
    public final long icID;

    /** Max number of pattern states selected and reset at a time. */
    private final int maxPattStatesToReset;

    protected String getSqlToRetrievePatternStateInstances()
    {
        String dbType = GeneralUtil.getDBTypeAsString(jobExecutionContext.getConfiguration().getTargetConnectionData().getDbType());

        String patStateTableName = GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternState", jobExecutionContext.getConfiguration());

        // Each of the four limit-clause helpers gets the database type string. The SQL Server one
        // goes right after SELECT, the Oracle one after the WHERE conditions with "AND" as its
        // joiner, and the DB2 and MySQL ones at the very end.
        StringBuffer buf = new StringBuffer().append("SELECT ").append(GeneralUtil.limitQueryClauseSqlServer(dbType)).append(" PatternStateInstanceId, "
                + "UpdateTime, ActivationTime, State, ExpectedCountScore, TotalCountScore FROM ").append(patStateTableName).append(
                " WHERE PatternId=" + patternId).append(" AND State =-2 ")

        .append(GeneralUtil.limitQueryClauseOracle(dbType, "AND")).append(GeneralUtil.limitQueryClauseDB2(dbType) + GeneralUtil.limitQueryClauseMySQL(dbType));

        // String.format fills the format specifiers in the assembled text with
        // maxPattStatesToReset, which is how the row limit reaches the query; any other % in the
        // SQL would also be read as a specifier.
        return String.format(buf.toString(), maxPattStatesToReset);

    }

    public EvaluateEnabledPatStatesByPatIDTask(IJobExecutionContext jobExecutionContext, long patternId, long icID)
    {
        super(jobExecutionContext);
        this.patternId = patternId;
        this.icID = icID;
        this.maxPattStatesToReset = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxPatternStatesToUpdate();
    }

    @Override
    public Void call()
            throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Started Task: " + getClass().getName());
        }
        jobExecutionContext.getJob().canContinue();

        // if ETLpatternState table empty. just return
        if (jobExecutionContext.getEntityReg().isPatternStateTableEmpty())
        {
            if (logger.isDebugEnabled())
                logger.debug("ETL Pattern state table empty. Not much to do.");
            return null;
        }

        // get all pattern states related to this
        List<PatternEvaluationData> patInstances = getPatternStateInstances();

        // The query has no offset, so each new read returns different rows only if evaluation has
        // moved the previous batch out of State -2.
        while (patInstances != null && !patInstances.isEmpty())
        {
            jobExecutionContext.getJob().canContinue();

            evaluatePatStateInstances(patInstances);

            // patInstances is non-empty here because the loop condition already checked it, so the
            // tracker is marked once per evaluated batch.
            if (!patInstances.isEmpty() && jobExecutionContext.getPatTracker() != null)
                jobExecutionContext.getPatTracker().markModified(patternId);

            // a full batch means more pattern states may remain
            if (patInstances.size() >= maxPattStatesToReset)
                patInstances = getPatternStateInstances();
            else
                patInstances = null;
        }

        return null;
    }

    /**
     * Evaluates and updates the given pattern state instances.
     * 
     * @param patInstances
     * @throws MigrationDAOException
     */
    protected void evaluatePatStateInstances(List<PatternEvaluationData> patInstances)
            throws MigrationDAOException
    {
        if (patInstances == null || patInstances.isEmpty())
            return;

        // A new PatternEvaluator is built for each batch, using the shared job execution context.
        PatternEvaluator patStateEval = new PatternEvaluator(jobExecutionContext);
        patStateEval.evaluateAndUpdatePattens(patInstances);
    }

    /**
     * This method gets the pstatInstanceID, activationTime, expectedCountScore of pattern/s associated to an input patternID as passed to the
     * constructor of this class.
     * 
     * @return
     * @throws MigrationDAOException
     */
    private List<PatternEvaluationData> getPatternStateInstances()
            throws MigrationDAOException
    {
        Connection con = null;
        List<PatternEvaluationData> patInstances = new LinkedList<PatternEvaluationData>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = getSqlToRetrievePatternStateInstances();
        try
        {
            con = jobExecutionContext.getConManager().getTargetConnection();
            // The connection is set read-only for the select. The finally block rolls it back
            // before closing, so no transaction left by the read stays open when the connection is
            // released.
            con.setReadOnly(true);
            stmt = con.prepareStatement(sql);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                // Each row becomes one PatternEvaluationData carrying this task's patternId and
                // icID plus the row's scores, times and state; JDBC getLong and getInt return 0
                // for SQL NULL.
                PatternEvaluationData aPatData = new PatternEvaluationData(rs.getLong("PatternStateInstanceId"), patternId, icID, rs
                        .getLong("TotalCountScore"));
                aPatData.activationTime = rs.getLong("ActivationTime");
                aPatData.expectedScore = rs.getLong("ExpectedCountScore");
                aPatData.updateTime = rs.getLong("UpdateTime");
                aPatData.state = rs.getInt("State");
                patInstances.add(aPatData);
            }
        }
        catch (SQLException e)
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

}
