package com.pridaria.interact.flowchart.dataaccess;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface defines the Runtime flowchart Data Access Object
 */
public interface IFlowchartRuntimeDAO {

	/**
	 * Gets the column values for a single column from a list of tables via
	 * an IRowIterator.
	 *
	 * @param dsConfig the data source
	 * @param columnNames the names of the columns being read
	 * @param existingColumnMappings map of real column names to their mappings
	 * @param baseTables the base tables
	 * @param dimTableColumnMapping map of real dimension table names to mappings
	 * @param columnMapping map of real column names to mappings including dimension table mappings
	 * @param audienceId the audience id
	 * @param loadDimTables whether dimension tables should be loaded
	 * @param audienceLevel the audience level configured for the flowchart
	 * @return a column value iterator
	 * @throws DataAccessException
	 */
	IRowIterator getColumnValueIterator(
		DataSourceConfig dsConfig,
		Set<String> columnNames,
		List<ColumnInfo> existingColumnMappings,
		Set<BaseTableInfo> baseTables,
		Map<String, Set<DimensionTableInfo>> dimTableColumnMapping,
		Map<String, Set<ColumnInfo>> columnMapping,
		IAudienceID audienceId,
		boolean loadDimTables,
		DepAudienceLevel audienceLevel) throws DataAccessException,FlowchartValidationException;

	/**
	 * Gets the column values for a single column from a list of tables.
	 *
	 * @param dsConfig the data source configuration used
	 * @param columnNames the names of the columns being read
	 * @param existingColumnMappings map of real column names to their mappings
	 * @param baseTables the base tables
	 * @param dimTableColumnMapping map of real dimension table names to mappings
	 * @param columnMapping map of real column names to mappings including dimension table mappings
	 * @param audienceId the audience id
	 * @param loadDimTables whether dimension tables should be loaded
	 * @param audienceLevel the audience level configured for the flowchart
	 * @return a list of column values in maps for the specified iterator in the specified table
	 * @throws DataAccessException
	 */
	Map<String,List<Object>> getColumnsValues(DataSourceConfig dsConfig, Set<String> columnNames,
			List<ColumnInfo> existingColumnMappings,
			Set<BaseTableInfo> baseTables,
			Map<String, Set<DimensionTableInfo>> dimTableColumnMapping,
			Map<String, Set<ColumnInfo>> columnMapping,
			IAudienceID audienceId,
			boolean loadDimTables,
			DepAudienceLevel audienceLevel) throws DataAccessException, FlowchartValidationException;

	/**
	 * Sets columns values
	 *
	 * @param dataSourceConfig the output data source configuration used
	 * @param exprResults the expression results where the keys may be audienceIds and the values are the column values
	 * @param mappedColumns the mappings of the columns to be set to their values in the expression results
	 * @param tableInfo the physical and logical table mappings
	 * @param batchSize size of a transaction batch
	 * @param universalControlGroupName universal control group audience id
	 * @exception DataAccessException
	 */
	void setColumnsValues(DataSourceConfig dataSourceConfig, Map<String,ExprResult> exprResults, Map<String,String> mappedColumns,
			TableInfo tableInfo, int batchSize, IAudienceID universalControlGroupName) throws DataAccessException, FlowchartValidationException;

	/**
	 * This method create supporting tables in database
	 *
	 * @param dsConfig the data source
	 * @param tables the list of tables to be created
	 * @param dropExisting whether to drop existing tables before creating
	 * @param temporaryTable whether the table is temporary
	 * @throws DataAccessException
	 */
	void createTables(DataSourceConfig dsConfig, List<Table> tables, boolean dropExisting, boolean temporaryTable) throws DataAccessException;

	/**
	 * Add (insert) values to a table
	 *
	 * @param dsConfig the data source
	 * @param tableName the name of the table
	 * @param columns the column objects mapping physical table columns to logical columns
	 * @param rows the rows of data representing column mappings to values
	 * @param requiresRuntimeServerIdField wether audience id is runtime field or not.
	 * @exception DataAccessException
	 */
	int addValues(DataSourceConfig dsConfig, String tableName, Map<String,Column> columns, List<Map<String,Object>> rows, boolean requiresRuntimeServerIdField) throws DataAccessException;;

	/**
	 * Returns the profile table rows for the audience id, each row as a map of column name to
	 * value.
	 */
	List<Map<String, Object>> getProfileTableColumnValues(DataSourceConfig dataSourceConfig,
			BaseTableInfo profileTableInfo, IAudienceID audienceId) throws DataAccessException, FlowchartValidationException;

	/**
	 * Returns the dimension table rows tied to the base table for the audience id, with
	 * validDimensionTableInfos giving the dimension tables that may be used.
	 */
	List<Map<String, Object>> getDimensionTableColumnValues(DataSourceConfig jdbcDSConfig, DimensionTableInfo dimensionTableInfo,
			BaseTableInfo baseTableInfo, IAudienceID audienceId, Map<String, DimensionTableInfo> validDimensionTableInfos)
					throws DataAccessException, FlowchartValidationException;

}
