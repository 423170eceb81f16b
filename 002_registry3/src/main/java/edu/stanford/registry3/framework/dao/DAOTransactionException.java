package edu.stanford.registry3.framework.dao;

import edu.stanford.registry3.StanfordRuntimeException;

/**
 * The DAOTransactionException is used to report and define exceptions used 
 * within the database access layer of S3
 * <p>
 */

public class DAOTransactionException extends StanfordRuntimeException
{

	public DAOTransactionException(String error)
	{
		// Unchecked, so callers need not declare it. The category is always DATABASE.
		super(DAORuntimeException.CATEGORY_DATABASE, error);
	}
	
	public DAOTransactionException(String message, Throwable cause){
		super(CATEGORY_DATABASE, message, cause);
	}
	
	
}
