/*
 * Service exception in the data category, carrying only a message.
 */
package edu.stanford.registry3;

public class EnterpriseIdentifierNotFoundException extends ServiceException
{
    public EnterpriseIdentifierNotFoundException(String message)
    {
        super(CATEGORY_DATA,message);
    }
}
