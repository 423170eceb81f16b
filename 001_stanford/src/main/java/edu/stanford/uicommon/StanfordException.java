package edu.stanford.uicommon;

/**
 * A base class representing a generic application exception.
 */
public class StanfordException
      extends Exception
{
  public StanfordException() {
    super();
  }

  public StanfordException(String msg) {
    super(msg);
  }

  public StanfordException(Exception e) { super(e); }
}
