package edu.stanford.registry3.docservice;

/**
 * Category "DATABASE". DocumentServlet does not map it to 404, so it is reported as a 500.
 */
public class MetaDataNotFoundException extends DocumentServiceException {

  /**
   * Constructs a new instance for the given error message.
   * @param message the error message.
   */
  public MetaDataNotFoundException( final String message ) {
    super( CATEGORY_DATABASE, message );
  }

}
