/*
 * Exception in the initialization category; the cause-only constructor reuses the cause's message,
 * and the others take an explicit message and an optional cause.
 */
package edu.stanford.registry3;

public class SourceConfigurationException extends StanfordException
{
    public SourceConfigurationException(Exception e)
    {
        super(StanfordRuntimeException.CATEGORY_INIT,e.getMessage(),e);
    }
    public SourceConfigurationException(String message)
    {
        super(StanfordRuntimeException.CATEGORY_INIT,message);
    }
    public SourceConfigurationException(String message, Exception e)
    {
        super(StanfordRuntimeException.CATEGORY_INIT,message,e);
    }
}
