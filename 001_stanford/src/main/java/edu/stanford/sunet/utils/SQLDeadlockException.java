package edu.stanford.sunet.utils;

import java.sql.SQLException;

/** <pre>
 *    The exception class for deadlocks for SQL.
 * </pre>
 */
public class SQLDeadlockException
 extends SQLException {
  /**
   * Creates a new instance of SQLDeadlockException.
   */
  public SQLDeadlockException() {
  }

  /**
  * Builds a SQLDeadlockException instance with appropriate
  * error message.
  * <PRE>
  * 	aMsg - The error message.
  * </PRE>
  */
  public SQLDeadlockException(String aMsg) {
    // Carries only a message. No SQLState or vendor code is set.
    super(aMsg);
  }
}
