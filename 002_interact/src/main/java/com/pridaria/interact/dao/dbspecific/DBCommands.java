/*
 * Builds database-specific JDBC calls and SQL text for Oracle, SQL Server and DB2, choosing the
 * form from DatabaseTypes.getDBTypeAsEnum on the given type string. getResultSetByStoredProc runs
 * a no-argument stored function and returns its result set. For Oracle, it first resolves the
 * driver's cursor type code through reflection and keeps it in static fields.
 * getDeleteQueryWithLimit only builds a row-capped DELETE string and does not execute it. MySQL,
 * MySQL5 and Informix get the passed-in result set or an empty string back.
 */
package com.pridaria.interact.dao.dbspecific;

import com.pridaria.interact.logging.InteractLogger;

import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class DBCommands extends com.unica.campaign.core.dao.dbspecific.DBCommands{
    /**
     * Type code registered for the Oracle out parameter; replaced by
     * oracle.jdbc.OracleTypes.CURSOR when the reflective lookup succeeds, otherwise it keeps this
     * initial value.
     */
    private static int ORACLE_TYPE_CURSOR = -10;
    /**
     * Set to true before the lookup is tried, so a failed lookup is not retried on later calls.
     */
    private static boolean isCursor = false;
    private static final InteractLogger _logger = InteractLogger.getLogger(DBCommands.class);

    /**
     * Method extract a ResultSet object with output parameter from stored proc
     *
     * @param conn DB connect
     * @param cs The callable statement
     * @param rs ResultSet
     * @param storedProc the stored procedure name
     * @param dbType the database type
     * @return ResultSet
     * @throws SQLException
     */
    public static ResultSet getResultSetByStoredProc(Connection conn, CallableStatement cs,
            java.sql.ResultSet rs, String storedProc, String dbType)
            throws SQLException {
        // A null or unrecognised dbType makes getDBTypeAsEnum return null, and switching on a null
        // enum throws NullPointerException.
        switch (DatabaseTypes.getDBTypeAsEnum(dbType)) {
            case ORACLE :
                // Wraps the function in a PL/SQL anonymous block so its return value binds to
                // parameter 1, e.g. GET_X becomes begin ? := GET_X(); end;.
                storedProc = "begin ? := " + storedProc + "(); end;";
                cs = conn.prepareCall(storedProc);
                if (!isCursor)
                    setOracleTypeCursor();
                cs.registerOutParameter(1, ORACLE_TYPE_CURSOR);
                cs.execute();
                // The cursor out parameter comes back from getObject(1) as the result set; cs and
                // rs are local copies, so the caller receives it only through the return value.
                rs = (ResultSet) cs.getObject(1);
                break;

            case SQLSERVER:
                storedProc = "{ ? = call " + storedProc + "() }";
                cs = conn.prepareCall(storedProc);
                cs.registerOutParameter(1, java.sql.Types.OTHER);
                rs = cs.executeQuery();
                break;

            case DB2:
                storedProc = "{ ? = call " + storedProc + "() }";
                cs = conn.prepareCall(storedProc);
                // Unlike SQL Server, no out parameter is registered; the rows come straight from
                // executeQuery.
                rs = cs.executeQuery();
                break;
            case MYSQL:
            case MYSQL5:
            case INFORMIX:
            default:
                break;
        }
        return rs;
    }

    private static void setOracleTypeCursor() {
        isCursor = true;
        Class oracleTypesClass = null;
        try {
            oracleTypesClass = Class.forName("oracle.jdbc.OracleTypes");
        } catch (ClassNotFoundException e) {
           _logger.info("Can't find class 'oracle.jdbc.OracleTypes'");
           return;
        }
        try {
         Field cursorField = oracleTypesClass.getField("CURSOR");
         ORACLE_TYPE_CURSOR = cursorField.getInt(oracleTypesClass);
        } catch (SecurityException e) {
           _logger.error("Can't access to field 'oracle.jdbc.OracleTypes.CURSOR'", e);
        } catch (NoSuchFieldException e) {
           _logger.error("Field 'CURSOR' doesn't exist in class 'oracle.jdbc.OracleTypes'", e);
        } catch (IllegalArgumentException e) {
           _logger.error("Can't access to field 'oracle.jdbc.OracleTypes.CURSOR'", e);
        } catch (IllegalAccessException e) {
           _logger.error("Can't access to field 'oracle.jdbc.OracleTypes.CURSOR'", e);
        }
    }

    public static  String getDeleteQueryWithLimit(String dbType, String table, String criteria, String key, int limit) {
            switch (DatabaseTypes.getDBTypeAsEnum(dbType)) {
            // Oracle caps by rowNum, e.g. table T, limit 100, criteria A=1 gives DELETE FROM T
            // WHERE rowNum <= 100 AND A=1; the braces give this case its own sb.
            case ORACLE : {
                StringBuilder sb = new StringBuilder();
                sb.append("DELETE FROM ");
                sb.append(table);
                sb.append(" WHERE rowNum <= ").append(limit);
                // Criteria is inserted verbatim; null, empty or whitespace-only criteria is left
                // out.
                if (!StringUtils.isBlank(criteria))
                    sb.append(" AND ").append(criteria);
                return sb.toString();
            }
            case SQLSERVER:
                // This sb is scoped to the whole switch body, which is why the DB2 case reassigns
                // it instead of declaring it.
                StringBuilder sb = new StringBuilder();
                sb.append("DELETE TOP (").append(limit);
                sb.append(") FROM ");
                sb.append(table);
                if (!StringUtils.isBlank(criteria))
                    sb.append(" WHERE ").append(criteria);
                return sb.toString();

            // DB2 deletes through a key subquery capped by FETCH FIRST, so key is used only here:
            // DELETE FROM T WHERE ID in (SELECT ID FROM T WHERE A=1 FETCH FIRST 100 ROWS ONLY ).
            case DB2:
                 sb = new StringBuilder();
                 sb.append("DELETE FROM ");
                 sb.append(table);
                 sb.append(" WHERE ");
                 sb.append(key);
                 sb.append(" in (SELECT ");
                 sb.append(key);
                 sb.append(" FROM ");
                 sb.append(table);
                 if (!StringUtils.isBlank(criteria))
                     sb.append(" WHERE ").append(criteria);
                 sb.append(" FETCH FIRST ").append(limit).append(" ROWS ONLY )");
                 return sb.toString();
            case MYSQL:
            case MYSQL5:
            case INFORMIX:
            default:
                break;
            }
            // Types without a case give an empty string, so callers get no statement to run.
            return StringUtils.EMPTY;
        }
}
