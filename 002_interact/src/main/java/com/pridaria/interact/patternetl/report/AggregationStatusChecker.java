/*
 * Decides whether report aggregation is running in the target database and can block the caller
 * until it stops. Each check first calls a fixed stored procedure, then counts active runs with a
 * configured or default query. WaitForReportAggregationCompletion polls that check at a configured
 * interval and throws when every attempt still finds aggregation running. Configuration is read on
 * each call, so settings changes take effect on the next check.
 */
package com.pridaria.interact.patternetl.report;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.patternetl.exception.ReportAggergationRunningException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AggregationStatusChecker {

	private static final InteractLogger logger = InteractLogger.getLogger(AggregationStatusChecker.class);
	/**
	 * Procedure called before every lock query, with no arguments.
	 */
	private static final String ReportConsistencyMacroName="SP_AGGR_RUN_STATUS";
	private IConfiguration config=null;
	 
	public AggregationStatusChecker(IConfiguration config){
		this.config=config;
	}
	
	/**
	 * Builds "{call SP_AGGR_RUN_STATUS() }", the JDBC escape syntax for calling a procedure with
	 * no parameters.
	 */
	private String getSqlToRunStoredProc(){
		return new StringBuilder().append("{call ").append(ReportConsistencyMacroName).append("() }").toString();
 	}
	
	/**
	 * Default check used when no SQL is configured; the count is aliased ACTIVERUNS because
	 * isLocked reads the column by that name.
	 */
	private String getPredefinedSqlToCheckAggRunning(){
		return "SELECT COUNT(1) AS ACTIVERUNS FROM "+GeneralUtil.getTargetTableNameWithSchema("UARI_PATTERN_LOCK", config)+" WHERE islock='Y'"; 
 	}
	
	/**
	 * Returns at once when reporting is disabled or the first check finds nothing running;
	 * otherwise it makes up to getNumberOfRetries() checks in all. With 3 retries and a 2 minute
	 * interval, the first check plus two sleep-and-check rounds run before the exception is
	 * thrown.
	 */
	public void WaitForReportAggregationCompletion() throws ReportAggergationRunningException, InterruptedException{
		if(!config.getReportConfig().isEnabled()){
			return;
		}
		
		if(!IsReportAggregationRunning()){
			return;
		}
		
		int numberOfAllowedTries=config.getReportConfig().getNumberOfRetries();
		// Minutes become milliseconds, e.g. 2 gives 120000.
		long sleepDuration=config.getReportConfig().getSleepRetryDurationInMinutes()*60*1000L;
		// Starts at 1 because the check just made counts as the first attempt; with one retry or
		// fewer the loop never runs and the exception follows straight away.
		int numberOfAttemptsMade=1;
		for(; numberOfAttemptsMade < numberOfAllowedTries ; numberOfAttemptsMade++){
			// A zero or negative interval rechecks without waiting.
			if(sleepDuration > 0){
				Thread.sleep(sleepDuration);
			}
			
			if(!IsReportAggregationRunning()){ 
				return;
			} 
		}
		
		throw new ReportAggergationRunningException();
	}
	
	/**
	 * Returns true when reporting is disabled and false when the check is switched off, so only the enabled
	 * path queries the database.
	 */
	public boolean IsReportAggregationRunning(){
		if(!config.getReportConfig().isEnabled()){
			if(logger.isDebugEnabled()){
				logger.debug("Report aggregation is enabled so need to check if report aggregation is running.");
			}
			return true;
		}
		
		// With the check switched off, aggregation is treated as not running, so waiting callers
		// return at once.
		if(!config.getReportConfig().getCheckIfAggrIsRunning()){
			if(logger.isDebugEnabled()){
				logger.debug("Check for for Report aggregation running is disabled so nothing to do.");
			}
			return false;
		}
		
		// The procedure runs before every query; its failures are swallowed, so the query still
		// runs.
		excecutePredefStoredProc();
		
		return isLocked();
	}
	 
	
	private boolean isLocked(){
		boolean islocked=false;
		
		// Custom SQL must return a column named ACTIVERUNS in its first row.
		String sql=config.getReportConfig().getAggRunCheckSql();
		if(sql == null || sql.isEmpty()){
			sql=getPredefinedSqlToCheckAggRunning();			
		}
		if(logger.isDebugEnabled()){
			logger.debug("SQL to check if report aggreation is in running: "+sql);
		}		
		
		Connection con=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try{
			con=DataSourceUtil.getConnection(config.getTargetConnectionData());
			stmt=con.prepareStatement(sql);
			rs=stmt.executeQuery();
			if(rs.next()){				
				int activeRuns= rs.getInt("ACTIVERUNS");
				if(logger.isDebugEnabled()){
					logger.debug(sql+":=> returned => "+activeRuns);
				}
				
				// Any positive count means locked; no rows or a zero count means not locked.
				if(activeRuns > 0){
					islocked=true;
				}
			}
		}
		catch(Exception e){
			// Any failure, including a missing ACTIVERUNS column, reports not locked, so waiting
			// ends instead of retrying.
			if(logger.isDebugEnabled()){
				logger.debug("Exception on executing predefined stored procedure which updates report aggregation lock state.", e);
			}
			return islocked;
		}
		finally{
			// The finally block also runs after the early return in the catch, so the connection
			// is always closed.
			DataSourceUtil.closeResultSet(rs);
    		DataSourceUtil.closeStatement(stmt);
    		DataSourceUtil.closeConnection(con);
		}
		
		return islocked;
	}
	
	/**
	 * Runs the procedure and ignores any result set it returns; only its side effects in the
	 * database matter here.
	 */
	private void excecutePredefStoredProc(){
		String sql=getSqlToRunStoredProc();
		if(logger.isDebugEnabled()){
			logger.debug("SQL to run predefined stored procedure to update report aggregation state:"+sql);
		}		 
		
		Connection con=null;
		CallableStatement stmt=null;
		ResultSet rs=null;
		try{
			con=DataSourceUtil.getConnection(config.getTargetConnectionData());
			stmt=con.prepareCall(sql);
			rs=stmt.executeQuery();
		}
		catch(Exception e){
			if(logger.isDebugEnabled()){
				logger.debug("Exception on executing predefined stored procedure which updates report aggregation lock state.", e);
			}
			return;
		}
		finally{
			DataSourceUtil.closeResultSet(rs);
    		DataSourceUtil.closeStatement(stmt);
    		DataSourceUtil.closeConnection(con);
		}
		
		return;
	}
}
