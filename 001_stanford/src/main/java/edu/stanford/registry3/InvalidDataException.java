/*
 * Another data-category service exception carrying only the caller's message.
 */
package edu.stanford.registry3;

public class InvalidDataException extends ServiceException
{
    public InvalidDataException(String message)
    {
        super(CATEGORY_DATA,message);
    }
}
