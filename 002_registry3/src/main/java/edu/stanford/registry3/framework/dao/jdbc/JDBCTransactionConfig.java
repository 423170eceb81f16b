package edu.stanford.registry3.framework.dao.jdbc;

import edu.stanford.registry3.framework.dao.DAOTransaction;
import edu.stanford.registry3.framework.dao.DAOTransactionConfig;
import edu.stanford.registry3.framework.dao.DAOTransactionException;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Provides a configuration for controlling the life of a 
 * <code>Connection</code> instance.
 * 
 */
public class JDBCTransactionConfig implements DAOTransactionConfig {

	/**
	 * The <code>DataSource</code> used to obtain <code>Connections</code>.
	 */
	private DataSource dataSource;

	/**
	 * Creates a <code>JDBCTransactionConfig</code> configured with 
	 * the given <code>DataSource</code>. This implementation makes 
	 * no changes in the <code>DataSource</code> state, so caution
	 * should be used in multi-threaded applications.
	 * 
	 * @param dataSource the <code>DataSource</code> used to obtain 
	 * <code>Connections</code>.
	 */
	public JDBCTransactionConfig(DataSource dataSource) {
		// The DataSource is neither copied nor checked. A null value fails only when
		// getTransaction is called.
		this.dataSource = dataSource;
	}

	/**
	 * Returns the <code>DataSource</code> used by this 
	 * <code>JDBCTransactionConfig</code>.
	 * @return the <code>DataSource</code> used by this 
	 * <code>JDBCTransactionConfig</code>.
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/*
	 * Provides a <code>JDBCTransaction</code> wrapping a 
	 * <code>Connection</code>.
	 */
	public DAOTransaction getTransaction() throws DAOTransactionException {
		try {
			// Each call takes a fresh connection from the DataSource. The returned transaction
			// owns it and closes it on commit or rollback.
			return new JDBCTransaction(dataSource.getConnection());
		} catch (SQLException e) {
			throw new DAOTransactionException("Error creating JDBCTransactionController.  Cause:  " + e, e);
		}
	}
}
