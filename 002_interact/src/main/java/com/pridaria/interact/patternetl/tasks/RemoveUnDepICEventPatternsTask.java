/*
 * Deletes every pattern event info row in the target database whose IC id belongs to the
 * undeployed ICs recorded in the shared entity registry. call logs its start and delegates to
 * deleteUnDepICEvPatterns, which joins the registry's IC ids into an IN list, builds the DELETE
 * through getRemoveUnDepICPatternsSql and runs and commits it as one statement. When the registry
 * holds no undeployed ICs, the method returns before any connection is opened.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.Callable;

public class RemoveUnDepICEventPatternsTask extends CallableContext implements Callable<Void> {


	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());

	public RemoveUnDepICEventPatternsTask(JobExecutionContext jobExecutionContext) {
		super(jobExecutionContext);
	}

	@Override
	public Void call() throws Exception {

		if(logger.isDebugEnabled()) {
			logger.debug("Started Task: " + this.getClass().getName());
		}

		// Remove event patterns of undeployed ICs
		deleteUnDepICEvPatterns();

		return null;
	}

	/**
	 * The ids are spliced into the SQL text rather than bound, so the argument has to be a
	 * non-empty, comma-separated list of numbers for the IN clause to be valid.
	 */
	private String getRemoveUnDepICPatternsSql(final String commaSepICIds) {
		return new StringBuffer().append("DELETE FROM ")
		.append(GeneralUtil.getTargetTableNameWithSchema("UACI_ETLPatternEventInfo", jobExecutionContext.getConfiguration()))
		.append(" WHERE ICId in ( ").append(commaSepICIds).append(" )").toString();
	}

	public void deleteUnDepICEvPatterns() throws MigrationDAOException {

		StringBuffer commaSepICs = new StringBuffer();
		final Iterator<Long> it = jobExecutionContext.getEntityReg().getUnDepolyedICsIterator();
		// isfirstIC also serves as an emptiness flag: it stays true only when the iterator yields
		// nothing. For ids 3, 7 and 9 the buffer ends up as "3, 7, 9", giving WHERE ICId in ( 3,
		// 7, 9 ).
		boolean isfirstIC = true;
		while(it.hasNext()) {
			if(!isfirstIC) {
				commaSepICs.append(", ");
			}

			commaSepICs.append(it.next());

			if(isfirstIC) {
				isfirstIC = false;
			}
		}

		if(isfirstIC) {
			//No IC found to UnDeploy... 
			return;
		}

		String sql = getRemoveUnDepICPatternsSql(commaSepICs.toString());
		if (logger.isDebugEnabled()) {
			logger.debug("Removing event patterns for undeployed ICs with sql: " + sql);
		}


		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = jobExecutionContext.getConManager().getTargetConnection();
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			conn.commit();
		} catch (SQLException e) {
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception when removing undeployed IC event patterns", e);
			throw new MigrationDAOException("Caught SQL exception when removing undeployed IC event patterns", e);
		} finally {
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}
	}
}
