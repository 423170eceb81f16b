/*
 * Variant of DocumentRequestImpl for the account servlet that also reads its own id from the path
 * info. It repeats the parent's client-id rule: the CN from the first certificate under "/doc/",
 * and "other" for any other URI.
 */
package edu.stanford.registry3.docservice.account;

import edu.stanford.registry3.docservice.DocumentRequestImpl;
import edu.stanford.registry3.docservice.PrincipalNames;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 *	This Account service flavor is based on Document Service  
 */

public class AccountDocumentRequestImpl extends DocumentRequestImpl {

    private String id;

	public AccountDocumentRequestImpl( final HttpServletRequest request ) {
		super(request);
        String path = this.getPath();
		// Takes everything after the first character with no version parsing, so "/1.3/abc" gives
		// "1.3/abc".
		this.id = path.substring( 1 );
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
            throw new RuntimeException( "/doc path with no certificate" );
        }

        PrincipalNames names = new PrincipalNames( certs[0].getSubjectDN() );
        return names.getName();
    }

}
