package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.util.MiscellaneousUtils;
import com.pridaria.interact.util.dbaccess.DatabaseType;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This class defines utility methods for general JDBC operations.
 */
public class DataSourceUtil {

    private static final InteractLogger _logger = InteractLogger.getLogger(DataSourceUtil.class);

    private static boolean _useWebAppPooling = true;
    private static String _jdbcDriverClassName ;
    private static String _jdbcURI;
    private static String _schemaName;
    private static String _databaseType;
    private static String _userName;
    private static String _password;
    private static final Map<String, DataSource> dataSourceMap = new Hashtable<String, DataSource>();

    /**
     * Initialize the test datasource and disable web app pooling.
     * @param jdbcDriverClassName
     * @param jdbcURI
     * @param schemaName
     * @param databaseType
     * @param userName
     * @param password
     */
    public static void initTestDataSource(String jdbcDriverClassName, String jdbcURI, String schemaName, String databaseType, String userName, String password){
        // These are plain static fields with no synchronization, so they are meant to be set once
        // before any connection is requested. Once called, every getConnection in the process
        // ignores the data source name.
        _useWebAppPooling= false;
        _jdbcDriverClassName = jdbcDriverClassName;
        _jdbcURI = jdbcURI;
        _schemaName = schemaName;
        _databaseType = databaseType;
        _userName = userName;
        _password = password;
    }

    public static boolean getIsUseWebAppPooling(){
        return _useWebAppPooling;
    }
    public static String getDatabaseType(){
        return _databaseType;
    }
    public static String getSchemaName(){
        return _schemaName;
    }
    public static String getUserName(){
        return _userName;
    }
    public static String getPassword(){
        return _password;
    }
    public static String getJdbcURI(){
        return _jdbcURI;
    }
    public static String getJdbcDriverClassName(){
        return _jdbcDriverClassName;
    }

    /**
     * Returns a connection for the given JNDI data source
     *
     * @param dataSourceName JNDI data source name
     * @return Connection instance, set with DefaultAutoCommit=false
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws NamingException
     */
    public static Connection getConnection(String dataSourceName) throws ClassNotFoundException, SQLException, InstantiationException,
                                                            IllegalAccessException, NamingException {
        // The JNDI path is the default. The DriverManager path is used only after
        // initTestDataSource has switched pooling off. Either way the caller gets a connection
        // with auto-commit off and must commit or roll back itself.
        Connection conn = _useWebAppPooling ? getJNDIConnection(dataSourceName) : getSimpleConnection();
        conn.setAutoCommit(false);
        return conn;
    }

    /**
     * A wrapper for {@link #getConnectionWithRetries(String, int, int)} which uses the settings of the given data source config
     *
     * @param dataSourceConfig
     * @return
     * @throws DataAccessException
     */
    public static Connection getConnectionWithRetries(DataSourceConfig dataSourceConfig) throws DataAccessException {
        long ts = System.currentTimeMillis();
        Connection conn = getConnectionWithRetries(
            dataSourceConfig.getDataSourceName(),
            dataSourceConfig.getConnectionRetryDelay(),
            dataSourceConfig.getConnectionRetryPeriod());
        APIDetailStatsBean.getInstance().
            logCounterAndExecTime(
                "getConn-" +
                    dataSourceConfig.getDataSourceName(),
            System.currentTimeMillis() - ts);
        return conn;
    }

    /**
     * Get a connection for the given data source. In case of failures to connect, this will retry to get a connection, after the configured delay time
     * until the given retry period set by caller is met.
     *
     * @param dataSourceName    jndi datasource name to connect to
     * @param delayTime         amount of time delay before reattempt to connect to given datasource, in case of failure to connect
     * @param retryPeriod       amount of time to retry to get a connection, after a failure. If value is 0 will retry infinitely. If value is -1 will not
     *                          do a retry at all.
     * @return                  a jdbc connection object
     * @throws DataAccessException  if failed to get a connection
     */
    public static Connection getConnectionWithRetries(String dataSourceName, int delayTime, int retryPeriod)
        throws DataAccessException {

        try{
            // With -1 there is exactly one attempt, and any failure, SQLException included, is
            // wrapped as DATA_ACCESS_ERROR by the outer catch. Other values go through the retry
            // loop.
            if (retryPeriod == -1) {
                return getConnection(dataSourceName);
            }

            Date startTime = new Date();

            while (true) {
                try {
                    return getConnection(dataSourceName);
                } catch (SQLException sqe) {
                    _logger.warn("Failed to Connect to Database [" + dataSourceName + "]. Retrying after " + delayTime + " seconds...");
                }
                // The delay is in seconds and the sleep happens after every failed attempt,
                // including the last one, so a call that gives up still waits one full delay
                // before throwing. An interrupt during the sleep surfaces as DATA_ACCESS_ERROR,
                // not as a connection failure.
                Thread.sleep(delayTime*1000);

                Date currentTime = new Date();
                // retry always enabled when retryPeriod set to 0
                if (retryPeriod == 0 || ((currentTime.getTime() - startTime.getTime()) / 1000) < retryPeriod) {
                    continue;
                }

                break;
            }

        }catch(Exception e){
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR,  new Serializable[]{e.getLocalizedMessage()}, e);
        }

        // at this point retryPeriod has expired
        throw new DataAccessException(InteractErrorCode.DATABASE_CONNECTION_FAILED, new String[]{dataSourceName, String.valueOf(retryPeriod)});
    }

    /**
     * Returns a simple connection obtained from the DriverManager.
     * @return Connection
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    private static Connection getSimpleConnection() throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
        // Loading the class registers the driver with DriverManager before the connection is
        // opened.
        Class.forName(_jdbcDriverClassName).newInstance();
        Connection conn = DriverManager.getConnection(_jdbcURI, _userName, _password);
        if (_logger.isTraceEnabled()) {
            _logger.trace("Thread " + Thread.currentThread().getName() + " (" + Thread.currentThread().getId() +
                          ") got a database connection " + System.identityHashCode(conn) +
                          " from JDBC URL " + _jdbcURI);
        }
        return conn;
    }

    /**
     * Returns a connection for the given JNDI data source
     * @param dataSourceName
     * @return
     * @throws SQLException
     * @throws NamingException
     */
    private static Connection getJNDIConnection(String dataSourceName) throws SQLException, NamingException{
        DataSource dataSource = dataSourceMap.get(dataSourceName);

        if (dataSource == null) {
            // Double-checked lookup: the map is a Hashtable, so the unlocked get is itself
            // synchronized. The second get under the lock keeps two threads from both doing the
            // JNDI lookup for the same name. A failed lookup puts nothing in the map, so the next
            // call tries again.
            synchronized (dataSourceMap) {
                dataSource = dataSourceMap.get(dataSourceName);

                if (dataSource == null) {
                    Context cntx = new InitialContext();
                    dataSource = (DataSource) cntx.lookup( dataSourceName );
                    dataSourceMap.put(dataSourceName, dataSource);
                }
            }
        }

        Connection conn = dataSource.getConnection();
        if (_logger.isTraceEnabled()) {
            _logger.trace("Thread " + Thread.currentThread().getName() + " (" + Thread.currentThread().getId() +
                          ") got a database connection " + System.identityHashCode(conn) +
                          " from JNDI data source " + dataSourceName);
        }
        return conn;
    }

    /**
     * This method commits the changes if auto-commit is not set.
     *
     * @param connection
     * @throws SQLException
     */
    public static void commit(Connection connection) throws SQLException {
        if (connection != null) {
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            if (_logger.isTraceEnabled()) {
                _logger.trace("Thread " + Thread.currentThread().getName() + " (" + Thread.currentThread().getId() +
                              ") committed transactions in database connection " + System.identityHashCode(connection));
            }
        }
    }

    /**
     * This method rolls back the changes if auto-commit is not set.
     *
     * @param connection
     */
    public static void rollback(Connection connection) {
        if (connection != null) {
            try {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
                if (_logger.isTraceEnabled()) {
                    _logger.trace("Thread " + Thread.currentThread().getName() + " (" + Thread.currentThread().getId() +
                                  ") rolled back transactions in database connection " + System.identityHashCode(connection));
                }

            } catch (SQLException e) {
                _logger.warn("Error when calling Connection Rollback: " + e.getMessage());
            }
        }
    }

    /**
     * This method closes the database result set.
     *
     * @param resultSet
     */
    public static void closeResultSet(ResultSet resultSet) {

        try {
            if ((resultSet != null) && !resultSet.isClosed()) {
                resultSet.close();
            }
        } catch (SQLException e) {
            _logger.warn("Error when closing Database Result Set: " + e.getMessage());
        }

    }

    /**
     * This method closes the database statement.
     *
     * @param statement
     */
    public static void closeStatement(Statement statement) {

        if (statement != null) {

            try {
                statement.close();
            } catch (SQLException e) {
                _logger.warn("Error when closing Database Statement: " + e.getMessage());
            }
        }
    }

    /**
     * Closes the database connection.
     *
     * @param connection
     */
    public static void closeConnection(Connection connection, boolean resetProperties) {

        if (connection != null) {

            try {
                // Close the connection if it is not already closed
                if (!connection.isClosed()) {
                    if(resetProperties){
                        resetConnectionProperties(connection);
                    }

                    // Any work not yet committed is discarded before close, so a pooled connection
                    // is never handed back holding an open transaction. When resetProperties is
                    // true, auto-commit has just been turned back on, so this rollback is skipped
                    // and setAutoCommit(true) decides what happens to pending work.
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }

                    connection.close();

                    if (_logger.isTraceEnabled()) {
                        _logger.trace("Thread " + Thread.currentThread().getName() + " (" + Thread.currentThread().getId() +
                                      ") closed a database connection " + System.identityHashCode(connection));
                    }
                }
            } catch (SQLException e) {
                _logger.warn("Error when closing Database Connection: " + e.getMessage());
            } finally {

                // Runs even if the rollback or reset threw, so the connection is still closed on a
                // second try. If isClosed itself throws, the connection is left as it is and only
                // a warning is logged.
                try {
                    if (!connection.isClosed()) {
                        _logger.info("attempting to close Database Connection again...");
                        connection.close();
                    }
                } catch (SQLException e) {
                    _logger.warn("Error when closing Database Connection again: " + e.getMessage());
                }

            }
        }
    }

    /**
     * Resets database connection properties back to default state
     *
     * @param connection
     */
    public static void resetConnectionProperties(Connection connection) {
        if (connection != null) {

            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                _logger.warn("Error when resetting Database Connection properties: " + e.getMessage());
            }
        }
    }

    /**
     * This is a generic method to execute INSERT/CREATE. Before executing the statement, the argument {@link StatementSetter} will be
     * used to construct the query.
     *
     * @param dsConfig
     * @param sql
     * @param setter
     * @return The number of rows affected.
     * @throws SystemException
     */
    public static int genericUpdate(com.pridaria.interact.configuration.bean.DataSourceConfig dsConfig, String sql, StatementSetter setter, String errorMsg) throws SystemException {
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = getConnection(dsConfig);
            stmt = conn.prepareStatement(sql);
            setter.setParameters(stmt);
            int affectedRows = stmt.executeUpdate();
            // The connection always comes back with auto-commit off, so without this commit the
            // update would be rolled back when the connection is closed.
            conn.commit();
            return affectedRows;
        }catch(SQLException sqle) {
            rollback(conn);
            throw new SystemException(InteractErrorCode.UNEXPECTED_DEPLOYMENT_EXCEPTION, new String[]{errorMsg + ": " +MiscellaneousUtils.getErrorMessageForDisplay(sqle)});
        }finally {
            closeStatement(stmt);
            closeConnection(conn, true);
        }
    }

    public static Object genericQuery(com.pridaria.interact.configuration.bean.DataSourceConfig dsConfig, String sql, QueryWorker worker, String errorMsg) throws SystemException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection(dsConfig);
            stmt = conn.prepareStatement(sql);
            worker.setParameters(stmt);
            rs = stmt.executeQuery();
            // The worker must read everything it needs from the result set before returning,
            // because the finally block closes it, the statement and the connection.
            return worker.parseResultSet(rs);
        }catch(SQLException sqle){
            rollback(conn);
            throw new SystemException(InteractErrorCode.UNEXPECTED_DEPLOYMENT_EXCEPTION, new String[]{errorMsg + ": " +MiscellaneousUtils.getErrorMessageForDisplay(sqle)});
        }finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(conn, true);
        }
    }


    private static Connection getConnection(com.pridaria.interact.configuration.bean.DataSourceConfig dsConfig) throws SystemException, SQLException{
        try {
            Connection conn = getConnectionWithRetries(dsConfig.getJndiName(), dsConfig.getConnectionRetryDelay(), dsConfig.getConnectionRetryPeriod());
            conn.setAutoCommit(false);
            if (_logger.isTraceEnabled()) {
                _logger.trace("Thread " + Thread.currentThread().getName() + " (" + Thread.currentThread().getId() +
                              ") got a database connection " + System.identityHashCode(conn) +
                              " from data source " + dsConfig.getJndiName());
            }

            return conn;

        } catch (DataAccessException e) {
            throw new SystemException(InteractErrorCode.UNEXPECTED_DEPLOYMENT_EXCEPTION, new String[]{"Error getting connection "+ MiscellaneousUtils.getErrorMessageForDisplay(e)});
        }
    }

    /**
     * Sets the value for prepared statement
     * @param stmt
     * @param parameterIndex
     * @param value
     * @param maxLength
     * @throws SQLException
     */
    public static void setString(PreparedStatement stmt, int parameterIndex, String value, int maxLength) throws SQLException{
        if(value == null){
            stmt.setNull(parameterIndex, Types.VARCHAR);
        }else{
            // Longer values are truncated to maxLength characters, not rejected. For example
            // "abcdef" with maxLength 4 is stored as "abcd". A negative maxLength throws
            // StringIndexOutOfBoundsException.
            stmt.setString(parameterIndex, value.substring(0, Math.min(maxLength, value.length())));
        }
    }

    /**
     * Sets the value for prepared statement
     * @param stmt
     * @param parameterIndex
     * @param value
     * @throws SQLException
     */
    public static void setString(PreparedStatement stmt, int parameterIndex, String value) throws SQLException{
        if(value == null){
            stmt.setNull(parameterIndex, Types.VARCHAR);
        }else{
            stmt.setString(parameterIndex, value);
        }
    }

    /**
     * Sets the value for prepared statement
     * @param stmt
     * @param parameterIndex
     * @param value
     * @throws SQLException
     */
    public static void setLong(PreparedStatement stmt, int parameterIndex, Long value) throws SQLException{
        if(value == null){
            stmt.setNull(parameterIndex, Types.BIGINT);
        }else{
            stmt.setLong(parameterIndex, value);
        }
    }

    /**
     * Sets the value for prepared statement
     * @param stmt
     * @param parameterIndex
     * @param value
     * @throws SQLException
     */
    public static void setDouble(PreparedStatement stmt, int parameterIndex, Double value) throws SQLException{
        if(value == null){
            stmt.setNull(parameterIndex, Types.DOUBLE);
        }else{
            stmt.setDouble(parameterIndex, value);
        }
    }



    /**
     * Sets the value for prepared statement
     * @param stmt
     * @param parameterIndex
     * @param value
     * @throws SQLException
     */
    public static void setTimestamp(PreparedStatement stmt, int parameterIndex, java.util.Date value) throws SQLException{
        if(value == null){
            stmt.setNull(parameterIndex, Types.TIMESTAMP);
        }
        else{
            stmt.setTimestamp(parameterIndex, new Timestamp(value.getTime()));
        }

    }

    /**
     * Retrieves the timestamp value from the result set, and translate it to {@link Date} object
     * @param rs
     * @param fieldName
     * @return
     * @throws SQLException
     */
    public static Date getTimestamp(ResultSet rs, String fieldName) throws SQLException{
        Timestamp ts = rs.getTimestamp(fieldName);
        // wasNull is checked after the read, as JDBC requires, so a SQL NULL comes back as null
        // rather than as an exception.
        if (rs.wasNull()) {
            return null;
        }
        return new Date(ts.getTime());
    }

    /**
     * Generates the "IN" clause for a SQL string, eg. (1,2,3) or ('a','b','c')
     * @param conditions
     * @param conditionType
     * @return
     */
    public static <T> String generateInClause(Collection<T> conditions, Class<T> conditionType) {
        StringBuilder buf = new StringBuilder();
        buf.append("(");

        // Only Number subtypes are written bare. Every other type is wrapped in single quotes,
        // with any embedded quote doubled, so O'Brien becomes 'O''Brien'. An empty collection
        // gives "()", which is not valid SQL inside IN.
        boolean isNumeric = Number.class.isAssignableFrom(conditionType);
        boolean isFirstElement = true;
        for(T cond : conditions) {
            if(!isFirstElement) {
                buf.append(",");
            }
            else {
                isFirstElement = false;
            }

            if (!isNumeric) {
                buf.append("'");
            }
            // quotes inside string literals are doubled
            buf.append(isNumeric ? String.valueOf(cond) : String.valueOf(cond).replace("'", "''"));
            if (!isNumeric) {
                buf.append("'");
            }
        }

        buf.append(")");
        return buf.toString();
    }

    /**
     * Try to add the given value to the prepared statement. val must be a compatible data type for the given colType in
     * order to successfully add.
     *
     * @param stmt
     * @param idx
     * @param colType
     * @param val
     * @return true if value is added, false otherwise
     * @throws SQLException
     */
    public static boolean add(PreparedStatement stmt, int idx, int colType, Object val)
        throws SQLException{

        boolean added = false;

        if (val == null) {
            stmt.setNull(idx, colType);
            added = true;
        }

        else if (val instanceof Number  && QueryUtil.isNumericDbType(colType)) {
            // Every numeric value is bound as a double, so long values above 2^53 lose precision.
            stmt.setDouble(idx, ((Number)val).doubleValue());
            added = true;
        }

        else if (val instanceof Date  && QueryUtil.isDateDbType(colType)) {
            stmt.setTimestamp(idx, new Timestamp(((Date)val).getTime()));
            added = true;
        }
        else if (QueryUtil.isStringDbType(colType)) {
            stmt.setString(idx, val.toString());
            added = true;
        }

        return added;
    }

    /**
     * Creates an insert SQL statement.
     * @param tableInfo
     * @return
     */
    public static String createInsertStatement(TableInfo tableInfo){
        Set<ColumnInfo> resultColums = tableInfo.getUserDefinedCols();
        // prepare insert statement
        StringBuilder insertSQLBuf = new StringBuilder();
        insertSQLBuf.append("insert into ").append(tableInfo.getTableName()).append(" (");
        boolean isFirstColumn = true;
        for(ColumnInfo col : resultColums){
            if(isFirstColumn){
                isFirstColumn = false;
            }else{
                insertSQLBuf.append(", ");
            }
            insertSQLBuf.append(col.getColumnName());
        }
        // One placeholder is always written, so the count matches the column count only when the
        // set is non-empty. Callers must bind values in the same order the set returns the
        // columns.
        insertSQLBuf.append(") values (?");
        for(int idx=1; idx< resultColums.size(); idx++){
            insertSQLBuf.append(",?");
        }
        insertSQLBuf.append(")");
        return insertSQLBuf.toString();
    }

    /**
     * Check whether table with name tableName exists in database
     *
     * @param conn
     * @param dsCfg
     * @param tableName
     * @return
     * @throws SQLException
     */
    public static boolean doesTableExist(Connection conn, DataSourceConfig dsCfg,
                                         String tableName) throws SQLException {
        // Boolean.getBoolean reads a JVM system property, not configuration. By default existence
        // is probed by a query that matches no rows, and any SQLException, including a bad
        // connection, is read as "table absent".
        boolean checkWithMetaData = Boolean.getBoolean("com.hcl.interact.checkTableExistWithMetaData");
        if (checkWithMetaData) {
            return doesTableExistInMetaData(conn, dsCfg, tableName);
        }
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select * from " + tableName + " where 1=2");
            rs.next();
            return true;
        } catch (SQLException ex) {
            return false;
        } finally {
            closeStatement(stmt);
        }
    }

    private static boolean doesTableExistInMetaData(Connection conn, DataSourceConfig dsCfg,
                                         String tableName) throws SQLException {
        // first look up the upper-case table name, then (except on Oracle)
        // scan all tables and compare names case-insensitively

        String schemaName;
        try {
            // getSchema and getCatalog can fail on older drivers with AbstractMethodError, which
            // is why Throwable is caught rather than only SQLException.
            schemaName = conn.getSchema();
        } catch (Throwable t) {
            schemaName = dsCfg.getSchemaName();
            if (_logger.isDebugEnabled()) {
                _logger.debug("getSchema not supported - use configured schema " + schemaName, t);
            }
        }

        String catalogName;
        try {
            catalogName = conn.getCatalog();
        } catch (Throwable t) {
            catalogName = null;
            if (_logger.isDebugEnabled()) {
                _logger.debug("getCatalog not supported - use null", t);
            }
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("Looking for table " + tableName + " in schema " + schemaName + " and catalog " + catalogName);
        }

        ResultSet tblRS = null;
        try {
            DatabaseMetaData dbMetaData = conn.getMetaData();
            tblRS = dbMetaData.getTables(catalogName, schemaName, tableName.toUpperCase(), new String[] { "TABLE"});
            if (tblRS.next()) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Found table " + schemaName + "." + tableName);
                }

                return true;
            }

            // The first lookup uses the upper-cased name and matches only if the database stores
            // the name that way. Oracle skips the full scan. Other databases list every table and
            // compare catalog, schema and name ignoring case. When debug logging is on, the scan
            // keeps going after a match so all table names can be logged.
            if (!dsCfg.getDbType().equalsIgnoreCase(DatabaseType.Oracle.name())) {
                closeResultSet(tblRS);
                tblRS = dbMetaData.getTables(null, null, "%", new String[] { "TABLE"});
                Set<String> tblNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                boolean found = false;
                while (tblRS.next()) {
                    String catalog = tblRS.getString("TABLE_CAT");
                    String schema = tblRS.getString("TABLE_SCHEM");
                    String tbl = tblRS.getString("TABLE_NAME");

                    if (MiscellaneousUtils.equalsIgnoreCase(catalog, catalogName) &&
                        MiscellaneousUtils.equalsIgnoreCase(tbl, tableName) &&
                        MiscellaneousUtils.equalsIgnoreCase(schema, schemaName)) {
                        found = true;
                        if (!_logger.isDebugEnabled()) {
                            break;
                        }

                        _logger.debug("Found table " + tbl + " in schema " + schema + " and catalog " + catalog);
                    }

                    tblNames.add(((catalog == null) ? "" : catalog + ".") + schema + "." + tbl);
                }

                if (_logger.isDebugEnabled()) {
                    _logger.debug("Existing tables: " + tblNames);
                }

                if (found) {
                    return found;
                }
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("Cannot find table " + tableName);
            }
        } finally {
            closeResultSet(tblRS);
        }

        return false;
    }

}
