package com.pridaria.interact.patternetl.tasks;

import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.datamodel.PatStateBlobDecryptor;
import com.pridaria.interact.patternetl.datamodel.PatStateData;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.exception.MigrationDataException;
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This task marks a set of records in the pattern state table, schedules another instance of itself
 * for the next set, un-blobs pattern states from the marked blobs and schedules {@link UpdateInsertPatStateTask}
 * for writing pattern states to database
 */
public class ProcessPatStateBlobTask extends CallableContext implements Callable<Void> {
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());

	private ForkJoinTask forkJoinTask;

	public void setForkJoinTask(ForkJoinTask forkJoinTask) {
		this.forkJoinTask = forkJoinTask;
	}

	/** The audience level for which we are processing its pattern states */
	private final  String audienceLevel;

	/** The pattern state table for the audienceLevel provided in the constructor */
	private final String patStateTable;

	/** The customerIDSep separator string to separate values for multi fields customerIDs*/
	private final String customerIDSep;

	/** The maximum number of rows we should mark/process from the patStateTables at a time */
	private final int maxPatStateBlobsToProcess;

	/** The fallback column name used to select the rows to mark */
	private final static String preDefinedColumnName = "UpdateTime";

	/** The lock used for update statistics */
	private final Lock updateStatslock = new ReentrantLock(); 

	/** Number of marked records above which table statistics are updated */
	private final long MAX_UPDATE_RECORDS_CHANGE_BEFORE_UPDATE_STAT = 1000000;

	public ProcessPatStateBlobTask(IJobExecutionContext jobExecutionContext, 
		String audienceLevel) {
		super(jobExecutionContext);

		this.audienceLevel = audienceLevel;

		this.patStateTable= jobExecutionContext.getEntityReg().getPatStateTable(audienceLevel);

		this.maxPatStateBlobsToProcess  = jobExecutionContext.getConfiguration().getJobConfiguration().getMaxPatternStateBlobToProcess();
		this.customerIDSep = jobExecutionContext.getConfiguration().getAudienceIDSep();

	}

	@Override
	public Void call() throws Exception {
		if(logger.isDebugEnabled()){
			logger.debug("Started Task: "+this.getClass().getName());
		}
		// canContinue is checked before and after marking, so a stopped job does not mark rows or
		// schedule the next task.
		jobExecutionContext.getJob().canContinue();
		// check if there are pattern state blobs to process currently
		long markId = markPatStatesForProcessing();
		if(markId == -1){ // equal to -1 means there no more pattern state blobs (ie. rows in patState table) to process
			if(logger.isDebugEnabled()){
				logger.debug("There are no more patern state blobs to process");
			}
			return null;
		}
		jobExecutionContext.getJob().canContinue();

		// schedule new processPatStateTask, for processing another set of pattern state blobs
		ProcessPatStateBlobTask patStateBlobProcesor = new ProcessPatStateBlobTask(jobExecutionContext,  audienceLevel);
		// forkJoinTask is passed on to the next instance. call() dereferences it, so the first
		// task must have it set before running.
		patStateBlobProcesor.setForkJoinTask(forkJoinTask);
		CancellableTask processPatStateBlobTask = new CancellableTask(patStateBlobProcesor);
		forkJoinTask.addIncomingTask(processPatStateBlobTask);
		jobExecutionContext.getInitExecutor().submit(processPatStateBlobTask);

		// fetch the currently marked pattern state blobs and process them 
		fetchAndProcessPatStateBlobs(markId);

		return null;
	}

	/**
	 * Get the column to use for selecting the rows to mark
	 * @return the single audience column, or {@link #preDefinedColumnName} if there is not exactly one
	 * audience column or its name is empty
	 */
	private String getColumnName(){
		String columnName = null;
		DepAudienceLevel depAudLevel = this.jobExecutionContext.getEntityReg().getAudienceLevel(this.audienceLevel);
		List<DepAudienceField> fields =
				depAudLevel != null? depAudLevel.getAudienceFields():null;

				// Only a single-field audience has its own column used for selection. Multi-field
				// or missing audiences fall back to UpdateTime.
				if(fields != null && fields.size()==1){
					DepAudienceField field = fields.get(0);
					if(field != null){
						columnName = field.getName().trim();
					}
				}
				if(columnName == null || columnName.isEmpty()){
					columnName = preDefinedColumnName;
				}

				return columnName;
	}

	/**
	 * Get sql query for updating the Mark column of the pattern state table with a mark number
	 * for rows that have not yet been marked.
	 * @param tableName the pattern state table name with schema
	 * @param dbType the database type
	 * @param fetchSize the maximum number of rows to mark
	 * @return the query to mark (ie update) n rows with NULL mark (ie NO mark)
	 */
	private String getPatStateMarkQuery(String tableName, String dbType, long fetchSize){
		String columnName = getColumnName();
		StringBuffer buf = new StringBuffer()
		.append("UPDATE ").append(tableName)
		.append(" SET Mark = ?")
		.append(" WHERE ").append(columnName)
		// The limited SELECT is wrapped as a derived table (LIM): MySQL and MariaDB take no LIMIT
		// directly in an IN subquery.
		.append(" IN ").append("(").append("SELECT ").append(columnName).append(" FROM (").append("SELECT ").append(columnName)
		.append(" FROM (").append("SELECT ").append(GeneralUtil.limitQueryClauseSqlServer(dbType)).append(" ")
		.append(columnName).append(" FROM ").append(tableName)
		.append(" WHERE Mark IS NULL ) CHS ")
		.append(GeneralUtil.limitQueryClauseOracle(dbType,"WHERE"))
		.append(GeneralUtil.limitQueryClauseDB2(dbType))
		.append(GeneralUtil.limitQueryClauseMySQL(dbType))
		.append(") LIM)")
		.append(" AND Mark IS NULL");

		// The database-specific limit clauses are expected to carry a format placeholder, and
		// fetchSize fills it here. With maxPatStateBlobsToProcess at 500, up to 500 unmarked rows
		// are marked in one update.
		return String.format(buf.toString(), fetchSize);
	}

	/**
	 * Marks some records in the pattern state table, and return the mark ID. If there are no records to mark then return -1 as the mark ID.
	 * @return the mark id or -1 if there are no records available for a mark to be created.
	 * @throws MigrationDAOException
	 * @throws MigrationDataException
	 */
	private long markPatStatesForProcessing() throws MigrationDataException, MigrationDAOException {
		long markedPatStateRecords = jobExecutionContext.getJobModCountsTracker().patStateBlobsMarked.getCount(audienceLevel);
		updateStats(markedPatStateRecords);

		// System.nanoTime() serves as the mark id. The caller treats -1 as "nothing marked", so
		// the id has to differ from -1 for an update that does mark rows.
		long markID = System.nanoTime();
		String dbType = (GeneralUtil.getDBTypeAsString(jobExecutionContext.getConfiguration().getRuntimeConnectionData().getDbType()));
		String markPatStateQuery =  getPatStateMarkQuery(
				GeneralUtil.getRTTableNameWithSchema(patStateTable,jobExecutionContext.getConfiguration()),
				dbType,
				this.maxPatStateBlobsToProcess );
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int rowsUpdated=0;
		try{
			conn = jobExecutionContext.getConManager().getRTConnection();
			stmt = conn.prepareStatement(markPatStateQuery);
			stmt.setLong(1, markID);
			long start = System.currentTimeMillis();

			rowsUpdated = stmt.executeUpdate();
			// The commit happens before any blob is read. Once committed, the marked rows drop out
			// of the "Mark IS NULL" selection of the next task.
			conn.commit();
			if(logger.isDebugEnabled()){
				logger.debug("Marked "+ rowsUpdated + " records with mark="+ markID + " in table " + this.patStateTable +", whose execution time is:" + (System.currentTimeMillis() - start));
			}

			if(rowsUpdated>0){
				markedPatStateRecords = jobExecutionContext.getJobModCountsTracker().patStateBlobsMarked.incrementCounter(audienceLevel, rowsUpdated);
				updateStats(markedPatStateRecords);
			}

		}catch (Exception e) {
			DataSourceUtil.rollback(conn);
			if(e instanceof SQLException){
				DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: "+markPatStateQuery+" \n"+" for MarkID: "+ markID, (SQLException) e);
				throw new MigrationDAOException("Error marking pattern state blobs for markID: "+markID, e);
			} else{
				DataSourceUtil.logException(logger, "Caught SQL exception in query: "+markPatStateQuery+" \n"+" for MarkID: "+ markID, e);
				throw new MigrationDataException("Error marking pattern state blobs for markID: "+markID, e);
			}
		}finally{
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}

		// Zero rows updated means no unmarked rows are left. Returning -1 ends the chain of
		// self-scheduled tasks.
		if(rowsUpdated>0){
			return markID;
		} else {
			return -1;
		}
	}
	/**
	 * Updates the statistics of the pattern state table when no records have been marked yet
	 * or too many records were marked since the last update
	 *@param markedPatStateRecords the number of records marked so far
	 */
	private void updateStats(long markedPatStateRecords){

		// Statistics are refreshed when nothing has been marked yet, or when the marked count
		// passes one million. tryLock skips the refresh if another task in this instance holds the
		// lock, so the mark step never waits on it.
		if(markedPatStateRecords == 0 || markedPatStateRecords > MAX_UPDATE_RECORDS_CHANGE_BEFORE_UPDATE_STAT){
			if(updateStatslock.tryLock()){
				try {

					UpdateTableStatsTask task = new UpdateTableStatsTask(jobExecutionContext);
					task.addRTTable(this.patStateTable);
					task.call();
					// The count stays one above zero so the next call does not see 0 again and
					// rerun the refresh for the same reason.
					if(markedPatStateRecords >0){
						markedPatStateRecords--;
					}
					// This subtracts the count passed in, less one, from the counter, so the
					// counter drops back to about one. Example: 1,000,500 marked gives 1,000,499
					// subtracted, leaving 1. A count of 0 stays 0 after subtracting zero.
					jobExecutionContext.getJobModCountsTracker().patStateBlobsMarked.incrementCounter(audienceLevel, markedPatStateRecords*-1);
				} catch (Throwable t) {
					// Just log the error but do not throw the exception upstream
					this.logger.error("Error running update stat for AudienceLevel ["+audienceLevel+"] on table["+patStateTable+"]");
				}finally{
					updateStatslock.unlock();
				}
			}
		}
	}

	/**
	 * Creates the customer id from the result set
	 * @param rs the result set positioned on the current row
	 * @param it the iterator for the audience fields
	 * @return the audience field values joined by {@link #customerIDSep}
	 * @throws SQLException
	 */
	private String buildCustomerID(ResultSet rs, Iterator<DepAudienceField> it) throws SQLException {
		StringBuilder customerID = new StringBuilder();
		boolean isFirst= true;
		DepAudienceField field;
		String name;
		while(it.hasNext()){
			field= it.next();
			// Blank field names are skipped, with the same rule as getAllEvPatStateBlobSql, so the
			// values read here match the selected columns.
			name = field.getName().trim();
			name = name.trim();
			if(name.isEmpty()){
				continue;
			}

			if(isFirst){
				isFirst = false; // no need to print the seperator if its the first field
			} else{
				customerID.append(this.customerIDSep);
			}
			// A null column value is appended as the text "null".
			customerID.append(rs.getObject(name));

		}
		return customerID.toString();
	}

	/**
	 * Returns a dynamic SQL statement that will fetch all the rows from the Pattern State table
	 * and this SQL statement is created dynamically based on audienceIDs column name
	 *@param markID
	 * @param it the iterator for the audience fields
	 * @return the dynamic SQL statement for fetching all records for state blob
	 */
	private String getAllEvPatStateBlobSql(long markID,  Iterator<DepAudienceField> it){

		DepAudienceField field;
		String name;
		StringBuilder audienceIDFields = new StringBuilder();
		boolean isFirst= true;
		while(it.hasNext()){
			field = it.next();
			name = field.getName().trim();
			name = name.trim();
			if(name.isEmpty()){
				continue;
			}
			if(isFirst){
				isFirst = false; // no need to print the seperator if its the first field
			} else{
				audienceIDFields.append(" , ");
			}
			audienceIDFields.append(name);
		}

		return  new StringBuffer()
		.append("SELECT ")
		.append(preDefinedColumnName + ", ")
		.append("State, ")
		.append(audienceIDFields.toString())
		.append(" FROM ")
		.append(GeneralUtil.getRTTableNameWithSchema(patStateTable,jobExecutionContext.getConfiguration()))
		.append(" WHERE  Mark = " + markID).toString();		
	}

	/**
	 * Reads the pattern state blobs with the given mark, decrypts them and schedules the found pattern states for writing.
	 * @throws MigrationDAOException
	 * @throws MigrationDataException
	 */
	private void fetchAndProcessPatStateBlobs(long markID) throws MigrationDataException, MigrationDAOException {
		List<PatStateData> patStatesToWrite = new LinkedList<PatStateData>();
		DepAudienceLevel depAudLevel = this.jobExecutionContext.getEntityReg().getAudienceLevel(this.audienceLevel);

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// This throws a NullPointerException if the audience level is not registered.
		String sqlQueryGetPatStateBlob = getAllEvPatStateBlobSql(markID, depAudLevel.getAudienceFields().iterator());
		int patStateBlobsProcessed = 0;
		try{
			conn = jobExecutionContext.getConManager().getRTConnection();
			stmt = conn.prepareStatement(sqlQueryGetPatStateBlob);
			stmt.setFetchSize(this.maxPatStateBlobsToProcess );
			rs = stmt.executeQuery();

			int recordCount = 0;	
			while (rs.next()) {
				// A fresh iterator is needed per row, because buildCustomerID consumes it.
				Iterator<DepAudienceField> it = depAudLevel.getAudienceFields().iterator();
				List<PatStateData> patStates = getPatternStates(buildCustomerID(rs,it),rs.getBytes("State"));
				if ((patStates != null) &&  (!patStates.isEmpty())){
					patStatesToWrite.addAll(patStates);
					patStateBlobsProcessed ++;
				}
				// A batch is flushed once either the count of blobs that produced states or the
				// count of states reaches maxPatStateBlobsToProcess. Whichever reaches the limit
				// first triggers it.
				if((patStateBlobsProcessed >=this.maxPatStateBlobsToProcess) || (patStatesToWrite.size() >= this.maxPatStateBlobsToProcess)  ){
					schedulePatStateBlobProcessing(patStatesToWrite);
					patStatesToWrite = new LinkedList<PatStateData>();
					patStateBlobsProcessed = 0;
					// This clear runs after addAll has copied the elements, so the batch that was
					// scheduled is not affected.
					patStates.clear();
				}
				recordCount= recordCount+1;

			}
			if(logger.isDebugEnabled()){
				logger.debug("Tried to process " + recordCount+" pattern states records with markID["+markID+"] in table " + this.patStateTable);
			}

		}catch (SQLException e) {
			DataSourceUtil.rollback(conn);
			DataSourceUtil.logSQLException(logger, "Caught SQL exception in query: "+sqlQueryGetPatStateBlob, e);
			throw new MigrationDAOException("Error reading pattern state blob",e);

		}finally{
			DataSourceUtil.closeResultSet(rs);
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn);
		}

		// process all pattern states which we find.
		if(patStatesToWrite.isEmpty()){
			if(logger.isDebugEnabled()){
				logger.debug("Did not find any pattern states in the pattern states with markID["+markID+"]");
			}
		} else {			
			// The remainder smaller than a full batch is written here, after the connection is
			// closed.
			schedulePatStateBlobProcessing(patStatesToWrite);
		}
	}

	/**
	 * This method returns all Pattern States for the Pattern State BLOB passed in.
	 *@param CustomerID the customer ID
	 * @param evPatStateBlob Ev PatternState Blob object.
	 * @return Returns the Pattern State Data stored in the BLOB passed in, as decrypted by {@link PatStateBlobDecryptor}.
	 * @throws MigrationDataException
	 */
	private List<PatStateData> getPatternStates(String CustomerID, byte[] evPatStateBlob)  throws MigrationDataException{
		PatStateBlobDecryptor patStateDecryptor = new PatStateBlobDecryptor(CustomerID,  audienceLevel, jobExecutionContext.getEntityReg());
		List<PatStateData> patStates = patStateDecryptor.processEvPatStateBlob( evPatStateBlob);	
		if(patStates == null || patStates.isEmpty()){
			if(logger.isDebugEnabled()){
				logger.debug("Did not find any pattern states in the pattern state blob for Customer["+CustomerID+"]");
			}
		}
		return patStates;
	}

	/**
	 * Schedule a task (ie {@link UpdateInsertPatStateTask}) to write the patStates to the database
	 * @param patStates
	 */
	private  void schedulePatStateBlobProcessing(List<PatStateData> patStates){
		if(logger.isDebugEnabled()){
			logger.debug("Scheduling pattern state update insert task.");
		}
		// Empty or null lists schedule nothing.
		if((patStates== null) || (patStates.isEmpty())){
			return;
		}
		UpdateInsertPatStateTask task = new UpdateInsertPatStateTask(this.jobExecutionContext, patStates);
		CancellableTask processInsertTask = new CancellableTask(task);
		// The write task is still submitted when forkJoinTask is null, but then it is not tracked
		// by a join.
		if(forkJoinTask != null){
			forkJoinTask.addIncomingTask(processInsertTask);
		}
		jobExecutionContext.getETLWriterExecutor().submit(processInsertTask);
	}
}
