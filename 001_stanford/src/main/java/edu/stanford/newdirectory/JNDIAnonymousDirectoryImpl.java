/*
 * Gives anonymous access to an LDAP directory. getInstance marks the properties so that no
 * Kerberos principal is needed, and the constructor then builds a context from the inherited
 * environment, turning to the failover hosts on a communication error. Only the two-argument
 * search does real work: it uses a per-thread context from the superclass, rebuilds that context
 * once if the first search call throws, and turns each result into an entry keyed by its name
 * joined to the search base. The read overloads and the other search overloads return null.
 */
package edu.stanford.newdirectory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JNDIAnonymousDirectoryImpl extends DirectoryImpl {
    static final Log LOGJNDI = LogFactory.getLog(JNDIAnonymousDirectoryImpl.class);
    /**
     * Holds the context built at construction, or the failover result; it stays null if both
     * attempts fail.
     */
    DirContext  directoryCtx = null;
    protected JNDIAnonymousDirectoryImpl(Properties someProps)
    {
        super(someProps);
        if (LOGJNDI.isTraceEnabled()) {
            LOGJNDI.trace("construction complete");
        }
        // A failure here does not stop construction. A communication error tries each failover
        // host in turn, which also rewrites the shared provider URL, and any other error leaves
        // the field null.
        try {
             directoryCtx = new InitialDirContext(initialContextEnv);
        }
        catch(CommunicationException e) {
            if (LOGJNDI.isWarnEnabled()) {
                LOGJNDI.debug("initialization failed -- " + e);
            }
            directoryCtx = tryFailoverHosts();
         }
         catch(NamingException e) {
             if (LOGJNDI.isWarnEnabled())
                 LOGJNDI.debug("initilization failed -- " + e);
         }
         catch(Exception e){
             if (LOGJNDI.isWarnEnabled())
                 LOGJNDI.debug("initilization failed -- " + e);
         }

    }
   public static JNDIAnonymousDirectoryImpl getInstance(Properties someProps)
        throws Exception
    {
        if (LOGJNDI.isTraceEnabled()) {
            LOGJNDI.trace("creating Anonymous-based implementation of Directory");
        }
        JNDIAnonymousDirectoryImpl dir = null;
        try {
            
            // Writes the flag into the caller's own Properties object, keyed by the base prefix
            // plus the flag name, so the change is still there after this method returns.
            someProps.put(AbstractDirectory.PROP_PREFIX + "." + PROP_KRB_PRINCIPAL_NOTNEEDED, "true");
            if (LOGJNDI.isDebugEnabled()) {
                LOGJNDI.debug("Properties " + someProps);
            }
            dir = new JNDIAnonymousDirectoryImpl(someProps);
        }
        catch(Exception e) {
            if (LOGJNDI.isWarnEnabled())
                LOGJNDI.debug("initilization failed -- " + e);
            // Rethrows with only the message, so the original exception type and stack trace are
            // not carried along.
            throw new Exception(e.getMessage());
        }
 
        return dir;
    }
    /**
     * Returns a map from entry name to attribute map. A size-limit overflow returns the entries
     * gathered so far, and any other naming error becomes a RuntimeException.
     */
    @Override
    public Map search(String searchFilter, String searchDN) {
        Map entryMap = new HashMap();
        // Default controls give a one-level search that returns all attributes; no count or time
        // limit is set here.
        SearchControls ctls = new SearchControls();
        NamingEnumeration result = null;

        try {
            // this thread's own context, not the shared field
            DirContext directoryCtx = getThLocalDirContext();
            if (LOGJNDI.isWarnEnabled())
                LOGJNDI.debug("Context " + directoryCtx.getNameInNamespace());
            if (LOGJNDI.isInfoEnabled())
                LOGJNDI.info("==> Search: dn=" + searchDN + ", filter=" + searchFilter);
                        
            // On the first failure of any kind, this thread's context is discarded and a fresh one
            // is built through getDirContext, which retries and throws RuntimeException if it
            // cannot. A second search failure is not retried.
            try {
                result = directoryCtx.search(searchDN, searchFilter, ctls);
            } catch (Exception e) {
                initThLocalDirContext();
                directoryCtx = getThLocalDirContext();
                result = directoryCtx.search(searchDN, searchFilter, ctls);
            }
            while (result != null && result.hasMore()) {
                SearchResult sr = (SearchResult) result.next();
                // For a result named "uid=ab" under base "ou=people", the key becomes "uid=ab,
                // ou=people". A later result with the same name replaces the earlier one.
                entryMap.put(sr.getName() + ", " + searchDN, asMap(sr.getAttributes()));
            }
        } catch(SizeLimitExceededException e) {
            if (LOGJNDI.isWarnEnabled())
                LOGJNDI.warn(e);
        } catch (NamingException e) {
            if (LOGJNDI.isErrorEnabled())
                LOGJNDI.error(e);
            if (LOGJNDI.isDebugEnabled())
                e.printStackTrace();
            throw new RuntimeException("Exception processing search result -- " + e);
        } finally {
            // Closing in finally releases the enumeration even when the loop stops on an
            // exception, and a close failure is ignored so it cannot hide the search outcome.
            if (result != null)
                try { result.close(); } catch (NamingException e) { }
        }
        return entryMap;
    }

    /**
     *
     * Converts JNDI attributes to a map from attribute ID to the set of its values.
     *
     */
    private Map asMap( Attributes attributes ) throws NamingException {

        Map attributesMap = new HashMap();

        NamingEnumeration allAttributes = attributes.getAll();

        while (allAttributes.hasMore()) {
            // Each attribute gets a fresh set, so repeated values within one attribute collapse
            // and values from different attributes never mix.
            Set values = new HashSet();

            Attribute attribute = (Attribute)allAttributes.next();
            String attributeName = attribute.getID();

            NamingEnumeration value = attribute.getAll();

            while (value.hasMore()) {
                values.add(value.next());
            }

            attributesMap.put(attributeName,values);
        }
        
        return attributesMap;
    }

    /**
     * The remaining read and search overloads return null rather than an empty map, so callers
     * must check for null.
     */
    @Override
    public Map read(String entryDN) {
        return null;
    }
    @Override
    protected Map read(String entryDN, String[] attrs) {
        return null;
    }
    @Override
    protected Map read(String entryDN, Map comparisons) {
        return null;
    }
    @Override
    protected Map read(String entryDN, String[] attrs, Map comparisons) {
        return null;
    }
    @Override
    public Map search(String searchFilter, String searchDN, String[] attrs) {
        return null;
    }
    @Override
    protected Map search(String searchFilter, String searchDN, Map comparisons) {
        return null;
    }
    @Override
    public Map search(String searchFilter, String searchDN, String[] attrs, Map comparisons) {
        return null;
    }

}
