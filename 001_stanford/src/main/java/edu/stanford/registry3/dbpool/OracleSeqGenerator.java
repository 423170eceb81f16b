/*
 * Static counterpart of OracleKeyGenerator that uses the sequence name exactly as given, without
 * the S_ prefix, selecting nextval from dual over the caller's connection.
 */
package edu.stanford.registry3.dbpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OracleSeqGenerator {
    public static long getNextKey( Connection connection, String sequenceName ) throws SQLException {
        // Example: S_PERSON builds the same query that OracleKeyGenerator builds for PERSON.
        String nextKeySQL = "Select " + sequenceName + ".nextval from dual";
        Statement nextKeyStmt = null;
        ResultSet nextKeyResultSet = null;
        try {
            nextKeyStmt = connection.createStatement();
            nextKeyResultSet = nextKeyStmt.executeQuery( nextKeySQL );
            nextKeyResultSet.next();
            return nextKeyResultSet.getLong( 1 );
        }
        finally {
            // Close failures are swallowed so they cannot replace the key being returned or an
            // exception already thrown.
            try {
                if ( nextKeyResultSet != null )
                    nextKeyResultSet.close();
            }
            catch ( SQLException e ) {
            }
            try {
                if ( nextKeyStmt != null )
                    nextKeyStmt.close();
            }
            catch ( SQLException e ) {
            }
        }
    }
}
