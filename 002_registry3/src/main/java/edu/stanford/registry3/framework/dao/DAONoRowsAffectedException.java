package edu.stanford.registry3.framework.dao;

/**
 * The DAONoRowsAffectedException is used to report and define exceptions used 
 * within the database access layer of S3 when an operation affects no rows
 * <p>
 */

public class DAONoRowsAffectedException extends DAOException
{

	public DAONoRowsAffectedException(String error){
		// Always in the DATA category, with "No rows affected: " in front of the error text.
		super(DAORuntimeException.CATEGORY_DATA, "No rows affected: " + error);
	}
	
	
	
	
}
