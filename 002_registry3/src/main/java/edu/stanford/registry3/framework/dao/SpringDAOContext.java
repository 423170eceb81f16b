/*
 * Runs work for a Spring-backed DAO context through query or commit, each of which wraps a
 * QueryRunner in a Spring TransactionTemplate. The DataSource comes from the DAO instance
 * registered last, so registerDAO with an instance must come before any query. The explicit
 * transaction lifecycle inherited from DAOContext is not available here: starting, committing,
 * ending or inspecting a transaction throws UnsupportedOperationException.
 */
package edu.stanford.registry3.framework.dao;

import edu.stanford.registry3.framework.dao.jdbc.JDBCTransactionConfig;
import edu.stanford.registry3.framework.dao.jdbc.SpringDAOContextConfig;

import javax.sql.DataSource;

import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class SpringDAOContext extends DAOContext {

  /**
   * Overwritten by every registerDAO(Class, Object) call, and null until the first such call.
   */
  DataSource dataSource;

  /**
   * Returns null when the context was built with the two-argument constructor.
   */
  public SpringDAOContextConfig getDaoConfig() {
    return daoConfig;
  }

  @Override
  public void commitTransaction() throws DAOTransactionException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void endTransaction() throws DAOTransactionException {
    throw new UnsupportedOperationException();
  }

  @Override
  public DAOTransactionController getTransaction() throws DAOTransactionException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isTransactionStarted() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void registerDAO(Class iface, Class implementation) {
    super.registerDAO(iface, implementation);
  }

  @Override
  public void registerDAO(Class iface, Object instance) {
    // The instance must extend JdbcDaoSupport or this cast throws ClassCastException; when several
    // DAOs are registered, the last one's DataSource wins.
    dataSource = ((JdbcDaoSupport) instance).getDataSource();
    super.registerDAO(iface, instance);
  }

  @Override
  public void startTransaction() throws DAOTransactionException {
    throw new UnsupportedOperationException();
  }

  private SpringDAOContextConfig daoConfig;

  public SpringDAOContext(String contextName, JDBCTransactionConfig transactionConfig,SpringDAOContextConfig daoConfig) {
    super(contextName, transactionConfig);
    this.daoConfig = daoConfig;
  }

  public SpringDAOContext(String name, DAOTransactionConfig txConfig) {
    super(name, txConfig);
  }

  private TransactionDefinition getDefinition(int isolationLevel) {
    DefaultTransactionDefinition def = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
    def.setIsolationLevel(isolationLevel);
    return def;
  }

  public Object query(final QueryRunner runner) {
    // Each call gets a new manager. With PROPAGATION_REQUIRED, a transaction Spring already holds
    // for this DataSource on the current thread is joined rather than a new one opened.
    DataSourceTransactionManager tm = new DataSourceTransactionManager(dataSource);
    tm.setNestedTransactionAllowed(true);
    TransactionTemplate transactionTemplate = new TransactionTemplate(tm);

    transactionTemplate.setIsolationLevel(TransactionDefinition.ISOLATION_DEFAULT);
    transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRED);

    return transactionTemplate.execute(new TransactionCallback() {
      public Object doInTransaction(TransactionStatus status) {
        try {
          return runner.run();
        } catch (DAOException e) {
          // The exception thrown here is unchecked, so the template rolls the transaction back
          // before rethrowing it.
          throw runner.wrapDaoException(e);
        }
      }
    });
  }

  public Object commit(final QueryRunner runner) {
    // Transaction handling is the same as query: the template commits on normal return, and there
    // is no separate step.
    return query(runner);
  }

  public DataSource getDataSource() {
    return dataSource;
  }

}
