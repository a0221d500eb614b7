/*
 * Keeps, per database type, the SQL type name, JDBC type, size, precision and scale to use for
 * four kinds of column: float, whole number, date-time and string. A static map keyed by the
 * trimmed upper-case type name is filled with built-in defaults. Entries are then overridden from
 * the column definitions of a uaci_column_types table when a datasource has one. Loading runs in
 * the static initializer through initialize, so the lookup getters work from the first use of the
 * class. Calling initialize again resets to defaults and reapplies the overrides.
 */
package com.pridaria.interact.dao.dbspecific;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes.SUPPORTED_DB_TYPES;
import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.flowchart.testrun.DeploymentCacheTestRun;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;

/***
 * DatabaseColumnTypes defines an abstraction of the column type definitions for different databases.
 * Code needs the following types: Numeric Integer, Numeric Float, String, DateTime
 *
 */
public class DatabaseColumnTypes {
    private static final InteractLogger _logger = InteractLogger.getLogger(DatabaseColumnTypes.class);

    /**
     * Only the column definitions of this table are read, through the metadata DAO, not its rows;
     * each of the four columns below supplies the type for one kind.
     */
    public static final String COLUMN_TYPE_TABLE = "uaci_column_types";
    public static final String COLUMN_TYPE_TABLE_STRING_COL = "uaci_string";
    public static final String COLUMN_TYPE_TABLE_DATETIME_COL = "uaci_datetime";
    public static final String COLUMN_TYPE_TABLE_NUMBER_COL = "uaci_number";
    public static final String COLUMN_TYPE_TABLE_FLOAT_COL =  "uaci_float";

    /**
     * Keys are trimmed and upper-cased, e.g. ORACLE, SQLSERVER, MYSQL; Hashtable rejects null keys
     * and values and synchronises each call.
     */
    private static Map<String, ColumnTypes> _dbToColumnTypeMap = new Hashtable<String, ColumnTypes>();

    /**
     * Immutable holder of one column type: its SQL type name, java.sql.Types code, size, precision
     * and scale; the package-private constructor limits creation to this package.
     */
    public static class ColumnTypeInfo {
        private String _name;
        private int _jdbcType;
        private int _size;
        private int _precision;
        private int _scale;

        ColumnTypeInfo(String name, int jdbcType, int size, int precision, int scale) {
            _name = name;
            _jdbcType = jdbcType;
            _size = size;
            _precision = precision;
            _scale = scale;
        }

        public String getName() {
            return _name;
        }

        public int getJDBCType() {
            return _jdbcType;
        }

        public int getSize() {
            return _size;
        }

        public int getPrecision() {
            return _precision;
        }

        public int getScale() {
            return _scale;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ColumnTypeInfo [");
            sb.append("_name :");
            sb.append(_name);
            sb.append("_jdbcType :");
            sb.append(_jdbcType);
            sb.append("_size :");
            sb.append(_size);
            sb.append(", _precision :");
            sb.append(_precision);
            sb.append(", _scale :");
            sb.append(_scale);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Groups the four ColumnTypeInfo values for one database type; the constructor takes them in
     * the order float, number, date-time, string, and callers must pass them in that order.
     */
    private static class ColumnTypes {
        private ColumnTypeInfo _columnTypeForFloat;
        private ColumnTypeInfo _columnTypeForNumber;
        private ColumnTypeInfo _columnTypeForDateTime;
        private ColumnTypeInfo _columnTypeForString;

        ColumnTypes(ColumnTypeInfo columnTypeForFloat, ColumnTypeInfo columnTypeForNumber,
                    ColumnTypeInfo columnTypeForDateTime, ColumnTypeInfo columnTypeForString) {
            _columnTypeForFloat = columnTypeForFloat;
            _columnTypeForNumber = columnTypeForNumber;
            _columnTypeForDateTime = columnTypeForDateTime;
            _columnTypeForString = columnTypeForString;
        }

        public ColumnTypeInfo getColumnTypeForNumber() {
            return _columnTypeForNumber;
        }

        public ColumnTypeInfo getColumntTypeForFloat() {
            return _columnTypeForFloat;
        }

        public ColumnTypeInfo getColumnTypeForDateTime() {
            return _columnTypeForDateTime;
        }

        public ColumnTypeInfo getColumnTypeForString() {
            return _columnTypeForString;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ColumnTypes [");
            sb.append("Number :");
            sb.append(_columnTypeForNumber);
            sb.append(", Float :");
            sb.append(_columnTypeForFloat);
            sb.append(", DateTime :");
            sb.append(_columnTypeForDateTime);
            sb.append(", String :");
            sb.append(_columnTypeForString);
            sb.append("]");
            return sb.toString();
        }
    }

    static {
        // Runs once when the class loads; any exception escaping initialize is logged and not
        // rethrown, so class loading still succeeds.
        try {
            initialize();
        } catch (Exception e) {
            _logger.error(e);
        }
    }

    public static ColumnTypeInfo getStringColumnType(String dbType) {
        // Trims and upper-cases the type before lookup, e.g. " sqlserver " finds SQLSERVER and
        // returns nvarchar, VARCHAR, size 512; a type with no entry, such as MYSQL5, gets null
        // from the map and the chained getter throws NullPointerException.
        return getDbToColumnTypeMap().get(dbType.trim().toUpperCase()).getColumnTypeForString();
    }

    public static ColumnTypeInfo getDateTimeColumnType(String dbType) {
        return getDbToColumnTypeMap().get(dbType.trim().toUpperCase()).getColumnTypeForDateTime();
    }

    public static ColumnTypeInfo getNumberColumnType(String dbType) {
        return getDbToColumnTypeMap().get(dbType.trim().toUpperCase()).getColumnTypeForNumber();
    }

    public static ColumnTypeInfo getFloatColumnType(String dbType) {
        return getDbToColumnTypeMap().get(dbType.trim().toUpperCase()).getColumntTypeForFloat();
    }

    /**
     * Synchronized so concurrent re-initialisations do not interleave their default and override
     * steps; the lookup getters do not take this lock.
     */
    public static synchronized void initialize() {
        // Defaults come first so each type handled in loadDefaultTypes has an entry even without
        // an override table, and so a repeated call discards earlier overrides.
        loadDefaultTypes();

        // Add any overrides from column_type tables of the test run and production datasources.
        // The production table is applied when the test run has none or uses a different database type.
        try {
            DataSourceConfig dataSourceConfig = DeploymentCacheTestRun.getInstance().getDataSourceConfig();
            // When the test-run table exists and its database type equals production's,
            // production's table is never read, so the test-run types win.
            boolean updateResult = updateTypesBasedOnTable(dataSourceConfig);

            DataSourceConfig dataSourceConfigProduction = DeploymentCacheManager.getDataSourceConfig();
            // e.g. test run on DB2 with a table and production on ORACLE: both tables are read,
            // each stored under its own key.
            if (!updateResult
                    || !dataSourceConfigProduction.getDbType().equalsIgnoreCase(dataSourceConfig.getDbType())) {
                updateTypesBasedOnTable(dataSourceConfigProduction);
            }
        } catch (Exception e) {
            // Any exception, including one from the test-run or production config lookup, ends the
            // override steps; the defaults and any override already stored stay in the map.
            _logger.info(String.format("Cannot find table:%s: continuing with default types", COLUMN_TYPE_TABLE));
            _logger.debug(String.format("Could not load up any column_type table:%s: continuing with default types", COLUMN_TYPE_TABLE), e);
        }
    }

    protected static Map<String, ColumnTypes> getDbToColumnTypeMap() {
        return _dbToColumnTypeMap;
    }

    /**
     * Oracle defaults; all five default sets share the FLOAT 22/15, BIGINT 23/23, TIMESTAMP 20/19
     * and VARCHAR 512 shapes and differ only in type names, e.g. number(19) here versus bigint
     * elsewhere.
     */
    protected static ColumnTypes getDefaultOracleDataTypes() {
        return new ColumnTypes(new ColumnTypeInfo("float", Types.FLOAT, 22, 15, 0), new ColumnTypeInfo("number(19)", Types.BIGINT, 23,
                23, 0), new ColumnTypeInfo("timestamp", Types.TIMESTAMP, 20, 19, 0), new ColumnTypeInfo("varchar2", Types.VARCHAR, 512,
                512, 0));
    }

    protected static ColumnTypes getDefaultDB2DataTypes() {
        return new ColumnTypes(new ColumnTypeInfo("float", Types.FLOAT, 22, 15, 0), new ColumnTypeInfo("bigint", Types.BIGINT, 23, 23, 0),
                new ColumnTypeInfo("timestamp", Types.TIMESTAMP, 20, 19, 0), new ColumnTypeInfo("varchar", Types.VARCHAR, 512, 512, 0));
    }

    protected static ColumnTypes getDefaultSqlServerDataTypes() {
        return new ColumnTypes(new ColumnTypeInfo("float", Types.FLOAT, 22, 15, 0), new ColumnTypeInfo("bigint", Types.BIGINT, 23, 23, 0),
                new ColumnTypeInfo("datetime", Types.TIMESTAMP, 20, 19, 0), new ColumnTypeInfo("nvarchar", Types.VARCHAR, 512, 512, 0));
    }

    protected static ColumnTypes getDefaultInformixDataTypes() {
        return new ColumnTypes(new ColumnTypeInfo("float", Types.FLOAT, 22, 15, 0), new ColumnTypeInfo("int8", Types.BIGINT, 23, 23, 0),
                new ColumnTypeInfo("DATETIME YEAR TO FRACTION", Types.TIMESTAMP, 20, 19, 0), new ColumnTypeInfo("char", Types.VARCHAR, 512,
                        512, 0));
    }

    protected static ColumnTypes getDefaultMySQLDataTypes() {
        return new ColumnTypes(new ColumnTypeInfo("float", Types.FLOAT, 22, 15, 0), new ColumnTypeInfo("bigint", Types.BIGINT, 23, 23, 0),
                new ColumnTypeInfo("timestamp", Types.TIMESTAMP, 20, 19, 0), new ColumnTypeInfo("varchar", Types.VARCHAR, 512, 512, 0));
    }

    /**
     * Overrides the column types of the datasource's database type with the column
     * definitions of the optional uaci_column_types table in that datasource.
     *
     * @param dataSourceConfig
     * @return true if the column_types table is correctly handled.
     * @throws DataAccessException
     */
    protected static boolean updateTypesBasedOnTable(DataSourceConfig dataSourceConfig) throws DataAccessException {

        // try and grab the column_types table
        Table table = DAOFactory.getMetadataDAO().getTableColumnMetadata(dataSourceConfig, COLUMN_TYPE_TABLE, dataSourceConfig.getSchemaName());
        // A null table means the datasource has no uaci_column_types table in its schema; the
        // entry for its type is then left as it was.
        if (table != null) {
            // parse all of the columns into a ColumnTypes object and use that as the mapping for this database type
            ColumnTypes types = new ColumnTypes(getColumnTypeInfo(table.getColumn(COLUMN_TYPE_TABLE_FLOAT_COL)), getColumnTypeInfo(table
                    .getColumn(COLUMN_TYPE_TABLE_NUMBER_COL)), getColumnTypeInfo(table.getColumn(COLUMN_TYPE_TABLE_DATETIME_COL)),
                    getColumnTypeInfo(table.getColumn(COLUMN_TYPE_TABLE_STRING_COL)));

            // The key uses the same trim and upper-case as the getters, so the override replaces
            // the default entry for that database type.
            getDbToColumnTypeMap().put(dataSourceConfig.getDbType().trim().toUpperCase(), types);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Overriding default datatypes with:" + types + " from datasource:" + dataSourceConfig.toString());
            }
            return true;
        } else {
            // the optional column types table is not present
            if (_logger.isDebugEnabled())
                _logger.debug("no optional column types table defined in the datasource:" + dataSourceConfig.toString());
        }

        return false;
    }

    protected static void loadDefaultTypes() {

        // Iterates the enum so each supported type gets a fresh default set; MYSQL and MYSQL5 both
        // write the single key MYSQL, so no MYSQL5 key exists.
        for (SUPPORTED_DB_TYPES type : SUPPORTED_DB_TYPES.values()) {
            switch (type) {

                case ORACLE :
                    getDbToColumnTypeMap().put("ORACLE".trim().toUpperCase(), getDefaultOracleDataTypes());
                    break;

                case DB2 :
                    getDbToColumnTypeMap().put("DB2".trim().toUpperCase(), getDefaultDB2DataTypes());
                    break;

                case SQLSERVER:
                    // The trim and upper-case on the literal match the getters' normalisation, so
                    // "SQLServer" is stored as SQLSERVER.
                    getDbToColumnTypeMap().put("SQLServer".trim().toUpperCase(), getDefaultSqlServerDataTypes());
                    break;

                case INFORMIX:
                    getDbToColumnTypeMap().put("Informix".trim().toUpperCase(), getDefaultInformixDataTypes());
                    break;

                case MYSQL:
                case MYSQL5:
                    getDbToColumnTypeMap().put("MySQL".trim().toUpperCase(), getDefaultMySQLDataTypes());
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Builds a ColumnTypeInfo from the metadata of a column: type name, JDBC type,
     * size, decimal digits and scale digits.
     *
     * @param column
     * @return
     */
    public static ColumnTypeInfo getColumnTypeInfo(com.unica.campaign.core.datamodel.metadata.Column column) {
        // Decimal digits become the precision and scale digits the scale; the column's data type
        // name and JDBC type code are copied as they are.
        return new ColumnTypeInfo(column.getDataTypeName(), column.getDataType(), column.getSize(), column.getDecimalDigits(),
                column.getScaleDigits());
    }
}
