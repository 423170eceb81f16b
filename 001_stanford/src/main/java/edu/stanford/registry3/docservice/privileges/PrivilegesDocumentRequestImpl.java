/*
 * Wraps an HTTP request for the privileges servlet, keeping the superclass path minus its first
 * character; an empty path makes the constructor throw.
 */
package edu.stanford.registry3.docservice.privileges;

import edu.stanford.registry3.docservice.DocumentRequestImpl;

import javax.servlet.http.HttpServletRequest;

public class PrivilegesDocumentRequestImpl extends DocumentRequestImpl {
    private String id;

    public PrivilegesDocumentRequestImpl(HttpServletRequest request) {
        super(request);
        String path = getPath();
        id = path.substring(1);
    }
}
