package edu.stanford.newdirectory;

/**
 *  This class is a simple extension of Exception thrown when an object
 * searched for is not found.
 */

public
class NotFoundException extends Exception
{

  /**
   *  Creates a new instance.
   */
  public NotFoundException()
  {
    // Created without a message, so getMessage() returns null.
    super();
  }


  /**
   *  Creates a new instance with the specified message.
   */
  public NotFoundException(String aMessage)
  {
    // The given text becomes the detail message.
    super(aMessage);
  }

} /* class NotFoundException */
