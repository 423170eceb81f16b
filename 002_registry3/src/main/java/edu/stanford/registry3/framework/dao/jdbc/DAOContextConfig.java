/*
 * Base for named context configurations: register asks the subclass to build its DAOContext
 * through loadContext and hands the result to a DAOManager. The autoTransaction flag defaults to
 * false and is only stored and reported here.
 */
package edu.stanford.registry3.framework.dao.jdbc;

import edu.stanford.registry3.framework.dao.DAOContext;
import edu.stanford.registry3.framework.dao.DAOManager;

public abstract class DAOContextConfig {

  private String contextName;
  private boolean autoTransaction = false;

  public DAOContextConfig(String contextName) {
    this.contextName = contextName;
  }

  protected abstract void registerDao(DAOContext context);

  public String getContextName() {
    return contextName;
  }

  public void setAutoTransaction(boolean autoTransaction) {
    this.autoTransaction = autoTransaction;
  }

  public boolean getAutoTransaction() {
    return autoTransaction;
  }

  public void register(DAOManager manager) {
    manager.registerDAOContext(loadContext());
  }

  public abstract DAOContext loadContext();


}
