package edu.stanford.registry3;

/**
 * All three constructors pass "INIT" first. The Exception-only form reuses the cause's message.
 */
public class SourceConfigurationException extends StanfordException
{
    public SourceConfigurationException(Exception e)
    {
        super("INIT",e.getMessage(),e);
    }
    public SourceConfigurationException(String message)
    {
        super("INIT",message);
    }
    public SourceConfigurationException(String message, Exception e)
    {
        super("INIT",message,e);
    }
}
