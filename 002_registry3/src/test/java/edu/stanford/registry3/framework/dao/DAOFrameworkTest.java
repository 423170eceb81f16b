/*
 * Exercises the DAO framework against a MariaDB test database on 127.0.0.1. DAOManager keeps named
 * DAOContexts, and each context hands out DAOs registered by interface and runs them in
 * transactions from its config. Before each test, dao_note is recreated and a fresh "notes"
 * context with a JDBC transaction config is registered. JdbcNoteDAO runs its SQL through that
 * context's current transaction, while committedNotes reads over its own connection and so sees
 * only committed rows. Further tests cover auto-transaction proxies, method lookup through
 * DAOInvoker, checks for JDBC resources left open, ext transactions and the category:number:error
 * form of exception messages.
 */
package edu.stanford.registry3.framework.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.stanford.registry3.ServiceException;
import edu.stanford.registry3.StanfordException;
import edu.stanford.registry3.StanfordRuntimeException;
import edu.stanford.registry3.framework.dao.ext.ExtTransaction;
import edu.stanford.registry3.framework.dao.ext.ExtTransactionConfig;
import edu.stanford.registry3.framework.dao.jdbc.JDBCBaseDAO;
import edu.stanford.registry3.framework.dao.jdbc.JDBCTransaction;
import edu.stanford.registry3.framework.dao.jdbc.JDBCTransactionConfig;
import edu.stanford.registry3.framework.dao.jdbc.OneRowPareparedStatementCallback;
import edu.stanford.registry3.framework.dao.jdbc.PreparedStatementSetter;
import edu.stanford.registry3.framework.dao.jdbc.RowExtractor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The DAO framework with DAOs defined here, on the local MariaDB.
 */
public class DAOFrameworkTest {

    /**
     * The interface under which JdbcNoteDAO is registered and looked up. With auto transaction on,
     * getDAO returns an object that only implements this interface.
     */
    public interface NoteDAO {
        void insertNote(String text) throws DAOException;
        void renameNotes(String from, String to) throws DAOException;
        List listNotes() throws DAOException;
        Object findNote(String text, boolean rowExpected) throws DAOException;
        long addAndGetId(String text) throws DAOException, SQLException;
        void addThenFail(String text) throws DAOException;
    }

    public static class JdbcNoteDAO extends JDBCBaseDAO implements NoteDAO {
        /**
         * When the DAO is registered by class, getSource() on the created instance is the context
         * itself, as contextRegistersDaosByClassOrInstance checks.
         */
        public JdbcNoteDAO(DAOTransactionSource source) {
            super(source);
        }

        public void insertNote(final String text) throws DAOException {
            // Through this callback, a statement that changes no row throws
            // DAONoRowsAffectedException, and one that changes two throws a DAOException such as
            // "2 rows affected:…", as jdbcTemplateLoadsRowsAndChecksRowCounts shows.
            jdbcTemplate().executePreparedStatement("insert into dao_note (text) values (?)",
                new OneRowPareparedStatementCallback() {
                    protected void setParameterValues(PreparedStatement ps) throws SQLException {
                        ps.setString(1, text);
                    }
                });
        }

        public void renameNotes(final String from, final String to) throws DAOException {
            jdbcTemplate().executePreparedStatement("update dao_note set text = ? where text = ?",
                new OneRowPareparedStatementCallback() {
                    protected void setParameterValues(PreparedStatement ps) throws SQLException {
                        ps.setString(1, to);
                        ps.setString(2, from);
                    }
                });
        }

        public List listNotes() throws DAOException {
            return loadTable("dao_note", TEXT);
        }

        public Object findNote(final String text, boolean rowExpected) throws DAOException {
            // If no row matches, loadRow returns null when rowExpected is false and throws "No
            // match found" when it is true. Two matching rows throw "More than one match found"
            // either way.
            return jdbcTemplate().loadRow("select text from dao_note where text = ?", new PreparedStatementSetter() {
                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setString(1, text);
                }
            }, TEXT, rowExpected);
        }

        public long addAndGetId(String text) throws DAOException, SQLException {
            insertNote(text);
            // getIdentity reads from the same connection that ran the insert, so it returns the id
            // generated for this row inside the open transaction.
            return getIdentity(getConnection());
        }

        public void addThenFail(String text) throws DAOException {
            insertNote(text);
            // The insert has already run when this throws. The auto-transaction test relies on
            // that to show the row being rolled back.
            throw new DAOException("failed after insert");
        }
    }

    public interface OtherDAO {
        void insertOther(String text);
    }

    /**
     * Other implements only OtherDAO and always throws, so it serves both as a DAO whose
     * invocation fails and as a type that may not be registered under NoteDAO.
     */
    public static class Other implements OtherDAO {
        public void insertOther(String text) {
            throw new IllegalStateException("cannot insert " + text);
        }
    }

    static final RowExtractor TEXT = new RowExtractor() {
        public Object loadOneRecord(ResultSet rs) throws SQLException {
            return rs.getString("text");
        }
    };

    /**
     * DriverManagerDataSource opens a new connection on every getConnection call, so the helpers
     * here never share a connection with the context's transaction.
     */
    static final DataSource DS = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/test", "root", "");

    private DAOContext context;

    @BeforeEach
    public void createTable() throws Exception {
        try (Connection c = DS.getConnection(); Statement s = c.createStatement()) {
            // "create or replace" drops rows from earlier tests and resets auto_increment.
            s.execute("create or replace table dao_note (id int auto_increment primary key, text varchar(40))");
        }
        // A new DAOManager for each test keeps registrations from leaking between tests.
        context = new DAOManager().registerDAOContext("notes", new JDBCTransactionConfig(DS));
    }

    /**
     * Reads over its own connection, so uncommitted rows in the context's transaction are
     * invisible. Ordering by id gives insertion order.
     */
    static List<String> committedNotes() throws Exception {
        try (Connection c = DS.getConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select text from dao_note order by id")) {
            List<String> notes = new java.util.ArrayList<String>();
            while (rs.next()) {
                notes.add(rs.getString(1));
            }
            return notes;
        }
    }

    @Test
    public void managerKeepsOneContextPerName() {
        DAOManager manager = new DAOManager();
        DAOContext first = manager.registerDAOContext("main", new ExtTransactionConfig());
        assertSame(first, manager.getDAOContext("main"));
        // Registering the same name again replaces the earlier context instead of adding a second
        // one.
        DAOContext second = manager.registerDAOContext("main", new ExtTransactionConfig());
        assertSame(second, manager.getDAOContext("main"));
        assertEquals(1, manager.getAllDAOContexts().length);
        assertEquals("DATABASE:0:There was no DAOContext named other",
            assertThrows(DAORuntimeException.class, () -> manager.getDAOContext("other")).getMessage());
        // A context must have a name; a null name throws at construction.
        assertThrows(DAORuntimeException.class, () -> new DAOContext(null, new ExtTransactionConfig()));
    }

    @Test
    public void contextRegistersDaosByClassOrInstance() {
        context.registerDAO(NoteDAO.class, JdbcNoteDAO.class);
        assertSame(context, ((JdbcNoteDAO) context.getDAO(NoteDAO.class)).getSource());
        Other other = new Other();
        context.registerDAO(OtherDAO.class, other);
        assertSame(other, context.getDAO(OtherDAO.class));
        // Registering is refused for a class or an instance that does not implement the interface.
        // Asking for an interface that was never registered throws IllegalArgumentException.
        assertThrows(DAORuntimeException.class, () -> context.registerDAO(NoteDAO.class, Other.class));
        assertThrows(DAORuntimeException.class, () -> context.registerDAO(NoteDAO.class, other));
        assertThrows(IllegalArgumentException.class, () -> context.getDAO(Runnable.class));
    }

    @Test
    public void transactionsCommitOrRollBackOnEnd() throws Exception {
        context.registerDAO(NoteDAO.class, JdbcNoteDAO.class);
        NoteDAO dao = (NoteDAO) context.getDAO(NoteDAO.class);
        context.startTransaction();
        dao.insertNote("kept");
        // Only one transaction may be open per context.
        assertThrows(DAOTransactionException.class, () -> context.startTransaction());
        context.commitTransaction();
        context.endTransaction();
        context.startTransaction();
        dao.insertNote("dropped");
        // Inside the transaction, the DAO sees its own uncommitted "dropped" row.
        assertEquals(List.of("kept", "dropped"), dao.listNotes());
        // Ending without a commit rolls back, so only "kept", committed before the first end,
        // remains.
        context.endTransaction();
        assertFalse(context.isTransactionStarted());
        assertEquals(List.of("kept"), committedNotes());
        // With auto transaction left unset, ending when no transaction is open and calling a DAO
        // outside one both throw DAOTransactionException.
        assertThrows(DAOTransactionException.class, () -> context.endTransaction());
        assertThrows(DAOTransactionException.class, () -> dao.listNotes());
    }

    @Test
    public void autoTransactionProxyCommitsRollsBackOrJoins() throws Exception {
        // With auto transaction on, each DAO call made outside a transaction runs in its own
        // transaction: committed on return, rolled back on an exception that is then rethrown.
        context.setAutoTransaction(true);
        context.registerDAO(NoteDAO.class, JdbcNoteDAO.class);
        NoteDAO dao = (NoteDAO) context.getDAO(NoteDAO.class);
        dao.insertNote("auto");
        // getError() returns the DAOException's own text, and the "undone" row is rolled back.
        assertEquals("failed after insert",
            assertThrows(DAOException.class, () -> dao.addThenFail("undone")).getError());
        // Inside an explicit transaction, the DAO call joins it instead of committing. Ending
        // without a commit drops "joined", so only "auto" is committed.
        context.startTransaction();
        dao.insertNote("joined");
        assertTrue(context.isTransactionStarted());
        context.endTransaction();
        assertEquals(List.of("auto"), committedNotes());
        // equals(null) on the returned DAO gives false without throwing.
        assertFalse(dao.equals(null));
    }

    @Test
    public void getDAOMethodFindsInsertByParameterType() throws Exception {
        DAOManager manager = new DAOManager();
        DAOContext ctx = manager.registerDAOContext("notes", new JDBCTransactionConfig(DS));
        ctx.setAutoTransaction(true);
        ctx.registerDAO(NoteDAO.class, JdbcNoteDAO.class);
        // Searches all contexts of the manager. The name "insert" with a single String parameter
        // matches NoteDAO.insertNote.
        DAOInvoker invoker = manager.getDAOMethod("insert", String.class);
        assertEquals("insertNote", invoker.getMethod().getName());
        // The call goes through the auto-transaction context, so the row is committed once invoke
        // returns.
        invoker.invoke(new Object[] {"invoked"});
        assertEquals(List.of("invoked"), committedNotes());
        // No match gives null rather than an exception.
        assertNull(manager.getDAOMethod("delete", String.class));

        // Once a second context offers insertOther(String), two methods match the same lookup, and
        // the lookup throws a signature conflict instead of choosing one.
        manager.registerDAOContext("other", new ExtTransactionConfig()).registerDAO(OtherDAO.class, new Other());
        assertTrue(assertThrows(DAOException.class, () -> manager.getDAOMethod("insert", String.class))
            .getError().startsWith("DAO Signature Conflict: "));
    }

    @Test
    public void invokerWrapsAFailure() throws Exception {
        // The invoker is built directly here, from a context, a target object and a reflective
        // Method.
        DAOInvoker invoker = new DAOInvoker(context, new Other(), Other.class.getMethod("insertOther", String.class));
        DAORuntimeException e = assertThrows(DAORuntimeException.class, () -> invoker.invoke(new Object[] {"x"}));
        assertEquals("Error invoking " + Other.class + ".insertOther in context notes", e.getError());
        // The message names the class, the method and the context. The IllegalStateException
        // thrown by Other sits two causes below the DAORuntimeException.
        assertEquals("cannot insert x", e.getCause().getCause().getMessage());
    }

    @Test
    public void jdbcTransactionReportsResourcesLeftOpen() throws Exception {
        JDBCTransaction tx = new JDBCTransaction(DS.getConnection());
        Connection conn = (Connection) tx.getImplementation();
        // The statement and its result set are left open on purpose, so commit() must refuse.
        conn.prepareStatement("select text\nfrom dao_note").executeQuery();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> tx.commit());
        assertTrue(e.getMessage().contains("commit a Connection without first closing"), e.getMessage());
        // The newline in the SQL shows as a space in the report, so each offending statement is
        // listed on one line.
        assertTrue(e.getMessage().contains("-- Offending Statement:  select text from dao_note"), e.getMessage());
        assertTrue(e.getMessage().contains("-- Offending ResultSet:  select text from dao_note"), e.getMessage());

        // A statement that is closed, and that never had a result set, does not stop the
        // transaction from ending.
        JDBCTransaction clean = new JDBCTransaction(DS.getConnection());
        Statement s = ((Connection) clean.getImplementation()).createStatement();
        s.execute("set @unused = 1");
        assertNull(s.getResultSet());
        s.close();
        clean.rollback();
    }

    @Test
    public void jdbcTemplateLoadsRowsAndChecksRowCounts() throws Exception {
        context.registerDAO(NoteDAO.class, JdbcNoteDAO.class);
        NoteDAO dao = (NoteDAO) context.getDAO(NoteDAO.class);
        // The whole test runs in one transaction that is ended without a commit, so nothing it
        // writes is committed.
        context.startTransaction();
        try {
            assertNull(dao.findNote("a", false));
            assertEquals("No match found", assertThrows(DAOException.class, () -> dao.findNote("a", true)).getError());
            dao.insertNote("a");
            assertEquals("a", dao.findNote("a", true));
            dao.insertNote("a");
            assertEquals("More than one match found", assertThrows(DAOException.class, () -> dao.findNote("a", false)).getError());
            // With two "a" rows, the rename changes two rows, and the error gives the count ahead
            // of the SQL.
            assertEquals("2 rows affected:update dao_note set text = ? where text = ?",
                assertThrows(DAOException.class, () -> dao.renameNotes("a", "b")).getError());
            // No row holds "none", so the rename changes zero rows and throws the more specific
            // exception.
            assertThrows(DAONoRowsAffectedException.class, () -> dao.renameNotes("none", "b"));
            dao.insertNote("c");
            dao.renameNotes("c", "d");
            assertEquals(List.of("b", "b", "d"), dao.listNotes());
            long id = dao.addAndGetId("e");
            assertEquals("e", textOf(id));
            // null + "x".repeat(50) is "null" followed by 50 x's, 54 characters in all, longer
            // than the 40 that dao_note.text holds, so the insert must fail.
            DAOException e = assertThrows(DAOException.class, () -> dao.insertNote(null + "x".repeat(50)));
            assertTrue(e.getError().startsWith("Error trying to execute prepare statement: insert into dao_note"), e.getError());
        } finally {
            context.endTransaction();
        }
        // The rows written above are gone after endTransaction, which rolled them back.
        assertEquals(List.of(), committedNotes());
    }

    private String textOf(long id) throws Exception {
        // getImplementation returns the Connection of the open transaction, so this query sees the
        // uncommitted row just inserted.
        Connection conn = (Connection) context.getImplementation();
        try (PreparedStatement ps = conn.prepareStatement("select text from dao_note where id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    public void todayIsMidnight() {
        // Both values must fall on today's date, with the timestamp at 00:00.
        Timestamp today = JDBCBaseDAO.getTodayTimestamp();
        assertEquals(LocalDate.now().atStartOfDay(), today.toLocalDateTime());
        assertEquals(LocalDate.now(), JDBCBaseDAO.getTodayDate().toLocalDate());
    }

    @Test
    public void extTransactionRecordsCommitAndRollback() {
        DAOContext ext = new DAOContext("ext", new ExtTransactionConfig());
        // commit runs the runner in a new transaction, commits it and returns what run returned,
        // here the ExtTransaction itself, which then reports it was committed.
        ExtTransaction committed = (ExtTransaction) ext.commit(new DAOContext.QueryRunner() {
            public Object run() {
                return ext.getImplementation();
            }
            public StanfordRuntimeException wrapDaoException(DAOException e) {
                return new ServiceException("unused");
            }
        });
        assertTrue(committed.isCommitted());
        assertFalse(committed.isRolledback());
        // When run throws a DAOException, query throws what the runner's wrapDaoException returns.
        // After the call, no transaction is left open.
        ServiceException e = assertThrows(ServiceException.class, () -> ext.query(new DAOContext.QueryRunner() {
            public Object run() throws DAOException {
                throw new DAOException("nope");
            }
            public StanfordRuntimeException wrapDaoException(DAOException e) {
                return ServiceException.wrapDaoException("query", e);
            }
        }));
        assertEquals("DATA:0:query:nope", e.getMessage());
        assertFalse(ext.isTransactionStarted());
    }

    @Test
    public void exceptionMessagesCarryCategoryNumberAndError() {
        // Messages read category:number:error, so this is category DATA, number 7, error "bad id".
        StanfordException cause = new StanfordException("DATA", 7, "bad id", null);
        assertEquals("DATA:7:bad id", cause.getMessage());
        // Wrapping keeps the category and number of the cause and takes the new text as the error.
        assertEquals("DATA:7:lookup", new StanfordException("lookup", cause).getMessage());
        assertEquals("DATA:7:wrapped", new StanfordRuntimeException("wrapped", cause).getMessage());
        StanfordRuntimeException runtime = new StanfordRuntimeException("LOGIC", "not found");
        // A runtime exception built from a category and text alone gets number 0. ServiceException
        // defaults to the LOGIC category.
        assertEquals("LOGIC:0:again", new StanfordRuntimeException("again", runtime).getMessage());
        assertEquals("LOGIC:0:plain", new ServiceException("plain").getMessage());

        // wrapStanfordException keeps DATA and 7 and prefixes the cause's error with "save:".
        // ServiceException.wrapDaoException leaves that message as it is.
        DAOException dao = DAOException.wrapStanfordException("save", cause);
        assertEquals("DATA:7:save:bad id", dao.getMessage());
        assertEquals("DATA:7:save:bad id", ServiceException.wrapDaoException(dao).getMessage());
        // A non-Stanford cause gets the DATABASE category and number 0.
        assertEquals("DATABASE:0:save:boom", DAOException.wrapOtherException("save", new RuntimeException("boom")).getMessage());
        assertEquals("DATABASE:0:boom", new DAOException(new RuntimeException("boom")).getMessage());
        assertEquals("DATABASE:3:sql", new DAOException("sql", 3, null).getMessage());
        // A zero-row exception uses DATA and puts "No rows affected: " before the statement text.
        assertEquals("DATA:0:No rows affected: update", new DAONoRowsAffectedException("update").getMessage());
        assertEquals("DATABASE:0:tx", new DAOTransactionException("tx").getMessage());
    }
}
