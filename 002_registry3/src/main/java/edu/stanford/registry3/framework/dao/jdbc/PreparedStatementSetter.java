/*
 * Binds parameters on a prepared statement before JdbcTemplate executes its query.
 */
package edu.stanford.registry3.framework.dao.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedStatementSetter {

  public void setValues(PreparedStatement ps) throws SQLException;
}
