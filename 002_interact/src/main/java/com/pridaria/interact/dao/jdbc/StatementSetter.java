/*
 * Callback interface for binding values onto a prepared JDBC statement.
 */
package com.pridaria.interact.dao.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface StatementSetter {
  /**
   * Fills the statement's placeholders; any SQLException goes to the caller.
   */
  void setParameters(PreparedStatement stmt)
    throws SQLException;
}
