/*
 * Records in the target table UARI_DELTA_PATTERNS that one pattern changed or was deleted, keyed
 * by patternID. call runs markPattern, which first asks doesPatternExists whether a row for the
 * pattern is present. It then runs an UPDATE if so or an INSERT if not, writing flag 'D' when
 * isDeleted is true and 'U' otherwise. Each of the two steps opens, uses and closes its own target
 * connection. Any failure is caught in call and reported only at debug level, so call returns null
 * whether or not the mark was written.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.util.DataSourceUtil;
import com.pridaria.interact.patternetl.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

public class MarkChangedDeletedPatternTask extends CallableContext implements Callable<Void>{	
	
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());
	public final long patternID;
	public final boolean isDeleted;



	public MarkChangedDeletedPatternTask(IJobExecutionContext jobExecutionContext, long patternID, boolean isDeleted) {
		super(jobExecutionContext);
		this.patternID = patternID;
		this.isDeleted = isDeleted;
	}	

	protected String getSqlToGetPatternStatusFlag(){


		return new StringBuffer()
		.append("SELECT UPDATEFLAG ")
		.append("FROM ")
		.append(GeneralUtil.getTargetTableNameWithSchema("UARI_DELTA_PATTERNS", this.jobExecutionContext.getConfiguration()))
		.append(" WHERE PATTERNID=")
		.append(this.patternID)
		.toString();
	}

	/**
	 * Example: patternID 42 with isDeleted false gives UPDATE table SET UPDATEFLAG='U' WHERE
	 * PATTERNID=42, with table being the schema-qualified name.
	 */
	protected String getSqlToUpdatePatternStatusFlag(){


		return new StringBuffer()
		.append("UPDATE ")
		.append(GeneralUtil.getTargetTableNameWithSchema("UARI_DELTA_PATTERNS", this.jobExecutionContext.getConfiguration()))
		.append(" SET UPDATEFLAG")
		.append("='")
		.append((this.isDeleted)? 'D':'U')
		.append("'")
		.append(" WHERE PATTERNID=")
		.append(this.patternID)
		.toString();
	}


	/**
	 * Example: patternID 42 with isDeleted true gives INSERT INTO table (PATTERNID, UPDATEFLAG)
	 * VALUES (42 , 'D' ).
	 */
	protected String getSqlToInsertPatternStatusFlag(){


		return new StringBuffer()
		.append("INSERT INTO ")
		.append(GeneralUtil.getTargetTableNameWithSchema("UARI_DELTA_PATTERNS", this.jobExecutionContext.getConfiguration()))
		.append(" (PATTERNID, UPDATEFLAG)")
		.append(" VALUES (")
		.append(this.patternID)
		.append(" , ")
		.append("'") 
		.append((this.isDeleted)? 'D':'U')
		.append("' )")
		.toString();		

	}


	/**
	 * Returns true as soon as one row comes back; the UPDATEFLAG value itself is never read. SQL
	 * errors are rolled back, logged and rethrown as MigrationDAOException.
	 */
	protected boolean doesPatternExists() throws MigrationDAOException{

		Connection con = null;
		ResultSet rs = null;
		PreparedStatement stmtPatternExists = null;
		try {
			con =  jobExecutionContext.getConManager().getTargetConnection();

			stmtPatternExists = con.prepareStatement(this.getSqlToGetPatternStatusFlag());
			rs = stmtPatternExists.executeQuery();
			if(rs.next()){
				return true;
			}else{
				return false;
			}

		} catch (SQLException e) {						
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception while checking if pattern marked for changes for report aggregation for patternID: " + patternID, e);
			throw new MigrationDAOException("Caught SQL exception while checking if pattern marked for changes for report aggregation for patternID: " + patternID, e);
		}finally{
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmtPatternExists);
			DataSourceUtil.closeConnection(con);
		}
	}


	protected void markPattern() throws MigrationDAOException{

		// The existence check uses its own connection, which is closed before the write connection
		// below is opened.
		boolean isExistingPattern = doesPatternExists();

		Connection con = null;		
		PreparedStatement stmtMarkPat = null;
		try {
			con =  jobExecutionContext.getConManager().getTargetConnection();
			stmtMarkPat = (isExistingPattern) ? con.prepareStatement(this.getSqlToUpdatePatternStatusFlag()) : con.prepareStatement(this.getSqlToInsertPatternStatusFlag());
			stmtMarkPat.execute();
			// The write is committed explicitly; on SQLException it is rolled back instead and
			// rethrown wrapped in MigrationDAOException.
			con.commit();
		} catch (SQLException e) {						
			DataSourceUtil.rollback(con);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception while marking pattern marked for changes/delete for report aggregation for patternID: " + patternID, e);
			throw new MigrationDAOException("Caught SQL exception while marking pattern marked for changes/delete for report aggregation for patternID: " + patternID, e);
		}finally{		
			DataSourceUtil.closeStatement(stmtMarkPat);
			DataSourceUtil.closeConnection(con);
		}		
	}


	@Override
	public Void call() throws Exception {
		try {
			markPattern();
		} catch (Exception e) {
			// Only this debug message records the failure; the exception itself is neither logged
			// nor rethrown.
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occured while marking modified pattern:" + this.patternID + " for report aggregation" );
			} 			
		}

		return null;
	}

}
