/*
 * Base for JDBC DAOs that take their Connection from a shared DAOTransactionSource, so DAOs built
 * on the same source work inside one transaction. Subclasses run SQL through jdbcTemplate, which
 * wraps that connection, and use the static close helpers, which log close failures and do not
 * rethrow them. getIdentity and the date helpers support SQL Server inserts and columns that hold
 * only a day.
 */
package edu.stanford.registry3.framework.dao.jdbc;

import edu.stanford.registry3.framework.dao.DAOException;
import edu.stanford.registry3.framework.dao.DAOTransactionException;
import edu.stanford.registry3.framework.dao.DAOTransactionSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides simplified access to the target MS SQL Server for DAO subclasses.
 *
 */
public abstract class JDBCBaseDAO {
  private static final Log LOG = LogFactory.getLog(JDBCBaseDAO.class);
  /**
   * The Transaction to be shared amongst all <code>JDBCBaseDAO</code> 
   * implementations used within the context of a transaction.
   */
  private DAOTransactionSource txSource = null;


  /**
   * Constructs a <code>JDBCBaseDAO</code> instance configured with
   * the given <code>DAOTransactionSource</code>. 
   * @param txSource the transaction source for this <code>DAO</code>.
   */
  public JDBCBaseDAO(DAOTransactionSource txSource) {
    this.txSource = txSource;
  }
  
  /**
   * Returns the internal <code>Connection</code> used by this 
   * <code>DAO</code>.
   * @return the internal <code>Connection</code>.
   * @throws DAOTransactionException if a <code>DAOTransactionException</code> 
   * occurrs.
   */
  public Connection getConnection() throws DAOTransactionException {
    // The source's implementation must be a Connection, such as the proxy that JDBCTransaction
    // returns, or this cast fails.
    return (Connection) txSource.getImplementation();
  }

  public static void closeResources(Statement stmt) {
    try {
      if (stmt != null) {
        stmt.close();
      }
    } catch (SQLException e) {
      LOG.error("An error ocurred while attempting to close Statement (or PreparedStatement). Cause: " + e, e);
    }
  }
  public static void closeResources(Statement stmt, ResultSet rs) {
    try {
      // The ResultSet is closed before its Statement, and the finally block closes the Statement
      // even if closing the ResultSet fails.
      if (rs != null) {
        rs.close();
      }
    } catch (SQLException e) {
      LOG.error("An error ocurred while attempting to close ResultSet. Cause: " + e, e);
    } finally {
      closeResources(stmt);
    }
  }

  public void logAndRethrowAsDAOException(String message, SQLException e) throws DAOException {
    // The prefix is added when the SQLException message contains "deadlock victim". The vendor
    // error code is carried over, or 0 when no exception is given.
    if (e != null && e.getMessage() != null && e.getMessage().indexOf("deadlock victim")>-1) {
      message = "(possible deadlock) " + message;
    }
    throw new DAOException(message, e == null ? 0 : e.getErrorCode(), e);
  }
  
  protected long getIdentity(Connection connection) throws SQLException {
    Statement statement = null;
    ResultSet resultSet = null;
    long id;
    try {
      statement = connection.createStatement();
      // @@identity is read on this same connection, so the call must run on the connection that
      // just did the insert, before any other insert on it.
      resultSet = statement.executeQuery("select @@identity");
      if (resultSet.next()) {
        id = resultSet.getLong(1);
      } else {
        throw new SQLException("error querying the identity");
      }
    } finally {
      closeResources(statement, resultSet);
    }
    return id;
  }

  public static Timestamp getTodayTimestamp(){
    Date now = new Date();
    // getYear counts from 1900 and getMonth from zero, which matches GregorianCalendar's
    // zero-based months. The result is midnight at the start of the current day in the default
    // time zone.
    Date withoutTime = new  Date(new GregorianCalendar(now.getYear()+1900,now.getMonth(), now.getDate()).getTimeInMillis());
    return new Timestamp(withoutTime.getTime());
  }

  public static java.sql.Date getTodayDate(){
    return new java.sql.Date(getTodayTimestamp().getTime());
  }

  public DAOTransactionSource getSource() {
    return txSource;
  }

  protected JdbcTemplate jdbcTemplate(Connection connection) {
    return new JdbcTemplate(connection);
  }

  protected JdbcTemplate jdbcTemplate() {
    // Each call builds a new template over the shared transaction connection.
    return jdbcTemplate(getConnection());
  }

  protected List loadTable(String tableName, final RowExtractor extractor) throws DAOException{
    // The table name goes into the SQL text as given. The setter below binds nothing because the
    // statement has no placeholders.
    String sql ="select * from "+ tableName;
    final ArrayList list = new ArrayList();

    PreparedStatementSetter setter = new PreparedStatementSetter() {
      public void setValues(PreparedStatement ps) throws SQLException {
      }
    };
    ResultSetExtractor resultSetExtractor = new ResultSetExtractor() {
      public void extractData(ResultSet rs) throws SQLException {
        while(rs.next()){
          // Each row becomes one list element, in the order the database returns the rows.
          list.add(extractor.loadOneRecord(rs));
        }
      }

      public StringBuffer describe(StringBuffer buffer) {
        // JdbcTemplate.query uses this to label the error when extraction fails with a
        // StanfordRuntimeException.
        return buffer.append("load table ").append(tableName);
      }
    };
    jdbcTemplate().query(sql, setter, resultSetExtractor);
    return list;
  }
}
