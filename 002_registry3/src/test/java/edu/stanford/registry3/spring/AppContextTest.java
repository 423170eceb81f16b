/*
 * Loads AppContext from the bean files in the "conf" directory and checks how it runs work in
 * Spring transactions on personDataSource. spring_note is recreated before each test, and notes()
 * reads it with JdbcTemplate outside any transaction. insert() builds a runner that adds a row and
 * can then throw a DAOException, so the rows that remain show whether a commit or a rollback
 * happened. Further tests check that SpringDAOContext and SpringJdbcTransactionConfig take part
 * in, or run outside, those transactions.
 */
package edu.stanford.registry3.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.stanford.registry3.StanfordRuntimeException;
import edu.stanford.registry3.framework.dao.DAOContext;
import edu.stanford.registry3.framework.dao.DAOException;
import edu.stanford.registry3.framework.dao.DAOManager;
import edu.stanford.registry3.framework.dao.DAOTransaction;
import edu.stanford.registry3.framework.dao.SpringDAOContext;
import edu.stanford.registry3.framework.dao.jdbc.SpringDAOContextConfig;
import edu.stanford.registry3.framework.dao.jdbc.SpringJdbcTransactionConfig;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * AppContext on the shipped bean files (002_registry3/conf), whose personDataSource is the local
 * MariaDB.
 */
public class AppContextTest {

    /**
     * Has no methods; the DAO is registered under this interface only as a type to look up by.
     */
    public interface Notes {
    }

    public static class NoteSupport extends RegistryJdbcDaoSupport implements Notes {
    }

    /**
     * register(manager) creates the context named "spring-notes". The test's
     * isInMemory(Notes.class) then reports the setMemoryDB(true) set in registerDao.
     */
    static class NoteConfig extends SpringDAOContextConfig {
        NoteConfig() {
            super("spring-notes");
        }

        protected void registerDao(DAOContext context) {
            NoteSupport dao = new NoteSupport();
            // The bean is the same DataSource object AppContext holds, as config.getDataSource()
            // is checked to be.
            dao.setDataSource((DataSource) getDao("personDataSource"));
            dao.setMemoryDB(true);
            context.registerDAO(Notes.class, dao);
        }
    }

    static AppContext app;
    static DataSource ds;

    @BeforeAll
    public static void load() {
        // Must be set before getNewAppContext so the bean files are read from "conf" under the
        // working directory.
        System.setProperty("edu.stanford.registry3.spring.conf.location", "conf");
        app = AppContext.getNewAppContext();
        ds = (DataSource) AppContext.getBean("personDataSource");
    }

    @BeforeEach
    public void createTable() {
        // Recreating the table clears rows left by the previous test.
        new JdbcTemplate(ds).execute("create or replace table spring_note (text varchar(40))");
    }

    static List<String> notes() {
        // Ordered by text, so the expected lists are alphabetical: "kept" before "sql", "ctx"
        // before "sql".
        return new JdbcTemplate(ds).queryForList("select text from spring_note order by text", String.class);
    }

    /**
     * The row goes through a JdbcTemplate on ds, which joins any Spring transaction bound to ds.
     * When fail is true, the throw after the insert shows whether that row is rolled back. The
     * text is returned so query's result can be compared with it.
     */
    static AppContext.QueryRunner insert(String text, boolean fail) {
        return new AppContext.QueryRunner() {
            public Object run() throws DAOException {
                new JdbcTemplate(ds).update("insert into spring_note values (?)", text);
                if (fail) {
                    throw new DAOException("failed after insert");
                }
                return text;
            }
            public StanfordRuntimeException wrapDaoException(DAOException e) {
                // The message takes category DATA and number 0 from the DAOException, giving
                // "DATA:0:wrapped".
                return new StanfordRuntimeException("wrapped", e);
            }
        };
    }

    @Test
    public void appContextServesTheShippedBeans() {
        // getAppContext returns the context loaded in @BeforeAll, whose memoryDB bean is false.
        assertSame(app, AppContext.getAppContext());
        assertEquals(Boolean.FALSE, AppContext.getBean("memoryDB"));
        assertFalse(app.inMemory());
        // getNewAppContext builds a separate instance on every call.
        assertNotSame(app, AppContext.getNewAppContext());
    }

    @Test
    public void queryCommitsAndRollsBackAWrappedDaoException() {
        // query returns what run returned and keeps the row.
        assertEquals("kept", app.query(ds, insert("kept", false)));
        // The runner throws after its insert, so commit rolls back "dropped" and throws the
        // runner's wrapped exception.
        StanfordRuntimeException e = assertThrows(StanfordRuntimeException.class, () -> app.commit(ds, insert("dropped", true)));
        assertEquals("DATA:0:wrapped", e.getMessage());
        // executeSql runs the statement and keeps the row, which is why "sql" appears in the final
        // list.
        app.executeSql(ds, "insert into spring_note values ('sql')");
        assertEquals(List.of("kept", "sql"), notes());
    }

    @Test
    public void springDaoContextRunsItsWorkInSpringTransactions() {
        DAOManager manager = new DAOManager();
        NoteConfig config = new NoteConfig();
        // Registering creates the SpringDAOContext and links the config and the context to each
        // other, as the next two assertions check.
        config.register(manager);
        SpringDAOContext context = (SpringDAOContext) manager.getDAOContext("spring-notes");
        assertSame(config, context.getDaoConfig());
        assertSame(context, config.getDaoContext());
        assertTrue(config.isInMemory(Notes.class));
        assertEquals(Boolean.FALSE, config.getBean("memoryDB"));
        assertSame(ds, config.getDataSource());
        assertSame(ds, context.getDataSource());

        // run throws no DAOException, so this commit only has to keep the "ctx" row.
        context.commit(new DAOContext.QueryRunner() {
            public Object run() {
                return new JdbcTemplate(ds).update("insert into spring_note values ('ctx')");
            }
            public StanfordRuntimeException wrapDaoException(DAOException e) {
                return null;
            }
        });
        // run fails after inserting, so the "undone" row is rolled back and does not appear in
        // notes().
        assertThrows(StanfordRuntimeException.class, () -> context.query(new DAOContext.QueryRunner() {
            public Object run() throws DAOException {
                new JdbcTemplate(ds).update("insert into spring_note values ('undone')");
                throw new DAOException("no");
            }
            public StanfordRuntimeException wrapDaoException(DAOException e) {
                return new StanfordRuntimeException("wrapped", e);
            }
        }));
        // executeSql also accepts a DAO context in place of a DataSource.
        app.executeSql(context, "insert into spring_note values ('sql')");
        assertEquals(List.of("ctx", "sql"), notes());
        // SpringDAOContext leaves transactions to Spring, so each manual transaction method throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> context.startTransaction());
        assertThrows(UnsupportedOperationException.class, () -> context.isTransactionStarted());
        assertThrows(UnsupportedOperationException.class, () -> context.commitTransaction());
        assertThrows(UnsupportedOperationException.class, () -> context.endTransaction());
    }

    @Test
    public void springJdbcTransactionJoinsTheSpringTransaction() throws Exception {
        // Inside app.query, getTransaction returns a connection taking part in the running Spring
        // transaction, so "joined" is rolled back along with it when run throws.
        SpringJdbcTransactionConfig config = new SpringJdbcTransactionConfig(ds);
        assertThrows(StanfordRuntimeException.class, () -> app.query(ds, new AppContext.QueryRunner() {
            public Object run() throws DAOException {
                Connection c = (Connection) config.getTransaction().getImplementation();
                try (Statement s = c.createStatement()) {
                    s.execute("insert into spring_note values ('joined')");
                } catch (Exception e) {
                    throw new DAOException(e);
                }
                throw new DAOException("roll back");
            }
            public StanfordRuntimeException wrapDaoException(DAOException e) {
                return new StanfordRuntimeException("wrapped", e);
            }
        }));
        // Outside any Spring transaction, the transaction from getTransaction commits on its own,
        // so only "alone" remains.
        DAOTransaction alone = config.getTransaction();
        try (Statement s = ((Connection) alone.getImplementation()).createStatement()) {
            s.execute("insert into spring_note values ('alone')");
        }
        alone.commit();
        assertEquals(List.of("alone"), notes());
    }
}
