/*
 * Gives each thread its own JDBC connection, with autocommit off, to a database set by the driver,
 * url and optional logfile properties. getConnectionToSource looks up the calling thread in
 * connectionCache and calls createConnection on a miss; closeConnection closes and drops that
 * thread's entry. createConnection tries up to MAX_TRIES times, treats SQL states in
 * ignorableExceptionSQLStates as success, and logs warnings and driver details to the append-mode
 * log when one opened. Static helpers log warning and exception chains, print result sets and run
 * a test query, and main is a console query loop.
 */
package edu.stanford.registry3.dbpool;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class DatabaseSource extends RegistryObjectSource
{

    /**
     * JDBC driver class loaded in the constructor; it and url are both required.
     */
    private String driverClassName;

    /**
     * Connection URL handed to DriverManager on every attempt.
     */
    private String url;

    /**
     * Path of the append-mode log; reset to null if the file cannot be opened.
     */
    private String logFile;

    /** The SQL logging stream */
    private Writer infoLog;

    /**
     * Attempts per createConnection call, and also the size of its array of failed connections.
     */
    private static final int MAX_TRIES = 3;

    /**
     * The constructor removes the driver, url and logfile keys from the connection properties;
     * UPDATE_ACCOUNT stays in them and so reaches the driver.
     */
    public static final String DRIVER_PROPERTY = "driver";

    public static final String URL_PROPERTY = "url";

    public static final String LOGFILE_PROPERTY = "logfile";

    /**
     * Because it is kept, the same value is the driver's login name and getAccount's result.
     */
    public static final String UPDATE_ACCOUNT = "user";

    /**
     * SQL states that createConnection counts as a successful connect; isIgnorable matches them
     * exactly and case-sensitively.
     */
    private static String[] ignorableExceptionSQLStates = { "JZ0SJ" };

    /** Map to hold each connection and the thread it's assigned to -- there's one connection per thread */
    protected Map<Thread,Connection> connectionCache = Collections.synchronizedMap( new ConnectionCache() );

    public DatabaseSource(Properties inProps) throws Exception
    {
	super(REGISTRY, inProps);
	// Removing these keys leaves only login settings such as user and password in
	// connectionProperties, which createConnection passes whole to DriverManager.
	driverClassName = (String)connectionProperties.remove(DRIVER_PROPERTY);
	url = (String)connectionProperties.remove(URL_PROPERTY);
	logFile = (String)connectionProperties.remove(LOGFILE_PROPERTY);
	if (driverClassName != null && url != null)
	{
	    // make sure the driver is loaded
	    Class.forName(driverClassName);
	    
	    if (logFile != null)
	    {	
		try
		{
		    // Opened in append mode, so each run adds to an existing log rather than replacing it.
		    infoLog = new FileWriter(logFile, true);
		}
		catch (IOException ioe)
		{
		    ioe.printStackTrace();
		    // With infoLog left null, later logging falls back to standard error.
		    logFile = null;
		}
	    }	       
	}
	else
	{
	    // Thrown before any driver is loaded when either key is absent.
	    throw new java.lang.IllegalArgumentException("missing driver or url properties");
	}
    }

    public String getAccount()
    {
	String retValue = (String)connectionProperties.get(
	    UPDATE_ACCOUNT);
	// An absent user property yields an empty string, never null.
	if (retValue == null)
	{
	    retValue = "";
	}
	return retValue;
    }

    public String toString()
    {
        return super.toString() + ": " + connectionCache.toString();
    }

    public void closeConnection()
    {
        System.out.println( "DatabaseSource.closeConnection() called..." ); 
        // Only the calling thread's connection is touched; other threads keep theirs.
        Connection conn = connectionCache.get( Thread.currentThread() );
        if ( conn != null )
        {
            try
            {
                System.out.println("Closing connection " + conn );
                conn.close();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        // Runs even when conn was null or close failed; ConnectionCache.remove tries a second
        // close, which JDBC treats as a no-op on a closed connection.
        connectionCache.remove( Thread.currentThread() );
    }


    protected static boolean connectionOK(Connection conn, String sqlForTest)
    {
	/* attempt to use connection */
	ResultSet rs = null;
	Statement stmt = null;
	try
	{
	    stmt = conn.createStatement();
	    // Success means only that the query ran without a SQLException; the returned rows are
	    // never read.
	    rs = stmt.executeQuery(sqlForTest);
	    return true;
	}
	catch (SQLException sqe)
	{
	    return false;
	}
	finally
	{
	    DBUtils.closeDatabaseResources(rs, stmt, null);
	}
    }

    /**
     *  Creates a connection with autocommit off, trying up to three times.
     */
    protected Connection createConnection() throws SQLException
    {
        // Example: if attempt one opens a connection but setAutoCommit throws a non-ignorable
        // exception, that connection goes to heldConnections[0] and is closed in the finally, and
        // a success on attempt two breaks out with tryCounter at 2.
        int tryCounter = 0;
        boolean goodConnection = false;
        Connection conn = null;
        Connection [] heldConnections = new Connection [MAX_TRIES]; // up to three tries

        try
        {
            while (tryCounter < MAX_TRIES)
            {
                tryCounter++;
                try
                {
                    conn = DriverManager.getConnection(url, connectionProperties);
                    // hard code to autocommit false
                    conn.setAutoCommit(false);
                    goodConnection = true;
                    break;
                }
                catch (SQLException sqe)
                {
                    // An ignorable state counts as success and stops retrying at once; any other
                    // is logged and the loop retries immediately, with no delay.
                    boolean reallyOK = isIgnorable(sqe);
                    if (! reallyOK)
                    {
                        if (infoLog == null)
                        {
                            sqe.printStackTrace();
                        }
                        else
                        {
                            this.logSQLExceptions(infoLog, sqe);
                        }
                        // Stores conn as it stands after the failure, so a connection opened
                        // before setAutoCommit failed is closed in the finally.
                        heldConnections[tryCounter - 1] = conn;
                    }
                    else
                    {
                        goodConnection = true;
                        break;  // exit should be immediate
                    }
                }
            }
        }
        finally
        {
            // Runs whether or not the loop succeeded, so connections from failed attempts are
            // closed before returning or throwing.
            closeConnections(heldConnections);
        }

        // log the connection's warnings and driver info; on any failure
        // the exception is logged and the connection closed
        try
        {
            // Thrown to reach the catch below, which logs it, closes conn and throws it on, so no
            // null or closed connection is returned.
            if (! goodConnection)
            {
                throw new SQLException("Unable to acquire connection");
            }
            // The following can entail additional IO
            try
            {
                if (infoLog != null)
                {
                    // A SQLException from the metadata read in logDriverInfo skips the IOException
                    // handler and reaches the outer catch, which closes conn and rethrows.
                    this.logSQLWarnings(infoLog, conn.getWarnings());
                    this.logDriverInfo(infoLog, conn);
                }
            }
            catch (IOException ioe)
            {
                // An IOException while logging is only printed; the connection is still returned.
                ioe.printStackTrace();
            }
        }
        catch (Exception e)
        {
            if (infoLog != null)
            {
                e.printStackTrace(new PrintWriter(infoLog));
            }
            else
            {
                e.printStackTrace();
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception weTried)
                {
                    // ignore
                }
            }
            // Non-SQL failures such as runtime exceptions are wrapped, so callers only ever see
            // SQLException.
            throw (e instanceof SQLException) ? (SQLException)e : new SQLException(e);
        }
                
        return conn;
    }

    public Connection getConnectionToSource() throws SQLException, RegistryDBPoolException
    {
        // Keyed by the calling thread, so this get and the put below never compete with another
        // thread for the same entry; the synchronized map guards the map's own structure.
        Connection conn = connectionCache.get( Thread.currentThread() );
        if ( conn == null )
        {
            // If creation throws, nothing is cached and the next call tries again.
            conn = createConnection();
            connectionCache.put(Thread.currentThread(), conn );
            System.out.println("returning new connection " + conn );
        }
        else
        {
            System.out.println("returning previously saved connection " +  conn );
        }

        return conn;
    }

    private void closeConnections(Connection [] testedConnections)
    {
        // A null array means nothing to close.
        if (testedConnections == null)
        {
            return;
        }
        Connection holdConn = null;
        for (int i = 0 ; i < testedConnections.length; i++)
        {
            if (testedConnections[i] != null)
            {
                holdConn = testedConnections[i];
                try
                {
                    holdConn.close();
                }
                catch (SQLException weTried)
                {
                    // logSQLExceptions writes to standard error when infoLog is null.
                    logSQLExceptions(infoLog, weTried);
                }
                catch (Exception somethingElse)
                {
                    if (infoLog != null)
                    {
                        somethingElse.printStackTrace(new PrintWriter(infoLog));
                    }
                    else
                    {
                        somethingElse.printStackTrace();
                    }
                }
                
            }
        }
    }


    public static boolean logSQLWarnings(Writer f, SQLWarning warn) throws IOException
    {
        // With no writer nothing is logged and false is returned, unlike logSQLExceptions, which
        // falls back to standard error.
        if (f == null)
        {
            return false;
        }
        boolean rc = false;
        PrintWriter p = new PrintWriter(f);
        String warnString = "";

        // Example: a chain of two warnings prints two three-line blocks of state, message and
        // vendor code, and returns true.
        while(warn != null)
        {
            rc = true;
            warnString = "SQLState: " + warn.getSQLState()
                + System.getProperty("line.separator")
                + "Message:  " +  warn.getMessage()
                + System.getProperty("line.separator")
                + "Vendor:   " + warn.getErrorCode();
            p.println(warnString);
            warn = warn.getNextWarning();
        }
        // Flushed but not closed, since infoLog keeps being used for later logging.
        p.flush();
        return rc;
    }
    
    /**
     * Writes every exception in the getNextException chain with its stack trace. Each one is
     * stamped with the same time, taken once on entry. Flushes but does not close the writer; a
     * null writer means standard error.
     */
    public static boolean logSQLExceptions(Writer f, SQLException ex)
    {
        // True only when ex was non-null on entry.
        boolean rc = false;
        PrintWriter p = (f == null) ? new PrintWriter(System.err) : new PrintWriter(f);
        Date currentTime = new Date();

        while(ex != null)
        {
            rc = true;
            String msgs = currentTime + ": SQLState: " + ex.getSQLState()
                + System.getProperty("line.separator")
                + "Message:  " + ex.getMessage()
                + System.getProperty("line.separator")
                + "Vendor:   " + ex.getErrorCode();
            p.println(msgs);
            ex.printStackTrace(p);
            ex = ex.getNextException();
        }
        p.flush();
        return rc;
    }

    public static void displayResultSet(ResultSet rs) throws SQLException 
    {
        // Prints labels, a dashed line, then rows, all comma-separated and using 1-based JDBC
        // column indexes; a SQL NULL prints as null. The result set is read to its end but not
        // closed.
        ResultSetMetaData rsmd = rs.getMetaData();
        int numCols = rsmd.getColumnCount();
        int i =0;
        for (i=1; i<=numCols; i++) 
        {
            if (i > 1) System.out.print(",");
            System.out.print(rsmd.getColumnLabel(i));
        }
        System.out.println("\n-------------------------------------");
        while (rs.next()) {
            for (i=1; i<=numCols; i++) {
                if (i > 1) System.out.print(",");
                System.out.print(rs.getString(i));
            }
            System.out.println("");
        }
    }


    public static boolean isIgnorable(SQLException e)
    {
        boolean ignorable = false;

        // A null exception, or one with no SQL state, is never ignorable.
        if (e == null)
        {
            return ignorable;
        }

        String SQLState = e.getSQLState();
        if (SQLState == null)
        {
            return ignorable;
        }

        for (int i = 0; i < ignorableExceptionSQLStates.length; i++ )
        {
            if (e.getSQLState().equals(ignorableExceptionSQLStates[i]))
            {
                ignorable = true;
                break;
            }
        }
        
        return ignorable;
    }

    public static void logDriverInfo(Writer f, Connection con) throws SQLException
    {
        // f must be non-null, since PrintWriter rejects a null writer; createConnection calls this
        // only when infoLog is set. Nothing is flushed here, so the text reaches the file on the
        // writer's next flush.
        PrintWriter p = new PrintWriter(f);
        DatabaseMetaData dma = con.getMetaData ();
        // The line separator comes before ", user", so the user name starts its own line.
        String info = "Database " + dma.getDatabaseProductVersion()
            + System.getProperty("line.separator")
            + "Driver   " + dma.getDriverVersion()
            + System.getProperty("line.separator")
            + "URL      " + dma.getURL()
            + System.getProperty("line.separator")
            +", user '" + dma.getUserName()
            +"'";
        p.println(info);
    }

    public Writer getInfoLogWriter()
    {
        // Null when no log file was opened.
        return infoLog;
    }

    /**
     * Interactive harness: connects with the driver, url, user and password system properties
     * (defaulting to these sample values), then runs each typed query until
     * "quit" in any case. A failing query is reported and the loop continues.
     */
    public static void main(String [] args)
    {
        // Driver, url, user and password can be overridden through system properties; the log file
        // is always dslog, relative to the working directory.
        Properties cp = new Properties();
        cp.put(DRIVER_PROPERTY, System.getProperty(DRIVER_PROPERTY, "oracle.jdbc.driver.OracleDriver"));
        cp.put(LOGFILE_PROPERTY, "dslog");
        cp.put(URL_PROPERTY, System.getProperty(URL_PROPERTY, "jdbc:oracle:thin:@db.example:1532:RGDEV1"));
        cp.put(UPDATE_ACCOUNT, System.getProperty(UPDATE_ACCOUNT, "DB_USER"));
        // The password stays in the properties and is handed to the driver.
        cp.put("password", System.getProperty("password", "DB_PASSWORD"));
        DatabaseSource aSource = null;
        Connection conn = null;
        Statement stmt = null;

        try
        {
            aSource = new DatabaseSource(cp);
            conn = aSource.getConnectionToSource();
            stmt = conn.createStatement();
        }
        catch (SQLException sq)
        {
            logSQLExceptions(aSource.getInfoLogWriter(), sq);
            sq.printStackTrace();
            return;
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
            return;
        }
        // One Statement serves every query; under JDBC, executing it again closes the previous
        // result set.
        String sql = SimpleInput.readLine("Type a query or 'quit':");
        while (! sql.equalsIgnoreCase("quit"))
        {
            try
            {
                ResultSet rs = stmt.executeQuery(sql);
                System.out.println("There is a result set");
                displayResultSet(rs);
                System.out.println("Finished displaying result set");
            }
            catch (SQLException sqle)
            {
                System.out.println("There was an exception");
                sqle.printStackTrace();
                logSQLExceptions(aSource.getInfoLogWriter(), sqle);
            }
            sql = SimpleInput.readLine("Type a query or 'quit':");

        }
    }

}
