package edu.stanford.registry3.framework.dao.jdbc;

import edu.stanford.registry3.framework.dao.DAOContext;
import edu.stanford.registry3.framework.dao.DAOManager;
import edu.stanford.registry3.framework.dao.SpringDAOContext;
import edu.stanford.registry3.spring.AppContext;
import edu.stanford.registry3.spring.RegistryJdbcDaoSupport;

import javax.sql.DataSource;

/**
 * Subclasses of this class are responsible for configuring the
 * DAO Context. Each Context contains one to many Data Access Objects.
 * Subclasses are required to implement the abstract registerDao
 * method. 
 */
public abstract class SpringDAOContextConfig extends DAOContextConfig {
   /**
    * Handed to the transaction config in loadContext(); getDataSource() does not read this field
    * but looks up the "personDataSource" bean.
    */
   DataSource dataSource;
   private DAOContext daoContext;
   /**
    * Static context variable for appContext to update later.
    */
   private static AppContext context;

   /**
    * 
    * @param contextName Name of the DAO Context.
    */
   public SpringDAOContextConfig(String contextName) {
      super(contextName);
   }
   
   /** 
    * This abstract method is used to load the Data Access Objects
    * needed by the DAO Context.     
    * @param daoContext The context being registered
    */
   @Override
   protected abstract void registerDao(DAOContext daoContext); 

   /**
    * Used to load a Spring Bean by Name from the
    * Spring Applications context.
    * 
    */
   protected Object getDao(String daoBeanName) {
      // The static context is set only by loadContext() and is shared by all subclasses, so this
      // check passes once any config has been loaded.
      if (context == null) {
         throw new RuntimeException("Spring Applicaition Contect not loaded");
      }
      return AppContext.getBean(daoBeanName);
   }

   /**
    * Creates a new DAO Context backed by the Spring Applications context.
    * In most cases subclasses need only implement the abstract registerDao()
    * method to load the required DAOs.
    *
    * @return The loaded DAO Context.
    */
   @Override
   public DAOContext loadContext() {
      // Set before registerDao() so that getDao() calls made during registration pass the null
      // check.
      context = AppContext.getAppContext();
      DAOContext ctx = new SpringDAOContext(getContextName(), new JDBCTransactionConfig(dataSource), this);
      registerDao(ctx);
      // Assigned only after registration succeeds, so getDaoContext() returns null while
      // registerDao() runs or if it throws.
      daoContext = ctx;
      return ctx;
   }

   @Override
   public void register(DAOManager mgr) {
      // Each call builds and registers a new context; the previous one held in daoContext is
      // replaced.
      DAOContext ctx = loadContext();
      mgr.registerDAOContext(ctx);
   }

   /**
    * getDataSource get the data source for the default SpringDaoConfig
    *
    * @return DataSource	Returns Database JDBC data source.
    */
   public DataSource getDataSource() {
      return (DataSource) AppContext.getBean("personDataSource");
   }

   public DAOContext getDaoContext() {
      return daoContext;
   }

   /**
    * Only valid after loadContext(), because it reads daoContext. The registered DAO must extend
    * RegistryJdbcDaoSupport, and a missing DAO counts as not in memory.
    */
   public boolean isInMemory(Class daoClass) {
      RegistryJdbcDaoSupport daobean = (RegistryJdbcDaoSupport) daoContext.getDAO(daoClass);
      if (daobean != null) {
         return daobean.isMemoryDB();
      } else {
         return false;
      }
   }

   public Object getBean(String name) {
      return(AppContext.getBean(name));
   }
}
