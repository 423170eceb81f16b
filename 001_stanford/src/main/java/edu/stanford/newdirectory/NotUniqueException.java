package edu.stanford.newdirectory;

/**
 * An exception indicating that a result was expected to be unique, but is not.
 */
public class NotUniqueException extends Exception
{
    /**
     * Constructs a <code>NotUniqueException</code> with no detail message.
     */
    public NotUniqueException()
    {
        super();
    }

    /**
     * Constructs a <code>NotUniqueException</code> with the specified detail message.
     * @param aMessage the detail message
     */
    public NotUniqueException(final String aMessage)
    {
        // Checked exception, so callers must catch or declare it. Results.processSingleEntry
        // throws it with the entry count, filter and base in the message.
        super(aMessage);
    }

}
