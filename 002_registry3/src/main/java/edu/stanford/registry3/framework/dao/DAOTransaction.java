package edu.stanford.registry3.framework.dao;

/**
 * An interface to be implemented by various transaction
 * tools available with S3.
 *
 */
public interface DAOTransaction {
	/**
	 * Commits this transaction.
	 * @throws DAOTransactionException
	 */
	public void commit() throws DAOTransactionException;
	/**
	 * Rolls back this transaction.
	 * @throws DAOTransactionException
	 */
	public void rollback() throws DAOTransactionException;
	/**
	 * Used to get a transactional implementation.
	 * @return the transactional implementation
	 */
	public Object getImplementation();
}
