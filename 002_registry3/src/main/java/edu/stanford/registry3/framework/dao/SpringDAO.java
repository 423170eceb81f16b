package edu.stanford.registry3.framework.dao;

import javax.sql.DataSource;

/**
 * A DAO that exposes its DataSource.
 */
public interface SpringDAO {
	
	/**
	 * Gives access to the DataSource this DAO uses.
	 */
	public DataSource getDataSource();

}
