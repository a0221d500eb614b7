/*
 * Handles the database side of processing cross-session responses for one audience level at a
 * time. It reads staged response rows, through plain SQL or a stored procedure, and wraps each row
 * as an XSessionResponseData tagged with its audience definition. It builds the SQL that joins
 * staged rows to the contact history, detail contact history and treatment tables. It moves rows
 * through states in a mark column: null or retry rows become processing, processing rows become
 * retry, failed or a caller-bound mark, and success rows are deleted. Callers own the connection
 * and statements; only the statement opened on the stored-procedure path is closed here.
 */
package com.pridaria.interact.services.xsessionresponseconsumer;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.dbspecific.DBCommands;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.exceptions.XSessResponseConsumerDBManagerException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.xsessionresponse.IXSessionResponseData;
import com.pridaria.interact.services.xsessionresponse.XSessionResponseData;
import com.pridaria.interact.session.AudienceId;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * DB level interaction for XSessResponseConsumerManager.
 */
public class XSessResponseConsumerDBManager 
{
	/**
	 * Eagerly created singleton; the private constructor means getInstance is the only way to
	 * reach it.
	 */
	private static final XSessResponseConsumerDBManager _manager = new XSessResponseConsumerDBManager();
	private static final InteractLogger _logger = InteractLogger.getLogger(XSessResponseConsumerManager.class);
	
	/**
	 * Column alias that the offer-id match query gives to the treatment's offerId; the
	 * treatment-code query uses the alias below.
	 */
	public static final String OFFER_ID_MATCH_COLUNM = "OFFERIDMATCH";
	public static final String TREATMENT_CODE_MATCH_COLUNM = "TREATMENTCODEMATCH";
	
	private XSessResponseConsumerDBManager()
	{
		//empty
	}
	
	public static XSessResponseConsumerDBManager getInstance() 
	{
		return _manager;
	}	
			
	/**
	 * Retrieve xsession response data by SQL or Stored proc. 
	 * If SQL is passed, then table is not null.  
	 * If Stored proc is passed, then sql holds the procedure name.
	 */
	public void getXSessionResponse(Connection conn, String sql, String table,
			AudienceId audienceDefinition, boolean useStoredProsedure,  String dbType, List<IXSessionResponseData> accumulateResults) throws SystemException
	{
		// Both branches append to accumulateResults rather than replacing it, so one list can
		// collect rows across several calls.
		if (!useStoredProsedure) {
			getXSessionResponseBySql(conn, sql, table, audienceDefinition, accumulateResults);
		} else {
			getXSessionResponseByStoredProc(conn, sql, audienceDefinition, dbType, accumulateResults);
		}	
	}

	/**
	 * Validate that the configuration to run XSessResponseConsumerManager has valid values.
	 * @throws SystemException
	 */
	public void validate() throws SystemException
	{
		// if there are no deployment information loaded, then no validation is necessary.
		if(!DeploymentCacheManager.getInstance().hasAnyDeploymentsBeenLoaded()) {
			_logger.info("No validation of XSessResponse configuratioTn necessary since there are no deployments.");
			return;
		}
		// Only audience levels with cross-session response history logging enabled are checked;
		// the others are skipped silently.
		List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();
		for (String audienceLevel : audienceLevels) {
			if (ServicesManager.isXSessionResponseHistLogEnabled(audienceLevel)) {
				AudienceId audienceDefinition = DeploymentCacheManager.getInstance().getAudienceLevelDefinition(audienceLevel);
				if (audienceDefinition == null) {
					_logger.info("Audience definion from designtime not available for audience level:" + audienceLevel + " : xsessionresp handling will not run for this audience level");
					// Only if session response logging is enabled and if the audienceAudienceDefinition is available, then only try to validate. Otherwise, just ignore it so that the 
					// xsessionrespconsumer can run for other audience levels
					continue;
				}
				// The first level with a missing table mapping throws, so levels after it in the
				// list are not validated.
				validate(audienceDefinition);
			}
		}		
	}
	
	/**
	 * Called only for the exception each lookup throws; the returned table names are discarded.
	 */
	private void validate(AudienceId audienceDefinition) throws SystemException 
	{
		getCHTable(audienceDefinition);
		getDetailCHTable(audienceDefinition);
		getTreatmentTable(audienceDefinition);		
	}
	
	/**
	 * Looks up the contact history table for the audience level and throws
	 * MISSING_CAMPAIGN_TABLE_MAPPING, labelled with the table kind and level, when none is mapped;
	 * the two lookups below follow the same pattern.
	 */
	private String getCHTable(AudienceId audienceDefinition) throws SystemException 
	{
		String audienceLevel = audienceDefinition.getAudienceLevel();
		String chTable = DeploymentCacheManager.getInstance().getCHTable(audienceLevel);
		if (chTable == null) {
			throw new SystemException(InteractErrorCode.MISSING_CAMPAIGN_TABLE_MAPPING,
                    new Serializable[]
                    { "Contact History Table", audienceLevel });
		}
		return chTable;
	}

	private String getDetailCHTable(AudienceId audienceDefinition) throws SystemException 
	{
		String audienceLevel = audienceDefinition.getAudienceLevel();
		String detailCHTable = DeploymentCacheManager.getInstance().getDetailCHTable(audienceLevel);
		if (detailCHTable == null) {
			throw new SystemException(InteractErrorCode.MISSING_CAMPAIGN_TABLE_MAPPING,
                    new Serializable[]
                    { "Detail Contact History Table", audienceLevel });
		}
		return detailCHTable;
	}

	private String getTreatmentTable(AudienceId audienceDefinition) throws SystemException
	{
		String audienceLevel = audienceDefinition.getAudienceLevel();
		String treatmentTable = DeploymentCacheManager.getInstance().getTreatmentTable(audienceLevel);
		if (treatmentTable == null) {
			throw new SystemException(InteractErrorCode.MISSING_CAMPAIGN_TABLE_MAPPING,
                    new Serializable[]
                    { "Treatment Table", audienceLevel });
		}
		return treatmentTable;
	}
	
	public void getXSessionResponseByStoredProc(Connection conn, String storedProc, AudienceId audienceDefinition,  String dbType, List<IXSessionResponseData> accumulateResults)
		throws SystemException
	{
		// A null or empty procedure name makes this a no-op, leaving accumulateResults unchanged.
		if (StringUtils.isNotEmpty(storedProc)) {
			_logger.debug("calling XSessResponseConsumerDBManager.getXSessionResponseByStoredProc:", storedProc);
			CallableStatement cs = null;
			ResultSet rs = null;
			List<Map<String, Object>> listOfRows = new ArrayList<Map<String, Object>>();
			try {
				// cs is passed in as null, so the statement is recovered from the result set
				// afterwards; without that step the finally block would have no statement to
				// close.
				rs = DBCommands.getResultSetByStoredProc(conn, cs, rs, storedProc, dbType);
				if (rs != null) {
					Statement st = rs.getStatement();
					if (st instanceof CallableStatement) {
						cs = (CallableStatement) st;
					}
				}
				// Every row is copied into maps here, while the result set is still open, because
				// the XSessionResponseData objects are built only after the finally block has
				// closed it.
				QueryUtil.readResult(listOfRows, rs, true);			
			} catch (SQLException e) {
				Serializable[] args = { storedProc }; 
				// Wraps the SQLException with the procedure name as the message argument and keeps
				// the original as the cause.
				throw new XSessResponseConsumerDBManagerException(InteractErrorCode.STORED_PROCEDURE_EXECUTION_FAILED, args, e, e.getMessage());
			} finally {
				DataSourceUtil.closeStatement(cs);
				DataSourceUtil.closeResultSet(rs);
			}
			for(Map<String, Object> row : listOfRows) {
				IXSessionResponseData xSessionResponseData = new XSessionResponseData(row, audienceDefinition);
				accumulateResults.add(xSessionResponseData);
			}
		}
	}

	public void getXSessionResponseBySql(Connection conn, String sql, String table, AudienceId audienceDefinition, List<IXSessionResponseData> accumulateResults)
		throws SystemException
	{
		// A null or empty SQL string makes this a no-op.
		if (StringUtils.isNotEmpty(sql)) {
			_logger.debug("calling XSessResponseConsumerDBManager.getXSessionResponseBySql:", table);
			List<Map<String, Object>> listOfRows = null;
			// This template is used only for logging and error arguments; an equal template is
			// built again for the actual execution.
			QueryUtil.SqlTemplate sqlTemplate = new QueryUtil.SqlTemplate(sql, null, table);
			_logger.debug(sqlTemplate.toString());
			try {
				listOfRows = QueryUtil.executeQuery(conn, new QueryUtil.SqlTemplate(sql, null, table), true, false);
			} catch (SystemException e) {
				Serializable[] args = { sqlTemplate.toString() };
				// Keeps the original error code but replaces its arguments with the rendered SQL,
				// so the failure message shows the failing statement.
				throw new XSessResponseConsumerDBManagerException(e.getErrorCodeWithBundle(), args, e, e.getMessage());
			}
			for(Map<String, Object> row : listOfRows) {
				IXSessionResponseData xSessionResponseData = new XSessionResponseData(row, audienceDefinition);
				accumulateResults.add(xSessionResponseData);
			}
		}
	}

	/**
	 * Builds the query for staged rows with trackingCodeType=1, whose trackingCode is a treatment
	 * code. Each such row is joined to its treatment by treatmentCode, to detail contact history
	 * by the audience fields, and to contact history by the audience fields plus the treatment's
	 * cellID and packageID.
	 */
	public String getOfferIDMatchSQL(String table, AudienceId audienceDefinition) throws SystemException 
	{
		// Each table lookup throws if the audience level has no mapping, so the SQL is never built
		// with a missing table name.
		String schema = ConfigurationManager.getInstance().getRuntimeBean().getContactResponseHistoryDataSource().getSchema();
		String detailCHTable = getDetailCHTable(audienceDefinition);
		String treatmentTable = getTreatmentTable(audienceDefinition);		
		String chTable = getCHTable(audienceDefinition);		
		// With an empty schema the table names stay unqualified; for schema S and table CH the
		// result is S.CH.
		if (StringUtils.isNotEmpty(schema)) {
			detailCHTable = schema + "." + detailCHTable;
			treatmentTable = schema + "." + treatmentTable;
			chTable = schema + "." + chTable;
		}
		StringBuffer sql = new StringBuffer();
		// The treatment join comes before the ch join because the ch ON clause refers to
		// treatment.cellID and treatment.packageID.
		sql.append("select distinct treatment.offerId as ").append(OFFER_ID_MATCH_COLUNM).append(", tx.*, dch.RTSelectionMethod from ").append(table).append(" tx")
			.append(" Left Outer Join ").append(treatmentTable).append(" treatment ON tx.trackingCode=treatment.treatmentCode")
			.append(" Left Outer Join ").append(detailCHTable).append(" dch ON ").append(createAudienceFieldJoinConditions(audienceDefinition, "tx", "dch"))
			.append(" Left Outer Join ").append(chTable).append(" ch ON ").append(createAudienceFieldJoinConditions(audienceDefinition, "tx", "ch"))
				.append(" AND treatment.cellID = ch.cellID")
				.append(" AND treatment.packageID=ch.packageID")
			.append(" where tx.mark=1 and tx.trackingCodeType=1");

		return sql.toString();
	}

	/**
	 * Joins the audience component names into equality conditions in the set's iteration order.
	 * For components CustomerID and HouseholdID with aliases tx and ch the result is
	 * "tx.CustomerID = ch.CustomerID AND tx.HouseholdID = ch.HouseholdID".
	 */
	private String createAudienceFieldJoinConditions(AudienceId audienceDefinition, String leftTableAlias, String rightTableAlias) 
	{
		StringBuilder str = new StringBuilder();
		boolean isFirst = true;
		for (String audienceField : audienceDefinition.getComponentNames()) {
			if (isFirst) {
				isFirst = false;
			} else {
				str.append(" AND ");
			}
			str.append(leftTableAlias).append(".").append(audienceField).append(" = ").append(rightTableAlias).append(".").append(audienceField);
		}
		return str.toString();
	}


	/**
	 * Builds a UNION of two selects for staged rows with trackingCodeType=2, matched by offerId.
	 * The first picks the treatment from detail contact history, the second from contact history,
	 * and each keeps only the contact with the latest contactDateTime for the same audience fields
	 * and offer.
	 */
	public String getTreatmentCodeMatchSQL(String table, AudienceId audienceDefinition) throws SystemException
	{
		String schema = ConfigurationManager.getInstance().getRuntimeBean().getContactResponseHistoryDataSource().getSchema();
		String detailCHTable = getDetailCHTable(audienceDefinition);
		String treatmentTable = getTreatmentTable(audienceDefinition);		
		String chTable = getCHTable(audienceDefinition);		
		if (StringUtils.isNotEmpty(schema)) {
			detailCHTable = schema + "." + detailCHTable;
			treatmentTable = schema + "." + treatmentTable;
			chTable = schema + "." + chTable;
		}
		StringBuffer sql = new StringBuffer();

		Set<String> componentNames = audienceDefinition.getComponentNames();
		// The size is used to put " and" between join conditions but not after the last one.
		int componentSize = componentNames.size();

		sql.append("select treatment.treatmentCode as ").append(TREATMENT_CODE_MATCH_COLUNM).append(", tx.*, dch.RTSelectionMethod")
			.append(" from ")
			.append(table).append(" tx Left Outer Join ").append(detailCHTable).append(" dch ON");
		// With components A and B the loop appends " tx.A=dch.A and tx.B=dch.B".
		int count = 0;
		for(String componentName : componentNames) {
			count++;
			sql.append(" tx.").append(componentName).append("=dch.").append(componentName);
			if (count != componentSize) {
				sql.append(" and");
			}
		}
		// The derived table dch_by_max_date holds the latest detail contact time for each audience
		// key and offerId.
		sql.append(" Left Outer Join ").append(treatmentTable).append(" treatment ON tx.offerId = treatment.offerId")
			.append(" Left Outer Join (select max(dch.contactDateTime) as maxDate, treatment.offerId");

		for(String componentName : componentNames) {
			sql.append(", ").append("dch.").append(componentName);
		}

		sql.append(" from ").append(detailCHTable).append(" dch, ").append(treatmentTable).append(" treatment, ")
			.append(table).append(" tx where ");
		// Here " and" follows every condition, which is valid because the fixed offerId condition
		// always comes next.
		for(String componentName : componentNames) {
			sql.append(" tx.").append(componentName).append("=dch.").append(componentName).append(" and");
		}
		sql.append(" tx.offerID = treatment.offerId and dch.treatmentInstId = treatment.treatmentInstId")
			.append(" group by ");
		// Each group-by column ends with ", " because treatment.offerId is always appended last.
		for(String componentName : componentNames) {
			sql.append("dch.").append(componentName).append(", ");
		}
		sql.append(" treatment.offerId) dch_by_max_date ON");
		for(String componentName : componentNames) {
			sql.append(" tx.").append(componentName).append("=dch_by_max_date.").append(componentName).append(" and");
		}
		// Keeping only dch rows whose contactDateTime equals maxDate reduces several contacts for
		// one offer to the most recent one.
		sql.append(" tx.offerId = dch_by_max_date.offerId")
			.append(" where tx.mark = 1")
			.append(" and dch.contactDateTime = dch_by_max_date.maxDate")
			.append(" and dch.treatmentInstId = treatment.treatmentInstId")
			.append(" and tx.trackingCodeType=2");
		// Both selects must yield the same number of columns in the same order for the UNION to be
		// valid.
		sql.append(" union ");
		// The literal 0 stands where the first select returns dch.RTSelectionMethod, so the column
		// counts match.
		sql.append("select treatment.treatmentCode as ").append(TREATMENT_CODE_MATCH_COLUNM).append(", tx.*, 0")
			.append(" from ")
			.append(table).append(" tx Left Outer Join ").append(chTable).append(" ch ON");
		count = 0;
		for(String componentName : componentNames) {
			count++;
			sql.append(" tx.").append(componentName).append("=ch.").append(componentName);
			if (count != componentSize) {
				sql.append(" and");
			}
		}
		sql.append(" Left Outer Join ").append(treatmentTable).append(" treatment ON tx.offerId = treatment.offerId")
			.append(" Left Outer Join (select max(ch.contactDateTime) as maxDate, treatment.offerId");

		for(String componentName : componentNames) {
			sql.append(", ").append("ch.").append(componentName);
		}

		sql.append(" from ").append(chTable).append(" ch, ").append(treatmentTable).append(" treatment, ")
			.append(table).append(" tx where ");
		for(String componentName : componentNames) {
			sql.append(" tx.").append(componentName).append("=ch.").append(componentName).append(" and");
		}
		// Unlike the detail branch, this subquery links treatment to contact history by cellID and
		// packageID rather than by treatmentInstId.
		sql.append(" tx.offerID = treatment.offerId")
			.append(" and treatment.cellID = ch.cellID")
			.append(" and treatment.packageID=ch.packageID")			
			.append(" group by ");
		for(String componentName : componentNames) {
			sql.append("ch.").append(componentName).append(", ");
		}
		sql.append(" treatment.offerId) ch_by_max_date ON");
		for(String componentName : componentNames) {
			sql.append(" tx.").append(componentName).append("=ch_by_max_date.").append(componentName).append(" and");
		}
		sql.append(" tx.offerId = ch_by_max_date.offerId")
			.append(" and treatment.cellID = ch.cellID")
			.append(" and treatment.packageID=ch.packageID")
			.append(" where tx.mark = 1")
			.append(" and ch.contactDateTime = ch_by_max_date.maxDate")
			.append(" and treatment.cellID = ch.cellID")
			.append(" and treatment.packageID=ch.packageID")
			.append(" and tx.offerID = treatment.offerId")
			.append(" and tx.trackingCodeType=2");
		
		return sql.toString();
	}

	/**
	 * Claims rows of the given tracking code type that are unmarked or marked for retry by setting
	 * them to processing; the table name and values are concatenated directly into the statement.
	 */
	public void markRecordsForProcessing(Statement statement, String table, int trackingCodeType)
			throws SQLException
	{
		_logger.debug("calling XSessResponseConsumerDBManager.markRecordsForProcessing");
		StringBuffer sql = new StringBuffer();
		sql.append("update ").append(table)		
			.append(" set mark=").append(XSessResponseConsumerManager.MARK_PROCESSING)
        	.append(" where (mark is null or mark=").append(XSessResponseConsumerManager.MARK_RETRY).append(")")
        	.append(" and ").append("trackingCodeType").append("=").append(trackingCodeType);
        
		int updatedRows = statement.executeUpdate(sql.toString());
		_logger.debug("XSessResponseConsumerDBManager.markRecordsForProcessing marked " + updatedRows + " rows for processing");
	}

	/**
	 * Returns every row in processing to retry, whatever its trackingCodeType.
	 */
	public void markRecordsForRetry(Statement statement, String table) 
		throws SQLException
	{
		_logger.debug("calling XSessResponseConsumerDBManager.markRecordsForRetry");
		StringBuffer sql = new StringBuffer();
		sql.append("update ").append(table)
			.append(" set mark=").append(XSessResponseConsumerManager.MARK_RETRY)
            .append(" where mark=").append(XSessResponseConsumerManager.MARK_PROCESSING);
        
		int updatedRows = statement.executeUpdate(sql.toString());
		_logger.debug("XSessResponseConsumerDBManager.markRecordsForRetry marked " + updatedRows + " rows for retry");
	}

	/**
	 * The single placeholder is the response-date cut-off, which markRecordsForFailure binds as
	 * parameter 1.
	 */
	public String getMarkRecordsForFailureSql(String table)
			throws SQLException
	{
		_logger.debug("calling XSessResponseConsumerDBManager.getMarkRecordsForFailureSql");
		StringBuffer sql = new StringBuffer();
		sql.append("update ").append(table)
			.append(" set mark=").append(XSessResponseConsumerManager.MARK_FAILED)
        	.append(" where mark=").append(XSessResponseConsumerManager.MARK_PROCESSING)
        	.append(" and ").append("RESPONSEDATE").append(" < ?");
		
		return sql.toString();
	}

	public void markRecordsForFailure(PreparedStatement preparedStatement, long time) 
			throws SQLException
	{
		_logger.debug("calling XSessResponseConsumerDBManager.markRecordsForFailure");
		// time is converted with new Timestamp(time), so it is in epoch milliseconds; processing
		// rows with a RESPONSEDATE before it are marked failed.
		preparedStatement.setTimestamp(1, new Timestamp(time));
        
		int updatedRows = preparedStatement.executeUpdate();
		_logger.debug("XSessResponseConsumerDBManager.markRecordsForFailure marked " + updatedRows + " rows for failure");
	}

	/**
	 * Placeholder 1 is the new mark and placeholder 2 is the seqNumber, matching the order in
	 * which markRecordsWithTerminalState binds them.
	 */
	public String getMarkRecordsSQL(String table) 
			throws SQLException
	{
		_logger.debug("calling XSessResponseConsumerDBManager.getMarkRecordsSQL");
		StringBuffer sql = new StringBuffer();
		sql.append("update ").append(table)
			.append(" set mark = ?")
            .append(" where seqNumber = ?");

		return sql.toString();
	}

	/**
	 * Deletes only success rows; rows in any other mark state stay in the table.
	 */
	public void purgeSuccessfulRecords(Statement statement, String table) 
			throws SQLException
	{
		_logger.debug("calling XSessResponseConsumerDBManager.purgeSuccessfulRecords");
		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(table)
        	.append(" where mark=").append(XSessResponseConsumerManager.MARK_SUCCESS);
        
		int updatedRows = statement.executeUpdate(sql.toString());
		_logger.debug("XSessResponseConsumerDBManager.purgeSuccessfulRecords deleted " + updatedRows + " rows for success");			
	}

	/**
	 * Has two modes: with addBatch true it binds mark and seqNumber and queues one update. With
	 * addBatch false it ignores both values and executes everything queued, so callers queue rows
	 * first and then make one flushing call.
	 */
	public void markRecordsWithTerminalState(PreparedStatement preparedStatement, int mark, long seqNumber, boolean addBatch) 
			throws SQLException
	{
		_logger.debug("calling XSessResponseConsumerDBManager.markRecordsWithTerminalState");
		if (addBatch) {
			preparedStatement.setInt(1, mark);
			preparedStatement.setLong(2, seqNumber);						
			preparedStatement.addBatch();
		} else {
			QueryUtil.executeBatch(preparedStatement, _logger);
		}
	}

	public void acquireLock(String tableName, Statement statement, String dbType) 
			throws Exception
	{
		_logger.debug("calling XSessResponseConsumerDBManager.acquireLock");
		// The lock statement comes from DBCommands for the given database type and is run with
		// execute.
		String query = DBCommands.getLockQuery(dbType, tableName);
		statement.execute(query);
	}
}
