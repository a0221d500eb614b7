/*
 * Stores, reads, deletes and updates rows of the UACI_RTToken table, one row per token keyed by
 * token_id. Each method builds its SQL, binds values in an anonymous setter or worker and passes
 * both to DataSourceUtil, which runs the statement against the given data source. The boolean
 * methods report success as exactly one affected row.
 */
package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.dao.RTTokenDAO;
import com.pridaria.interact.security.datamodel.RTToken;
import com.pridaria.interact.security.datamodel.impl.RTTokenImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RTTokenDAOJdbcImpl extends RTBaseDAOJdbcImpl implements RTTokenDAO {

	@Override
	public boolean addToken(DataSourceConfig dsConfig, final RTToken rtToken) throws SystemException {
		// Column order here fixes the placeholder indices 1 to 5 bound in setParameters below.
		String sql = "INSERT INTO UACI_RTToken ( token_id, user_id, session_id, create_date, dest_app) VALUES (?,?,?,?,?)";
		String errorMsg = "Error inserting the data of token " + rtToken.toString();
		int affectedRows = DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter() {
			@Override
			public void setParameters(PreparedStatement stmt) throws SQLException {
				stmt.setString(1, rtToken.getTokenId());
				stmt.setLong(2, rtToken.getUserId());
				stmt.setString(3, rtToken.getSessionId());
				setTimestamp(stmt, 4, rtToken.getCreateDate());
				stmt.setLong(5, rtToken.getDestApp());
			}
		}, errorMsg);
		// Any row count other than one yields false instead of an exception.
		return  affectedRows == 1;
	}

	@Override
	public RTToken getToken(DataSourceConfig dsConfig, final String tokenId) throws SystemException {
		String sql = "SELECT * FROM UACI_RTToken WHERE token_id = ?";
		String errorMsg = "Error retrieving the token with token Id -  " + tokenId;
		RTTokenImpl rtToken = (RTTokenImpl) DataSourceUtil.genericQuery(dsConfig, sql, new QueryWorker() {
			@Override
			public void setParameters(PreparedStatement stmt) throws SQLException {
				stmt.setString(1, tokenId);
			}

			@Override
			public Object parseResultSet(ResultSet rs) throws SQLException {
				RTTokenImpl token = null;
				// Only the first matching row is read; when no row matches, token stays null and
				// the method returns null.
				if(rs.next()) {
					token = new RTTokenImpl();
					token.setTokenId(rs.getString("token_id"));
					token.setUserId(rs.getLong("user_id"));
					String sessionId = rs.getString("session_id");
					// A NULL session_id column leaves the token's session id null.
					if(rs.wasNull()) sessionId = null;
					token.setSessionId(sessionId);
					token.setCreateDate(rs.getTimestamp("create_date"));
					// ResultSet.getLong returns 0 for SQL NULL, so a NULL user_id or dest_app
					// column arrives as 0.
					token.setDestApp(rs.getLong("dest_app"));
				}
				return token;
			}
		}, errorMsg);
        return rtToken;
	}

	@Override
	public boolean deleteToken(DataSourceConfig dsConfig, final String tokenId) throws SystemException {
		String sql = "DELETE FROM UACI_RTToken WHERE token_id = ? ";
		String errorMsg = "Error deleting the data of token " + tokenId;
		int affectedRows = DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter() {
			@Override
			public void setParameters(PreparedStatement stmt) throws SQLException {
				stmt.setString(1, tokenId);
			}
		}, errorMsg);
		// Returns false when no row has this token_id, for example when the token was already
		// deleted.
		return  affectedRows == 1;
	}
	
	@Override
	public boolean deleteToken(DataSourceConfig dsConfig, RTToken rtToken) throws SystemException {
		// Deletes by the token's id alone, so rtToken must be non-null.
		return deleteToken(dsConfig, rtToken.getTokenId());
	}

	@Override
	public boolean updateTokenSessionId(DataSourceConfig dsConfig, final String tokenId, final String sessionId)
			throws SystemException {
		String sql = "UPDATE UACI_RTToken SET session_id = ? WHERE token_id = ? ";
		String errorMsg = "Error updating sessionId of token " + tokenId;
		int affectedRows = DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter() {
			@Override
			public void setParameters(PreparedStatement stmt) throws SQLException {
				// The session id binds first because SET precedes WHERE in the SQL.
				stmt.setString(1, sessionId);
				stmt.setString(2, tokenId);
			}
		}, errorMsg);
		return  affectedRows == 1;
	}

}
