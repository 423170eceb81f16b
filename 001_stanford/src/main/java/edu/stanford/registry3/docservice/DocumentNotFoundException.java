package edu.stanford.registry3.docservice;

/**
 * Not-found failures from the document service. Category is "DATABASE"; DocumentServlet answers
 * them with HTTP 404.
 */
public class DocumentNotFoundException extends DocumentServiceException {

  /**
   * Constructs a new instance for the given error message.
   * @param message the error message.
   */
  public DocumentNotFoundException( final String message ) {
    super( CATEGORY_DATABASE, message );
  }

}
