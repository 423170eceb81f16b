package edu.stanford.registry3.framework.dao;

/**
 * A source of transactional implementation objects.
 */
public interface DAOTransactionSource {
	/**
	 * Gives the underlying transactional object. May throw when no transaction is active.
	 */
	public Object getImplementation() throws DAOTransactionException;
}
