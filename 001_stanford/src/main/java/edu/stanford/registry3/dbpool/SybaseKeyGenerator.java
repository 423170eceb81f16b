/*
 * Reads the identity value last generated on the given connection by running SELECT @@IDENTITY,
 * returning it as a long, or -1 when no row comes back, and always closing the result set and
 * statement afterwards.
 */
package edu.stanford.registry3.dbpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SybaseKeyGenerator
    implements KeyGenerator {

  @Override
  public long getNextKey(Connection conn, String tableName)
    throws SQLException {

    long newKey = -1;

    ResultSet rs = null;
    Statement stmt = null;

    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery("SELECT @@IDENTITY");
      while (rs.next()) {
        newKey = rs.getBigDecimal(1).longValue();
      }
    } finally {
      close(rs, stmt);
    }

    return newKey;
  }

  /**
   * Each close failure is swallowed, so a failed result set close still lets the statement close.
   */
  static void close(ResultSet rs, Statement stmt) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException ohWell) {
        // nothing to do.
      }
    }
    if (stmt != null) {
      try {
        stmt.close();
      } catch (SQLException whatever) {
        // nothing to do.
      }
    }
  }
}
