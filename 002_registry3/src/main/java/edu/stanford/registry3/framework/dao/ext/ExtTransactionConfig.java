/*
 * Hands out a new ExtTransaction on every getTransaction call, so transactions from this config
 * share no state.
 */
package edu.stanford.registry3.framework.dao.ext;

import edu.stanford.registry3.framework.dao.DAOTransaction;
import edu.stanford.registry3.framework.dao.DAOTransactionConfig;
import edu.stanford.registry3.framework.dao.DAOTransactionException;

public class ExtTransactionConfig implements DAOTransactionConfig {

  public DAOTransaction getTransaction() throws DAOTransactionException {
    return new ExtTransaction();
  }
}
