package edu.stanford.registry3.docservice;

import java.io.OutputStream;

/**
 * Returns data as XML for an DocumentRequest. Constructing the XML is the
 * job of the implementation.
 */
public interface DocumentService {

	/**
	 * Puts the XML for the given request onto the given output stream. Note that
	 * if the document is XHTML then the implementation should escape the data
	 * (i.e., covert '<' to "&lt;").
	 * @param out the output stream.
	 * @param request the request for which we want data.
	 * @throws DocumentServiceException if there is an exception.
	 */
  void generateDocument( OutputStream out, DocumentRequest request ) throws DocumentServiceException;

}
