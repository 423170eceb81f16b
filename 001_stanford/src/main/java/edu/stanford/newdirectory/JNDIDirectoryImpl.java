package edu.stanford.newdirectory;

import edu.stanford.xdirectory.ValsortControl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * implementation of directory using SUN's JNDI LDAP-based provider
 */

public class JNDIDirectoryImpl extends AbstractDirectory {
  /**
   * Shared by every instance; most calls are guarded by the matching level check, so message
   * strings are only built when that level is on.
   */
  private static final Log LOGJNDI = LogFactory.getLog(JNDIDirectoryImpl.class);


  /**
   * Factory, authentication, provider protocol and QOP settings are read from the properties
   * gathered under this prefix. Connection pooling, krb5.conf and the JAAS config are read from
   * the full property set.
   */
  final static public String PROP_PREFIX = "edu.stanford.directory.jndi";


  /**
   * The Context.INITIAL_CONTEXT_FACTORY property identifies the initial
   * context factory to be used to create the initial context. 
   * 
   */
  final static public String PROP_CTX_INITIAL_CONTEXT_FACTORY = 
    "INITIAL_CONTEXT_FACTORY";

  /**
   * Passed straight to JNDI as java.naming.factory.initial.
   */
  final static public String DEFAULT_CTX_INITIAL_CONTEXT_FACTORY = 
          "com.sun.jndi.ldap.LdapCtxFactory";

  /**
   * The com.sun.jndi.ldap.connect.pool property specifies whether 
   * connection pooling  is turned on or not.
   * 
   */
  final static public String PROP_CTX_INITIAL_CONTEXT_CONN_POOL = 
    "com.sun.jndi.ldap.connect.pool";

  final static public String DEFAULT_CTX_INITIAL_CONTEXT_CONN_POOL = 
          "true";

  /**
   * The Context.SECURITY_AUTHENTICATION property specifies the 
   * security level to use. Its value is determined by JNDI. 
   * 
   */
  final static public String PROP_CTX_SECURITY_AUTHENTICATION = 
    "SECURITY_AUTHENTICATION";

  final static public String DEFAULT_CTX_SECURITY_AUTHENTICATION = 
          "GSSAPI";
          
  /**
   * The Context.PROVIDER_URL property specifies the 
   * configuration information for objects created using that 
   * context. Its value is a URL string (for example, ldap://somehost:389). 
   * 
   */
  final static public String PROP_CTX_PROVIDER_URL = 
    "PROVIDER_URL";
  
  /**
   * Only the scheme of the provider URL is configurable. Host and port come from getHost() and
   * getPort().
   */
  final static public String CTX_PROVIDER_URL_PROTOCOL = 
    "ldap";
          
  /**
   * SASL quality of protection: "auth-conf" for a safe connection,
   * or "auth" for an unsecured connection 
   * 
   */
  final static public String PROP_CTX_SEC_SASL_QOP = 
    "javax.security.sasl.qop";

  final static public String DEFAULT_CTX_SEC_SASL_QOP = 
          "auth-conf";
  

  /**
   * The path name of the krb5.conf file. When an application needs
   * to set up a Kerberos environment, an attempt is made to automatically 
   * load the standard Kerberos configuration file. If the process is not 
   * successful, we must provide it explicitly.
   * 
   */
  final static public String PROP_SEC_KRB5_CONF = 
    "java.security.krb5.conf";

  final static public String DEFAULT_SEC_KRB5_CONF = 
          "/etc/leland/krb5.conf";

  /**
  * This system property specifies the name of the JAAS login configuration
  * file.
  */
  final static public String PROP_SEC_AUTH_LOGIN_CONF =
    "java.security.auth.login.config";


  /** protocol part of the provider URL */
  private String providerURLProtocol = null;

  /** to store login context */
  private LoginContext loginCtx = null;
  
  /**
   * per-thread directory context
   */
  private ThreadLocal dirCtx = new ThreadLocal();
  
  /**
   * contains the JNDI properties
   */  
  private Hashtable<String, String> initialContextEnv = new Hashtable<String, String>();

  /** contains system properties used in login
   */
  private Properties systemLoginProps = new Properties();


  protected JNDIDirectoryImpl(Properties someProps) {
    super(someProps);  
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("constructing JNDI-based implementation of Directory");
  
    // collect all the directory properties under the appropriate prefix
    Properties ourProps  = 
      getPackageProperties(someProps, PROP_PREFIX);

    // collect the required properties
    String ctxFactory = 
            ourProps.getProperty(
                PROP_CTX_INITIAL_CONTEXT_FACTORY,
                DEFAULT_CTX_INITIAL_CONTEXT_FACTORY);

    String ctxSecurity = 
            ourProps.getProperty(
                PROP_CTX_SECURITY_AUTHENTICATION,
                DEFAULT_CTX_SECURITY_AUTHENTICATION);

    this.providerURLProtocol = 
      ourProps.getProperty(
        PROP_CTX_PROVIDER_URL,
        CTX_PROVIDER_URL_PROTOCOL);
    String ctxProviderURL = 
      this.providerURLProtocol + "://" + getHost() + ":" + getPort() + "/";            

    String ctxProtection = 
            ourProps.getProperty(
                PROP_CTX_SEC_SASL_QOP,
                DEFAULT_CTX_SEC_SASL_QOP);
      
    // Looked up by its full JNDI name in the unprefixed properties, unlike the settings above.
    String ctxConnPool =
            someProps.getProperty(
                PROP_CTX_INITIAL_CONTEXT_CONN_POOL,
                DEFAULT_CTX_INITIAL_CONTEXT_CONN_POOL);


    if ( LOGJNDI.isDebugEnabled() )LOGJNDI.debug("setting " + Context.INITIAL_CONTEXT_FACTORY + "=" + ctxFactory);
    if ( LOGJNDI.isDebugEnabled() )LOGJNDI.debug("setting " + Context.SECURITY_AUTHENTICATION + "=" + ctxSecurity);
    if ( LOGJNDI.isDebugEnabled() )LOGJNDI.debug("setting " + Context.PROVIDER_URL + "=" + ctxProviderURL);
    if ( LOGJNDI.isDebugEnabled() )LOGJNDI.debug("setting " + PROP_CTX_SEC_SASL_QOP + "=" + ctxProtection);
    if ( LOGJNDI.isDebugEnabled() )LOGJNDI.debug("setting " + PROP_CTX_INITIAL_CONTEXT_CONN_POOL + "=" + ctxConnPool);
    
    // The keys are the standard JNDI environment names. Every value here has a non-null default,
    // so Hashtable.put never gets a null.
    initialContextEnv.put(Context.INITIAL_CONTEXT_FACTORY, ctxFactory);
    initialContextEnv.put(Context.SECURITY_AUTHENTICATION, ctxSecurity);
    initialContextEnv.put(Context.PROVIDER_URL, ctxProviderURL);
    initialContextEnv.put(PROP_CTX_SEC_SASL_QOP, ctxProtection);
    initialContextEnv.put(PROP_CTX_INITIAL_CONTEXT_CONN_POOL, ctxConnPool);

    // Kept in systemLoginProps and copied into the JVM system properties by tryLogin only if they
    // are unset there.
    String krb5Conf = 
      someProps.getProperty(
        PROP_SEC_KRB5_CONF,
        DEFAULT_SEC_KRB5_CONF);

    String loginConf = 
      someProps.getProperty(
        PROP_SEC_AUTH_LOGIN_CONF);
    // Lookup order: explicit property, then the JVM system property, then a temporary file
    // generated here.
    if ( null==loginConf ) {
      // if not given explicitly as a JNDIDirectoryImpl property
      //  check the system properties ---
      loginConf = System.getProperty(PROP_SEC_AUTH_LOGIN_CONF);
      if ( null==loginConf ) {
        // ...and, if we can't find it, have a go at generating one on the fly
        loginConf=generateLoginConf();
      }
    }

 
    if ( LOGJNDI.isDebugEnabled() )LOGJNDI.debug("setting " + PROP_SEC_KRB5_CONF + "=" + krb5Conf);
    if ( LOGJNDI.isDebugEnabled() )LOGJNDI.debug("setting " + PROP_SEC_AUTH_LOGIN_CONF + "=" + loginConf);
   
    systemLoginProps.setProperty(PROP_SEC_KRB5_CONF, krb5Conf);
    systemLoginProps.setProperty(PROP_SEC_AUTH_LOGIN_CONF, loginConf);

    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("construction complete");

    // log in and open a first directory context right away, kept as this thread's context
    login();
    // The context is opened as the logged-in Subject, so GSSAPI binds with that Subject's Kerberos
    // credentials.
    Subject.doAs( 
      loginCtx.getSubject(), 
      new PrivilegedAction() {
          @Override
          public Object run() { 
              return JNDIDirectoryImpl.this.getThLocalDirContext(); 
          }
      }
    );

  } // JNDIDirectoryImpl()


  /**
   * get an instance of DirectoryImpl
   */
  static public JNDIDirectoryImpl getInstance(
    Properties someProps) throws Exception {
      if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("creating JNDI-based implementation of Directory");
    JNDIDirectoryImpl theDirectory = null;
    try {
      theDirectory = new JNDIDirectoryImpl(someProps);
    } catch (Exception e) {
      if ( LOGJNDI.isWarnEnabled() )LOGJNDI.debug("initilization failed -- " + e);
      // Callers get a plain Exception that carries only the original message.
      throw new Exception(e.getMessage());
    }

    return theDirectory;
  } // getInstance()


  /**
   * initialize JAAS authentication
   */
  private synchronized void login() {
    // Synchronized so that concurrent callers perform a single login. A caller that finds loginCtx
    // already set returns without logging in.
    if ( null==loginCtx ) { // (re-)check in case another synchronization has already done the job -- if so, return quietly
      String loginConf = 
        systemLoginProps.getProperty(PROP_SEC_AUTH_LOGIN_CONF);
      File f = new File(loginConf);
      // The configured path may have been removed, for example a temporary file from an earlier
      // run. A fresh file is generated in that case.
      if (!f.exists()) {
        //if we can't find it, have a go at generating one on the fly
        systemLoginProps.setProperty(PROP_SEC_AUTH_LOGIN_CONF,generateLoginConf()); 
      }

      // There is no pause between attempts. Ten straight failures end in a RuntimeException.
      int maxAuthTries = 10;
      boolean loginIsSuccessful = false;
      for ( int i=0; i<maxAuthTries && !loginIsSuccessful; i++ ) {
        loginIsSuccessful=tryLogin();
      }

      if ( !loginIsSuccessful ) {
        String msg = "Authentication attempt failed repeatedly (" + maxAuthTries + " times).";
        if ( LOGJNDI.isErrorEnabled() )LOGJNDI.error(msg);
        throw new RuntimeException(msg);
      }

    }

  }

  

  /**
   * a single try at logging in to LDAP, using Kerberos and JAAS
   *
   * handles minor exceptions and (if all goes well) assigns loginCtx
   *
   * @return  false if the login process failed, True if it succeeded
   */
  private boolean tryLogin() {

    try {

      // These are JVM-wide settings and affect every Kerberos and JAAS user in the process. A
      // value already present takes precedence over this instance's value.
      if ( System.getProperty(PROP_SEC_KRB5_CONF)==null ) {
        System.setProperty(PROP_SEC_KRB5_CONF, 
                           systemLoginProps.getProperty(PROP_SEC_KRB5_CONF));
      }
        
      if ( System.getProperty(PROP_SEC_AUTH_LOGIN_CONF)==null ) {
        System.setProperty(PROP_SEC_AUTH_LOGIN_CONF, 
                           systemLoginProps.getProperty(PROP_SEC_AUTH_LOGIN_CONF));
      }

      if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("initiating login sequence....");
      // The JAAS entry is looked up under the runtime class name. generateLoginConf writes its
      // entry under JNDIDirectoryImpl's name.
      this.loginCtx = new LoginContext(this.getClass().getName());
      this.loginCtx.login();
      if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("login completed");

      // if we're still here:
      return true;

    } catch (LoginException e) {
      if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn("authentication attempt failed" + e);
    } catch (Exception e) {
      if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn(e);
      if ( LOGJNDI.isDebugEnabled() )e.printStackTrace();
    }

    return false;

  } // tryLogin()


  /**
   * generate a temporary login conf file and return its path
   *
   */
  private String generateLoginConf(){    
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("generating temporary login conf file");
    File tmpLoginConfFile = null;
    try {
      // Created as krblc*.tmp in the default temporary directory and deleted when the JVM exits.
      tmpLoginConfFile = File.createTempFile("krblc", ".tmp");
      tmpLoginConfFile.deleteOnExit();
    } catch (IOException e) {
        String msg = "error creating temp login conf file -- " + e;
        if ( LOGJNDI.isErrorEnabled() )LOGJNDI.error(msg);
        throw new RuntimeException(msg);
    }

    String loginConf = tmpLoginConfFile.getPath();
    try {
      // Only opening the file can throw IOException here. PrintWriter records later write errors
      // internally and does not throw them.
      PrintWriter out = new PrintWriter(new FileWriter(loginConf));

      out.println("/**");
      out.println("* Login Configuration for JAAS.");
      out.println("* Specify that Kerberos v5 is a required login module for the following class");
      out.println("*/");
      // The output has the form "<class name> { com.sun.security.auth.module.Krb5LoginModule
      // required useKeyTab=true debug=false ... principal=\"p\" useTicketCache=true; };".
      out.println(JNDIDirectoryImpl.class.getName() + " {");

      // Construct the string for JAAS based on the configured properties
      StringBuilder jaasBuf = new StringBuilder(256);
      jaasBuf.append("com.sun.security.auth.module.Krb5LoginModule");
      jaasBuf.append(" required");
      jaasBuf.append(" useKeyTab=true");


      // Kerberos module debugging follows this logger's debug level.
      jaasBuf.append(" debug=").append(LOGJNDI.isDebugEnabled());



      // Without a keytab, the module uses its default keytab location.
      if (getKeytab() != null) jaasBuf.append(" keyTab=\"").append(getKeytab()).append('"');

      // A non-interactive login: it fails instead of prompting when neither the keytab nor the
      // ticket cache yields credentials.
      jaasBuf.append(" doNotPrompt=true");
      
      jaasBuf.append(" storeKey=true");
      jaasBuf.append(" principal=\"").append(getPrincipal()).append('"');

      jaasBuf.append(" useTicketCache=true");

      out.println(jaasBuf + ";");
      
      out.println("};");
      out.flush();
      out.close();
      
    } catch (IOException e) {
        String msg = "error writing temp conf file: " + loginConf + " -- " + e;
        if ( LOGJNDI.isErrorEnabled() )LOGJNDI.error(msg);
        throw new RuntimeException(msg);
    }

    return loginConf;

  } // generateLoginConf()


  /**
   * try multiple times to get a working directory context,
   *  throwing a RuntimeException if it fails repeatedly
   *
   * @return a new DirContext
   */
  private DirContext getDirContext() {
    
    // One attempt plus up to ten retries, eleven in all, with no pause between them.
    DirContext aContext = tryDirContext();
    if ( aContext == null ) {
      for (int i=0;( i < 10 && aContext == null ); i++) {
        aContext=tryDirContext();
      }
    }

    if ( aContext == null ) {
      String msg = "directory-context initialization failed repeatedly (10 times)";
      if ( LOGJNDI.isErrorEnabled() )LOGJNDI.error(msg);
      throw new RuntimeException(msg);
    }

    return aContext;

  } // getDirContext()
  
  /**
   * A failed close is logged and ignored.
   */
  void closeIt(DirContext aContext) {
    try {
      aContext.close();
    } catch (NamingException ne) {
      if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn("failed to close DirContext -- " + ne);
    }    
  }

  /**
   * (re-)initialize JNDI (DirContext)
   *
   * @return a new DirContext
   */
  private synchronized DirContext initDirContext(Exception e) {
    
    // The exception argument is only logged.
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("re-initializing directory context on exception " + e);

    return getDirContext();

  }

  /**
   * Replaces this thread's stored context with a new one. The context previously stored for the
   * thread is closed.
   */
  void initThLocalDirContext() {
    LOGJNDI.debug("initThLocalDirContext");
    Object old = this.dirCtx.get();
    DirContext ctx = this.getDirContext();    
    this.dirCtx.set(ctx);
    if ( old != null )this.closeIt((DirContext)old);
  }

  /**
   * Each thread gets its own context, because JNDI contexts are not meant for concurrent use.
   */
  DirContext getThLocalDirContext() {
    // create this thread's context on first use
    Object ctx = this.dirCtx.get();
    if ( ctx == null )this.initThLocalDirContext();
    return (DirContext)this.dirCtx.get();
  }


  /**
   * a single try at getting a DirContext
   *
   * @return null if there is a failure getting DirContext, initialized
   *  otherwise
   * @see #getDirContext
   */
  private DirContext tryDirContext() {

    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("initializing directory-context....");

    LdapContext directoryCtx = null;
    try {

      // This environment is shared, and failover may change its provider URL between calls.
      directoryCtx = new InitialLdapContext(this.initialContextEnv, null);
      // Request controls set here are sent with every later operation on this context.
      if ( this.getValSortEnable() ) {
        // if ValSort control is enabled, always apply it to the client context
        directoryCtx.setRequestControls( new Control[] { new ValsortControl() });
      }

    } catch (AuthenticationException e) {
      // Credentials may have expired. Clearing loginCtx forces login() to authenticate again. The
      // method then returns null so the caller's retry uses the new login.
      if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn("initilization failed -- " + e);
      loginCtx = null;
      login();
    } catch (CommunicationException e) {
      if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn("initialization failed -- " + e);
      
      // Its result is returned directly, so a failed failover also ends this attempt with null.
      return tryFailoverHosts();
    } catch (NamingException e) {
      if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn("initilization failed -- " + e);    
    } catch (Exception e) {
      if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn("initilization failed -- " + e);
    }

    return directoryCtx;

  } // tryDirContext()


  private DirContext tryFailoverHosts() {
    LdapContext directoryCtx=null;
    
    
    // With no failover hosts, a communication failure simply yields null.
    if (this.failoverHosts == null) {
     return null; 
    } else {
      // Holding this lock for the whole loop makes concurrent failovers run one after another.
      synchronized(this.failoverHosts) {
        Iterator i = this.failoverHosts.iterator();
        while(i.hasNext()) {
          String hostToTry = (String)i.next();
          // Groups the host change and the provider URL rewrite, so the URL always matches the
          // host just set.
          synchronized(this.initialContextEnv) {
            LOGJNDI.warn("trying query host: " + hostToTry);
            // The change is permanent: this instance and all later contexts keep using the last
            // host tried.
            this.setHost(hostToTry);
            String ctxProviderURL = 
              this.providerURLProtocol + "://" + getHost() + ":" + getPort() + "/";  
            LOGJNDI.debug("changing Context.PROVIDER_URL to " + ctxProviderURL);
            this.initialContextEnv.put(Context.PROVIDER_URL, ctxProviderURL);
          }
          try {
              // A fresh login is made for each host before connecting.
              this.loginCtx=null;
              this.login();
            directoryCtx = new InitialLdapContext(this.initialContextEnv, null);
            if ( this.getValSortEnable() ) {
              // if ValSort control is enabled, always apply it to the client context
              directoryCtx.setRequestControls( new Control[] { new ValsortControl() });
            }
            return directoryCtx;
          } catch (AuthenticationException e) {
            if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn("need to login -- " + e);
            this.loginCtx = null;
            this.login();
            // try to login, then connect again.
            try {
              directoryCtx = new InitialLdapContext(this.initialContextEnv, null);
              if ( this.getValSortEnable() ) {
                // if ValSort control is enabled, always apply it to the client context
                directoryCtx.setRequestControls( new Control[] { new ValsortControl() });
              }
              return directoryCtx;
            } catch (Exception e2) {
              LOGJNDI.warn("failed to connect to " + hostToTry);
              e2.printStackTrace();
              LOGJNDI.warn(e2.getMessage());
            }
            
          } catch (Exception e) {
            if ( LOGJNDI.isWarnEnabled() ) {
              LOGJNDI.warn("failed to connect to " + hostToTry);
              LOGJNDI.warn(e.getMessage());            
            }
            e.printStackTrace();
          }      
        }

      }
    }
    // Reached when every host failed, whether the connection itself failed or the re-login did.
    LOGJNDI.error("Failover efforts have failed; could not connect to any potential host");

    return null; // all else has failed.
  }
 
  /**
   * get an entry
   */
  @Override
  public Map read(String entryDN) {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("read('" + entryDN + "')");
    // Uses the configured default attribute names and comparisons.
    return read(entryDN, getAttributeNames());
  }

  /**
   * get an entry w/ specified attributes
   */
  @Override
  public Map read(String entryDN, String[] attrNames) {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("read('" + entryDN + "', " + Arrays.asList(attrNames) +")");    
    return read(entryDN, attrNames, getComparisons());
  }

  /**
   * get an entry, using JNDI-friendly comparisons
   */
  @Override
  public Map read(String entryDN, Map someComparisons) {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("read('" + entryDN + "', " + someComparisons +")");    
    return read(entryDN, getAttributeNames(), someComparisons);
  }

  /**
   * get an entry w/ specified attributes, using JNDI-friendly comparisons
   */
  @Override
  public Map read(String entryDN, String[] attrNames, Map someComparisons) {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("read('" + entryDN + "', " + Arrays.asList(attrNames) + ", " + someComparisons +")");
    // Runs as the logged-in Subject, so the GSSAPI-bound context is used with its credentials.
    return Subject.doAs( loginCtx.getSubject(), new JndiReadAction(entryDN, attrNames, someComparisons) );
  }

  /**
   * wrapper for JNDI read operation
   */
  class JndiReadAction implements PrivilegedAction<Map> {
    private String dn;
    private String[] attrNames;
    private Map comparisons;

    /**
     *  constructor saves off args
     */
    public JndiReadAction(String dn, String[] attrNames, Map comparisons) {
      this.dn = dn;
      this.attrNames = attrNames;
      this.comparisons = comparisons;
    }

    /**
     *  run()
     */
    @Override
    public Map run() {
      return performJndiOperation();
    }

    /**
     *  method to perform JNDI read
     */
    private Map performJndiOperation() {
      Map attrMap = null;
      DirContext directoryCtx = null;
      try {
        if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("reading entry...");
          
          directoryCtx = JNDIDirectoryImpl.this.getThLocalDirContext();
          
          Attributes attrs = null;
          // A null attrNames requests every attribute of the entry.
          if ( this.attrNames!=null ) {
            try {
              attrs = directoryCtx.getAttributes(this.dn, this.attrNames);
            } catch (Exception e) {
                  // try to reinit.
                  JNDIDirectoryImpl.this.initThLocalDirContext();
                  directoryCtx = JNDIDirectoryImpl.this.getThLocalDirContext();
            attrs = directoryCtx.getAttributes(this.dn, this.attrNames);         
            }
          } else {
            LOGJNDI.trace("attrNames is null");
            try {
              attrs = directoryCtx.getAttributes(this.dn);
            } catch (Exception e) {
              // try to reinit.
              JNDIDirectoryImpl.this.initThLocalDirContext();
              directoryCtx = JNDIDirectoryImpl.this.getThLocalDirContext();
            
              attrs = directoryCtx.getAttributes(this.dn);
            }
          }
          
          // process result
          attrMap = asMap(attrs, this.comparisons);
          
      } catch (NameNotFoundException e) {
          // A missing entry is only logged, and the action returns null.
          if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn(e);
      } catch (NamingException e) {
          if ( LOGJNDI.isErrorEnabled() )LOGJNDI.error(e);
        if ( LOGJNDI.isDebugEnabled() )e.printStackTrace();
        // Any other naming failure becomes an unchecked exception.
        throw new RuntimeException("Exception processing search result -- " + e);
      }finally {    
        if (directoryCtx != null) JNDIDirectoryImpl.this.closeIt(directoryCtx);
      }
    
      return attrMap;
    } // performJndiOperation()
  } // JndiReadAction class


  /**
   * search on a filter, with default base DN
   */
  @Override
  public Map search(String searchFilter) {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("search('" + searchFilter + "')");
    return search(searchFilter, getBaseDN());
  }

  /**
   * search on a filter, with specified base DN
   */
  @Override
  public Map search(String searchFilter, String searchDN) {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("search('" + searchFilter + "', '" + searchDN + "')");    
    return search(searchFilter, searchDN, getAttributeNames(), getComparisons());
  }

  /**
   * search on a filter, with specified base DN, returning specified attributes
   */
  @Override
  public Map search(String searchFilter, String searchDN, String[] attrNames ) {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("search('" + searchFilter + "', '" + searchDN + "', " + Arrays.asList(attrNames) + ")");    
    return search(searchFilter, searchDN, attrNames, getComparisons());
  }

  /**
   * search on a filter, with specified base DN, using JNDI-friendly comparisons
   */
  @Override
  public Map search(String searchFilter, String searchDN, Map someComparisons) {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("search('" + searchFilter + "', '" + searchDN + "', " + someComparisons + ")");    
    return search(searchFilter, searchDN, getAttributeNames(), someComparisons);
  }

  /**
   * search on a filter, with specified base DN, returning specified attributes,
   * using JNDI-friendly comparisons
   */
  @Override
  public Map search(String searchFilter, String searchDN, String[] attrNames, Map someComparisons) {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("search('" + searchFilter + "', '" + searchDN + "', " +    Arrays.asList(attrNames) + ", " + someComparisons + ")");    
    return Subject.doAs( loginCtx.getSubject(), new JndiSearchAction(searchFilter, searchDN, attrNames, someComparisons) );
  }

  /**
   * wrapper for JNDI search operation
   */
  class JndiSearchAction implements PrivilegedAction<Map> {
    private String filter;
    private String dn;
    private String[] attrNames;
    private Map comparisons;

    /**
     *  constructor saves off args
     */
    public JndiSearchAction(String filter, String dn, String[] attrNames, Map comparisons) {
      this.filter = filter;
      this.dn = dn;
      this.attrNames = attrNames;
      this.comparisons = comparisons;
    }

    /**
     *  run()
     */
    @Override
    public Map run() {
      return performJndiOperation();
    }

    /**
     *  method to perform JNDI search
     */
    @SuppressWarnings("unchecked") 
    private Map<String,Map> performJndiOperation() {
      Map<String,Map> entryMap = new HashMap<String,Map>();
      DirContext directoryCtx = null;
          
      try {
        if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("setting return attributes...");
        // The default SearchControls use one-level scope, so only direct children of the base are
        // searched. They also set no count or time limit.
        SearchControls ctls = new SearchControls();
        if ( this.attrNames!=null ) ctls.setReturningAttributes(this.attrNames);
            
        if ( LOGJNDI.isInfoEnabled() )LOGJNDI.info("==> Search: dn=" + this.dn + ", filter=" + this.filter);
        directoryCtx = JNDIDirectoryImpl.this.getThLocalDirContext();
            
        NamingEnumeration<SearchResult> answer = null;
        try {
          answer = directoryCtx.search(dn, filter, ctls);	
        } catch (Exception e) {
	  // try to reinit.
          JNDIDirectoryImpl.this.initThLocalDirContext();
          directoryCtx = JNDIDirectoryImpl.this.getThLocalDirContext();
	  
          answer = directoryCtx.search(dn, filter, ctls);
        }
        if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("processing search result");
        while (answer != null && answer.hasMore() ) {
          SearchResult sr = answer.next();

          // key each entry by its relative name followed by the search base
	  entryMap.put(sr.getName() + ", " + this.dn, asMap(sr.getAttributes(), comparisons));
        }
            
        if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("search result processing complete");

          } catch (SizeLimitExceededException e) {
              // When a server-side size limit is hit, the entries gathered so far are returned.
              if ( LOGJNDI.isWarnEnabled() )LOGJNDI.warn(e);
      } catch (NamingException e) {
          if ( LOGJNDI.isErrorEnabled() )LOGJNDI.error(e);
        if ( LOGJNDI.isDebugEnabled() )e.printStackTrace();
        throw new RuntimeException("Exception processing search result -- " + e);
      }

      if ( LOGJNDI.isInfoEnabled() )LOGJNDI.info("<== Result: " + entryMap.size() + " entries");
  
      return entryMap;
    } // performJndiOperation()
  } // JndiSearchAction class

  /**
   * return a map built from JndiDirectory.Attributes, using JNDI-friendly comparisons
   */
  @SuppressWarnings("unchecked")
  private static Map<String,List> asMap(Attributes attrs, Map<String,Set<String>> someComparisons) throws NamingException {
    if ( LOGJNDI.isTraceEnabled() )LOGJNDI.trace("processing entry");
    // convert the attributes to an attribute map
    Map<String,List> attrMap = new HashMap<String,List>();
    
    
    if (attrs == null) {
     LOGJNDI.trace("attrs is null"); 
      return attrMap; // empty: this method always returns a Map, never null
    }
    
    NamingEnumeration ae = attrs.getAll();
    while (ae.hasMore()) {
      Attribute attr = (Attribute)ae.next();

      String attrName = attr.getID();
      
     // extract value vector using comparisons, if available
     // include only those entries which are valid comparisons
      
      List values = new ArrayList();
      // The lookup key is the attribute ID exactly as the server returned it, so case must match.
      if ((someComparisons != null) && (someComparisons.containsKey(attrName))) {
        Set<String> cValues = someComparisons.get(attrName);
        // Keeps only the comparison values this attribute holds, in the set's iteration order. For
        // example, a set {staff, faculty} and values {staff, student} give [staff].
        for (String cValue : cValues) {
          if( attr.contains(cValue) ) {
           values.add(cValue); 
          }
        }
      } else {
        // Without a comparison set, every value is kept as returned.
        NamingEnumeration ve = attr.getAll();
        while (ve.hasMore()) {      
          values.add(ve.next());
        }
      }

      // add non-empty attrs
      if ( !values.isEmpty() ) {
        attrMap.put(attrName, values);
      }
    }

    return attrMap;
  } // asMap
} // JNDIDirectoryImpl
