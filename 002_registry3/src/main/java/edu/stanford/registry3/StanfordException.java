package edu.stanford.registry3;

/**
 * 
 * The StanfordException is used to report and define exceptions used throughout
 * S3.
 * <p>
 * 
 */

public class StanfordException extends Exception
{

	private String category = "";
	private int errorNumber = 0;
	private String error = "";

	public StanfordException(String category, int errorNumber, String error,
			Throwable causeException)
	{
		// The message always reads "category:number:error", for example "DATA:0:bad id". getError
		// returns only the last part.
		super(category + ":" + errorNumber + ":" + error, causeException);
		this.category = category;
		this.errorNumber = errorNumber;
		this.error = error;

	}

	/**
	 * The error number defaults to 0 and there is no cause.
	 */
	public StanfordException(String category, String error)
	{
		this(category, 0, error, null);

	}

	public StanfordException(String category, String error, Throwable causeException)
	{
		this(category, 0, error, causeException);
	}

	/**
	 * Construct a new StanfordException which summarizes an existing StanfordException
	 */
	public StanfordException(String packaged, StanfordException sx)
	{
		// Keeps sx's category and number but replaces its error text with packaged. sx becomes the
		// cause.
		this(sx.category, sx.errorNumber, packaged, sx);
	}

	/**
	 * Gets the category attribute of the StanfordException object
	 * 
	 * @return The category value
	 */
	public String getCategory()
	{
		return category;
	}

	/**
	 * Gets the errorNumber attribute of the StanfordException object
	 * 
	 * @return The errorNumber value
	 */
	public int getErrorNumber()
	{
		return errorNumber;
	}

	/**
	 * Gets the error attribute of the StanfordException object
	 * 
	 * @return The error value
	 */
	public String getError()
	{
		return error;
	}

}
