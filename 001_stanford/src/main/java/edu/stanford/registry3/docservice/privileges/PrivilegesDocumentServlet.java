/*
 * Serves privileges documents over HTTP GET. init instantiates the factory class named by the init
 * parameter document.service.factory and creates one DocumentService, which must exist before
 * doGet runs. Each GET wraps the request in a PrivilegesDocumentRequestImpl and has the service
 * write XML to the response stream. A missing document gives 404; any other exception gives 500
 * with its message and its cause's message.
 */
package edu.stanford.registry3.docservice.privileges;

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

public class PrivilegesDocumentServlet extends HttpServlet {
    public static final String DOCUMENT_SERVICE_FACTORY = "document.service.factory";

    /**
     * Assigned once in init and used by every request to this servlet instance.
     */
    private DocumentService service;
    private final static Log log = LogFactory.getLog(PrivilegesDocumentServlet.class);

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        response.setContentType("text/xml");

        log.info("Begin Request:" + request.getRequestURI());
        long beginTimestamp = System.currentTimeMillis();

        final DocumentRequest docRequest = new PrivilegesDocumentRequestImpl(request);
        try {
            // The service writes directly to the response stream, so output written before a
            // failure may already be sent when sendError runs.
            service.generateDocument(response.getOutputStream(), docRequest);

            long endTimestamp = System.currentTimeMillis();
            log.info("Time to get XML: " + (endTimestamp - beginTimestamp) + " ms.");

            return;
        } catch (DocumentNotFoundException se) {
            final String msg = "Id not found: " + docRequest.getPath();
            response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
            log.error(msg, se);
        } catch (Exception e) {
            String msg = "failed to generate document by id=" + docRequest.getEnterpriseId() + "\n" + e.getMessage();
            // Appends the cause's message, so a wrapped error reads like "...\nouter; inner".
            if (e.getCause() != null) {
                msg += "; " + e.getCause().getMessage();
            }
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
            log.fatal(msg, e);
        }
    }

    public void init(ServletConfig config) throws ServletException {
        try {
            log.info("Initializing Servlet");
            final String factoryName = config.getInitParameter(DOCUMENT_SERVICE_FACTORY);
            // A null parameter, an unknown class, a class without a public no-argument
            // constructor, or one not implementing DocumentServiceFactory all surface as the
            // ServletException below.
            DocumentServiceFactory factory = (DocumentServiceFactory) Class.forName(factoryName).newInstance();
            log.info("factory=" + factory);
            service = factory.createDocumentService(new Properties());
        } catch (Exception e) {
            throw new ServletException("Error initializing Document Service, caused by: " + e.getMessage(), e);
        }
    }
}
