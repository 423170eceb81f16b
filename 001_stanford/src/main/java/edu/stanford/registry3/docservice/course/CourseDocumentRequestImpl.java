/*
 * Wraps an HTTP request as a course document request. The constructor keeps the superclass path
 * minus its first character. The client id is the subject name of the first client certificate for
 * URIs under /doc/, and the fixed value "other" for any other URI.
 */
package edu.stanford.registry3.docservice.course;

import edu.stanford.registry3.docservice.DocumentRequestImpl;
import edu.stanford.registry3.docservice.PrincipalNames;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

public class CourseDocumentRequestImpl extends DocumentRequestImpl {
    private String id;

    public CourseDocumentRequestImpl(HttpServletRequest request) {
        super(request);
        String path = getPath();
        // Drops the path's first character; an empty path makes substring(1) throw, so
        // construction fails.
        id = path.substring(1);
    }

    public String getClientId() {
        String uri = request.getRequestURI();
        if (uri != null && uri.startsWith("/doc/")) {
            return getDocClientId();
        }
        return "other";
    }

    private String getDocClientId() {
        // Client id is the name from the subject DN of the first client certificate
        final X509Certificate[] certs = getX509Certificates();
        // A /doc request without certificates fails with a RuntimeException instead of falling
        // back to "other".
        if (certs.length == 0) {
            throw new RuntimeException("/doc path with no certificate");
        }
        X509Certificate cert = certs[0];
        final PrincipalNames pn = new PrincipalNames(cert.getSubjectDN());
        return pn.getName();
    }

    public String getPathInfo() {
        return request.getPathInfo();
    }
}
