/*
 * Adapts a servlet request to DocumentRequest. The constructor splits the path info once into a
 * version and an id and keeps both in fields, while the path, URI and certificates are read from
 * the wrapped request on each call. getClientId depends on the request URI: under "/doc/" it takes
 * the CN of the first client certificate through PrincipalNames, and otherwise it returns the
 * fixed label "other".
 */
package edu.stanford.registry3.docservice;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

public class DocumentRequestImpl implements DocumentRequest {

    /**
     * Protected so the account subclass can read the request URI directly.
     */
    protected HttpServletRequest request;
    private String version;
    private String id;

    /**
     * Parses the optional version prefix ("/1.x/") and the id from the path info.
     * @param request
     */
    public DocumentRequestImpl( final HttpServletRequest request ) {
        this.request = request;
        String path = this.getPath();
        int idStart = 1;
        this.version = "1.2";
        // "/1.3/abc" gives version "1.3" and id "abc". "/abc" keeps version "1.2" and gives id
        // "abc". "/1.3", with no slash after it, also keeps "1.2" and gives id "1.3".
        if ( path.startsWith( "/1." ) && path.indexOf( '/', idStart ) > 0 ) {
            int nextSlash = path.indexOf( '/', idStart );
            this.version = path.substring( idStart, nextSlash );
            idStart = nextSlash + 1;
        }
        this.id = path.substring( idStart );
    }

    @Override
    public String getEnterpriseId() {
        return this.id;
    }

    @Override
    public String getPath() {
        return this.request.getPathInfo();
    }

    @Override
    public String getRequestURI() {
        return this.request.getRequestURI();
    }

    @Override
    public X509Certificate[] getX509Certificates() {
        X509Certificate[] certificates =
            (X509Certificate[]) this.request.getAttribute( "javax.servlet.request.X509Certificate" );
        // Callers get an empty array rather than null when the container set no certificate
        // attribute, so getDocClientId only needs to test the length.
        return ( certificates == null ) ? new X509Certificate[0] : certificates;
    }

    @Override
    public String getDocVersion() {
        return this.version;
    }

    @Override
    public String getClientId() {
        String uri = this.request.getRequestURI();
        if ( uri != null && uri.startsWith( "/doc/" ) ) {
            return getDocClientId();
        } else {
            return "other";
        }
    }

    private String getDocClientId() {
        X509Certificate[] certs = this.getX509Certificates();
        if ( certs.length == 0 ) {
            // A "/doc/" request must carry a client certificate; without one this throws instead
            // of returning a client id.
            throw new RuntimeException( "/doc path with no certificate" );
        }

        PrincipalNames names = new PrincipalNames( certs[0].getSubjectDN() );
        return names.getName();
    }

	@Override
	public String getPathInfo() {
		return this.request.getPathInfo();
	}
}
