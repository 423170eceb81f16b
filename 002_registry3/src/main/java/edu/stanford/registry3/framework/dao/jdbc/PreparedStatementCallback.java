/*
 * Receives a newly prepared statement and its SQL; JdbcTemplate.executePreparedStatement closes
 * the statement once the callback finishes.
 */
package edu.stanford.registry3.framework.dao.jdbc;

import edu.stanford.registry3.framework.dao.DAOException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedStatementCallback {

  public void doInPreparedStatement(PreparedStatement ps, String sql) throws SQLException, DAOException;
}
