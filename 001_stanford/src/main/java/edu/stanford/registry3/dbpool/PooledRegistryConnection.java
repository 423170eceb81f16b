package edu.stanford.registry3.dbpool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * A connection of a PooledDatabaseSource. Every call goes to the wrapped connection, but close
 * gives a handed-out connection back to its pool instead of closing it.
 */
public class PooledRegistryConnection extends DelegatingConnection<Connection> {

    private final PooledDatabaseSource source;

    /** True while the connection is handed out. */
    private boolean open = false;

    /**
     * The statement key and limit come with the pool's settings; the wrapped connection prepares
     * the statements itself.
     */
    public PooledRegistryConnection(Connection conn, PooledDatabaseSource source,
                                    Properties preparedStatementKey, int statementLimit) {
        super(conn);
        this.source = source;
    }

    /**
     * Marks the connection as handed out, so that close returns it to the pool.
     */
    void open() {
        open = true;
    }

    /**
     * Returns a handed-out connection to its pool; the wrapped connection stays open.
     */
    @Override
    public void close() throws SQLException {
        if (open) {
            open = false;
            source.returnToPool(this);
        }
    }

    /**
     * Closes the wrapped connection for good. A failed close is ignored.
     */
    void removeFromPool() {
        open = false;
        try {
            super.close();
        } catch (SQLException ohWell) {
            // nothing to do.
        }
    }
}
