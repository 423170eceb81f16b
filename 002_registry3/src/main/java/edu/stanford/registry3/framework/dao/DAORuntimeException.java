package edu.stanford.registry3.framework.dao;

import edu.stanford.registry3.StanfordRuntimeException;

/**
 * The DAORuntimeException is used to report and define exceptions used 
 * within the database access layer of S3
 * <p>
 */

public class DAORuntimeException extends StanfordRuntimeException
{

	public DAORuntimeException(String error){
		// Always in the DATABASE category with error number 0.
		super(DAORuntimeException.CATEGORY_DATABASE, error);
	}
	
	public DAORuntimeException(String error,Throwable causeException){
		super(DAORuntimeException.CATEGORY_DATABASE, error, causeException);
	}
	
}
