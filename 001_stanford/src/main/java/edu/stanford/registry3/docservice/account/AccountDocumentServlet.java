/*
 * Serves account XML over HTTP GET the same way DocumentServlet does, but wraps each request in
 * AccountDocumentRequestImpl. It builds its DocumentService from the factory with an empty
 * parameter map. init must succeed before doGet runs, since the service field is only assigned
 * there. A DocumentNotFoundException becomes a 404, and any other exception a 500 whose message
 * carries the id and the exception and cause messages.
 */
package edu.stanford.registry3.docservice.account;

import edu.stanford.registry3.docservice.DocumentNotFoundException;
import edu.stanford.registry3.docservice.DocumentRequest;
import edu.stanford.registry3.docservice.DocumentService;
import edu.stanford.registry3.docservice.DocumentServiceFactory;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *	This Account service flavor is based on Document Service  
 */
public class AccountDocumentServlet extends HttpServlet {

    /**
     * The document service factory.
     */
    public static final String DOCUMENT_SERVICE_FACTORY =
        "document.service.factory";

    /**
     * Written once in init and then read by every request thread.
     */
    private DocumentService service;

    private static final Log log = LogFactory.getLog( AccountDocumentServlet.class );

    protected void doGet( HttpServletRequest request, HttpServletResponse response )
        throws IOException {
		// Set before the service writes, as the type cannot change after the response is
		// committed.
		response.setContentType( "text/xml" );
        log.info( "Begin Request:" + request.getRequestURI() );

        long beginTimestamp = System.currentTimeMillis();
        DocumentRequest docRequest = new AccountDocumentRequestImpl( request );

        try {
            // Write the requested document to the response.
            this.service.generateDocument( response.getOutputStream(),
                                         docRequest );

            long endTimestamp = System.currentTimeMillis();
            log.info( "Time to get XML: " + ( endTimestamp - beginTimestamp ) +
                      " ms." );
        } catch ( DocumentNotFoundException se ) {
            // Caught ahead of Exception, its superclass, so a missing document is reported as 404
            // rather than 500.
            String msg = "Id not found: " + docRequest.getPath();
            response.sendError( HttpServletResponse.SC_NOT_FOUND, msg );
            log.error( msg, se );
        } catch ( Exception e ) {
            String msg =
                "failed to generate document by id=" +
                docRequest.getEnterpriseId() + "\n" + e.getMessage();
            if ( e.getCause() != null ) {
                // Adds the cause's message, so "query failed" caused by "timeout" ends the text
                // with "query failed; timeout".
                msg = msg + "; " + e.getCause().getMessage();
            }
            response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                msg );
            log.fatal( msg, e );
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        try {
            log.info( "Initializing Servlet" );

            // Get the document service factory.
            String factoryName =
                config.getInitParameter( AccountDocumentServlet.DOCUMENT_SERVICE_FACTORY );
            // Requires the named class to be loadable and to have a public no-argument
            // constructor; any failure surfaces as the ServletException below.
            DocumentServiceFactory factory =
                (DocumentServiceFactory) Class.forName( factoryName ).newInstance();

            log.info( "factory=" + factory );
            // Create the service.
            this.service = factory.createDocumentService( new Properties() );
        } catch ( Exception e ) {
            throw new ServletException(
                                        "Error initializing Document Service, caused by: " +
                                        e.getMessage(), e );
        }
    }

}
