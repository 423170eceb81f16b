package edu.stanford.uicommon;

/**
 * A base class representing a generic application warning.
 */
public class AppWarning
      extends AppException
{
  public AppWarning() {
    super();
  }

  public AppWarning(String msg) {
    super(msg);
  }
}
