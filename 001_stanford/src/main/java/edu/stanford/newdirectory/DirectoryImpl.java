package edu.stanford.newdirectory;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**

 * Provides abstracted access to a directory using the JNDI library.<br>
 * see property string constants for setup/configuration.<br>
 * see {@link edu.stanford.webauth.Directory Directory} JavaDocs for usage.<br>
 *
 * Note: Even though the login code is part of this class the user will need to
 * create a valid JAAS "file" for the actual call to JAAS login to take place.
 * 
 */
public abstract class DirectoryImpl extends AbstractDirectory 
{
    static final Log LOGJNDI = LogFactory.getLog(DirectoryImpl.class);
    public static final String PROP_PREFIX = "edu.stanford.directory.jndi";
    public static final String PROP_CTX_INITIAL_CONTEXT_FACTORY  =
        "INITIAL_CONTEXT_FACTORY";
    public static final String DEFAULT_CTX_INITIAL_CONTEXT_FACTORY  =
        "com.sun.jndi.ldap.LdapCtxFactory";
    public static final String PROP_CTX_INITIAL_CONTEXT_CONN_POOL  =
        "com.sun.jndi.ldap.connect.pool";
    public static final String DEFAULT_CTX_INITIAL_CONTEXT_CONN_POOL  =
        "true";
    public static final String PROP_CTX_SECURITY_AUTHENTICATION =
        "SECURITY_AUTHENTICATION";
    public static final String DEFAULT_CTX_SECURITY_AUTHENTICATION =
        "none";
    public static final String PROP_CTX_PROVIDER_URL  =
        "PROVIDER_URL";
    public static final String CTX_PROVIDER_URL_PROTOCOL = "ldap";
    public static final String PROP_CTX_SEC_SASL_QOP  = 
        "javax.security.sasl.qop";
    public static final String DEFAULT_CTX_SEC_SASL_QOP  = 
        "auth-conf";
    public static final String PROP_SEC_KRB5_CONF = "java.security.krb5.conf";
    public static final String DEFAULT_SEC_KRB5_CONF = 
        "/etc/leland/krb5.conf";
    public static final String PROP_SEC_AUTH_LOGIN_CONF = 
        "java.security.auth.login.config";
    private String providerURLProtocol = null;
    protected Hashtable<String, String> initialContextEnv = new Hashtable<String, String>();

    protected LoginContext loginCtx = null; 
    private ThreadLocal dirCtx= new ThreadLocal();

    /**
     * Only the URL scheme is read from the properties, under the PROVIDER_URL key. Factory,
     * authentication and pooling always take the defaults below.
     */
    protected DirectoryImpl(Properties someProps) {
        super(someProps);
        
        if (LOGJNDI.isTraceEnabled())
            LOGJNDI.trace ("constructing JNDI-based implementation of Directory");
        Properties ourProps  =  getPackageProperties(someProps, PROP_PREFIX);

        String ctxFactory = DEFAULT_CTX_INITIAL_CONTEXT_FACTORY;
        String ctxSecurity = DEFAULT_CTX_SECURITY_AUTHENTICATION;

        providerURLProtocol = ourProps.getProperty(PROP_CTX_PROVIDER_URL,
        		CTX_PROVIDER_URL_PROTOCOL);
          
        String ctxProviderURL = providerURLProtocol + "://" + getHost() +
        		":" + getPort() + "/";

        // fill initial context enviromnent
        String ctxConnPool = DEFAULT_CTX_INITIAL_CONTEXT_CONN_POOL;
        if (LOGJNDI.isDebugEnabled()) {
            LOGJNDI.debug("setting " + javax.naming.Context.INITIAL_CONTEXT_FACTORY +
                          "=" + ctxFactory);
            LOGJNDI.debug("setting " + javax.naming.Context.SECURITY_AUTHENTICATION + 
                          "=" + ctxSecurity);
            LOGJNDI.debug("setting " + javax.naming.Context.PROVIDER_URL +
                          "=" + ctxProviderURL);
            LOGJNDI.debug("setting " + PROP_CTX_INITIAL_CONTEXT_CONN_POOL +
                          "=" + ctxConnPool);
        }
        // populate the actual context environment
        initialContextEnv
        .put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, ctxFactory);
        initialContextEnv.put(javax.naming.Context.SECURITY_AUTHENTICATION,
        		ctxSecurity);
        initialContextEnv.put(javax.naming.Context.PROVIDER_URL, ctxProviderURL);
        // The JDK LDAP provider reads this pooling flag as the string "true".
        initialContextEnv.put(PROP_CTX_INITIAL_CONTEXT_CONN_POOL,
        		ctxConnPool);
        

       }

    /**
     * Obtains a directory context.  If the first attempt fails (indicated by
     * a null context), it is retried automatically -- up to 10 more times.
     * 
     * @return the directory context
     */
    protected DirContext getDirContext()
    {
        // There are at most 11 attempts: this first call plus 10 in the loop. This method never
        // returns null and throws a RuntimeException instead.
        DirContext aContext = tryDirContext();
        if (aContext == null) {
            for (int i =0; (i < 10) && (aContext==null); i++) {
                aContext = tryDirContext();
            }
        }
        if (aContext == null) {         // this means that the attempt repeated failed
            String msg = "directory-context initialization failed repeatedly (10 times)";
            if (LOGJNDI.isErrorEnabled())
                LOGJNDI.error (msg);
            throw new RuntimeException(msg);
        }
        return aContext;
    }

    /**
     * Makes a single attempt at creating a directory context.
     * 
     * @return the directory context, or null on failure
     */
    private DirContext tryDirContext()
    {
        if (LOGJNDI.isTraceEnabled())
            LOGJNDI.trace("initializing directory-context....");
        DirContext directoryCtx = null;
        try {
            directoryCtx = new InitialDirContext(initialContextEnv);
        }
        /*
         * On an authentication failure, log in again; the caller retries
         * creating the context.
         */
        catch(AuthenticationException e) {
            if (LOGJNDI.isWarnEnabled())
                LOGJNDI.warn("initilization failed -- " + e);
            loginCtx = null;
            login();
        }
        catch(CommunicationException e) {
            if (LOGJNDI.isWarnEnabled()) {
                LOGJNDI.warn("initialization failed -- " + e);
            }
            // The result may be null when no failover host answers. If a host does answer, the
            // environment now points at that host for every later context.
            return tryFailoverHosts();
        }
        catch(NamingException e) {
            if (LOGJNDI.isWarnEnabled())
                LOGJNDI.warn("initilization failed -- " + e);
        }
        catch(Exception e){
            if (LOGJNDI.isWarnEnabled())
                LOGJNDI.warn("initilization failed -- " + e);
        }
        return directoryCtx;
    }

    /**
     * Performs the login if no login context is present yet, retrying
     * up to 10 times.
     * 
     * @throws RuntimeException if every attempt failed
     */
    protected synchronized void login()
    {
        if (loginCtx==null) {
            boolean flag = false;
            for (int i =0; (i < 10) && !flag; i++) {
                flag = tryLogin();
            }
            if (!flag) {         // this means that the attempt repeated failed
                String msg = "Authentication attempt failed repeatedly (10 times).";
                if (LOGJNDI.isErrorEnabled())
                    LOGJNDI.error (msg);
                throw new RuntimeException(msg);
            }
        }
    }

    /**
     * Makes a single login attempt.
     * 
     * @return true if the login succeeded
     */
    private boolean tryLogin()
    {
        try {
            if (LOGJNDI.isTraceEnabled())
                LOGJNDI.trace("initiating login sequence....");
            // Get a LoginContext based on the class name 
            loginCtx = new LoginContext(this.getClass().getName()); 

            // Try the login
            loginCtx.login();
            if (LOGJNDI.isTraceEnabled())
                LOGJNDI.trace("login completed");
            return true;
        }
        /*
         * report failure without printing the stack trace
         */    	
        catch(LoginException e) {
            if (LOGJNDI.isWarnEnabled())
                LOGJNDI.warn("authentication attempt failed" + e);
        }
        /*
         * report any other error
         */
        catch (Exception e) {
            if (LOGJNDI.isWarnEnabled())
                LOGJNDI.warn(e);
            if (LOGJNDI.isDebugEnabled())
                e.printStackTrace();
        }
        return false;
    }

    /**
     * Cycle through the possible failover hosts to find a working query host.
     * 
     * @return DirContext
     */
    protected DirContext tryFailoverHosts() {
        // Hosts are tried in list order and the first context that builds is returned. setHost
        // leaves the instance on the last host tried, whether or not it worked.
        DirContext directoryCtx = null;
        if (failoverHosts == null)
            return null;
        synchronized (failoverHosts) {
             for (String hostToTry: failoverHosts) {
                 // setHost and the URL update are kept in one block so the URL in the environment
                 // matches the host just set.
                 synchronized(initialContextEnv) {
                     LOGJNDI.warn("trying query host: " + hostToTry);
                     setHost(hostToTry);
                     String ctxProviderURL = providerURLProtocol + "://" + getHost() +
                     ":" + getPort() + "/";
                     LOGJNDI.debug("changing Context.PROVIDER_URL to " + ctxProviderURL);
                     initialContextEnv.put(javax.naming.Context.PROVIDER_URL, ctxProviderURL);        
                 }
                 try {
                     directoryCtx = new InitialDirContext(initialContextEnv);
                     return directoryCtx;
                 }
                 catch(AuthenticationException e) {
                     if (LOGJNDI.isWarnEnabled())
                         LOGJNDI.warn("need to login -- " + e);
                     // This retries once with the same environment. No new login is attempted
                     // here.
                     try {
                         directoryCtx = new InitialDirContext(initialContextEnv);
                         return directoryCtx;
                     }
                     catch (Exception e2) {
                         LOGJNDI.warn("failed to connect to " + hostToTry);
                         e2.printStackTrace();
                         LOGJNDI.warn(e2.getMessage());
                     }
                 }
                 catch (Exception e) {
                     if (LOGJNDI.isWarnEnabled()) {
                         LOGJNDI.warn("failed to connect to " + hostToTry);
                         LOGJNDI.warn(e.getMessage());
                     }
                     e.printStackTrace();
                 }
             }
         }
         LOGJNDI.error("Failover efforts have failed; could not connect to any potential host");
         return null;
    }
    /**
     * Each thread keeps its own context and creates it on first use. getDirContext never returns
     * null, so once set the value is non-null.
     */
    DirContext getThLocalDirContext() {
        Object ctx = dirCtx.get();
        if (ctx == null) {
            initThLocalDirContext();
        }             
        return (DirContext)dirCtx.get();
    }
    /**
     * This replaces the current thread's context unconditionally and closes the old one. search
     * uses it to rebuild the context after a failed call.
     */
    void initThLocalDirContext() {
        LOGJNDI.debug("initThLocalDirContext");
        DirContext old = (DirContext)dirCtx.get();
        DirContext ctx = getDirContext();
        dirCtx.set(ctx);
        if (old != null)
            try { old.close(); } catch (NamingException e) { }
    }
}
