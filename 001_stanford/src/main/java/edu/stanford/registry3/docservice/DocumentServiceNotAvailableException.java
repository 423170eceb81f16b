package edu.stanford.registry3.docservice;

/**
 * Extends RuntimeException directly, not DocumentServiceException, so handlers catching
 * DocumentServiceException do not catch it.
 */
public class DocumentServiceNotAvailableException extends RuntimeException {

    /**
     * Constructs a new instance for the given nested throwable.
     * @param throwable the nested throwable.
     */
    public DocumentServiceNotAvailableException( final Throwable throwable ) {
        super( throwable );
    }

}
