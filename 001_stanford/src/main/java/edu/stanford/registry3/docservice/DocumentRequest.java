package edu.stanford.registry3.docservice;

import java.security.cert.X509Certificate;

/**
 * The target entity of an Document request.  It may be an SUNet identifier or an
 * office number, for example.  The actual parsing strategy
 * is implementation specific, but all implementations have a single method
 * for returning the "base" office/sunet/etc.  Other attributes which an
 * implementation can ask for are the requestURI and the X509Certificates
 * for the https request.
 */
public interface DocumentRequest {

    /**
     * Returns the base part of the actual request.
     */
    String getEnterpriseId();

    /**
     * Returns the full path of the request, not including the request URI.
     */
    String getPath();

    /**
     * Returns the request URI of the request.
     * @see HttpServletRequest#getRequestURI
     */
    public String getRequestURI();

    /**
     * Returns the 0 or more X.509 certificates used to make the request
     * if any.
     */
    X509Certificate[] getX509Certificates();

    /**
     * The version of the request
     */
    String getDocVersion();

    /**
     * The client id
     */
    String getClientId();
	/**
	 * In DocumentRequestImpl this returns the same raw path info as getPath, including any "/1.x/"
	 * version prefix. getEnterpriseId, by contrast, returns only the id part.
	 */
	String getPathInfo();

}
