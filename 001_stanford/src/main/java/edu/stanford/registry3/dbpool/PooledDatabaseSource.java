package edu.stanford.registry3.dbpool;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps a pool of idle PooledRegistryConnection objects. A connection is taken out of the set
 * while in use and put back through returnToPool, so the set never holds one that is handed out.
 */
public class PooledDatabaseSource extends RegistryObjectSource {

	private String driverClassName;

	private String url;

	private String logFile;

	private Writer infoLog;

	/**
	 * Limits the attempts in createConnection and sets the size of its array of failed
	 * connections.
	 */
	private static final int MAX_TRIES = 3;

	public static final String DRIVER_PROPERTY = "driver";

	public static final String URL_PROPERTY = "url";

	public static final String LOGFILE_PROPERTY = "logfile";

	public static final String UPDATE_ACCOUNT = "user";
	
	public static final String STATEMENT_LIMIT = "stmtlimit";

	private static final int CONNECTION_OVERFLOW = 4;

	private int connectionMin = 2;

	/**
	 * The idle cap is always four above the minimum; with the default minimum of 2, at most 6 idle
	 * connections are kept.
	 */
	private int connectionMax = connectionMin + CONNECTION_OVERFLOW;

	public static final int DEFAULT_STATEMENT_LIMIT = 30;

	private int statementLimit = DEFAULT_STATEMENT_LIMIT;

	private int _retryInterval = 100;

	private int _retryLimit = 10;

  private Set<PooledRegistryConnection> connectionPool;

  private Properties statementKey;

  private KeyGenerator keyGenerator = new OracleKeyGenerator();

  // SQL used to verify that a connection is usable.
  private String sqlForConnectionTesting = "select count(*) from dual";


	/**
	 * Constructor that takes the pool parameters, the db properties and
	 * the prepared statement key.
	 *
	 * @param inProps Properties has the db properties needed to initialize
   * @param preparedStatementKey Properties that have the sql statements for jdbc
   * @param sqlToTestConnection SQL string passed to test connections for sanity, or null for
   * the default one.
	 *
	 * @exception SQLException if db connections can't be made
	 */
	public PooledDatabaseSource(int connMin, int retryInterval,
                              int retryLimit, Properties inProps,
                              Properties preparedStatementKey,
                              String sqlToTestConnection)
        throws SQLException {

		super(RegistryObjectSource.REGISTRY, inProps);

    preConnectionSetup(connMin, retryInterval, retryLimit,
                       preparedStatementKey);
    
		// The given test query is used; without one, it depends only on the user and driver
		// properties. preConnectionSetup has already rejected a null driver, so the driver
		// comparison below cannot see null.
		if (sqlToTestConnection != null) {
			sqlForConnectionTesting = sqlToTestConnection;
		} else if (inProps.getProperty(UPDATE_ACCOUNT) != null) {
			if (inProps.getProperty(UPDATE_ACCOUNT).equals("user")) {
				sqlForConnectionTesting = "select 1";
			} else {
				sqlForConnectionTesting = "select count(*) from dual";
			}
		} else
			if (inProps.getProperty(DRIVER_PROPERTY).equals("edu.stanford.registry3.proxydriver.ProxyHsqldbDriver")) {
				sqlForConnectionTesting = "select 1";
			} else {
				sqlForConnectionTesting = "select count(*) from dual";
			}
			
		// The minimum number of connections is opened here, after setup has fixed the url, the
		// limits and the test query.
		connectionPool = new HashSet<PooledRegistryConnection>();
		for (int i = 0; i < connectionMin; i++) {
			createConnectionForPool(preparedStatementKey, statementLimit);
		}
	}

  /**
   * Constructor that uses the default connection testing string.
   */
  public PooledDatabaseSource(int connMin, int retryInterval,
			      int retryLimit, Properties inProps,
			      Properties preparedStatementKey)
    throws SQLException {
    this(connMin, retryInterval, retryLimit, inProps, preparedStatementKey,
	 null);

  }

  /**
   * Constructor that uses the default parameters which should work in most cases.
   */
  public PooledDatabaseSource(Properties databaseProperties,
			      Properties preparedStatementKey)
    throws SQLException {
    // Defaults are a minimum of 2 connections, a 10 ms retry interval and 10 retries.
    this(2, 10, 10, databaseProperties, preparedStatementKey);
  }

  // utility method that gets the Properties assigned to data members.
  private void preConnectionSetup(int connMin, int retryInterval,
				  int retryLimit,
				  Properties preparedStatementKey) {

    // These read the copy made by the superclass constructor, not the caller's Properties.
    driverClassName = (String)connectionProperties.get(DRIVER_PROPERTY);
    url = (String)connectionProperties.get(URL_PROPERTY);
    logFile = (String)connectionProperties.get(LOGFILE_PROPERTY);

    // A missing or non-numeric stmtlimit falls back to 30, because parseInt throws on null too.
    try {
      statementLimit = Integer.parseInt((String)connectionProperties.get(STATEMENT_LIMIT));
    } catch (Exception e) {
      statementLimit = DEFAULT_STATEMENT_LIMIT;
    }

    if (driverClassName == null || url == null) {
      throw new IllegalArgumentException("missing driver or url properties");
    }

    // If the driver cannot be loaded, setup stops here. The log file, minimum, retry settings and
    // statementKey then keep their field values: 2, 100 ms, 10 retries and null.
    try {
      Class.forName(driverClassName);
    } catch (ClassNotFoundException cnfe) {
      System.err.println("Cannot load the DB driver : " + driverClassName);
      return;
    }

    // The log is opened for append. A blank name or a failed open leaves infoLog null, and errors
    // then go to standard error.
    if (logFile != null && logFile.trim().length() != 0) {
      try {
        infoLog = new FileWriter(logFile, true);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        logFile = null;
      }
    }

    // connectionMax is recomputed so the cap follows the new minimum.
    connectionMin = connMin;
    connectionMax = connectionMin + CONNECTION_OVERFLOW;
    _retryInterval = retryInterval;
    _retryLimit = retryLimit;
    statementKey = preparedStatementKey;
  }

	/**
	 *  allows retryInterval and retryLimit to be set
	 */
	public static PooledDatabaseSource getPooledDatabaseSource(
                                int connMin, int retryInterval,
                                int retryLimit,
				Properties inProps, Properties preparedStatementKey,
                                String packageName,
                                String sqlToTestConnection)
      throws SQLException {

		Properties newProps = stripPackageName(inProps, packageName);
		return new PooledDatabaseSource(connMin, retryInterval, retryLimit,
      newProps, preparedStatementKey, sqlToTestConnection);
	}

  /**
   * Calls getPooledDatabaseSource with the default connection testing sql.
   */
	public static PooledDatabaseSource getPooledDatabaseSource(
                                Properties props, Properties preparedStatementKey,
                                String packageName)
      throws SQLException {

		// override the default values of retryInterval and retryLimit
    return getPooledDatabaseSource(2, 10, 10, props, preparedStatementKey, packageName,
      null);
	}

	/**
	 * Constructor that takes the db properties, the statement key and
	 * the connection testing sql.
	 *
	 * @param dbProps Properties
   * @param statementKey Properties
	 *
	 * @exception SQLException if db connections can't be made
	 */
	public PooledDatabaseSource(Properties dbProps, Properties statementKey,
                              String sqlToTestConnection)
			throws SQLException {
		super(RegistryObjectSource.REGISTRY, dbProps);

    // use the default int parameters
    preConnectionSetup(2, 100, 10, statementKey);
    
		sqlForConnectionTesting = sqlToTestConnection;

		connectionPool = new HashSet<PooledRegistryConnection>();

		for (int i = 0; i < connectionMin; i++) {
			createConnectionForPool(statementKey, statementLimit);
		}
	}

	/**
	 * Builds a PooledDatabaseSource that looks for properties all beginning
	 * with a given package name. The package name is removed from the
	 * Properties objects and the remaining property strings used
	 * to build the Properties.
	 *
	 * @param inProps Properties
	 *
	 * @return PooledDatabaseSource
   * @param packageName String
	 *
	 * @exception SQLException if db connections can't be made
	 */
	public static PooledDatabaseSource getPooledDatabaseSource(
                                 Properties inProps, Properties preparedStatementKey,
                                 String packageName, String sqlToTestConnection)
      throws SQLException {

		Properties newProps = stripPackageName(inProps, packageName);
		return new PooledDatabaseSource(newProps, preparedStatementKey,
      sqlToTestConnection);
	}

	/**
	 * Utility method that loops through the property keys looking for those
	 * that begin with the package name, and returns them with the package
	 * name and its separator removed.
	 *
	 * @param oldProps Properties
   * @param packageName String
	 *
	 * @return Properties
	 */
	protected static Properties stripPackageName(Properties oldProps,
                                               String packageName) {
		// A key must start with packageName followed by one separator character, which is dropped.
		// With package "a.b", the key "a.b.url" becomes "url". Other keys are left out. A key
		// equal to packageName itself makes substring throw.
		int pkgNameLen = packageName.length();
		Properties newProps = new Properties();
		Set propertyKeys = oldProps.keySet();
		Iterator keyIter = propertyKeys.iterator();
		while (keyIter.hasNext()) {
			String key = (String)keyIter.next();
			if (key.startsWith(packageName)) {
				String newKey = key.substring(pkgNameLen+1);
				String value = oldProps.getProperty(key);
				newProps.put(newKey, value);
			}
		}
		return newProps;
	}

	/**
	 * Returns a String indicating who is logged into  or logging into the
   * database.
	 *
	 * @return String
	 */
	public String getAccount() {

		// Returns an empty string instead of null when no user property is set.
		String retValue = (String)connectionProperties.get(UPDATE_ACCOUNT);
		if (retValue == null) {
			retValue = "";
		}
		return retValue;
	}

	/**
	 * Creates a connection for the connection pool, and adds the
	 * PooledRegistryConnection to the pool.
	 *
   * @param preparedStatementKey Properties
   * @param statementLimit int
	 *
	 * @exception SQLException database errors
	 */
	private void createConnectionForPool(Properties preparedStatementKey,
                                       int statementLimit) throws SQLException {

		Connection conn = createConnection();

		PooledRegistryConnection prc = new PooledRegistryConnection(conn,
                                               this,
                                               preparedStatementKey,
                                               statementLimit);

		connectionPool.add(prc);
	}

	/**
	 * Returns a connection & always does connection retries.
	 *
	 * @return Connection
	 *
	 * @exception SQLException database errors
	 */
	protected Connection createConnection() throws SQLException {

		// Each connection whose test fails is kept in heldConnections at the index of its attempt
		// and closed in the outer finally. A connection that passes is never stored there, so it
		// stays open.
		Connection conn = null;
		Connection [] heldConnections = new Connection [MAX_TRIES];
		int tryCounter = 0;
    /* no explicit heldConnection close here.  Remember, we're trying to
    connect to a db which may have shut down.  If so, the operations below
    will throw a SQLException. If the close statements rule, we won't return
    the Connection that is good.  That's why the Connection close methods are
    done later. */

		boolean goodConnection = false;
		// keep trying up to MAX_TRIES times
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// A failed attempt continues with the next one. Success, or an exception that
			// isIgnorable accepts, ends the loop.
			while (tryCounter < MAX_TRIES) {
				tryCounter++;

				try {
					conn = DriverManager.getConnection(url, connectionProperties);
					conn.setAutoCommit(false);
					stmt = conn.createStatement();
					rs = stmt.executeQuery(sqlForConnectionTesting);
					// the executeQuery should ALWAYS succeed.  If it
					// doesn't throw an exception, this is a good
					// connection.
					goodConnection = true;
				} catch (SQLException sqe) {
					// An exception that isIgnorable accepts counts as a good connection.
					boolean reallyOK = DatabaseSource.isIgnorable(sqe);
					if (!reallyOK) {
						if (infoLog == null) {
							sqe.printStackTrace();
						} else {
							DatabaseSource.logSQLExceptions(infoLog, sqe);
						}
						heldConnections[tryCounter-1] = conn;
						continue;
					} else {
						goodConnection = true;
						break;
					}
				} finally {
		      // The result set and statement are closed after every attempt; the connection itself
		      // stays open.
		      DBUtils.closeResultSet(rs);
		      DBUtils.closeStatement(stmt);
				}
        // fall here on first success, or exit on spurious exceptions.
        break;
      }
    } finally {
      closeConnections(heldConnections);
    }
    // The SQLException raised here is caught by the handler below, which logs it, closes conn and
    // throws it on.
    try {
			if (!goodConnection) {
				throw new SQLException ("Unable to acquire connection");
			} else {
        try {
          if (infoLog != null) {
            DatabaseSource.logSQLWarnings(infoLog, conn.getWarnings());
          }
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    } catch (Exception e) {
      if (infoLog != null) {
        e.printStackTrace(new PrintWriter(infoLog));
      } else {
        e.printStackTrace();
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception weTried) {
        }
      }
      throw (e instanceof SQLException) ? (SQLException)e : new SQLException(e);
    }
		return conn;
	}

	/** Close the given Connections.
	 *  If any contain null data members, then leave them.
	 * This is where we try to clean up database connections.
	 *
	 *  @param testedConnections a collection of Connections
	 *
	 */
	private void closeConnections(Connection [] testedConnections) {

		// A null array is accepted, and null entries are skipped.
		if (testedConnections == null) {
			return;
		}
		Connection holdConn = null;

		for (int i = 0; i < testedConnections.length; i++) {
			if (testedConnections[i] != null) {
				holdConn = testedConnections[i];
				try {
					holdConn.close();
				} catch (SQLException weTried) {
					DatabaseSource.logSQLExceptions(infoLog, weTried);
				} catch (Exception somethingElse) {
					if (infoLog != null) {
						somethingElse.printStackTrace(new PrintWriter(infoLog));
					} else {
						somethingElse.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder connPool = new StringBuilder("");
		for (PooledRegistryConnection prc : connectionPool) {
			connPool = connPool.append(prc.toString() + " ");
		}
		return "connectionCache:" + super.toString() +
				System.getProperty("line.separator") + "connectionPool:"
				+ connPool.toString();
	}

  /**
   * Returns a connection taken out of the pool. If none is available it
   * retries, and after the retry limit it adds a new connection to the pool.
   *
   * @return PooledRegistryConnection
   *
   * @exception SQLException database errors
   */
  public PooledRegistryConnection getPooledRegistryConnectionToSource()
      throws SQLException, RegistryDBPoolException {
    // Takes an idle connection under the lock, then tests it outside the lock so a slow test query
    // does not block other callers. With defaults of 10 tries and 10 ms, it sleeps about 100 ms
    // before expanding the pool; with 100 ms, about 1 s.
    int tries = 0;
    PooledRegistryConnection conn = null;
    while (tries < _retryLimit) {
      tries++;

      // steal one from the pool if any are available.
      synchronized (this) {
        // Removing the connection from the set marks it as in use; returnToPool adds it back.
        if (!connectionPool.isEmpty()) {
          Iterator poolIt = connectionPool.iterator();
          conn = (PooledRegistryConnection)poolIt.next();
          poolIt.remove();
        }
      }

      // verify that it is good.  Open sets a flag so returnToPool works.
      if (conn != null) {
        conn.open();
        if (DatabaseSource.connectionOK(conn, sqlForConnectionTesting)) {
          return conn;
        }
        // remove from pool.
        conn.removeFromPool();
        conn = null;
      }

      // no connections available or creation of a good connection failed.
      // sleep and try again
      try {
        // The sleep runs after an empty pool or a failed test. An interrupt ends this sleep
        // early and is kept for the caller; the loop goes on.
        Thread.sleep(_retryInterval);
      } catch (InterruptedException ie) {
        System.out.println("interrupted exception!");
        ie.printStackTrace();
        Thread.currentThread().interrupt();
      }
    }

    // Adds one connection and then takes one. HashSet has no order, so the one taken need not be
    // the new one. Growth here does not check connectionMax.
    synchronized (this) {
      // couln't steal a connection from the pool.
      // add one to the pool and let 'em have it.
      createConnectionForPool(statementKey, statementLimit);
      System.out.println("PooledDatabaseSource.getPooledRegistryConnectionToSource: " +
        "Expanded connection pool");
      if (!connectionPool.isEmpty()) {
        Iterator poolIt = connectionPool.iterator();
        conn = (PooledRegistryConnection)poolIt.next();
        poolIt.remove();
      }
    }

    if (conn != null) {
      conn.open();
      if (DatabaseSource.connectionOK(conn, sqlForConnectionTesting)) {
        return conn;
      }
      conn.removeFromPool();
    }

    throw new ConnectionPoolDeadlockException
      ("Failed to get a connection in "
       + "PooledDatabaseSource:getConnectionToSource()");
  }

	/**
	 * Returns the PooledRegistryConnection to the pool.
	 *
	 * @param rlc PooledRegistryConnection
	 */
	synchronized void returnToPool(PooledRegistryConnection rlc) {
		// The cap applies only when a connection comes back. With a minimum of 2, a returned
		// connection is dropped once 6 are already idle.
		if (connectionPool.size() < connectionMax) {
			connectionPool.add(rlc);
		} else {
			// for a case in which the connection usage threw off the
			// connection accounting.
      rlc.removeFromPool();
		}
	}

	/**
	 * Always the OracleKeyGenerator set at construction; nothing shown replaces it.
	 */
	public KeyGenerator getKeyGenerator() {
		return keyGenerator;
	}

  /**
   * For testing.
   */
  public int getCurrentNumberOfConnectionsAvailable() {
    // Counts idle connections only; connections handed out are not in the set.
    return connectionPool.size();
  }
}
