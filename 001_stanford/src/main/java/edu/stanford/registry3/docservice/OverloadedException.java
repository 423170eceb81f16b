package edu.stanford.registry3.docservice;

/**
 * Category "DATABASE", and the underlying exception is kept as the cause. It is reported by the
 * servlets as a 500.
 */
public class OverloadedException extends DocumentServiceException {

    /**
     * Constructs a new instance for the given error message.
     * @param message the error message.
     */
    public OverloadedException( final String message, final Exception e ) {
        super( CATEGORY_DATABASE, message, e );
    }
}
