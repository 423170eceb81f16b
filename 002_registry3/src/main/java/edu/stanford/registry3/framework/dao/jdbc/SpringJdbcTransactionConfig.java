package edu.stanford.registry3.framework.dao.jdbc;

import edu.stanford.registry3.framework.dao.DAOTransaction;
import edu.stanford.registry3.framework.dao.DAOTransactionConfig;
import edu.stanford.registry3.framework.dao.DAOTransactionException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * The configuration information for providing Transactions 
 * to a specific DAO Context.
 */
public class SpringJdbcTransactionConfig implements DAOTransactionConfig  {
    private DataSource dataSource;

    /**
     * Constructor which is passed in the DB connection
     * information, specific to a Vendor if needed.
     * 
     * @param dataSource DB Information
     */
    public SpringJdbcTransactionConfig(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Get the DB Connection information
     * @return dataSource DB Information
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Begins a new transaction by requesting a connection
     * from the data source.
     */
    @Override
    public DAOTransaction getTransaction() throws DAOTransactionException {
        // DataSourceUtils hands back the connection already bound to the current Spring
        // transaction, if there is one, and otherwise opens a new one. It throws Spring's
        // unchecked exceptions rather than SQLException.
        return new JDBCTransaction(DataSourceUtils.getConnection(dataSource));
    }

}
