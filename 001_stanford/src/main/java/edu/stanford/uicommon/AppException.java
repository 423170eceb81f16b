package edu.stanford.uicommon;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A base class representing a generic application exception.
 */
public class AppException
      extends StanfordException
{
  public AppException() {
    super();
  }

  public AppException(String msg) {
    super(msg);
  }

  private Throwable _cause = null;

  public AppException(String msg, Throwable chained) {
    super(msg);
    _cause = chained;
  }

  public Throwable getCause() {
    return _cause;
  }

  /**
   * prints a stack trace with error message
   * and with messages from all its nested exceptions
   */
  public void printStackTrace() {
    super.printStackTrace();
    if (_cause != null) {
      System.err.println("Caused by:");
      _cause.printStackTrace();
    }
  }

  /**
   * prints a stack trace with error message
   * and with messages from all its nested exceptions
   */
  public void printStackTrace(PrintStream stream) {
    super.printStackTrace(stream);
    if (_cause != null) {
      stream.println("Caused by:");
      _cause.printStackTrace(stream);
    }
  }

  /**
   * prints a stack trace with error message
   * and with messages from all its nested exceptions
   */
  public void printStackTrace(PrintWriter writer) {
    super.printStackTrace(writer);
    if (_cause != null) {
      writer.println("Caused by:");
      _cause.printStackTrace(writer);
    }
  }

}
