package edu.stanford.registry3.dbpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Close helpers for JDBC resources. Null arguments are skipped, and close failures are ignored.
 */
public class DBUtils {

    /**
     * Closes the result set, then the statement, then the connection.
     */
    public static void closeDatabaseResources(ResultSet rs, Statement stmt, Connection conn) {
        closeResultSet(rs);
        closeStatement(stmt);
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ohWell) {
                // nothing to do.
            }
        }
    }

    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ohWell) {
                // nothing to do.
            }
        }
    }

    public static void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ohWell) {
                // nothing to do.
            }
        }
    }
}
