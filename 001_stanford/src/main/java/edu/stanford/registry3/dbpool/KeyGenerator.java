/*
 * Contract for drawing the next numeric key over a given connection.
 */
package edu.stanford.registry3.dbpool;

import java.sql.Connection;
import java.sql.SQLException;

public interface KeyGenerator
{
    public long getNextKey(Connection conn, String objectToKey) throws SQLException;
}
