package edu.stanford.registry3.framework.dao;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The DAOTransactionController coordinates the transaction management of the
 * DAO user's preferred transaction utility.  This class wraps the services of the 
 * prefered transaction framework into the simple semantics of the DAOManager and 
 * is intented to be used inside a try/catch finally block.
 * <br><pre>
 * try {
 *  if(!daoBean.isTransactionStarted()){
 *    //begin the transaction
 *    DAOTransactionController transaction = new DAOTransactionController(daoBean);
 *  }
 *  ...do something
 *  otherDaoBean.doSomething();
 *  
 *  someDAO.save(officeLocation);
 *} catch (DAOException de) {
 *  transaction.rollback();
 *  throw de;
 *} finally{
 *  transaction.end();
 *}
 * </pre>
 */
public class DAOTransactionController implements DAOTransactionSource {
	private static Log LOG = LogFactory.getLog(DAOContext.class);

	
	/**
	 * The transactionState the transaction is in.
	 */
	private DAOTransactionState transactionState;
	
	private DAOContext context;
	
	private DAOTransaction transaction;
	
	/**
	 * Starts a transaction obtained from the config of the given DAOContext.
	 * @throws DAOTransactionException
	 */
	public DAOTransactionController(DAOContext context) throws DAOTransactionException {
		this.context = context;
		// Takes a new transaction from the context's config. The state becomes STARTED only if
		// that succeeds.
		transaction = context.getConfig().getTransaction();
		log("start transaction");
		transactionState = DAOTransactionState.STARTED;
	}

	private void log(String message){
		LOG.debug(message+":"+context.getName());
	}
	/**
	 * Commits a transaction.  The transaction must be started.
	 * @throws DAOTransactionException
	 */
	public void commit() throws DAOTransactionException{
		try {
			log("commit transaction");
			transaction.commit();
			// The state becomes COMMITTED only on success. A failed commit sets ERROR, so end will
			// not roll back again.
			transactionState = DAOTransactionState.COMMITTED;
		} catch (DAOTransactionException e){
			log("error occurred during commit");
			transactionState = DAOTransactionState.ERROR;
			throw e;
		}
	}

	/**
	 * Marks an already started transaction as finished.  If the transaction has
	 * not been committed, it will be rolled back.
	 * @throws DAOTransactionException
	 */
	public void end() throws DAOTransactionException {
		try {
			log("ending transaction");
			// Only a transaction that was neither committed nor failed is rolled back here.
			if(transactionState == DAOTransactionState.STARTED){
				rollback();
			}
		} finally {
			// Clears the thread's transaction even if the rollback throws, so the thread can start
			// another.
			context.clearLocalTransaction();
		}
		// Not reached if the rollback throws.
		transactionState = DAOTransactionState.ENDED;
		log("ended transaction");
	}
	
	/**
	 * Rolls back a transaction.
	 */
	public void rollback() {
		log("rollback transaction");
		transaction.rollback();
	}

	public DAOTransactionState getTransactionState(){
		return transactionState;
	}
	
	
	public Object getImplementation(){
		return transaction.getImplementation();
	}
	
}
