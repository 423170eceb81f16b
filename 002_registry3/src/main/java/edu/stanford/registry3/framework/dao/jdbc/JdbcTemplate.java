/*
 * Runs SQL on one fixed Connection through prepared statements and leaves parameter binding and
 * result handling to callbacks. Driver failures become DAOExceptions that carry the SQL and the
 * vendor error code. Every method closes what it opens in a finally block.
 */
package edu.stanford.registry3.framework.dao.jdbc;

import edu.stanford.registry3.StanfordRuntimeException;
import edu.stanford.registry3.framework.dao.DAOException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcTemplate {

  private final Connection connection;

  public JdbcTemplate(Connection connection) {
    this.connection = connection;
  }

  public void executePreparedStatement(String sql, PreparedStatementCallback callback) throws DAOException {
    PreparedStatement ps = null;
    try {
      ps = connection.prepareStatement(sql);
      // The callback does the execution, and the statement is closed after it returns or fails.
      callback.doInPreparedStatement(ps, sql);
    } catch (SQLException e) {
      throw new DAOException("Error trying to execute prepare statement: " + sql + "  Cause By:" + e, e.getErrorCode(), e);
    } finally {
      JDBCBaseDAO.closeResources(ps);
    }
  }

  public void query(String sql, PreparedStatementSetter setter, ResultSetExtractor extractor) throws DAOException {
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    try {
      ps = connection.prepareStatement(sql);
      setter.setValues(ps);
      resultSet = ps.executeQuery();
      extractor.extractData(resultSet);
    } catch (SQLException e) {
      throw new DAOException("Error trying to execute prepare statement: " + sql + "  \nCause:" + e,
                             e.getErrorCode(), e);
    } catch (StanfordRuntimeException e) {
      StringBuffer buffer = new StringBuffer("Failed:");
      throw new DAOException(e.getCategory(), e.getErrorNumber(), extractor.describe(buffer).append(":").append(e.getError()).toString(), e);
    } finally {
      JDBCBaseDAO.closeResources(ps, resultSet);
    }
  }

  public Object loadRow(String sql, PreparedStatementSetter setter, RowExtractor extractor, boolean rowExpected) throws DAOException {
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    try {
      ps = connection.prepareStatement(sql);
      setter.setValues(ps);
      resultSet = ps.executeQuery();
      // Exactly one row is the normal case. A second row makes the call fail after the first row
      // has already been loaded. No row gives null, unless rowExpected is set, in which case the
      // call fails with "No match found".
      if (resultSet.next()) {
        Object object = extractor.loadOneRecord(resultSet);
        if (resultSet.next()) {
          throw new DAOException("More than one match found");
        }
        return object;
      }
      if (rowExpected) {
        throw new DAOException("No match found");
      }
      return null;
    } catch (SQLException e) {
      throw new DAOException("Error trying to execute prepare statement: " + sql + "  \nCause:" + e,
                             e.getErrorCode(), e);
    } finally {
      JDBCBaseDAO.closeResources(ps, resultSet);
    }
  }
}
