package edu.stanford.registry3;

/**
 * The StanfordRuntimeException is the basic exception class used within Registry 3.0 to
 * report errors.  Because of various complexities in the way that Java and the
 * underlying Stanford service layers report errors, this class holds a number
 * of categories of errors which can be reported.
 * <p> 
 * 
 */

public class StanfordRuntimeException extends RuntimeException
{

	/**
	 * Category names used as the message prefix. Callers may compare getCategory against these
	 * values.
	 */
	public static final String CATEGORY_DATABASE = "DATABASE";
	public static final String CATEGORY_DATA = "DATA";
	public static final String CATEGORY_LOGIC = "LOGIC";
	public static final String CATEGORY_INIT = "INIT";
	public static final String CATEGORY_MATCHING = "MATCHING";
	public static final String CATEGORY_XML = "XML";

	/**
	 * Error number used whenever a constructor is not given one.
	 */
	public static final int ERROR_NUMBER = 0;

	private String category = "";
	private int errorNumber = ERROR_NUMBER;
	private String error;

	public StanfordRuntimeException(String category, int errorNumber, String error,
			Throwable causeException)
	{
		// The message is "category:number:error", for example "LOGIC:0:not found". A null error
		// appears as "null" in the message.
		super(category + ":" + errorNumber + ":" + error, causeException);
		this.category = category;
		this.errorNumber = errorNumber;
		this.error = error;
	}

	public StanfordRuntimeException(String category, String error)
	{
		this(category, ERROR_NUMBER, error, null);
	}

	public StanfordRuntimeException(String category, String error, Throwable causeException)
	{
		this(category, ERROR_NUMBER, error, causeException);
	}

	/**
	 * Construct a new StanfordRuntimeException which summarizes an existing StanfordRuntimeException
	 */
	public StanfordRuntimeException(String packaged, StanfordRuntimeException sx)
	{
		// Keeps the wrapped exception's category and number, replaces the error text and chains
		// the wrapped exception as the cause.
		this(sx.category, sx.errorNumber, packaged, sx);
	}
	
	/**
	 * Construct a new StanfordRuntimeException which summarizes an existing StanfordException
	 */
	public StanfordRuntimeException(String packaged, StanfordException sx)
	{
		// Lets a checked StanfordException travel unchecked with the same category and number.
		this(sx.getCategory(), sx.getErrorNumber(), packaged, sx);
	}


	/**
	 * Gets the category attribute of the StanfordRuntimeException object
	 * 
	 * @return The category value
	 */
	public String getCategory()
	{
		return category;
	}

	/**
	 * Gets the errorNumber attribute of the StanfordRuntimeException object
	 * 
	 * @return The errorNumber value
	 */
	public int getErrorNumber()
	{
		return errorNumber;
	}

	/**
	 * Gets the error attribute of the StanfordRuntimeException object
	 * 
	 * @return The error value
	 */
	public String getError()
	{
		return error;
	}

}
