/*
 * Evaluates, for one pattern id and its IC id, the target pattern state rows whose State is -1,
 * reading at most the configured maximum per query. call returns at once when the registry reports
 * the pattern state table empty. Otherwise it loops: read a batch with getPatternStateInstances,
 * evaluate and update it through a fresh PatternEvaluator, and mark the pattern modified in the
 * pattern tracker when there is one. The loop reads again only after a full batch.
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
 * This Job Task evaluates the expiration-extended ETL Pattern State instances of an Event Pattern ID.
 */
public class EvaluateExpirationExtendedPatStatesByPatIDTask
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

        // The SQL Server limit clause sits right after SELECT, the Oracle clause after the WHERE
        // conditions joined with "AND", and the DB2 and MySQL clauses are concatenated at the end;
        // each is chosen by the database type string.
        StringBuffer buf = new StringBuffer().append("SELECT ").append(GeneralUtil.limitQueryClauseSqlServer(dbType)).append(" PatternStateInstanceId, "
                + "UpdateTime, ActivationTime, State, ExpectedCountScore, TotalCountScore FROM ").append(patStateTableName).append(
                " WHERE PatternId=" + patternId).append(" AND State =-1 ")

        .append(GeneralUtil.limitQueryClauseOracle(dbType, "AND")).append(GeneralUtil.limitQueryClauseDB2(dbType) + GeneralUtil.limitQueryClauseMySQL(dbType));

        // String.format places maxPattStatesToReset into the format specifiers of the built SQL,
        // so a literal % anywhere else in the text would also be treated as one.
        return String.format(buf.toString(), maxPattStatesToReset);

    }

    public EvaluateExpirationExtendedPatStatesByPatIDTask(IJobExecutionContext jobExecutionContext, long patternId, long icID)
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

        // Without an offset in the query, a repeated read yields new rows only when evaluation has
        // taken the prior batch out of State -1.
        while (patInstances != null && !patInstances.isEmpty())
        {
            jobExecutionContext.getJob().canContinue();

            evaluatePatStateInstances(patInstances);

            // The loop condition guarantees a non-empty batch here, so the tracker sees one
            // markModified per evaluated batch.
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

        // Each batch gets its own PatternEvaluator built from the job execution context.
        PatternEvaluator patStateEval = new PatternEvaluator(jobExecutionContext);
        patStateEval.evaluateAndUpdatePattens(patInstances);
    }

    /**
     * This method gets the patternstateInstanceID, activationTime, expectedCountScore of pattern/s associated to an input patternID as
     * passed to the constructor of this class.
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
            // The read runs on a read-only connection. The rollback in the finally block ends any
            // transaction the select opened before the connection is closed.
            con.setReadOnly(true);
            stmt = con.prepareStatement(sql);
            rs = stmt.executeQuery();
            while (rs.next())
            {

                // The patternId and icID of this task go into every PatternEvaluationData, and the
                // remaining fields come from the row; SQL NULL columns read as 0 through getLong
                // and getInt.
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
