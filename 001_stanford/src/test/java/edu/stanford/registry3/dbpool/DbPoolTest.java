/*
 * Tests the JDBC layer against a live local MariaDB database. It covers DatabaseSource's
 * per-thread connections, logging and SQLState checks, and PooledDatabaseSource's sizing,
 * connection checks and property prefixes. It also covers the key generators and the query console
 * in DatabaseSource.main. The console test swaps System.in, System.out and system properties, and
 * restores them in finally.
 */
package edu.stanford.registry3.dbpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Runs on the local MariaDB (127.0.0.1:3306, root, database test) in Oracle mode.
 */
public class DbPoolTest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test?sessionVariables=sql_mode=ORACLE";

    /**
     * A new Properties is built per call, so a test can remove or change keys without affecting
     * other tests.
     */
    static Properties props() {
        Properties p = new Properties();
        p.put("driver", "org.mariadb.jdbc.Driver");
        p.put("url", URL);
        p.put("user", "root");
        p.put("password", "");
        return p;
    }

    @Test
    public void databaseSourceKeepsOneConnectionPerThread() throws Exception {
        DatabaseSource source = new DatabaseSource(props());
        Connection mine = source.getConnectionToSource();
        // Repeated calls on one thread return the same connection, and it is opened with
        // auto-commit off.
        assertSame(mine, source.getConnectionToSource());
        assertFalse(mine.getAutoCommit());

        AtomicReference<Connection> theirs = new AtomicReference<Connection>();
        // A second thread gets a connection of its own.
        Thread other = new Thread(() -> {
            try {
                theirs.set(source.getConnectionToSource());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        other.start();
        other.join();
        assertNotSame(mine, theirs.get());

        // closeConnection closes the calling thread's connection and drops it, so the next call
        // opens a new one.
        source.closeConnection();
        assertTrue(mine.isClosed());
        Connection fresh = source.getConnectionToSource();
        assertNotSame(mine, fresh);
        // connectionOK runs the given query and reports a failing query as false instead of
        // throwing.
        assertTrue(DatabaseSource.connectionOK(fresh, "select 1"));
        assertFalse(DatabaseSource.connectionOK(fresh, "select nosuch from nowhere"));
        source.closeConnection();
    }

    @Test
    public void sourcesRefuseMissingDriverOrUrl() throws Exception {
        Properties noUrl = props();
        noUrl.remove("url");
        // A missing url or driver is rejected as IllegalArgumentException at construction.
        assertThrows(IllegalArgumentException.class, () -> new DatabaseSource(noUrl));
        Properties noDriver = props();
        noDriver.remove("driver");
        assertThrows(IllegalArgumentException.class, () -> new PooledDatabaseSource(noDriver, null));
    }

    @Test
    public void aFailedConnectIsThrownNotCachedOrPooled() throws Exception {
        Properties down = props();
        // Nothing listens on port 1, so connecting fails.
        down.put("url", "jdbc:mariadb://127.0.0.1:1/test");
        DatabaseSource source = new DatabaseSource(down);
        assertThrows(SQLException.class, source::getConnectionToSource);
        // The second call throws again, which shows the failed attempt is not kept as the thread's
        // connection.
        assertThrows(SQLException.class, source::getConnectionToSource);
        // The pool connects while it is being built, so an unreachable database fails the
        // constructor; so does a test query that fails.
        assertThrows(SQLException.class, () -> new PooledDatabaseSource(down, null));
        assertThrows(SQLException.class, () -> new PooledDatabaseSource(1, 1, 1, props(), null, "select nosuch from nowhere"));
    }

    @Test
    public void onlyListedSqlStatesAreIgnorable() {
        // The SQLState is matched exactly and case-sensitively. An exception without a state, or
        // no exception at all, is not ignorable.
        assertTrue(DatabaseSource.isIgnorable(new SQLException("x", "JZ0SJ")));
        assertFalse(DatabaseSource.isIgnorable(new SQLException("x", "jz0sj")));
        assertFalse(DatabaseSource.isIgnorable(new SQLException("x")));
        assertFalse(DatabaseSource.isIgnorable(null));
    }

    @Test
    public void warningsAndExceptionsGoToTheLogfile() throws Exception {
        File log = File.createTempFile("dslog", ".txt");
        Properties p = props();
        // With logfile set, the info log writer writes to that file.
        p.put("logfile", log.getPath());
        DatabaseSource source = new DatabaseSource(p);
        try (Statement stmt = source.getConnectionToSource().createStatement()) {
            // Casting a non-number leaves a warning on the statement; logSQLWarnings writes it out
            // and returns true.
            stmt.executeQuery("select cast('abc' as int) from dual").close();
            assertTrue(DatabaseSource.logSQLWarnings(source.getInfoLogWriter(), stmt.getWarnings()));
            try {
                stmt.executeQuery("select nosuch from nowhere");
            } catch (SQLException e) {
                // The unknown table's exception is logged with its SQLState, and the log also
                // carries the connection URL.
                assertTrue(DatabaseSource.logSQLExceptions(source.getInfoLogWriter(), e));
            }
        }
        source.closeConnection();
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("Vendor:   1292"), text);
        assertTrue(text.contains("SQLState: 42S02"), text);
        assertTrue(text.contains("URL      jdbc:mariadb://"), text);
        // With nothing to log, the call returns false.
        assertFalse(DatabaseSource.logSQLWarnings(null, null));
        log.delete();
    }

    @Test
    public void aClosedPoolConnectionGoesBackToThePool() throws Exception {
        PooledDatabaseSource pool = new PooledDatabaseSource(props(), null);
        // A pool built with default sizes starts with two idle connections; taking one leaves one.
        assertEquals(2, pool.getCurrentNumberOfConnectionsAvailable());
        PooledRegistryConnection conn = pool.getPooledRegistryConnectionToSource();
        assertEquals(1, pool.getCurrentNumberOfConnectionsAvailable());
        assertFalse(conn.getAutoCommit());
        conn.close();
        // The second close does nothing because the first close cleared the handed-out mark, so
        // the count does not go past two. The wrapped connection stays open for reuse.
        conn.close();
        assertEquals(2, pool.getCurrentNumberOfConnectionsAvailable());
        assertFalse(conn.getInnermostDelegate().isClosed());
        // The default key generator is OracleKeyGenerator.
        assertTrue(pool.getKeyGenerator() instanceof OracleKeyGenerator);
    }

    @Test
    public void aConnectionThatFailsItsTestIsDropped() throws Exception {
        PooledDatabaseSource pool = new PooledDatabaseSource(2, 1, 3, props(), null);
        PooledRegistryConnection broken = pool.getPooledRegistryConnectionToSource();
        // Closing the innermost connection breaks it behind the wrapper. Once returned, it fails
        // the pool's check and is dropped, so the next two takes are other, working connections.
        broken.getInnermostDelegate().close();
        broken.close();
        PooledRegistryConnection a = pool.getPooledRegistryConnectionToSource();
        PooledRegistryConnection b = pool.getPooledRegistryConnectionToSource();
        assertNotSame(broken, a);
        assertNotSame(broken, b);
        assertTrue(DatabaseSource.connectionOK(a, "select 1") && DatabaseSource.connectionOK(b, "select 1"));
    }

    @Test
    public void anEmptyPoolExpandsAndReturnsAreCapped() throws Exception {
        PooledDatabaseSource pool = new PooledDatabaseSource(2, 1, 1, props(), null);
        List<PooledRegistryConnection> taken = new ArrayList<PooledRegistryConnection>();
        // Taking seven empties the pool, and the pool opens more connections as needed rather than
        // refusing.
        for (int i = 0; i < 7; i++) {
            taken.add(pool.getPooledRegistryConnectionToSource());
        }
        assertEquals(0, pool.getCurrentNumberOfConnectionsAvailable());
        for (PooledRegistryConnection conn : taken) {
            conn.close();
        }
        // The pool keeps only six of the returned connections; the seventh is closed instead of
        // pooled.
        assertEquals(6, pool.getCurrentNumberOfConnectionsAvailable());
        assertTrue(taken.get(6).getInnermostDelegate().isClosed());
    }

    @Test
    public void packagePrefixedPropertiesAreStripped() throws Exception {
        Properties plain = props();
        Properties prefixed = new Properties();
        for (String key : plain.stringPropertyNames()) {
            prefixed.put("app.db." + key, plain.getProperty(key));
        }
        prefixed.put("other.url", "jdbc:none");
        // Only keys starting with 'app.db.' are kept, with that prefix removed. other.url is
        // dropped, which leaves exactly the plain set.
        Properties stripped = PooledDatabaseSource.stripPackageName(prefixed, "app.db");
        assertEquals(plain, stripped);
        PooledDatabaseSource pool = PooledDatabaseSource.getPooledDatabaseSource(prefixed, null, "app.db");
        // The prefixed factory builds a working pool from the stripped settings.
        assertEquals("root", pool.getAccount());
        assertEquals(2, pool.getCurrentNumberOfConnectionsAvailable());
    }

    @Test
    public void keyGeneratorsReadSequencesAndIdentity() throws Exception {
        DatabaseSource source = new DatabaseSource(props());
        Connection conn = source.getConnectionToSource();
        try (Statement stmt = conn.createStatement()) {
            // 'or replace' lets the test rerun even if an earlier failed run left the objects
            // behind.
            stmt.execute("create or replace sequence S_DBPOOLTEST");
            long first = new OracleKeyGenerator().getNextKey(conn, "DBPOOLTEST");
            // Given DBPOOLTEST, OracleKeyGenerator draws from the sequence S_DBPOOLTEST, so
            // reading that sequence directly yields the following number.
            assertEquals(first + 1, OracleSeqGenerator.getNextKey(conn, "S_DBPOOLTEST"));

            stmt.execute("create or replace table dbpool_identity (id int auto_increment primary key, v int)");
            stmt.execute("insert into dbpool_identity (v) values (1)");
            stmt.execute("insert into dbpool_identity (v) values (2)");
            // After two inserts, SybaseKeyGenerator reports the last generated identity, 2.
            assertEquals(2, new SybaseKeyGenerator().getNextKey(conn, "dbpool_identity"));
            stmt.execute("drop table dbpool_identity");
            stmt.execute("drop sequence S_DBPOOLTEST");
        }
        source.closeConnection();
    }

    @Test
    public void consoleRunsQueriesUntilQuit() throws Exception {
        String[] keys = {"driver", "url", "user", "password"};
        for (String key : keys) {
            // main reads its connection settings from these system properties, which finally
            // clears.
            System.setProperty(key, props().getProperty(key));
        }
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The input holds a query, a failing query, QUIT, and then one more query that must never
        // run.
        System.setIn(new ByteArrayInputStream("select 41+1 answer\nselect nosuch from nowhere\nQUIT\nselect 2\n".getBytes()));
        System.setOut(new PrintStream(out, true));
        try {
            DatabaseSource.main(new String[0]);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
            for (String key : keys) {
                System.clearProperty(key);
            }
            // Deletes the dslog file that the console run leaves in the working directory.
            new File("dslog").delete();
        }
        String text = out.toString();
        // A result prints a notice, the column label, a dashed rule and then each row's value.
        assertTrue(text.contains("There is a result set\nanswer\n-------------------------------------\n42\n"), text);
        // A failed query is reported, and the loop goes on to the next line.
        assertTrue(text.contains("There was an exception"), text);
        // QUIT ends the loop even though the prompt shows it in lowercase, so the last query's 2
        // is never printed.
        assertFalse(text.contains("\n2\n"), text);
        // The output ends with the prompt that read QUIT.
        assertTrue(text.endsWith("Type a query or 'quit': "), text);
    }
}
