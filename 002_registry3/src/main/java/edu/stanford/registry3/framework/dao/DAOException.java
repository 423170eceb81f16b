package edu.stanford.registry3.framework.dao;

import edu.stanford.registry3.StanfordException;

/**
 * The DAOException is used to report and define exceptions used 
 * within the database access layer of S3
 * <p>
 */

public class DAOException extends StanfordException
{
	public DAOException(String error){
		// With no category given, DATA is used.
		super(DAORuntimeException.CATEGORY_DATA, error);
	}
	
	public DAOException(String category,String error)
	{
		super(category, error);
	}
	
	public DAOException(String category,String error,Throwable causeException)
	{
		super(category, error, causeException);
	}
	
	/**
	 * Gets a generic DAOException.  Only use this constructor if you
	 * do not know the category of exception. 
	 * @param error
	 * @param causeException
	 */
	public DAOException(String error,Throwable causeException)
	{
		// With a cause but no category, DATABASE is used.
		super(DAORuntimeException.CATEGORY_DATABASE, error, causeException);
	}
	/**
	 * The error comes first here, unlike in the four-argument constructor.
	 */
	public DAOException(String error,int errorNumber,Throwable causeException)
	{
		this(DAORuntimeException.CATEGORY_DATABASE, errorNumber, error, causeException);
		
	}

	/**
	 * Gets a generic DAOException using only the cause's error message as a basis. 
	 * @param causeException
	 */
	public DAOException(Throwable causeException) {
		// Uses the cause's message as the error text. causeException must not be null.
		super(DAORuntimeException.CATEGORY_DATABASE, causeException.getMessage(), causeException);
	}

	public DAOException(String category,int errorNumber,String error,Throwable causeException)
	{
		super(category, errorNumber, error, causeException);		
	}

	public static DAOException wrapStanfordException(String message, StanfordException e){
		// Keeps category and number. For example, message "save" and error "dup" give the error
		// "save:dup".
		return new DAOException(e.getCategory(), e.getErrorNumber(), message+":"+e.getError(), e);
	}

	public static DAOException wrapOtherException(String message, Throwable t){
		// Filed under DATABASE with the error "message:cause message".
		return new DAOException(message+":"+t.getMessage(), t);
	}
	
	
}
