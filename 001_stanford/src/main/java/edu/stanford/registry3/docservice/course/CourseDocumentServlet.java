/*
 * Serves course documents over HTTP GET. init loads the factory class named by the init parameter
 * document.service.factory and builds one DocumentService from it, so init must complete before
 * doGet can work. Each GET wraps the request in a CourseDocumentRequestImpl, and the service
 * writes XML straight to the response output stream. Failures map to status codes: a missing
 * document gives 404, an OverloadedException gives 503, and any other exception gives 500 with the
 * exception and cause messages.
 */
package edu.stanford.registry3.docservice.course;

import edu.stanford.registry3.docservice.DocumentNotFoundException;
import edu.stanford.registry3.docservice.DocumentRequest;
import edu.stanford.registry3.docservice.DocumentService;
import edu.stanford.registry3.docservice.DocumentServiceFactory;
import edu.stanford.registry3.docservice.OverloadedException;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CourseDocumentServlet extends HttpServlet {
    public static final String DOCUMENT_SERVICE_FACTORY = "document.service.factory";

    /**
     * Assigned only in init and then used by every request this servlet instance handles.
     */
    private DocumentService service;
    private final static Log log = LogFactory.getLog(CourseDocumentServlet.class);

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        // Set before the service writes, because headers cannot change once body output is
        // committed.
        response.setContentType("text/xml");

        log.info("Begin Request:" + request.getRequestURI());
        long beginTimestamp = System.currentTimeMillis();

        final DocumentRequest docRequest = new CourseDocumentRequestImpl(request);
        try {
            service.generateDocument(response.getOutputStream(), docRequest);

            long endTimestamp = System.currentTimeMillis();
            log.info("Time to get XML: " + (endTimestamp - beginTimestamp) + " ms.");

            return;
        } catch (DocumentNotFoundException se) {
            final String msg = "Id not found: " + docRequest.getPath();
            response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
            log.error(msg, se);
        } catch (OverloadedException oe) {
            final String msg = "failed to generate document by id=" + docRequest.getEnterpriseId() + "\n" + oe.getMessage();
            // The 503 response carries no message text; only the exception itself is logged.
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            log.fatal(oe.getMessage(), oe);
        } catch (Exception e) {
            String msg = "failed to generate document by id=" + docRequest.getEnterpriseId() + "\n" + e.getMessage();
            // Adds the cause's message so a wrapped failure shows its underlying reason, e.g.
            // "failed to generate document by id=42\nX; Y".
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
            // The class needs a public no-argument constructor and must implement
            // DocumentServiceFactory. A missing parameter, an unknown class or a wrong type each
            // end in the ServletException below.
            DocumentServiceFactory factory = (DocumentServiceFactory) Class.forName(factoryName).newInstance();
            log.info("factory=" + factory);
            // The factory receives an empty Properties object.
            service = factory.createDocumentService(new Properties());
        } catch (Exception e) {
            throw new ServletException("Error initializing Document Service, caused by: " + e.getMessage(), e);
        }
    }
}
