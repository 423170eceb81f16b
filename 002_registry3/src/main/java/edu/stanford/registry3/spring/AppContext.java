package edu.stanford.registry3.spring;

import edu.stanford.registry3.StanfordRuntimeException;
import edu.stanford.registry3.framework.dao.DAOContext;
import edu.stanford.registry3.framework.dao.DAOException;
import edu.stanford.registry3.framework.dao.SpringDAOContext;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Facade Pattern.
 * 
 * <p>
 * Singleton class
 * This class provides access to the Spring beans which need
 * to be shared by the application.
 */
public class AppContext extends RegistryJdbcDaoSupport {
   protected final Log log = LogFactory.getLog(getClass());

   public static interface QueryRunner {
      Object run() throws DAOException;
      StanfordRuntimeException wrapDaoException(DAOException e);
   }

   private static AppContext appContext;

   private static FileSystemXmlApplicationContext context = null;

   /**
    * Built from the system property plus a separator. When the property is unset this reads
    * "null/", but init() checks the property first.
    */
   private String springBase =
      System.getProperty("edu.stanford.registry3.spring.conf.location") + File.separator;

   protected AppContext() {
   }

   /**
    * The static method that controls the access to the appContext instance.
    * This implementation let you subclass the Singleton class while keeping
    * just one instance.
    *
    * @return AppContext singleton session context object.
    */
   public static synchronized AppContext getAppContext() {
      if (appContext == null) {
         // set only once loaded, so a failed load is tried again on the next call
         AppContext created = new AppContext();
         created.init();
         appContext = created;
      }

      return appContext;
   }

   /**
    * Initialize the AppContext class by loading the Spring
    * beans specified in beans.xml and appContextMainDB.xml, which
    * are found in the Spring conf location (system property).
    */
   private synchronized void init() {
      String springConfLocation = System.getProperty("edu.stanford.registry3.spring.conf.location");
      if (springConfLocation != null) {
         log.debug("SpringBase=" + File.separator + this.springBase);
         log.debug("AppContext being initialized");
         // With the property "/file:/etc/reg" and '/' as separator, springBase becomes "/etc/reg/"
         // and the files load from "//etc/reg/beans.xml" and "//etc/reg/appContextMainDB.xml".
         String filePrefix = "/file:";    // Strip the file URL prefix from the base path.
         if (springBase.startsWith(filePrefix)) {
            springBase = springBase.substring(filePrefix.length());
         }

         try {
            // The static context is assigned only when loading succeeds, and the one it replaces
            // is closed. A failure is logged and thrown, so the previous context stays in place.
            FileSystemXmlApplicationContext old = context;
            context = new FileSystemXmlApplicationContext(
               new String[]{File.separator + springBase + "beans.xml",
                            File.separator + springBase + "appContextMainDB.xml"
               });
            log.info("context initialized - " + context.getDisplayName());
            if (old != null) old.close();
         } catch (Exception exp) {
            log.warn("Following error file loading Spring config file: " + exp);
            throw exp;
         }
      } else {
         log.info("System property edu.stanford.registry3.spring.conf.location not set.");
      }
   }

   /**
    * Returns a Spring bean by name from the Spring context object.
    *
    * @param name Spring bean name
    * @return Spring bean object
    */
   public static Object getBean(final String name) {
      // Fails if the Spring config was never loaded, since the context is then null.
      return getAppContext().getContext().getBean(name);
   }

   /**
    * Returns the Spring context.
    *
    * @return context
    */
   private AbstractApplicationContext getContext() {
      return this.context;
   }

    /**
     * Runs the QueryRunner in a transaction on the given DataSource,
     * allowing nested transactions.
     * The QueryRunner is a generic class which is responsible for
     * processing the database request and returning a Response object
     *
     * @param dataSource the DataSource connection object with which to run the query.
     * @param runner the QueryRunner implementation to execute the query.
     *
     * @return A response object from executing the QueryRunner
     */
    public Object query(DataSource dataSource, QueryRunner runner) {
        return query(dataSource, runner, true);
    }
    
    /**
     * Runs the QueryRunner in a transaction on the given DataSource.
     * The QueryRunner is a generic class which is responsible for
     * processing the database request and returning a Response object
     *
     * @param dataSource the DataSource connection object with which to run the query.
     * @param runner the QueryRunner implementation to execute the query.
     * @param newConnection whether nested transactions are allowed
     *
     * @return A response object from executing the QueryRunner
     */
    public Object query(DataSource dataSource, QueryRunner runner, boolean newConnection) {
        DataSourceTransactionManager tm = new DataSourceTransactionManager(dataSource);
       // Despite the name, newConnection only controls whether nested transactions are allowed. It
       // does not force a new connection.
       tm.setNestedTransactionAllowed(newConnection);

        TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
        transactionTemplate.setIsolationLevel(TransactionDefinition.ISOLATION_DEFAULT);
        // REQUIRED joins a transaction already running on the same DataSource, so nested calls
        // share one connection and commit together.
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        return transactionTemplate.execute(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
               try {
                   return runner.run();
               } catch (DAOException e) {
                   // The DAOException is turned into a runtime exception so that it leaves the
                   // callback and TransactionTemplate rolls the transaction back.
                   throw runner.wrapDaoException(e);
               }

            }
        });
    }

    /**
     * Complete a transaction by running the QueryRunner.
     *
     * @param dataSource the DataSource connection object with which to run the query.
     * @param runner the QueryRunner implementation to execute the query.
     */
    public Object commit(DataSource dataSource, AppContext.QueryRunner runner) {
        return query(dataSource, runner);
    }

   /*
   * Returns the value of the memoryDB bean.
   */
   public boolean inMemory() {
      // The "memoryDB" bean must be a Boolean, and it is unboxed on return.
      return (Boolean)getBean("memoryDB");
   }
   /*
   *  Runs a single SQL statement.
   */
   class ExecuteSql extends JdbcTemplate {
      private String sql;
      ExecuteSql(DataSource dataSource, String sql) {
         super(dataSource);
         this.sql = sql;
      }
      void execute() {
         // Runs the SQL with no parameters. JdbcTemplate obtains the connection through the
         // DataSource, so it joins the surrounding transaction, and it closes the statement.
         update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
               return con.prepareStatement(sql);
            }
         });

      }
   }

   /**
    * Runs through the context's own query() rather than this class's, and wraps any DAOException
    * in a StanfordRuntimeException.
    */
   public void executeSql(final SpringDAOContext ctx, final String sql) {
     ctx.query(new DAOContext.QueryRunner() {
         @Override
         public Object run() throws DAOException {
            (new ExecuteSql(ctx.getDataSource(), sql)).execute();
            return null;
         }
         @Override
         public StanfordRuntimeException wrapDaoException(DAOException e) {
            return new StanfordRuntimeException("Error looking up account", e);
         }
      });
   }
   /**
    * Runs in a REQUIRED transaction on the given DataSource, so it commits on its own unless one
    * is already active.
    */
   public void executeSql(final DataSource ctx, final String sql) {
      query(ctx, new QueryRunner() {
         @Override
         public Object run() throws DAOException {
             (new ExecuteSql(ctx, sql)).execute();
             return null;
         }

         @Override
         public StanfordRuntimeException wrapDaoException(DAOException e) {
            return new StanfordRuntimeException("Error looking up account", e);
         }
      });
   }

   public static Resource getResourceFromEnvironment() {
      // Requires the property to be set; otherwise the path begins with "null".
      String parent = System.getProperty("edu.stanford.registry3.spring.conf.location");
      return new FileSystemResource(parent + File.separator + "application.properties");
   }

   /**
    *
    * Clears out the singleton app context so that it's created fresh
    * and then invokes getAppContext.
    *
    *
    * @return appContext
    */
   public static AppContext getNewAppContext() {
      // Forces init() to run again and reload the Spring config files, closing the old context. If
      // that load fails, the old static context is kept and the failure is thrown.
      appContext = null;
      return getAppContext();
   }

   public static void clearBeanFactory() {
      // Destroys every singleton bean in the current Spring context, creating it first if needed.
      getAppContext().getContext().getBeanFactory().destroySingletons();
   }
}
