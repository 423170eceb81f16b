/*
 * Draws the next value of an Oracle sequence named S_ plus the given object name by selecting its
 * nextval from dual over the caller's connection, then closes the result set and statement and
 * ignores any close errors.
 */
package edu.stanford.registry3.dbpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OracleKeyGenerator implements KeyGenerator
{

    public long getNextKey(Connection conn, String objectToKey) throws SQLException
    {
        // Example: PERSON queries S_PERSON.nextval.
        String nextKeySQL = "Select S_" + objectToKey + ".nextval from dual";
	Statement nextKeyStmt = null;
	ResultSet nextKeyResultSet = null;
	try
	{
	    nextKeyStmt = conn.createStatement();
	    nextKeyResultSet = nextKeyStmt.executeQuery(nextKeySQL);
	    nextKeyResultSet.next();
	    return nextKeyResultSet.getLong(1);
	}
	finally
	{
	    try
	    {
		if (nextKeyResultSet != null)
		    nextKeyResultSet.close();
	    }
	    catch (SQLException e)
	    {
	    }
	    try
	    {
		if (nextKeyStmt != null)
		    nextKeyStmt.close();
	    }
	    catch (SQLException e)
	    {
	    }
	}        
    }
}
