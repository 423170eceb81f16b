package edu.stanford.registry3;

import edu.stanford.registry3.framework.dao.DAOException;

/**
 * The ServiceException may be thrown at any point during a StanfordServiceExecution
 * to indicate that an unrecoverable error has occurred.  
 * <p>
 */

public class ServiceException extends StanfordRuntimeException
{

	/**
	 * Keeps the DAO exception's category, error number and error text, so the message stays
	 * "category:number:error". The DAO exception becomes the cause.
	 */
	public static ServiceException wrapDaoException(DAOException e){
		return new ServiceException(e.getCategory(), e.getErrorNumber(), e.getError(), e);
	}
	
	/**
	 * Puts the given text in front of the DAO error. For example, "load failed" and "x" give the
	 * error "load failed:x".
	 */
	public static ServiceException wrapDaoException(String error, DAOException e){
		return new ServiceException(e.getCategory(), e.getErrorNumber(), error + ":" + e.getError(), e);
	}
	
	/**
	 * With no category given, the message is filed under LOGIC with error number 0.
	 */
	public ServiceException(String errorMessage)
	{
		super(CATEGORY_LOGIC, errorMessage);
	}

	/**
	 * Construct a new ServiceException.
	 */
	public ServiceException(String category,String message)
	{
		super(category, message);
	}

	/**
	 * Construct a new ServiceException.
	 */
	public ServiceException(String category,String message,Throwable causeException)
	{
		super(category, message, causeException);
	}                                                                          
	
	/**
	 * Construct a new ServiceException.
	 */
	public ServiceException(String category,int errorNumber,String message,Throwable causeException)
	{
		super(category, errorNumber, message, causeException);
	}                                                                          


}
