package edu.stanford.registry3.docservice;

/**
 * Uses category "DATA", unlike the other not-found exceptions. It is reported by the servlets as a
 * 500.
 */
public class PersonNotFoundException extends DocumentServiceException {

  /**
   * Constructs a new instance for the given error message.
   * @param message the error message.
   */
  public PersonNotFoundException( final String message ) {
    super( CATEGORY_DATA, message );
  }

}
