package edu.stanford.registry3.docservice;

import java.util.Map;

/**
 * Implementations are created reflectively by class name, so they need a public no-argument
 * constructor.
 */
public interface DocumentServiceFactory {

	/**
	 * Returns a new instance of the DocumentService using the given parameter
	 * map (the parameters are passed via a Servlet Container).
	 * @param map the parameter map.
	 * @return a new DocumentService
	 * @throws DocumentServiceException if there is an exception.
	 */
  DocumentService createDocumentService( Map map ) throws DocumentServiceException;

}
