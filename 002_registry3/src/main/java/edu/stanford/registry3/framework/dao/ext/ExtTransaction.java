/*
 * Records commit and rollback as flags only, without touching any connection or other resource.
 * Both flags can end up true, and getImplementation returns the transaction itself.
 */
package edu.stanford.registry3.framework.dao.ext;

import edu.stanford.registry3.framework.dao.DAOTransaction;
import edu.stanford.registry3.framework.dao.DAOTransactionException;

public class ExtTransaction implements DAOTransaction {

  private boolean committed = false;
  private boolean rolledback = false;

  public void commit() throws DAOTransactionException {
    committed = true;
  }

  public void rollback() throws DAOTransactionException {
    rolledback = true;
  }

  public Object getImplementation() {
    return this;
  }

  public boolean isCommitted() {
    return committed;
  }

  public boolean isRolledback() {
    return rolledback;
  }
}
