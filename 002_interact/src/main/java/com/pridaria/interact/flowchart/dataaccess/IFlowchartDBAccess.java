package com.pridaria.interact.flowchart.dataaccess;

import com.unica.campaign.core.datamodel.metadata.Table;
import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.FlowchartResult;
import com.pridaria.interact.flowchart.RunStat;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class defines an interface by which flowcharts may access the data sources.
 */
public interface IFlowchartDBAccess {

	/**
	 * Gets the value iterator for a column.
	 *
	 * @param columnNames the column names
	 * @param tables the tables
	 * @param needDimTableInfo whether dimension tables need to be included
	 * @param audienceLevel the audience level for this flow chart
	 * @return null if no rows of data are found
	 * @throws DataAccessException the data source access exception
	 */
	IRowIterator getRowValueIterator(Set<String> columnNames, List<String> tables, boolean needDimTableInfo, DepAudienceLevel audienceLevel)throws DataAccessException,FlowchartValidationException;

	/**
	 * Get all value(s) for a column. The list of column names is used in the select statement.
	 *
	 * @param columnNames the columns for which to get the values
	 * @param tables the tables from which to get data
	 * @param loadDimTables whether the dimension tables are requested
	 * @param audienceLevel the audience level for this flow chart
	 * @return a list of column values in maps for the specified iterator in the specified table
	 * @throws DataAccessException
	 */
	List<Map<String,Object>> getRowValues(Set<String> columnNames, List<String> tables, boolean loadDimTables, DepAudienceLevel audienceLevel) throws DataAccessException, FlowchartValidationException;

	/**
	 * Set columns values
	 *
	 * @param exprResults the expression results where the keys may be audienceIds and the values are the column values
	 * @param columnValueMapping the mappings of the columns to be set to their values in the expression results
	 * @param table the table
	 * @param batchSize size of a transaction batch
	 * @exception DataAccessException
	 */
	void setColumnsValues(Map<String,ExprResult> exprResults, Map<String,String> columnValueMapping, String table, int batchSize, List<IAudienceID> audienceList) throws DataAccessException, FlowchartValidationException;

	/**
	 * Creates output tables specified in the flowchart.
	 *
	 * @param flowchart the flow chart executing
	 * @throws DataAccessException the data source access exception
	 */
	void createOutputTables(Flowchart flowchart) throws DataAccessException;

	/**
	 * Creates the output table. Used for Optimization runs
	 *
	 * @param tableName - physical table name
	 */
	void createOutputTable(String tableName, boolean dropExisting)  throws DataAccessException;

	/**
	 * Drops existing (if any) and creates new output tables. This routine is generally
	 * used when testing a flowchart from the flowchart design page.
	 *
	 * @param flowchart the flow chart executing
	 * @param systemTableInfo the system table info mapping
	 * @return a list of the generated tables
	 * @throws DataAccessException the data sources access exception
	 */
	List<Table> dropAndCreateTestRunOutputTables(Flowchart flowchart, BaseTableInfo systemTableInfo) throws DataAccessException;

	/**
	 * Updates the output tables with audience values contained in the flowchart results map
	 * and startRun, endRun dates.
	 * <p>
	 * The outTableFullAudience is generally created only on flowchart test runs. When running with actual
	 * offers, it is not created to save time.
	 *
	 * @param outTableFullAudience the output table contain all audience members
	 * @param outTableAggregate The aggregate output table
	 * @param outTableInclOfferUsed The output table containing audiences that met the qualifying flowchart criteria, i.e. qualified
	 * @param outTableResponseTracking the table containing data for response tracking
	 * @param systemTableInfo the system table info mapping
	 * @param flowchartResult the flow chart results map
	 * @param runStat the run statistics to write to the output aggregate table
	 * @throws DataAccessException the data source access exception
	 */
	void updateOutputTables(Table outTableFullAudience, Table outTableAggregate, Table outTableInclOfferUsed, Table outTableResponseTracking, BaseTableInfo systemTableInfo, FlowchartResult flowchartResult, RunStat runStat) throws DataAccessException;
}
