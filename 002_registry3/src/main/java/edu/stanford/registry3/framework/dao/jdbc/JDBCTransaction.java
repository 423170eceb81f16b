/*
 * Wraps one JDBC Connection as a DAOTransaction and checks that callers close everything they open
 * on it. The connection is handed out through a dynamic proxy. Each statement it creates is also
 * proxied and recorded, with its SQL text, in a shared ResourceTracker, and each ResultSet from
 * executeQuery or getResultSet is proxied and recorded the same way. Closing an object through its
 * proxy removes its entry. commit and rollback end the transaction and close the connection, then
 * throw an IllegalStateException that lists the SQL of anything still recorded.
 */
package edu.stanford.registry3.framework.dao.jdbc;

import edu.stanford.registry3.framework.dao.DAORuntimeException;
import edu.stanford.registry3.framework.dao.DAOTransaction;
import edu.stanford.registry3.framework.dao.DAOTransactionException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides an access controller for a <code>Connection</code> in 
 * order to control the life of it's internal <code>Connection</code> 
 * instance.
 * 
 */
public class JDBCTransaction implements DAOTransaction {
	
	static final String RESOURCE_VIOLATION_ON_COMMIT = "An attempt was made to commit a Connection without first closing an open Statement or ResultSet.";
	static final String RESOURCE_VIOLATION_ON_ROLLBACK = "An attempt was made to rollback a Connection without first closing an open Statement or ResultSet.";
	
	/**
	 * The internal <code>Connection</code> used by this 
	 * <code>TransactionController</code>
	 */
	private Connection connection;

	/**
	 * Shared by the connection, statement and result set proxies. Entries are keyed by the real
	 * driver objects, not by the proxies.
	 */
	private ResourceTracker tracker;
	/**
	 * Constructs a <code>TransactionController</code> configured
	 * with the given <code>Connection</code>. The configured 
	 * <code>Connection</code>'s auto commit feature will be set
	 * to <code>false</code> upon construction.
	 * 
	 * @param conn the <code>Connection</code> to wrap
	 * @throws DAORuntimeException if unable to create the wrapping 
	 * <code>Connection</code>
	 */
	public JDBCTransaction(Connection conn) {
		try { 
			tracker = new ResourceTracker();
			connection = ConnectionProxy.newProxy(tracker, conn);
			// This call goes through the proxy, which passes it straight to the real connection
			// because it creates no statement.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
      throw new DAORuntimeException("Error creating JDBCTransactionController.  Cause:  " + e, e);
		}
	}

	/*
	 * Commits and closes the connection, then checks whether any
	 * Statements or ResultSets were left open.
	 */
	public void commit() throws DAOTransactionException {
		try {
			try {
				// The close in the finally block releases the connection even when commit fails. A
				// commit failure then skips the resource check and surfaces as a
				// DAOTransactionException. The object cannot be reused afterwards because its
				// connection is closed.
				connection.commit();
			} finally {
				connection.close();
			}
			// The IllegalStateException thrown here is unchecked and is not caught below, so it
			// reaches the caller unchanged, after the work has already been committed.
			tracker.ensureNoOpenResources(RESOURCE_VIOLATION_ON_COMMIT);
		} catch (SQLException e) {
			throw new DAOTransactionException(e.toString(), e); 
		}
	}

	/*
	 * Rolls back and closes the connection, then checks whether any
	 * Statements or ResultSets were left open.
	 */
	public void rollback() throws DAOTransactionException {
		try {
			try {
				connection.rollback();
			} finally {
				connection.close();
			}
			// Same check as in commit, but the message names rollback.
			tracker.ensureNoOpenResources(RESOURCE_VIOLATION_ON_ROLLBACK);
		} catch (SQLException e) {
			throw new DAOTransactionException(e.toString(), e); 
		}
	}

	/*
	 * Returns a proxy that tracks all the Statements and ResultSets opened on the 
	 * connection.  
	 */
	public Object getImplementation() {
		return connection;
	}
	
	/**
	 * Strips nested InvocationTargetException and UndeclaredThrowableException layers so callers
	 * see the driver's own exception. For example, a SQLException raised inside method.invoke
	 * arrives wrapped in an InvocationTargetException and comes back as the SQLException itself.
	 * The cause is returned, not thrown.
	 */
	private static Throwable unwrapException(Throwable t) throws Throwable {
	  Throwable cause = t;
	  while (true) {
      if (cause instanceof InvocationTargetException) {
        cause = ((InvocationTargetException) cause).getTargetException();
      } else if (cause instanceof UndeclaredThrowableException ) {
        cause = ((UndeclaredThrowableException) cause).getUndeclaredThrowable();
      } else {
        return cause;
      }
    }
	}
	
	private static class ConnectionProxy implements InvocationHandler {

	  private Connection connection;
    private ResourceTracker tracker;

    private ConnectionProxy(ResourceTracker tracker, Connection connection) {
      this.tracker = tracker;
      this.connection = connection;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
        // The real call runs first, so a statement is tracked only after the driver has created
        // it.
        Object result = method.invoke(connection, args);
        if ("createStatement".equals(method.getName()) ||
            "prepareStatement".equals(method.getName()) ||
            "prepareCall".equals(method.getName()) ) {
          // createStatement takes no SQL, so its entries carry this placeholder in the report.
          String param = "unkown";
          if (args != null && args.length > 0 && args[0] instanceof String) {
            param = (String) args[0];
          }
          // Results of prepareStatement and prepareCall are wrapped too. The proxy implements
          // CallableStatement, so callers can cast it to PreparedStatement or CallableStatement.
          result = StatementProxy.newProxy(tracker, (Statement)result, param);
        }
        return result;
      } catch (Throwable t) {
        throw unwrapException(t);
      }
    }

    /**
     * The proxy implements only Connection, so casts to driver-specific connection classes fail.
     */
    public static Connection newProxy(ResourceTracker tracker, Connection connection) {
      return (Connection) Proxy.newProxyInstance(
          connection.getClass().getClassLoader(),
          new Class[] {Connection.class},
          new ConnectionProxy(tracker, connection));
    }
  }
	
	 private static class StatementProxy implements InvocationHandler {
     private Statement statement;
     private ResourceTracker tracker;
     private String sql;

     private StatementProxy(ResourceTracker tracker, Statement statement, String sql) {
       this.tracker = tracker;
       // Registered as soon as the proxy is built, which is as soon as the connection hands the
       // statement out.
       this.tracker.register(statement, sql);
       this.statement = statement;
       this.sql = sql;
     }

     public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
       try {
         Object result = method.invoke(statement, args);
         // Only these two calls yield tracked result sets, and a null one stays null. Other
         // methods returning a ResultSet pass through unwrapped.
         if (result != null && ("executeQuery".equals(method.getName()) ||
             "getResultSet".equals(method.getName()))) {
           result = ResultSetProxy.newProxy(tracker, (ResultSet)result, sql);
         }
         // The entry is removed only after the real close returns. If close throws, the statement
         // stays recorded and the later check reports it.
         if ("close".equals(method.getName())) {
           tracker.unregister(statement);
         }
         return result;
       } catch (Throwable t) {
         throw unwrapException(t);
       }
     }

     public static Statement newProxy(ResourceTracker tracker, Statement statement, String sql) {
       // Every statement proxy exposes CallableStatement whatever the real object is, so callers
       // should use only the interface that the originating call returns.
       return (Statement) Proxy.newProxyInstance(
           statement.getClass().getClassLoader(),
           new Class[] {CallableStatement.class},
           new StatementProxy(tracker, statement, sql));
     }
   }
	 private static class ResultSetProxy implements InvocationHandler {
	    private ResultSet resultSet;
	    private ResourceTracker tracker;

	    private ResultSetProxy(ResourceTracker tracker, ResultSet resultSet, String sql) {
	      this.tracker = tracker;
	      this.tracker.register(resultSet, sql);
	      this.resultSet = resultSet;
	    }

	    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
	      try {
          // Unlike statements, the entry is removed before the real close runs, so a failing close
          // still clears it. Closing only the owning Statement leaves its ResultSet recorded, so
          // each ResultSet must be closed through its own proxy.
          if ("close".equals(method.getName())) {
            tracker.unregister(resultSet);
          }
	       return method.invoke(resultSet, args);
       } catch (Throwable t) {
         throw unwrapException(t);
       }
	    }

	    public static ResultSet newProxy(ResourceTracker tracker, ResultSet resultSet, String sql) {
	      return (ResultSet) Proxy.newProxyInstance(
	          resultSet.getClass().getClassLoader(),
	          new Class[] {ResultSet.class},
	          new ResultSetProxy(tracker, resultSet, sql));	    
	    }
	  }
	
	private static class ResourceTracker {
    /**
     * Both maps go from a real driver object to the SQL that opened it.
     */
    private Map openResultSets = new HashMap();
    private Map openStatements = new HashMap();

    public boolean hasOpenResultSets() {
      return openResultSets.size() > 0;
    }

    public boolean hasOpenStatements(){
      return openStatements.size() > 0;
    }

    public void register(Statement statement, String sqlStatement){
      openStatements.put(statement, sqlStatement);
    }

    public void register(ResultSet resultSet, Object sqlQuery){
      openResultSets.put(resultSet, sqlQuery);
    }

    public void unregister(Statement statement){
      openStatements.remove(statement);
    }
    public void unregister(ResultSet resultSet){
      openResultSets.remove(resultSet);
    }

    /**
     * If there are any open (never closed) ResultSets or Statements on the 
     * ResourceTracker, this method will throw an <code>IllegalStateException</code>
     * containing the given exceptionMessage, <b>plus</b> the sql that was responsible
     * for opening the bad ResultSet.
     */
    public void ensureNoOpenResources(String exceptionMessage) throws IllegalStateException {
      if (hasOpenResultSets() || hasOpenStatements()) {
        String report = getOpenResourceReport();
        // The report is built before reset so it still names the offenders, and reset leaves the
        // tracker empty after the failure.
        reset();
        throw new IllegalStateException("\n" + exceptionMessage + "\n" + report);
      }
    }

    public String getOpenResourceReport() {
      StringBuffer buffer = new StringBuffer();
      for (Iterator keySet = openStatements.keySet().iterator(); keySet.hasNext();) {
        // CR and LF in the SQL become spaces so each offender stays on one line; for example,
        // "select *\nfrom t" is listed as "select * from t". Statements are listed before
        // ResultSets.
        buffer.append("-- Offending Statement:  " +  ((String)openStatements.get(keySet.next())).replace('\r',' ').replace('\n',' ') + " \r\n");
      }    	
      for (Iterator keySet = openResultSets.keySet().iterator(); keySet.hasNext();) {
        buffer.append("-- Offending ResultSet:  " +  ((String)openResultSets.get(keySet.next())).replace('\r',' ').replace('\n',' ') + " \r\n");
      } 
      return buffer.toString();
    }

    public void reset() {
      openResultSets.clear();
      openStatements.clear();
    }
  }


}
