/*
 * Builds SQL text from table, column, join and audience metadata and runs it over JDBC for
 * flowchart execution. It reads column values as a lazy row iterator or as per-column lists, reads
 * one audience's profile and dimension rows, writes output or profile rows, bulk-inserts rows and
 * creates tables. The methods that run queries assemble SQL text with the private create*
 * builders, take a connection from DataSourceUtil.getConnectionWithRetries, bind any parameters in
 * the order the placeholders were written, then execute. Placeholder order and binding order are
 * both driven by iterating the same sets or lists, so a change to how a builder walks its inputs
 * must be mirrored where values are bound. setColumnsValues and addValues turn off auto-commit and
 * roll back on failure, while the iterator path leaves its connection open for the returned
 * RowIterator.
 */
package com.pridaria.interact.flowchart.dataaccess.jdbcImpl;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.JoinInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.dataaccess.IFlowchartRuntimeDAO;
import com.pridaria.interact.flowchart.dataaccess.IRowIterator;
import com.pridaria.interact.flowchart.dataaccess.RowIterator;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.flowchart.testrun.TestRunFlowchartCommand;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of jdbc database access methods for flowchart execution
 * 
 */
public class FlowchartRuntimeDAOJdbcImpl implements IFlowchartRuntimeDAO
{
    /**
     * Logger
     */
    private static final InteractLogger _logger = InteractLogger.getLogger(FlowchartRuntimeDAOJdbcImpl.class);
    
    /**
     * Name of the JVM system property read by testRunRowLimit; when it is set, its integer value
     * takes priority over the row limit held by TestRunFlowchartCommand.
     */
    private static final String TEST_RUN_ROW_LIMIT_PROPERTIES = "com.hcl.interact.testrun.rowlimit";
    
    /* (non-Javadoc)
     * @see com.pridaria.interact.flowchart.dataaccess.IFlowchartRuntimeDAO#getColumnValueIterator(
     * com.pridaria.interact.dao.DataSourceConfig, 
     * java.util.Set, 
     * java.util.List, 
     * java.util.Set, 
     * java.util.Map, 
     * java.util.Map, 
     * com.pridaria.interact.treatment.optimization.IAudienceID, 
     * boolean, 
     * com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel)
     */
    @Override
    public IRowIterator getColumnValueIterator( DataSourceConfig dataSourceConfig, Set<String> columnNames, List<ColumnInfo> columns, Set<BaseTableInfo> baseTableInfoList,
                                                Map<String, Set<DimensionTableInfo>> tableInfoByBaseTableName, Map<String, Set<ColumnInfo>> columnInfoByBaseTableName,
                                                IAudienceID audienceId, boolean isForOutput, DepAudienceLevel sortByAudienceLevel )
                                                                                                                                   throws DataAccessException,
                                                                                                                                   FlowchartValidationException
    {
        // Runs the flowchart column query and hands the open result set to a RowIterator instead
        // of reading it here, so rows are pulled by the caller as it iterates. Unlike
        // getColumnsValues, nothing is closed on success: the connection is closed only in the
        // failure path, and otherwise releasing it is left to the iterator and its caller.
        IRowIterator results = null;
        
        //create sql query
        String sqlQuery = createSQLQuery( columns, baseTableInfoList, tableInfoByBaseTableName, audienceId, isForOutput, sortByAudienceLevel );
        // The guard skips building the log string when debug logging is off.
        if( _logger.isDebugEnabled() )
            _logger.debug( "SQL QUERY:[" + sqlQuery + "]" );
        
        // With no audience ID the builders write no WHERE clause, so there are no placeholders and
        // the binding loop below binds nothing.
        Set<String> audienceIdNames = audienceId == null ? new HashSet<String>() : audienceId.getComponentNames();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // Because the connection is obtained before the try block, anything thrown while obtaining
        // it is neither caught nor wrapped by the handler below.
        Connection connection = DataSourceUtil.getConnectionWithRetries( dataSourceConfig );
        try
        {
            //set parameter values and run sql query
            statement = connection.prepareStatement( sqlQuery );
            // JDBC parameter indexes are 1-based, so the counter is incremented before each bind.
            int parameterIndex = 0;
            
            //set values for audience id components
            for( int i = 0; i < baseTableInfoList.size(); i++ )
            {
                // The audience ID values are bound once per base table because createSQLQuery
                // gives every base table its own subquery with one "=?" per component. With two
                // base tables and components {A, B}, the placeholders read A, B, A, B and this
                // nested loop binds indexes 1 to 4 in that order, which lines up only while
                // getComponentNames iterates in the same order here as in createAudiencePart.
                if( audienceId != null )
                {
                    for( String audienceIdName : audienceIdNames )
                    {
                        parameterIndex++;
                        Object audienceIdValue = audienceId.getComponentValue( audienceIdName );
                        // A component value that is neither a String nor a Double fails the cast
                        // with ClassCastException, which the catch block wraps as a
                        // DataAccessException.
                        if( audienceIdValue instanceof String )
                            statement.setString( parameterIndex, (String) audienceIdValue );
                        else //assume all non-string audience fields are numeric.
                            statement.setDouble( parameterIndex, (Double) audienceIdValue );

                    }
                }
            }
            // The row cap is applied only on this iterator path. Under JDBC's setMaxRows, 0 means
            // no limit, and a negative value makes setMaxRows throw SQLException, which is wrapped
            // below.
            statement.setMaxRows(testRunRowLimit() );
            resultSet = statement.executeQuery();
            // the connection, statement and result set stay open for the iterator
            results = new RowIterator( resultSet, connection, columnNames, columns, sqlQuery );
        }
        catch( Exception e )
        {
            // The connection is closed here only on failure, since on success it belongs to the
            // returned iterator.
            DataSourceUtil.closeConnection( connection, true );
            throw new DataAccessException( InteractErrorCode.DATA_ACCESS_ERROR_WITH_QUERY, new Serializable[]
            { e.getLocalizedMessage(), sqlQuery }, e );
        }
        // Non-null whenever the method returns normally, because the catch block always rethrows.
        return results;
    }
    
    /* (non-Javadoc)
     * @see com.pridaria.interact.flowchart.dataaccess.IFlowchartRuntimeDAO#getColumnsValues(
     * com.pridaria.interact.dao.DataSourceConfig, 
     * java.util.Set, 
     * java.util.List, 
     * java.util.Set, 
     * java.util.Map, 
     * java.util.Map, 
     * com.pridaria.interact.treatment.optimization.IAudienceID, 
     * boolean, 
     * com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel)
     */
    public Map<String, List<Object>> getColumnsValues( DataSourceConfig dataSourceConfig, Set<String> columnNames, List<ColumnInfo> columns, Set<BaseTableInfo> baseTableInfoList,
                                                       Map<String, Set<DimensionTableInfo>> tableInfoByBaseTableName, Map<String, Set<ColumnInfo>> columnInfoByBaseTableName,
                                                       IAudienceID audienceId, boolean isForOutput, DepAudienceLevel sortByAudienceLevel )
                                                                                                                                           throws DataAccessException,
                                                                                                                                           FlowchartValidationException
    {
        // Runs the same query as getColumnValueIterator, but reads every row eagerly into
        // per-column lists and releases all JDBC resources before returning; no row limit is
        // applied here.
        Map<String, List<Object>> results = null;
        
        //create sql query
        String sqlQuery = createSQLQuery( columns, baseTableInfoList, tableInfoByBaseTableName, audienceId, isForOutput, sortByAudienceLevel );
        if( _logger.isDebugEnabled() )
            _logger.debug( "SQL QUERY:[" + sqlQuery + "]" );
        
        //set parameter values and run sql query
        Set<String> audienceIdNames = audienceId == null ? new HashSet<String>() : audienceId.getComponentNames();

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // The query is built before the connection is opened, so a FlowchartValidationException
        // from a missing audience ID mapping is thrown without ever opening a connection.
        Connection connection = DataSourceUtil.getConnectionWithRetries( dataSourceConfig );
        try
        {
            statement = connection.prepareStatement( sqlQuery );
            int parameterIndex = 0;
            
            //set values for audience id components
            for( int i = 0; i < baseTableInfoList.size(); i++ )
            {
                // Same binding as in getColumnValueIterator: one pass over the audience ID
                // components for each base-table subquery, in placeholder order.
                if( audienceId != null )
                {
                    for( String audienceIdName : audienceIdNames )
                    {
                        parameterIndex++;
                        Object audienceIdValue = audienceId.getComponentValue( audienceIdName );
                        if( audienceIdValue instanceof String )
                            statement.setString( parameterIndex, (String) audienceIdValue );
                        else //assume all non-string audience fields are numeric.
                            statement.setDouble( parameterIndex, (Double) audienceIdValue );

                    }
                }
            }
            resultSet = statement.executeQuery();
            // createResult reads the whole result set before the finally block closes it.
            results = createResult( columnNames, columns, resultSet );
        }
        catch( Exception e )
        {
            // The wrapped error carries both the driver's message and the full SQL text.
            throw new DataAccessException( InteractErrorCode.DATA_ACCESS_ERROR_WITH_QUERY, new Serializable[]
            { e.getLocalizedMessage(), sqlQuery }, e );
        }
        finally
        {
            // Resources are closed in reverse order of creation, on success and on failure alike.
            DataSourceUtil.closeResultSet( resultSet );
            DataSourceUtil.closeStatement( statement );
            DataSourceUtil.closeConnection( connection, false );
        }
        return results;
    }
    
    /**
     * Creates data to return from the getColumnsValues() method.
     * 
     * @param columnNames
     *            Set of fully qualified column names.
     * @param columns
     *            List of columns.
     * @param resultSet
     *            Result rows.
     * @return Result rows in the format requested
     * @throws SQLException
     *             If an error occurs while getting results.
     */
    private Map<String, List<Object>> createResult( Set<String> columnNames, List<ColumnInfo> columns, ResultSet resultSet )
                                                                                                                             throws SQLException
    {
        // Builds a column-oriented result: one list per column holding that column's value from
        // every row, in row order, keyed by column name. With columns [NAME (string), AGE
        // (number)] and rows (Ann, 30) and (Bob, NULL), the map becomes NAME -> [Ann, Bob] and AGE
        // -> [30.0, null].
        Map<String, List<Object>> results = new HashMap<String, List<Object>>();
        
        // create tables of column values
        List<Object>[] columnResults = (LinkedList<Object>[]) new LinkedList[columns.size()];
        // The i-th name from columnNames is paired with the i-th ColumnInfo and with result-set
        // column i + 1, so the iteration order of columnNames must follow the order of columns
        // used in the SELECT list. The array is sized by columns but filled by columnNames, so
        // both must hold the same number of entries.
        Iterator<String> columnNameIterator = columnNames.iterator();
        
        for( int i = 0; i < columnNames.size(); i++ )
        {
            columnResults[i] = new LinkedList<Object>();
            String columnName = columnNameIterator.next();
            results.put( columnName, columnResults[i] );
        }
        
        // get row values
        while( resultSet.next() )
        {
            // The list index i doubles as result-set position i + 1 because createSelectPart
            // writes the columns in list order.
            for( int i = 0; i < columns.size(); i++ )
            {
                ColumnInfo columnInfo = columns.get( i );
                // Any type code other than 1, 2 or 3 is read with getObject, leaving the Java type
                // to the driver.
                int columnType = columnInfo.getColumnType();
                Object columnValue;
                
                // 1: string, 2: number, 3: date
                switch( columnType )
                {
                case 1:
                    columnValue = resultSet.getString( i + 1 );
                    break;
                case 2:
                    // getDouble yields 0 for an SQL NULL, which is why wasNull is checked after
                    // the switch.
                    columnValue = resultSet.getDouble( i + 1 );
                    break;
                case 3:
                    columnValue = resultSet.getTimestamp( i + 1 );
                    break;
                default:
                    columnValue = resultSet.getObject( i + 1 );
                    break;
                }
                
                // wasNull reports on the last getter called, so it must stay immediately after the
                // read; here it turns the 0 returned by getDouble for a NULL number back into
                // null.
                if( resultSet.wasNull() )
                    columnValue = null;
                
                // Each list gets exactly one entry per row, so all lists end with the same length,
                // equal to the row count.
                columnResults[i].add( columnValue );
            }
        }
        return results;
    }
    
    /**
     * Create sql query from specified parameters
     * 
     * @param columns
     * @param baseTableInfoList
     * @param tableInfoByBaseTableName
     * @param audienceId
     * @param isForOutput
     * @param sortByAudienceLevel
     * @return
     * @throws FlowchartValidationException
     */
    private String createSQLQuery( List<ColumnInfo> columns, Set<BaseTableInfo> baseTableInfoList, Map<String, Set<DimensionTableInfo>> tableInfoByBaseTableName,
                                   IAudienceID audienceId, boolean isForOutput, DepAudienceLevel sortByAudienceLevel )
                                                                                                                      throws FlowchartValidationException
    {
        // create sql query using base tables and joined tables
        StringBuffer sqlQuery = new StringBuffer();
        
        // Produces SELECT with the alias-qualified column list, then FROM with one filtered
        // subquery per base table followed by that table's dimension joins, chaining base tables
        // with FULL OUTER JOIN on their audience ID fields. With base tables a and b, one
        // component mapped to column CID and no sort level, the shape is SELECT a."X", b."Y" FROM
        // (SELECT * FROM T1 WHERE ( ("CID"=?) )) a FULL OUTER JOIN (SELECT * FROM T2 WHERE (
        // ("CID"=?) )) b ON ( (a."CID"=b."CID") ).
        sqlQuery.append( "SELECT" ).append( createSelectPart( columns ) ).append( " FROM" );
        
        // Tracks the previous base table so that each base table after the first is FULL OUTER
        // JOINed and then matched to its predecessor on the audience ID fields; the first table
        // gets neither.
        BaseTableInfo prevBaseTableInfo = null;
        
        // Base tables are written in the set's iteration order; every subquery takes the same
        // audience values, so that order does not change parameter binding.
        for( BaseTableInfo baseTableInfo : baseTableInfoList )
        {
            if( prevBaseTableInfo != null )
                sqlQuery.append( " FULL OUTER JOIN" );
            
            sqlQuery.append( createBaseTablePart( baseTableInfo, audienceId, sortByAudienceLevel ) );
            sqlQuery.append( createJoinTablePart( baseTableInfo, tableInfoByBaseTableName, isForOutput ) );
            
            // The ON clause for a base table is written after that table's own dimension joins,
            // pairing it with the previous base table on each audience ID component.
            if( prevBaseTableInfo != null )
                sqlQuery.append( " ON " ).append( createJoinAudiencePart( prevBaseTableInfo, baseTableInfo, audienceId ) );
            
            prevBaseTableInfo = baseTableInfo;
        }
        return sqlQuery.toString();
    }
    
    /**
     * Creates the select column part of the sql query.
     * 
     * @param columns
     * @return
     */
    private StringBuffer createSelectPart( List<ColumnInfo> columns )
    {
        // Each column is written as alias."PHYSICAL", using the table alias stored on its
        // ColumnInfo; standard SQL quoting keeps the physical name's exact case. The buffer starts
        // with a space so it can follow "SELECT" directly.
        StringBuffer selectQuery = new StringBuffer();
        int i = 0;
        for( ColumnInfo columnInfo : columns )
        {
            // The post-increment puts a comma before every column except the first.
            if( i++ > 0 )
                selectQuery.append( "," );
            selectQuery.append( " " ).append( columnInfo.getTableAliasName() ).append( ".\"" ).append( columnInfo.getPhysicalColumnName() ).append( "\"" );
        }
        return selectQuery;
    }
    
    /**
     * Creates the subselect column part of the sql query.
     * 
     * @param columns
     * @param baseTableInfo
     * @param audienceId
     * @return
     * @throws FlowchartValidationException
     */
    private StringBuffer createSubSelectPart( Set<ColumnInfo> columns, BaseTableInfo baseTableInfo, IAudienceID audienceId )
                                                                                                                             throws FlowchartValidationException
    {
        Set<String> selectColumns = new HashSet<String>();
        
        if( audienceId != null )
        {
            Map<String, String> audienceIdToFieldIdMap = baseTableInfo.getAudienceIDToLogicalFieldMap();
            Set<String> audienceIdNames = audienceId.getComponentNames();
            for( String audienceIdName : audienceIdNames )
            {
                String logicalFieldName = audienceIdToFieldIdMap.get( audienceIdName.toLowerCase() );
                if( logicalFieldName == null )
                    throw new FlowchartValidationException( InteractErrorCode.AUDIENCE_ID_MAPPING_NOT_FOUND, new Serializable[]
                    { audienceIdName, baseTableInfo.getLogicalName() } );
                
                String physicallyFieldName = baseTableInfo.getColumnInfo( logicalFieldName ).getPhysicalColumnName();
                selectColumns.add( physicallyFieldName );
            }
        }
        if( columns != null )
        {
            for( ColumnInfo columnInfo : columns )
            {
                selectColumns.add( columnInfo.getPhysicalColumnName() );
            }
        }
        
        StringBuffer sqlQuery = new StringBuffer();
        boolean isFirst = true;
        for( String columnName : selectColumns )
        {
            if( isFirst )
            {
                isFirst = false;
            }
            else
                sqlQuery.append( "," );
            
            sqlQuery.append( " \"" ).append( columnName ).append( "\"" );
            
        }
        return sqlQuery;
    }
    
    /**
     * Creates the table part of the sql query.
     * 
     * @param baseTableInfo
     * @param audienceId
     * @param sortByAudienceLevel
     * @return
     * @throws FlowchartValidationException
     */
    private StringBuffer createBaseTablePart( BaseTableInfo baseTableInfo, IAudienceID audienceId, DepAudienceLevel sortByAudienceLevel )
                                                                                                                                           throws FlowchartValidationException
    {
        // Wraps the base table in a subquery that selects all of its columns, filtered to a single
        // audience when an ID is given, so joins and the outer SELECT see only that audience's
        // rows. createAudiencePart is called with useAliasName false because inside the subquery
        // the columns belong to the bare table, which has no alias there.
        StringBuffer sqlQuery = new StringBuffer();
        
        sqlQuery.append( " (SELECT *" );
        sqlQuery.append( " FROM " ).append( baseTableInfo.getFullTableName() );
        if( audienceId != null )
        {
            sqlQuery.append( " WHERE" ).append( createAudiencePart( baseTableInfo, audienceId, false ) );
        }
        // The alias is attached to the subquery, which is why the select and join builders can
        // refer to base-table columns as alias."COLUMN".
        sqlQuery.append( ") " ).append( baseTableInfo.getAliasName() );
        // createSelectQuery passes null for the sort level, so only createSQLQuery can add an
        // ORDER BY here.
        if( sortByAudienceLevel != null )
            sqlQuery.append( " ORDER BY " ).append( createOrderByPart( baseTableInfo, sortByAudienceLevel ) );

        return sqlQuery;
    }
    
    /**
     * Gets parent join information from TableInfo
     * 
     * @param tableInfo
     * @return
     */
    private JoinInfo getParentJoinInfo( TableInfo tableInfo )
    {
        // Returns the first JoinInfo from the dimension table's parent map, in that map's
        // iteration order, so if a table has several parents only one of them is used. For any
        // TableInfo that is not a DimensionTableInfo the result is null, and an empty parent map
        // makes next() throw NoSuchElementException.
        JoinInfo joinInfo = null;
        
        if( tableInfo instanceof DimensionTableInfo )
            joinInfo = ((DimensionTableInfo) tableInfo).getParentTableNameToJoinInfoMap().values().iterator().next();
        return joinInfo;
    }
    
    /**
     * Create join part of sql query.
     * 
     * @param leftTableInfo
     * @param tableInfoByBaseTableName
     * @param isForOutput
     * @return
     */
    private StringBuffer createJoinTablePart( TableInfo leftTableInfo, Map<String, Set<DimensionTableInfo>> tableInfoByBaseTableName, boolean isForOutput )
    {
        // Appends a join for each dimension table registered under the left table's logical name,
        // then recurses into each dimension table that has children of its own, so a tree of
        // dimension tables is written depth-first as one join chain. The map must hold an entry
        // for the left table's logical name, because its set is iterated directly.
        StringBuffer sqlQuery = new StringBuffer();
        
        String leftTableAlias = leftTableInfo.getAliasName();
        String leftTableLogicName = leftTableInfo.getLogicalName();
        
        for( DimensionTableInfo tableInfo : tableInfoByBaseTableName.get( leftTableLogicName ) )
        {
            // The parent JoinInfo is looked up twice, once for the join type and once for the
            // field map; both calls return the first entry of the same parent map.
            int joinType = getParentJoinInfo( tableInfo ).getJoinType();
            String rightTableAlias = tableInfo.getAliasName();
            String rightTableName = tableInfo.getFullTableName();
            Map<String, String> _fieldIdToJoinTableFieldIdMap = getParentJoinInfo( tableInfo ).getFieldToJoinFieldMap();
            
            // join type 2: inner join, 3: left outer join
            if( isForOutput )
            {
                // Output and non-output queries resolve join types differently. For output, only
                // type 2 becomes INNER JOIN and every other type LEFT OUTER JOIN, which keeps base
                // rows that have no dimension row; otherwise only type 3 becomes LEFT OUTER JOIN
                // and every other type INNER JOIN. For example, a join type of 1 gives LEFT OUTER
                // JOIN when isForOutput is true and INNER JOIN when it is false.
                if( joinType == 2 )
                    sqlQuery.append( " INNER JOIN" );
                else
                    sqlQuery.append( " LEFT OUTER JOIN" );
            }
            else
            {
                if( joinType == 3 )
                    sqlQuery.append( " LEFT OUTER JOIN" );
                else
                    sqlQuery.append( " INNER JOIN" );
            }
            // The dimension table is joined by its full name under its own alias and is not
            // wrapped in a filtered subquery, so its rows are limited only through the join to the
            // filtered base table.
            sqlQuery.append( " " ).append( rightTableName ).append( " " ).append( rightTableAlias ).append( " ON" );
            sqlQuery.append( " (" );
            boolean isFirst = true;
            // Each map entry pairs a dimension-table logical field (key) with a left-table logical
            // field (value), and the pairs are joined with AND. For the single pair {DimCust ->
            // Cust}, the text is ( (a."CUST_ID"=d."DIM_CUST_ID") ).
            for( Map.Entry<String, String> mapEntry : _fieldIdToJoinTableFieldIdMap.entrySet() )
            {
                if( isFirst )
                    isFirst = false;
                else
                    sqlQuery.append( " AND" );
                
                String rightLogicalName = mapEntry.getKey();
                // Logical names are resolved to physical names on each side separately, so the two
                // tables may store the joined columns under different names.
                String rightPhysicalName = tableInfo.getColumnInfo( rightLogicalName ).getPhysicalColumnName();
                String leftLogicalName = mapEntry.getValue();
                String leftPhysicalName = leftTableInfo.getColumnInfo( leftLogicalName ).getPhysicalColumnName();
                
                sqlQuery.append( " (" ).append( leftTableAlias ).append( ".\"" ).append( leftPhysicalName ).append( "\"" );
                sqlQuery.append( "=" ).append( rightTableAlias ).append( ".\"" ).append( rightPhysicalName ).append( "\")" );
                
            }
            sqlQuery.append( " )" );
            
            // Recursion stops at a dimension table with no entry in the map; entries must not lead
            // back to an earlier table, since there is no visited check.
            if( tableInfoByBaseTableName.containsKey( tableInfo.getLogicalName() ) )
                sqlQuery.append( createJoinTablePart( tableInfo, tableInfoByBaseTableName, isForOutput ) );
        }
        return sqlQuery;
    }
    
    /**
     * Create audience related join part of sql query.
     * 
     * @param baseTableInfo1
     * @param baseTableInfo2
     * @param audienceId
     * @return
     * @throws FlowchartValidationException
     */
    private StringBuffer createJoinAudiencePart( BaseTableInfo baseTableInfo1, BaseTableInfo baseTableInfo2, IAudienceID audienceId )
                                                                                                                                     throws FlowchartValidationException
    {
        // Builds the ON condition that pairs two base tables on every audience ID component,
        // mapping each component through each table's own audience-to-logical-field map, so the
        // two tables may store the ID under different columns. With components {A, B}, the text is
        // ( (t1."A1"=t2."A2") AND (t1."B1"=t2."B2") ).
        StringBuffer sqlQuery = new StringBuffer();
        
        String baseTableAlias1 = baseTableInfo1.getAliasName();
        Map<String, String> audienceIdToFieldIdMap1 = baseTableInfo1.getAudienceIDToLogicalFieldMap();
        String baseTableAlias2 = baseTableInfo2.getAliasName();
        Map<String, String> audienceIdToFieldIdMap2 = baseTableInfo2.getAudienceIDToLogicalFieldMap();
        
        // A null audience ID, or one with no components, leaves the buffer empty.
        if( audienceId != null )
        {
            Set<String> audienceIdNames = audienceId.getComponentNames();
            if( audienceIdNames.size() > 0 )
                sqlQuery.append( " (" );
            
            boolean isFirst = true;
            for( String audienceIdName : audienceIdNames )
            {
                if( isFirst )
                {
                    isFirst = false;
                }
                else
                {
                    sqlQuery.append( " AND" );
                }
                
                String logicalFieldName1 = audienceIdToFieldIdMap1.get( audienceIdName.toLowerCase() );
                // Lookups use the lower-cased component name; a component missing from either
                // table's map is reported as a validation error naming the component and that
                // table, before any SQL runs.
                if( logicalFieldName1 == null )
                    throw new FlowchartValidationException( InteractErrorCode.AUDIENCE_ID_MAPPING_NOT_FOUND, new Serializable[]
                    { audienceIdName, baseTableInfo1.getLogicalName() } );
                
                String physicallyFieldName1 = baseTableInfo1.getColumnInfo( logicalFieldName1 ).getPhysicalColumnName();
                
                String logicalFieldName2 = audienceIdToFieldIdMap2.get( audienceIdName.toLowerCase() );
                if( logicalFieldName2 == null )
                    throw new FlowchartValidationException( InteractErrorCode.AUDIENCE_ID_MAPPING_NOT_FOUND, new Serializable[]
                    { audienceIdName, baseTableInfo2.getLogicalName() } );
                
                String physicallyFieldName2 = baseTableInfo2.getColumnInfo( logicalFieldName2 ).getPhysicalColumnName();
                
                sqlQuery.append( " (" ).append( baseTableAlias1 ).append( ".\"" ).append( physicallyFieldName1 ).append( "\"=" );
                sqlQuery.append( baseTableAlias2 ).append( ".\"" ).append( physicallyFieldName2 ).append( "\")" );
            }
            if( audienceIdNames.size() > 0 )
                sqlQuery.append( " )" );
        }
        return sqlQuery;
    }
    
    /**
     * Creates order by part of sql query.
     * 
     * @param baseTableInfo
     * @param sortByAudienceLevel
     * @return
     */
    private StringBuffer createOrderByPart( BaseTableInfo baseTableInfo, DepAudienceLevel sortByAudienceLevel )
    {
        // Orders the base-table subquery by the audience level's fields, in the order
        // getAudienceFields returns them, each resolved through the table's audience map. For a
        // level with fields CustID and HouseholdID on alias a, the result is
        // a."CUST_ID",a."HH_ID".
        StringBuffer sqlQuery = new StringBuffer();
        boolean isFirst = true;
        for (DepAudienceField audienceField :  sortByAudienceLevel.getAudienceFields())
        {
            // Field names are lower-cased before lookup, matching how the other audience builders
            // key the same map.
            String logicalFieldName = baseTableInfo.getAudienceIDToLogicalFieldMap().get(audienceField.getName().toLowerCase());
            String physicalFieldName = baseTableInfo.getColumnInfo(logicalFieldName).getPhysicalColumnName();
            if( isFirst )
                isFirst = false;
            else
                sqlQuery.append(  "," );
            sqlQuery.append( baseTableInfo.getAliasName() ).append( ".\"" ).append( physicalFieldName).append( "\"" );
            
        }
        return sqlQuery;
    }
    
    /**
     * Creates audience related part of sql query.
     * 
     * @param baseTableInfo1
     * @param audienceId
     * @param useAliasName
     * @return
     * @throws FlowchartValidationException
     */
    private StringBuffer createAudiencePart( BaseTableInfo baseTableInfo1, IAudienceID audienceId, boolean useAliasName )
                                                                                                                          throws FlowchartValidationException
    {
        // Produces the filter ( ("F1"=?) AND ("F2"=?) ) with one placeholder per audience ID
        // component, in getComponentNames order; callers bind the values in that same order. Both
        // calls in this class pass useAliasName false, since the condition sits inside a subquery
        // or an UPDATE, where the bare column name applies.
        StringBuffer sqlQuery = new StringBuffer();
        
        // When useAliasName is false the prefix is an empty string and the column is written
        // unqualified.
        String baseTableAlias = useAliasName ? baseTableInfo1.getAliasName() + "." : "";
        Map<String, String> audienceIdToFieldIdMap1 = baseTableInfo1.getAudienceIDToLogicalFieldMap();
        
        // A null audience ID, or one with no components, leaves the buffer empty.
        if( audienceId != null )
        {
            Set<String> audienceIdNames = audienceId.getComponentNames();
            if( audienceIdNames.size() > 0 )
                sqlQuery.append( " (" );
            
            boolean isFirst = true;
            for( String audienceIdName : audienceIdNames )
            {
                if( isFirst )
                {
                    isFirst = false;
                }
                else
                {
                    sqlQuery.append( " AND" );
                }
                
                String logicalFieldName = audienceIdToFieldIdMap1.get( audienceIdName.toLowerCase() );
                if( logicalFieldName == null )
                    throw new FlowchartValidationException( InteractErrorCode.AUDIENCE_ID_MAPPING_NOT_FOUND, new Serializable[]
                    { audienceIdName, baseTableInfo1.getLogicalName() } );
                
                String physicallyFieldName = baseTableInfo1.getColumnInfo( logicalFieldName ).getPhysicalColumnName();
                
                sqlQuery.append( " (" ).append( baseTableAlias ).append( "\"" ).append( physicallyFieldName ).append( "\"=?)" );
            }
            if( audienceIdNames.size() > 0 )
                sqlQuery.append( " )" );
        }
        return sqlQuery;
    }
    
    /**
     * Creates the sql query used to write output snapshot tables or update profile tables.
     * 
     * @param outputTableInfo
     *            Table information.
     * @param tableOperation
     *            Tells whether output records should be added to an existing table, an existing table should first be cleared and new records added,
     *            or profile records should be updated.
     * @param outputFields
     *            Snapshot output field or profile fields to write values to.
     * @param audienceId
     *            Optional AudienceID only used when updating profile fields.
     * @return
     * @throws FlowchartValidationException
     */
    @SuppressWarnings( "unchecked" )
    private String createOutputSQLQuery( TableInfo outputTableInfo, int tableOperation, List<String> outputFields, IAudienceID audienceId )
                                                                                                                                                  throws FlowchartValidationException
    {
        // Operation codes 0 and 2 share the INSERT text because setColumnsValues carries out a
        // replace as a DELETE followed by the same inserts. With fields [Name, Score], the INSERT
        // is INSERT INTO T ("NAME","SCORE") VALUES (?,?), and code 1 gives UPDATE T SET "NAME" =
        // ?, "SCORE" = ? WHERE ( ("CID"=?) ). Any other code matches no case and returns an empty
        // string.
        StringBuffer sqlQuery = new StringBuffer();
        
        // 0: add to table, 2: replace table, 1: update profile
        switch( tableOperation )
        {
        case 0:
        case 2:
            sqlQuery.append( "INSERT INTO " ).append( outputTableInfo.getFullTableName() );
            
            // add columns
            boolean isFirst = true;
            // Columns are the physical names of the output fields in list order, which is the
            // order setColumnsValues binds their values.
            sqlQuery.append( " (" );
            for( String outputField : outputFields )
            {
                if( isFirst )
                    isFirst = false;
                else
                    sqlQuery.append( "," );
                sqlQuery.append( "\"" ).append( outputTableInfo.getColumnInfo( outputField ).getPhysicalColumnName() ).append( "\"" );
            }
            
            // add values
            sqlQuery.append( ") VALUES (" );
            // One placeholder per field, separated by commas.
            for( int i = 0; i < outputFields.size(); i++ )
            {
                if( i > 0 )
                    sqlQuery.append( "," );
                sqlQuery.append( "?" );
            }
            sqlQuery.append( ")" );
            break;
        case 1:
            // isFirst, declared under case 0, stays in scope here because the whole switch body is
            // one block, but its initializer does not run on this path, so it must be assigned
            // before use.
            sqlQuery.append( "UPDATE " ).append( outputTableInfo.getFullTableName() );
            
            // add columns and values
            isFirst = true;
            for( String outputField : outputFields )
            {
                if( isFirst )
                {
                    sqlQuery.append( " SET " );
                    isFirst = false;
                }
                else
                    sqlQuery.append( ", " );
                
                sqlQuery.append( "\"" ).append( outputTableInfo.getColumnInfo( outputField ).getPhysicalColumnName() ).append( "\" = ?" );
            }
            
            // The cast requires an update target to be a BaseTableInfo. The WHERE placeholders
            // come after the SET placeholders, which is why setColumnsValues binds the audience ID
            // values after the field values.
            sqlQuery.append( " WHERE" ).append( createAudiencePart( (BaseTableInfo) outputTableInfo, audienceId, false ) );
            break;
        }
        return sqlQuery.toString();
    }
    
    /**
     * Converts value type specified by column type
     * 
     * @param value
     * @param type
     * @param defaultDateFormat
     *            Date format used when converting a date string to a Date object
     * @return
     * @throws FlowchartValidationException
     */
    private Object convertValue( Object value, int type, String defaultDateFormat )
                                                                                  throws FlowchartValidationException
    {
        // Coerces a value produced by a flowchart expression to the Java type bound for the target
        // column: Timestamp for dates (3), Double for numbers (2), and for other types a String
        // from a CampaignDate or Double, otherwise the value unchanged. A null value stays null
        // for every type.
        if( value == null )
            return null;
        
        // 3: date
        if( type == 3 )
        {
            if( value instanceof Date )
            {
                // Both java.util.Date and CampaignDate keep their millisecond time, so the time of
                // day survives the conversion.
                return new Timestamp( ((Date) value).getTime() );
            }
            else if( value instanceof CampaignDate )
            {
                return new Timestamp( ((CampaignDate) value).getDate().getTime() );
            }
            else if( value instanceof String )
            {
                try
                {
                    // The pattern comes from the data source configuration, and a new formatter is
                    // made on each call. SimpleDateFormat is lenient by default, so out-of-range
                    // fields may roll over instead of failing, while text that does not fit the
                    // pattern raises CANNOT_CONVERT_STRING_TO_DATE.
                    SimpleDateFormat sdf = new SimpleDateFormat( defaultDateFormat );
                    return new Timestamp( sdf.parse( (String) value ).getTime() );
                }
                catch( ParseException e )
                {
                    throw new FlowchartValidationException( InteractErrorCode.CANNOT_CONVERT_STRING_TO_DATE, new Serializable[]
                    { (String) value }, e );
                }
            }
            else
            {
                // Any other type, such as a Double, cannot become a date and is reported with its
                // value.
                throw new FlowchartValidationException( InteractErrorCode.CANNOT_CONVERT_NUMBER_TO_DATE, new Serializable[]
                { (Serializable) value } );
            }
        }
        // 2: number
        else if( type == 2 )
        {
            if( value instanceof Double )
                return value;
            else if( value instanceof String )
            {
                try
                {
                    // For example, "12.5" becomes 12.5 and surrounding whitespace is ignored,
                    // while "12,5" raises CANNOT_CONVERT_STRING_TO_NUMBER.
                    return Double.parseDouble( (String) value );
                }
                catch( NumberFormatException e )
                {
                    throw new FlowchartValidationException( InteractErrorCode.CANNOT_CONVERT_STRING_TO_NUMBER, new Serializable[]
                    { (String) value } );
                }
            }
            else
            {
                throw new FlowchartValidationException( InteractErrorCode.CANNOT_CONVERT_DATE_TO_NUMBER, new Serializable[]
                { (Date) value } );
            }
        }
        else
        {
            // For string and other column types, a CampaignDate becomes its date string and a
            // Double its decimal text, so 3.0 is written as "3.0"; anything else passes through
            // unchanged.
            if( value instanceof CampaignDate )
                return ((CampaignDate) value).toDateString();
            else if (value instanceof Double)
                return String.valueOf( value );
            else
                return value;
        }
        
    }
    
    /**
     * Writes values to output snapshot table or profile table.
     * 
     * @param dataSourceConfig
     * @param columnsValues
     *            Set of output values indexed by out field name.
     * @param exportFields
     *            Indexed by out field name. Its value is an output field name of a field that has a calculated value for output or null if no value
     *            is expected.
     * @param outputTableInfo
     *            Output table information.
     * @param tableOperation
     *            Tells whether output records should be added to an existing table, an existing table should first be cleared and new records added,
     *            or profile records should be updated.
     * @param audienceId
     *            Optional AudienceID only used when updating profile fields.
     * @throws DataAccessException
     * @throws FlowchartValidationException
     */
    @SuppressWarnings( "unchecked" )
    public void setColumnsValues( DataSourceConfig dataSourceConfig, Map<String, ExprResult> columnsValues, Map<String, String> exportFields,
                                  TableInfo outputTableInfo, int tableOperation, IAudienceID audienceId )
                                                                                                         throws DataAccessException,
                                                                                                         FlowchartValidationException
    {
        // Builds three parallel lists in exportFields order: the output field name, the values to
        // write for it (or null), and its column type. A field's position in these lists is also
        // its parameter position in the SQL from createOutputSQLQuery, so the lists must never be
        // reordered or filtered on their own.
        List<String> outputFields = new LinkedList<String>();
        List<List<Object>> outputValues = new LinkedList<List<Object>>();
        List<Integer> outputFieldTypes = new LinkedList<Integer>();
        // outputRows becomes the length of the longest value list, and the statement is executed
        // once per row.
        long outputRows = 0;
        
        for( Map.Entry<String, String> entry : exportFields.entrySet() )
        {
            String outputField = entry.getKey();
            String exportField = entry.getValue();
            outputFields.add( outputField );
            // A null export field means no value is expected; the column is still listed in the
            // SQL and receives null in every row.
            if( exportField == null )
            {
                outputValues.add( null );
            }
            else
            {
                ExprResult exprResult = columnsValues.get( exportField );
                // An export field with no entry in columnsValues is a validation error, raised
                // before any connection is opened.
                if( exprResult == null )
                    throw new FlowchartValidationException( InteractErrorCode.NO_VALUES_FOUND_FOR_EXPORT_FIELD, new Serializable[]
                    { exportField } );
                
                // The result list is taken for the given audience ID; a null list yields null for
                // that field in every row.
                List<Object> result = exprResult.getResult( audienceId );
                
                if( result != null )
                {
                    // Example: if field A has 3 values and field B has 1, outputRows is 3 and B
                    // receives null in rows 2 and 3 through the size check in the binding loop.
                    if( result.size() > outputRows )
                        outputRows = result.size();
                    outputValues.add( result );
                }
                else
                {
                    outputValues.add( null );
                }
            }
            // The type is checked for every field, including those with no export value, and the
            // field is rejected before any SQL is built.
            int columnType = outputTableInfo.getColumnInfo( outputField ).getColumnType();
            // -1: unknown type
            if( columnType == -1 )
                throw new FlowchartValidationException( InteractErrorCode.INVALID_SNAPSHOT_OUTPUT_FIELD, new Serializable[]
                { outputField } );
            outputFieldTypes.add( Integer.valueOf( columnType ) );
        }
        //create sql query
        String sqlQuery = createOutputSQLQuery( outputTableInfo, tableOperation, outputFields, audienceId );
        
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // Date strings are parsed with this format in convertValue.
        String defaultDateFormat = dataSourceConfig.getDefaultDateFormat();
        Connection connection = DataSourceUtil.getConnectionWithRetries( dataSourceConfig );
        try
        {
            // Auto-commit is turned off so the optional DELETE and all row writes form one
            // transaction, committed at the end or rolled back together on any failure.
            connection.setAutoCommit( false );
            // 2: replace table
            if( tableOperation == 2 )
            {
                // In replace mode the whole table is emptied first, even when outputRows is 0, in
                // which case the commit leaves the table empty.
                String deleteQuery = createDeleteQuery( outputTableInfo.getFullTableName() );
                if( _logger.isTraceEnabled() )
                    _logger.trace( "DELETE SQL QUERY:[" + deleteQuery + "]" );
                statement = connection.prepareStatement( deleteQuery );
                statement.executeUpdate();
            }
            
            if( _logger.isTraceEnabled() )
                _logger.trace( "SELECT SQL QUERY:[" + sqlQuery + "]" );
            // One prepared statement is executed again for each row with fresh parameter values.
            statement = connection.prepareStatement( sqlQuery );
            for( int i = 0; i < outputRows; i++ )
            {
                int parameterIndex = 0;
                for( List<Object> valueList : outputValues )
                {
                    // A value list shorter than the current row, or a null list, supplies null for
                    // that position.
                    Object value = (valueList != null && valueList.size() > i) ? valueList.get( i ) : null;
                    // parameterIndex also indexes outputFieldTypes, since the types were added in
                    // the same order as the value lists.
                    int type = outputFieldTypes.get( parameterIndex ).intValue();
                    
                    Object convertedValue = convertValue( value, type, defaultDateFormat );
                    //FIXME Move this code to convertValue and define a new zero value for processing
                    // 2: number, 3: date, 1: string
                    if( type == 2 )
                    {
                        // NaN from a numeric expression is written as SQL NULL, as is a null
                        // value.
                        if( convertedValue == null || ((Double)convertedValue).isNaN() )
                            statement.setNull(parameterIndex + 1, java.sql.Types.DOUBLE );
                        else
                            statement.setDouble( parameterIndex + 1, (Double) convertedValue );
                    }
                    else if( type == 3 )
                        statement.setTimestamp( parameterIndex + 1, (Timestamp) convertedValue );
                    else if( type == 1 )
                        statement.setString( parameterIndex + 1, (String) convertedValue );
                    else
                        statement.setObject( parameterIndex + 1, convertedValue );
                    parameterIndex++;
                }
                // 1: update profile
                if( tableOperation == 1 )
                {
                    // In update mode the audience ID values fill the WHERE placeholders that
                    // follow the SET placeholders, so binding continues from the current
                    // parameterIndex; with two fields and one component, the audience value goes
                    // to index 3. audienceId must be non-null in this mode, because its components
                    // are iterated directly.
                    for( String audienceIdName : audienceId.getComponentNames() )
                    {
                        Object audienceIdValue = audienceId.getComponentValue( audienceIdName );
                        if( audienceIdValue instanceof String )
                            statement.setString( parameterIndex + 1, (String) audienceIdValue );
                        else 
                            statement.setDouble( parameterIndex + 1, (Double) audienceIdValue );

                        parameterIndex++;
                    }
                }
                // Each row is a separate executeUpdate; no JDBC batching is used.
                statement.executeUpdate();
            }
            connection.commit();
        }
        catch( Exception e )
        {
            // The rollback undoes the DELETE and any rows already written, then the error is
            // rethrown with the SQL text.
            DataSourceUtil.rollback( connection );
            throw new DataAccessException( InteractErrorCode.DATA_ACCESS_ERROR_WITH_QUERY, new Serializable[]
            { e.getLocalizedMessage(), sqlQuery }, e );
        }
        finally
        {
            DataSourceUtil.closeResultSet( resultSet );
            DataSourceUtil.closeStatement( statement );
            DataSourceUtil.closeConnection( connection, true );
        }
    }
    
    /**
     * Creates or recreates output tables and drops existing tables first if specified.
     * 
     * @param dataSourceConfig
     * @param tables
     *            list of tables to create
     * @param dropFirst
     *            if set to true will first drop the tables
     * @param createFailureOk
     *            if set to true will not thrown exception upon table create failure
     * @throws DataAccessException
     */
    public void createTables( DataSourceConfig dataSourceConfig, List<Table> tables, boolean dropFirst, boolean createFailureOk )
                                                                                                                                  throws DataAccessException
    {
        // All DROP and CREATE statements are built before connecting; every DROP runs before the
        // first CREATE, so the whole list is dropped before any table is created.
        List<String> dropQueries = new ArrayList<String>( tables.size() );
        List<String> createQueries = new ArrayList<String>( tables.size() );
        for( Table table : tables )
        {
            if( dropFirst )
                dropQueries.add( createDropQuery( table.getFullTableName() ) );
            createQueries.add( QueryUtil.getCreateTableQueryString( table, null ) );
        }
        Connection connection = DataSourceUtil.getConnectionWithRetries( dataSourceConfig );
        Statement statement = null;
        
        // currentQuery holds the statement being executed, so the error report names the query
        // that failed.
        String currentQuery = null;
        try
        {
            statement = connection.createStatement();
            for( String dropQuery : dropQueries )
            {
                currentQuery = dropQuery;
                if( _logger.isDebugEnabled() )
                    _logger.debug( "Drop Query: " + dropQuery );
                try
                {
                    // A failed DROP is logged at debug level and otherwise ignored, so dropping a
                    // table that does not exist does not stop the run.
                    statement.executeUpdate( currentQuery );
                }
                catch( SQLException e )
                {
                    if( _logger.isDebugEnabled() )
                        _logger.debug( "The drop table query failed (table may not exist): " + e.getMessage() );
                }
            }
            for( String createQuery : createQueries )
            {
                currentQuery = createQuery;
                if( _logger.isDebugEnabled() )
                    _logger.debug( "Create Query: " + createQuery );
                
                try
                {
                    statement.executeUpdate( currentQuery );
                }
                catch( SQLException e )
                {
                    // When createFailureOk is true, a failed CREATE is only logged; otherwise the
                    // SQLException is rethrown and wrapped as a DataAccessException by the outer
                    // catch.
                    if( createFailureOk )
                    {
                        if( _logger.isDebugEnabled() )
                            _logger.debug( "The create table query failed (table may already exist): " + e.getMessage() );
                    }
                    else
                        throw e;
                }
            }
            if( _logger.isDebugEnabled() )
                _logger.debug( "After tables creation before Commiting." );
            connection.commit();
            if( _logger.isDebugEnabled() )
                _logger.debug( "After tables creation Commit completed." );
        }
        catch( Exception e )
        {
            throw new DataAccessException( InteractErrorCode.DATA_ACCESS_ERROR_WITH_QUERY, new Serializable[]
            { e.getLocalizedMessage(), currentQuery }, e );
        }
        finally
        {
            DataSourceUtil.closeStatement( statement );
            DataSourceUtil.closeConnection( connection, false );
        }
    }
    
    /**
     * Constructs a DELETE query for the output table.
     * 
     * @param tableName
     * @return A string with the DELETE query.
     */
    private String createDeleteQuery( String tableName )
    {
        // The table name is inserted as given, without quoting, so it must already be a complete
        // table reference.
        return "DELETE FROM " + tableName;
    }
    
    /**
     * Constructs a DROP table query.
     * 
     * @param tableName
     * @return A string with the DROP query.
     */
    private String createDropQuery( String tableName )
    {
        return "DROP TABLE " + tableName;
    }
    
    /**
     * @see com.pridaria.interact.flowchart.dataaccess.IFlowchartRuntimeDAO#addValues(com.pridaria.interact.dao.DataSourceConfig, java.lang.String,
     *      java.util.Map, java.util.List, boolean)
     */
    public int addValues( DataSourceConfig dataSourceConfig, String tableName, Map<String, Column> columnTypes, List<Map<String, Object>> columnValues,
                          boolean deleteFirst )
                                              throws DataAccessException
    {
        // Inserts one row per map in columnValues into tableName, optionally clearing the table
        // first, and returns the summed update counts. The column order comes from
        // columnTypes.keySet(), which is used both to build the INSERT and to bind each row, so
        // the two stay aligned as long as the same set is iterated. A column missing from a row's
        // map is bound as null.
        String deleteQuery = deleteFirst ? createDeleteQuery( tableName ) : null;
        int updatedCount = 0;
        Set<String> columnSet = columnTypes.keySet();
        String sqlQuery = QueryUtil.createInsertQuery( tableName,
                                                       columnSet );
        
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        Connection connection = DataSourceUtil.getConnectionWithRetries( dataSourceConfig );
        try
        {
            // Auto-commit is off so the DELETE and all inserts commit together or roll back
            // together.
            connection.setAutoCommit( false );
            if( deleteFirst )
            {
                if( _logger.isTraceEnabled() )
                    _logger.trace( "DELETE SQL QUERY:[" + deleteQuery + "]" );
                // The DELETE runs on its own prepared statement before the INSERT statement takes
                // over the same variable.
                statement = connection.prepareStatement( deleteQuery );
                statement.executeUpdate();
            }
            
            if( _logger.isTraceEnabled() )
                _logger.trace( "INSERT SQL QUERY:[" + sqlQuery + "]" );
            statement = connection.prepareStatement( sqlQuery );
            
            for( Map<String, Object> valueMap : columnValues )
            {
                int parameterIndex = 0;
                for( String columnName : columnSet )
                {
                    Column type = columnTypes.get( columnName );
                    Object value = valueMap.get( columnName );
                    
                    // Date columns accept CampaignDate and java.util.Date by converting them to
                    // Timestamp; any other value, such as a string, is passed as it is, leaving
                    // conversion to the driver.
                    if( type.isDateColumn() )
                    {
                        if( value instanceof CampaignDate )
                        {
                            // getDataType supplies the target SQL type, so the driver converts the
                            // Timestamp to the column's actual type.
                            statement.setObject( parameterIndex + 1, new Timestamp( ((CampaignDate) value).getDate().getTime() ), type.getDataType() );
                        }
                        else if( value instanceof java.util.Date )
                        {
                            //consider the sql column type
                            statement.setObject( parameterIndex + 1, new Timestamp( ((java.util.Date) value).getTime() ), type.getDataType() );
                        }
                        else
                        {
                            statement.setObject( parameterIndex + 1, value, type.getDataType() );
                        }
                        
                    }
                    else
                    {
                        statement.setObject( parameterIndex + 1, value, type.getDataType() );
                    }
                    parameterIndex++;
                }
                // executeUpdate returns the affected row count; with three value maps each
                // inserting one row, updatedCount ends at 3.
                updatedCount += statement.executeUpdate(); 
            }
            
            connection.commit();
        }
        catch( Exception e )
        {
            DataSourceUtil.rollback( connection );
            throw new DataAccessException( InteractErrorCode.DATA_ACCESS_ERROR_WITH_QUERY, new Serializable[]
            { e.getLocalizedMessage(), sqlQuery }, e );
        }
        finally
        {
            DataSourceUtil.closeResultSet( resultSet );
            DataSourceUtil.closeStatement( statement );
            DataSourceUtil.closeConnection( connection, true );
        }
        if( _logger.isTraceEnabled() )
            _logger.trace( "Total Inserted rows: " + updatedCount );
        return updatedCount;
    }

    /**
     * @see com.pridaria.interact.flowchart.dataaccess.IFlowchartRuntimeDAO#getProfileTableColumnValues(DataSourceConfig, BaseTableInfo, IAudienceID)
     */
    public List<Map<String, Object>> getProfileTableColumnValues( DataSourceConfig dataSourceConfig, BaseTableInfo tableInfo, IAudienceID audienceId )
                                                                                                                                                    throws DataAccessException,
                                                                                                                                                    FlowchartValidationException
    {
        // The profile table is both the target and the base, and no child map is passed, so the
        // query reads only the profile table's own columns with no joins.
        return getTableColumnValues( dataSourceConfig, audienceId, tableInfo, tableInfo, null );
    }
    
    /**
     * @see com.pridaria.interact.flowchart.dataaccess.IFlowchartRuntimeDAO#getDimensionTableColumnValues(DataSourceConfig, DimensionTableInfo,
     *      BaseTableInfo, IAudienceID, Map)
     */
    public List<Map<String, Object>> getDimensionTableColumnValues( DataSourceConfig dataSourceConfig, DimensionTableInfo tableInfo,
                                                                    BaseTableInfo profileTableInfo, IAudienceID audienceId,
                                                                    Map<String, DimensionTableInfo> tableNameToChildTableInfoMap )
                                                                                                                                  throws DataAccessException,
                                                                                                                                  FlowchartValidationException
    {
        // The dimension table's columns are read through a join chain that starts at
        // profileTableInfo and follows tableNameToChildTableInfoMap down to the target table.
        return getTableColumnValues( dataSourceConfig, audienceId, tableInfo, profileTableInfo, tableNameToChildTableInfoMap );
    }
    
    /**
     * Helper function used to get column values for a profile or dimension table.
     * 
     * @param dataSourceConfig
     *            DataSourceConfig used to connect to source profile and snapshot table data
     * @param tableInfo
     *            A TableInfo corresponding to the target profile or dimension table.
     * @param profileTableInfo
     *            A BaseTableInfo corresponding to the base profile table.
     * @param audienceId
     *            Set of values uniquely identifying the customer profile to retrieve column values for
     * @param tableNameToChildTableInfoMap
     *            Set of join tables being used hierarchically joined to the target profile or dimension table.
     * @return List of Maps of column values for the profile or dimension table, keyed by lower-cased logical column name. One map is returned
     *         per result row; if the table does not exist or has no selectable columns, a single map of default values is returned.
     * @throws DataAccessException
     * @throws FlowchartValidationException
     */
    private List<Map<String, Object>> getTableColumnValues( DataSourceConfig dataSourceConfig, IAudienceID audienceId, TableInfo tableInfo,
                                                            BaseTableInfo profileTableInfo, Map<String, DimensionTableInfo> tableNameToChildTableInfoMap )
                                                                                                                                                          throws DataAccessException,
                                                                                                                                                          FlowchartValidationException
    {
        // Splits the table's columns into those read from the database and those filled from
        // defaults; a column in neither group is absent from the result maps.
        List<ColumnInfo> columnsToSelect = new LinkedList<ColumnInfo>();
        List<ColumnInfo> columnsToDefault = new LinkedList<ColumnInfo>();
        findColumnsToSelectAndDefault( tableInfo, columnsToSelect, columnsToDefault );
        
        List<Map<String, Object>> columnValues = new LinkedList<Map<String, Object>>();
        
        // The query runs only if the table exists and at least one column can be read. When it
        // runs and finds no rows, the returned list is empty.
        if( tableInfo.doesTableExistInDB() && columnsToSelect.size() > 0 )
            //Populate value map from resultset
        {
            StringBuffer sqlQuery = createSelectQuery( tableInfo, profileTableInfo, audienceId, columnsToSelect, tableNameToChildTableInfoMap );
            
            if( _logger.isDebugEnabled() )
                _logger.debug( "SQL QUERY:[" + sqlQuery.toString() + "]" );
            
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            Connection connection = null;
            
            try
            {
                //set parameter values and run sql query
                connection = DataSourceUtil.getConnectionWithRetries( dataSourceConfig );
                statement = connection.prepareStatement( sqlQuery.toString() );
                // The audience ID must be non-null here, because its components are iterated
                // directly. The query has exactly one placeholder per component from its single
                // base-table subquery, so each value is bound once.
                int parameterIndex = 0;
                
                //set values for audience id components
                for( String audienceIdName : audienceId.getComponentNames() )
                {
                    parameterIndex++;
                    Object audienceIdValue = audienceId.getComponentValue( audienceIdName );
                    if( audienceIdValue instanceof String )
                        statement.setString( parameterIndex, (String) audienceIdValue );
                    else //assume all non-string audience fields are numeric.
                        statement.setDouble( parameterIndex, (Double) audienceIdValue );
                }
                
                resultSet = statement.executeQuery();
                // Each result row becomes its own map holding the selected values plus the
                // defaults.
                while( resultSet.next() )
                {
                    Map<String, Object> columnValueMap = new HashMap<String, Object>();
                    createResult( columnsToSelect, columnsToDefault, resultSet, columnValueMap );
                    columnValues.add( columnValueMap );
                }
                
                connection.commit();
            }
            catch( Exception e )
            {
                throw new DataAccessException( InteractErrorCode.DATA_ACCESS_ERROR_WITH_QUERY, new Serializable[]
                { e.getLocalizedMessage(), sqlQuery }, e );
            }
            finally
            {
                DataSourceUtil.closeResultSet( resultSet );
                DataSourceUtil.closeStatement( statement );
                DataSourceUtil.closeConnection( connection, false );
            }
            
        }
        else
        {
            //  Create default profile value map
            Map<String, Object> columnValueMap = new HashMap<String, Object>();
            // When the table is missing or nothing is selectable, the result is one map containing
            // only the defaults, which may itself be empty.
            setDefaultValues( columnsToDefault, columnValueMap );
            columnValues.add( columnValueMap );
        }
        return columnValues;
    }
    
    /**
     * Formats rows of results into a Map for code access in the encompassing getTableColumnValues call
     * 
     * @param columnsToSelect
     *            List of ColumnInfo objects which identify the columns needed for population.
     * @param columnsToDefault
     *            List of ColumnInfo objects which contain a default value for use.
     * @param resultSet
     * @param columnValueMap
     *            a Map populated with the default and resultset column values using the lower-cased logicalColumnName as the key.
     * @throws SQLException
     */
    private void createResult( List<ColumnInfo> columnsToSelect, List<ColumnInfo> columnsToDefault, ResultSet resultSet, Map<String, Object> columnValueMap )
                                                                                                                                                           throws SQLException
    {
        // Reads one row: result-set position i starts at 1 and advances with each column in
        // columnsToSelect, matching the order in which createSelectQuery wrote them. Keys are
        // lower-cased logical column names, so a column named CustName is stored under "custname".
        int i = 1;
        Object columnValue = null;
        for( ColumnInfo columnInfo : columnsToSelect )
        {
            int columnType = columnInfo.getColumnType();
            
            // 1: string, 2: number, 3: date
            switch( columnType )
            {
            case 1:
                columnValue = resultSet.getString( i );
                break;
            case 2:
                // getDouble returns 0 for SQL NULL; the wasNull check below turns that back into
                // null.
                columnValue = resultSet.getDouble( i );
                break;
            case 3:
                columnValue = resultSet.getTimestamp( i );
                break;
            default:
                columnValue = resultSet.getObject( i );
                break;
            }
            
            if( resultSet.wasNull() )
                columnValue = null;
            
            columnValueMap.put( columnInfo.getLogicalColumnName().toLowerCase(), columnValue );
            
            i++;
        }
        
        // Defaults are added after the selected values; findColumnsToSelectAndDefault puts each
        // column in at most one of the two lists.
        setDefaultValues( columnsToDefault, columnValueMap );
    }
    
    /**
     * Sets a Map of values with the default values from columnsToDefault List using the columninfo column name as the key.
     * 
     * @param columnsToDefault
     *            List of ColumnInfo objects with default values
     * @param columnValueMap
     *            Map of column values for a tableInfo object
     */
    private void setDefaultValues( List<ColumnInfo> columnsToDefault, Map<String, Object> columnValueMap )
    {
        // Each default is stored under its column's lower-cased logical name, replacing any value
        // already under that key.
        for( ColumnInfo columnInfo : columnsToDefault )
        {
            columnValueMap.put( columnInfo.getLogicalColumnName().toLowerCase(), columnInfo.getDefaultValue() );
        }
    }
    
    /**
     * Sorts the columns found in the table into ones which exist in the DB and can be selected, and ones which do not and need default values.
     * 
     * @param tableInfo
     *            TableInfo or BaseTableInfo containing relevant metadata for population.
     * @param columnsToSelect
     *            Set of columns which exist in the db, and may be selected.
     * @param columnsToDefault
     *            Set of columns which do not exist in the db, and will need default values applied.
     */
    private void findColumnsToSelectAndDefault( TableInfo tableInfo, List<ColumnInfo> columnsToSelect, List<ColumnInfo> columnsToDefault )
    {
        // A column present in the database is always selected, even if it also has a default; a
        // missing column is defaulted only when its default is non-null, and is otherwise left
        // out.
        for( ColumnInfo columnInfo : tableInfo.getColumnInfoList() )
        {
            if( columnInfo.doesColumnExistInDB() )
            {
                columnsToSelect.add( columnInfo );
            }
            else if( columnInfo.getDefaultValue() != null )
            {
                columnsToDefault.add( columnInfo );
            }
        }
    }
    
    /**
     * Creates the sql query used to get profile table or dimension table column values.
     * 
     * @param tableInfo
     * @param profileTableInfo
     * @param audienceId
     * @param columnsToSelect
     * @param tableNameToChildTableInfoMap
     * @return
     * @throws FlowchartValidationException
     */
    private StringBuffer createSelectQuery( TableInfo tableInfo, BaseTableInfo profileTableInfo, IAudienceID audienceId, List<ColumnInfo> columnsToSelect, Map<String, DimensionTableInfo> tableNameToChildTableInfoMap )
                                                                                                                                                                                                                                             throws FlowchartValidationException
    {
        // Selects the target table's columns through its alias, from the profile base subquery
        // filtered by the audience ID, followed by the single-child join chain. For a dimension
        // table d two levels below profile p, the map holds p -> d1 and d1 -> d, giving SELECT
        // d."C1", d."C2" FROM (SELECT * FROM P WHERE ...) p INNER JOIN D1 d1 ON (...) INNER JOIN D
        // d ON (...).
        StringBuffer sqlQuery = new StringBuffer();
        
        sqlQuery.append( "SELECT " );
        
        boolean first = true;
        for( ColumnInfo columnInfo : columnsToSelect )
        {
            if( first )
            {
                first = false;
            }
            else
            {
                sqlQuery.append( ", " );
            }
            
            // Every selected column is qualified with the target table's alias, so values come
            // from the last table in the join chain, or from the profile subquery when the target
            // is the profile table itself.
            sqlQuery.append( tableInfo.getAliasName() ).append( ".\"" ).append( columnInfo.getPhysicalColumnName() ).append( "\"" );
            
        }
        
        sqlQuery.append( " FROM " );
        // A null sort level means no ORDER BY is added.
        sqlQuery.append( createBaseTablePart( profileTableInfo, audienceId, null ) );
        sqlQuery.append( createJoinTablePart( profileTableInfo, tableNameToChildTableInfoMap ) );
        return sqlQuery;
    }
    
    /**
     * Create join part of sql query.
     * 
     * @param leftTableInfo
     * @param tableNameToChildTableInfoMap
     * @return
     */
    private String createJoinTablePart( TableInfo leftTableInfo, Map<String, DimensionTableInfo> tableNameToChildTableInfoMap )
    {
        // Single-child variant: each logical table name maps to at most one dimension table, so
        // this follows one path down and returns an empty string when the map is null or the table
        // has no child, which ends the recursion.
        String leftTableAlias = leftTableInfo.getAliasName();
        String leftTableLogicName = leftTableInfo.getLogicalName();
        
        //Must have a joined table to create more
        if( tableNameToChildTableInfoMap != null && tableNameToChildTableInfoMap.containsKey( leftTableLogicName ) )
        {
            StringBuffer sqlQuery = new StringBuffer();
            DimensionTableInfo tableInfo = tableNameToChildTableInfoMap.get( leftTableLogicName );
            
            // Only join type 3 becomes LEFT OUTER JOIN here and every other type becomes INNER
            // JOIN, the same mapping the set-based overload uses when isForOutput is false.
            int joinType = getParentJoinInfo( tableInfo ).getJoinType();
            String rightTableAlias = tableInfo.getAliasName();
            String rightTableName = tableInfo.getFullTableName();
            Map<String, String> _fieldIdToJoinTableFieldIdMap = getParentJoinInfo( tableInfo ).getFieldToJoinFieldMap();
            
            // join type 3: left outer join
            if( joinType == 3 )
                sqlQuery.append( " LEFT OUTER JOIN" );
            else
                sqlQuery.append( " INNER JOIN" );
            
            sqlQuery.append( " " ).append( rightTableName ).append( " " ).append( rightTableAlias ).append( " ON" );
            sqlQuery.append( " (" );
            boolean isFirst = true;
            // Conditions are built as in the set-based overload: the map key is the child's
            // logical field, the value is the parent's, and the pairs are joined with AND.
            for( Map.Entry<String, String> mapEntry : _fieldIdToJoinTableFieldIdMap.entrySet() )
            {
                if( isFirst )
                    isFirst = false;
                else
                    sqlQuery.append( " AND" );
                
                String rightLogicalFieldName = mapEntry.getKey();
                String rightPhysicalFieldName = tableInfo.getColumnInfo( rightLogicalFieldName ).getPhysicalColumnName();
                String leftLogicalFieldName = mapEntry.getValue();
                String leftPhysicalFieldName = leftTableInfo.getColumnInfo( leftLogicalFieldName ).getPhysicalColumnName();
                
                sqlQuery.append( " (" ).append( leftTableAlias ).append( ".\"" ).append( leftPhysicalFieldName ).append( "\"" );
                sqlQuery.append( "=" ).append( rightTableAlias ).append( ".\"" ).append( rightPhysicalFieldName ).append( "\")" );
                
            }
            sqlQuery.append( " )" );
            
            // Recursion continues from the child's logical name; entries must not lead back to an
            // earlier table, since there is no visited check.
            if( tableNameToChildTableInfoMap.containsKey( tableInfo.getLogicalName() ) )
                sqlQuery.append( createJoinTablePart( tableInfo, tableNameToChildTableInfoMap ) );
            
            return sqlQuery.toString();
        }
        else
            return "";
    }
    
    /**
     * Chooses the maximum row count for the iterator query. A set system property takes priority:
     * "500" gives 500, while a non-integer such as "abc" is swallowed and gives 0, which
     * setMaxRows treats as no limit. Without the property, the value comes from
     * TestRunFlowchartCommand.testRunRowLimit.
     */
    private int testRunRowLimit() {
    	String rowLimit = System.getProperty(TEST_RUN_ROW_LIMIT_PROPERTIES);
    	int rlim = 0;
    	
    	if (null != rowLimit) {
    		try {
    			rlim = Integer.parseInt(rowLimit);
    		} catch (NumberFormatException nfx) {
    		}
    	} else {
    		rlim = TestRunFlowchartCommand.testRunRowLimit.get();
    	}
    	
    	return rlim;
    }
}
