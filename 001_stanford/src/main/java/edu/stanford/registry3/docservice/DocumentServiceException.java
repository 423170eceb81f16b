package edu.stanford.registry3.docservice;

import edu.stanford.registry3.StanfordRuntimeException;

/**
 * Base of the service exceptions. A category is required by every constructor, and the
 * one-argument forms default it to "DATABASE".
 */
public class DocumentServiceException extends StanfordRuntimeException {

	/**
	 * Constructs a new instance for the given recoverable exception and
	 * error message.
	 * @param message the error message.
	 * @param cause the recoverable exception.
	 */
	public DocumentServiceException(String message, Exception cause) {
		super(CATEGORY_DATABASE, message, cause);
	}

	/**
	 * Constructs a new instance for the given error message.
	 * @param message the error message.
	 */
	public DocumentServiceException(String message) {
		// Delegates with the default category, so new DocumentServiceException("x") has category
		// "DATABASE".
		this(CATEGORY_DATABASE, message);
	}

	/**
	 * Constructs a new instance for the given error message.
	 * @param message the error message.
	 */
	public DocumentServiceException(String category, String message) {
		super(category, message);
	}

	/**
	 * Constructs a new instance for the given error message.
	 * @param message the error message.
	 */
	public DocumentServiceException(String category, String message, Exception cause) {
		super(category, message, cause);
	}

	/**
	 * Constructs a new instance for the given error message.
	 * @param message the error message.
	 */
	public DocumentServiceException(String category, int errorCode, String error, Throwable cause) {
		super(category, errorCode, error, cause);
	}

	/**
	 * Keeps the cause's category and error number and prefixes the message. For example, error
	 * "lookup" and cause error "timeout" give "lookup:timeout".
	 */
	public static DocumentServiceException wrapStanfordRuntimeException(String error, StanfordRuntimeException cause){
		return new DocumentServiceException(cause.getCategory(), cause.getErrorNumber(), error + ":" + cause.getError(), cause);		
	}
	
	public static DocumentServiceException wrapOtherException(String category, String error, Throwable cause){
		// Error number is always 0 here. The message is error plus ":" plus the cause's message,
		// which may read ":null".
		return new DocumentServiceException(category, ERROR_NUMBER, error + ":" + cause.getMessage(), cause);		
	}

	
}
