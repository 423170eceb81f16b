package edu.stanford.registry3.docservice;

import java.security.Principal;
import java.util.StringTokenizer;

/**
 * Extracts the common name (CN) from an X509 certificate subject
 */
public class PrincipalNames {

    private final Principal subjectDN;

    /**
     * Creates a principle names object with the given distinguished name (DN).
     */
    public PrincipalNames( final	Principal subjectDN ) {
        this.subjectDN = subjectDN;
    }

    /**
     * Returns the lower-cased CN of the DN for this instance, or null if there is none.
     *
     */
    public String getName() {
        // Splits the DN on commas. A comma escaped inside an attribute value would therefore split
        // that value.
        StringTokenizer tokenizer = new StringTokenizer( this.subjectDN.getName(), "," );
        while ( tokenizer.hasMoreTokens() ) {
            // Lowercasing makes the "cn" key match in any case, but it also lowercases the
            // returned name.
            String token = tokenizer.nextToken().toLowerCase();
            int index = token.indexOf( "=" );
            // Only the key is trimmed. The first CN wins, and its value is returned untrimmed.
            if ( "cn".equals( token.substring( 0, index ).trim() ) ) {
                return token.substring( index + 1 );
            }
        }
        return null;
    }
}
