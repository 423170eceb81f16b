package edu.stanford.registry3.framework.dao;

import edu.stanford.registry3.StanfordRuntimeException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A DAO context provides a Map between interface classes and DAO instances called a "DAOMap".
 * Each DAO instance in the contexts DAOMap is capable of participating in the DAOContext's
 * transactions.
 *
 */
public class DAOContext implements DAOTransactionSource{
	final static Log LOG = LogFactory.getLog(DAOContext.class);

	private String name;
	/**
	 * Maps each interface class to its DAO, or to a transaction proxy if autoTransaction was on
	 * when the DAO was registered.
	 */
	private Map daoMap = new HashMap();
	private DAOTransactionConfig config;
	/**
	 * Holds one controller per thread, so each thread has its own transaction on this context.
	 */
	private ThreadLocal localTransaction = new ThreadLocal();
	/**
	 * Affects only DAOs registered after it is set. Earlier entries keep their form.
	 */
	private boolean autoTransaction;
	
	protected DAOContext(){
	}
	
	public DAOContext(String name, DAOTransactionConfig config) {
		this.name = name;
		this.config = config;
		// Both config and name are required. The name is the key DAOManager stores the context
		// under.
		if(config == null){
			throw new DAORuntimeException(
					"DAOContext constructor requires a non-null parameter 'config' of type DAOTransactionConfig.");
		}
		if(name == null){
			throw new DAORuntimeException(
					"DAOContext constructor requires a non-null parameter 'name' of type String.");
		}
	}
	
	public String getName(){
		return name;
	}
	
	public void setAutoTransaction(boolean autoTransaction) {
		this.autoTransaction = autoTransaction;
	}

	/**
	 * Registers a DAO implementation class with this context.  The implementation class '<code>implementation</code>'
	 * must implement the interface '<code>iface</code>'. This method will pass an instance of the DAOContext to the constructor of '<code>implementation</code>'.
	 * @param iface An interface class (this key is used to get instances of the DAO through the getDAO(Class) method).
	 * @param implementation A class that implements '<code>iface</code>'.
	 * @throws DAORuntimeException
	 */
	public void registerDAO(Class iface, Class implementation){
		try {
			verifyClassImplementsInterface(iface, implementation);
			Object instance = null;
			// Prefers a constructor taking a DAOTransactionSource and passes it this context. If
			// that fails for any reason, it falls back to the no-argument constructor.
			try {
				Constructor constructor = implementation.getConstructor(new Class[] { DAOTransactionSource.class });
				instance = constructor.newInstance(new Object[] { this });
			} catch(Exception e){
				instance = implementation.newInstance();
			}
			addDaoImplementation(iface, instance);
		} catch (Exception e) {
			// Any failure, including a class that does not implement iface, is rethrown as a
			// DAORuntimeException.
			throw new DAORuntimeException("Error registering DAO. \nCause: "+e, e);
		}
		
	}

	/**
	 * Registers a DAO implementation instance with this context.  The implementation instance '<code>instance</code>'
	 * must be of the class '<code>iface</code>'. 
	 * @param iface An interface class (this key is used to get instances of the DAO through the getDAO(Class) method).
	 * @param instance An co-type to '<code>iface</code>'.
	 * @throws DAORuntimeException
	 */
	public void registerDAO(Class iface, Object instance){
		verifyClassImplementsInterface(iface, instance.getClass());
		addDaoImplementation(iface, instance);
	}
	
	private void addDaoImplementation(Class iface, Object instance){
		// A later registration for the same interface replaces the earlier one.
		daoMap.put(iface, autoTransaction ? DAOProxy.newInstance(this, iface, instance) : 
			                                instance);
	}
	
	private void verifyClassImplementsInterface(Class iface, Class implementation) {
		// implementation must be iface itself or a subtype of it.
		if(!iface.isAssignableFrom(implementation)){
			throw new DAORuntimeException(implementation+" is not of type "+iface);
		}
	}
	
	public Object getDAO(Class iface){
		Object dao = daoMap.get(iface);
		// An unregistered interface fails at once instead of returning null.
		if(dao == null){
			throw new IllegalArgumentException("There was no DAO implementation registered for "+iface);
		}
		return dao;
	}
	
	public void startTransaction() throws DAOTransactionException{
		DAOTransactionController controller = (DAOTransactionController) this.localTransaction.get();
		// Transactions do not nest: a second start on the same thread throws.
		if(controller != null){
			throw new DAOTransactionException("Could not start transaction.  A transaction is already started on context "+name+".");
		}
		LOG.debug("starting a transaction on context: "+name);
		controller = new DAOTransactionController(this);
		this.localTransaction.set(controller);
	}
	
	public DAOTransactionController getTransaction() throws DAOTransactionException{
		DAOTransactionController controller = (DAOTransactionController) this.localTransaction.get();
		if(controller == null){
			throw new DAOTransactionException("Could not get transaction.  No transaction was started on context "+name+".");
		}
		return controller;
	}

	public boolean isTransactionStarted()
	{		
		DAOTransactionController controller = (DAOTransactionController) this.localTransaction.get();
		return (controller != null);
	}

	/**
	 * Delegates to this thread's transaction and throws if none has been started.
	 */
	public Object getImplementation() throws DAOTransactionException{
		return getTransaction().getImplementation();
	}

	/**
	 * Called by the controller when it ends, so this thread can start a new transaction.
	 */
	protected void clearLocalTransaction(){
		this.localTransaction.set(null);
	}
	
	public DAOTransactionConfig getConfig() {
		return config;
	}

	public Object[] getAllDAOs() {
		return daoMap.values().toArray();
	}

	/**
	 * Runs in a fresh transaction that is always ended. Without a commit, ending rolls it back.
	 * DAOExceptions become the runner's own runtime exception. Throws if this thread already has a
	 * transaction.
	 */
	public Object query(QueryRunner runner){
		startTransaction();
		try {
			return runner.run();
		} catch (DAOException e) {
			throw runner.wrapDaoException(e);
		} finally {
			endTransaction();
		}
	}
	
	public Object commit(QueryRunner runner){
		// Like query, but commits once run returns. If run throws, the commit is skipped and
		// ending rolls back.
		return query(new QueryRunner() {
			public Object run() throws DAOException{
				Object result = runner.run();
				commitTransaction();
				return result;
			}

			public StanfordRuntimeException wrapDaoException(DAOException e) {
				return runner.wrapDaoException(e);
			}

		});
	}
	
	public void commitTransaction() throws DAOTransactionException {
		DAOTransactionController controller = (DAOTransactionController) this.localTransaction.get();
		if(controller == null){
			throw new DAOTransactionException("Could not commit transaction.  No transaction was started on context "+name+".");
		}
		// If the commit fails, a rollback is tried. If that fails too, both messages go into the
		// thrown exception and the commit failure stays the cause.
		try {
			controller.commit();
		} catch (DAOTransactionException e) {
			DAOTransactionException exceptionToThrow = e;
			try {
				controller.rollback();
			} catch (DAOTransactionException f) {
				exceptionToThrow = 
					new DAOTransactionException("Error committing (rollback failed because "+f.getMessage()+"), caused by: "+e.getMessage(), e);
			}
			throw exceptionToThrow;
		}
	}
	
	public void endTransaction() throws DAOTransactionException{
		DAOTransactionController controller = (DAOTransactionController) this.localTransaction.get();
		if(controller == null){
			throw new DAOTransactionException("Could not end transaction.  No transaction was started on context "+name+".");
		}
		// Errors from end are rethrown only after a successful commit. Otherwise they are dropped
		// so the original exception is not masked.
		boolean reportError = DAOTransactionState.COMMITTED.equals(controller.getTransactionState());
		
		try {
			controller.end();
		} catch (DAOTransactionException e) {
			if(reportError){
				throw e;
			}
		}
	}
	
	public interface QueryRunner{
		public Object run() throws DAOException;
		public StanfordRuntimeException wrapDaoException(DAOException e);
	} 

	
}
