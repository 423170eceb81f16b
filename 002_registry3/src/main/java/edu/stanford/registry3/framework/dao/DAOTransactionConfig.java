package edu.stanford.registry3.framework.dao;

/**
 * An interface to define where a transaction comes from.
 *
 */
public interface DAOTransactionConfig {
	/**
	 * Initializes the transaction managed by this
	 * config.
	 */
	public DAOTransaction getTransaction() throws DAOTransactionException;
}
