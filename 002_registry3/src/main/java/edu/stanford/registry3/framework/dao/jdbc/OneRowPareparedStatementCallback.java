/*
 * Runs an update, with parameters bound by the subclass, that must touch exactly one row. A count
 * of 0 throws DAONoRowsAffectedException. Any count other than 1, say 3, throws a DAOException
 * reading "3 rows affected:" plus the SQL, after the update has already run.
 */
package edu.stanford.registry3.framework.dao.jdbc;

import edu.stanford.registry3.framework.dao.DAOException;
import edu.stanford.registry3.framework.dao.DAONoRowsAffectedException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class OneRowPareparedStatementCallback implements PreparedStatementCallback {
  public void doInPreparedStatement(PreparedStatement ps, String sql) throws SQLException, DAOException {
    setParameterValues(ps);
    int rowCount = ps.executeUpdate();
    if (rowCount == 0) {
      throw new DAONoRowsAffectedException(sql);
    } else if (rowCount != 1) {
      throw new DAOException(rowCount + " rows affected:" + sql);
    }
  }

  protected abstract void setParameterValues(PreparedStatement ps) throws SQLException, DAOException;
}
