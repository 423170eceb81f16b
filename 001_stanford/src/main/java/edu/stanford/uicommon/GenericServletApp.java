package edu.stanford.uicommon;

import edu.stanford.newdirectory.Directory;
import edu.stanford.newdirectory.DirectoryFactory;
import edu.stanford.sunet.utils.SUMailer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base servlet for generic web applications.
 */
public class GenericServletApp extends HttpServlet
{
  private static final Log log = LogFactory.getLog(GenericServletApp.class);

  protected String _app_name     = "generic";
  protected String _home_action  = "show_home";
  protected String _error_jsp    = "show_error.jsp";
  protected String _warn_jsp     = "show_warn.jsp";
  protected boolean _trace_init = true;

  protected Properties _app_props;
  protected Map<String, AppAction> _app_actions;
  protected Map<String, Properties> _resourceProperties = new HashMap<String, Properties>();

  public static String DIR_ATTR_UID   = "uid";
  public static String DIR_ATTR_REGID = "suRegID";
  public static String DIR_ATTR_DNAME = "displayName";
  public static String DIR_ATTR_GENID = "suGeneralID";
  public static String DIR_ATTR_TITLE = "title";
  public static String DIR_ATTR_AFFIL = "suAffiliation";

  /**
   * Initializes web application methods.
   *
   * @param config holds initialization parameters
   * @throws javax.servlet.ServletException if servlet needs to be stopped and
   * restarted by servlet container
   */
  protected void init(ServletConfig config, String anApplicationName)
            throws ServletException
  {
    super.init(config);

    _app_name = anApplicationName;
    
    initAppProps();
    initAppActions();
    initAppResources();
  }

  public void init(ServletConfig config)
            throws ServletException
  {
    super.init(config);

    initAppProps();
    initAppActions();
    initAppResources();
  }



  private void initAppActions() {
    _app_actions = new HashMap<String, AppAction>();
    registerActions();
    if (_trace_init) {
      System.out.println("GenericServletAppActions registered in "+_app_name+":");
      for (String key : _app_actions.keySet()) {
        AppAction action = _app_actions.get(key);
        System.out.println(" "+key+" = "+action);
      }
      System.out.println();
    }
  }

  /**
   * Subclasses should implement this method.
   */
  protected void registerActions() {
    // subclasses should override and implement
  }

  /**
   * Maps application action key to AppAction instance.
   * @param key the action key, or null for the home action
   * @return AppAction
   * @throws AppWarning - thrown when we have isuficient information
   * to resolve this key.
   */
  protected AppAction lookupAppAction(String key)
      throws AppWarning
  {
    key =  (key == null) ? _home_action : key.toLowerCase();
    if (_app_actions.containsKey(key)) {
      AppAction a = _app_actions.get(key);
      if (a != null) {
        return a;
      }
    }
    String error_msg = "Action '"+key+"' is not yet implemented.";
    throw new AppWarning(error_msg);
  }


  /**
     * Initializes the application properties from the conf (or etc) directory
     */
    protected void initAppProps()
    {
        final File confDir = getConfDirectory();

        if (!confDir.exists())
        {
            System.err.println("No conf (or etc) file found in " + confDir);
            return;
        }

        if (!confDir.isDirectory())
        {
            System.err.println("Not a directory " + confDir);
            return;
        }

        System.out.println(confDir.getAbsolutePath().toString());

        String[] names = confDir.list(new PropertiesFileFilter());

        for (int i = 0; i < names.length; i++)
        {
            try
            {
                Properties props = new Properties();
                InputStream istream = new FileInputStream(confDir + File.separator + names[i]);
                props.load(istream);
                istream.close();

                String key = names[i].substring(0, (names[i].length() - ".properties".length()));

                _resourceProperties.put(key, props);
            }
            catch (IOException e)
            {
                System.err.println("Error reading " + names[i] + " -- " + e);
            }
        }


        //
        // select a resource for use by this webapp
        //
        if (_resourceProperties.containsKey(_app_name))
        {
            _app_props = _resourceProperties.get(_app_name);
        }
        //
        // the webapp resource can default to a resource named 'webapp'
        // this helps cover the case where a resource was not specifically
        // defined for this webapp but is sharable
        //
        else if (_resourceProperties.containsKey("webapp"))
        {
            _app_props = _resourceProperties.get("webapp");
        }

        //
        // dump psuedo-default and resource properties in init mode
        //
        if (_app_name != null && _app_props != null && _trace_init) {
            System.out.println("Properties loaded from "+_app_name+".properties:");
            Enumeration keys = _app_props.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = _app_props.getProperty(key);
                System.out.println(" "+key+" = "+value);
            }
            System.out.println();
        }
    }

    /**
     * Returns the conf directory for the application.
     *
     * @return File
     *         the conf directory
     */
    protected File getConfDirectory()
    {
        String appHome = System.getProperty("apphome");
        File   confDir = new File(appHome + File.separator + "conf");

        if (!confDir.exists())
        {
            confDir = new File(appHome + File.separator + "etc");
        }

        return confDir;
    }

  /**
   * Returns the property value keyed by the passed String.
   *
   * @param key is the <code>String</code> key for the desired property.
   * @return the <code>String</code> value.
   */
  protected String lookupAppProp(String key) {
    return _app_props == null ? null : _app_props.getProperty(key);
  }

    private class PropertiesFileFilter
        implements FilenameFilter
    {
        public boolean accept(File aDirectory, String aFileName)
        {
            return aFileName.endsWith(".properties");
        }
    }

    /**
     * Consolidated concept of directory (controlled access to directory).
     */
    protected Directory _directory;
    protected void initAppResources () {
        //
        // Directory
        //
        if (_resourceProperties.containsKey("registry")) {
            Properties regProps = _resourceProperties.get("registry");

            //
            // dump directory props
            //
            SortedMap  propMap = new TreeMap();
            boolean    hasDirectoryProps = false;

            Enumeration e = regProps.propertyNames();
            while (e.hasMoreElements()) {
                String pName = (String)e.nextElement();
                propMap.put(pName, regProps.getProperty(pName));

                if (pName.startsWith("edu.stanford.directory.")) {
                    hasDirectoryProps = true;
                }
            }

            //
            // dump directory registry properties in init mode
            //
            Iterator pi = propMap.entrySet().iterator();
            while (pi.hasNext()) {
                Map.Entry prop = (Map.Entry)pi.next();
                System.err.println(" "+prop.getKey()+"="+prop.getValue());
            }

            if (hasDirectoryProps) {
                try {
                    _directory = DirectoryFactory.getDirectory(regProps);
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                    throw new RuntimeException("ERROR instantiating Directory");
                }

                if (_trace_init) {
                    //////////////////////////////////////////////////////////////
                    //////////////////////////  TRACE OUT  ///////////////////////
                    //////////////////////////////////////////////////////////////
                    System.out.println("Directory allocated in "+_app_name+":");
                    System.out.println(" "+_directory);
                    System.out.println();
                }
            }
        }
    }

  /**
   * Serves one page of application.
   *
   * @param request provides environment info about the current request.
   * @param response is used to create request's response.
   * @throws javax.servlet.ServletException
   * @throws java.io.IOException
   */
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    String next_jsp;
    AppAction action;

    attachInfoToRequest(request);
    try {
      boolean didCreateSession = establishUserSession(request);

      String action_key = request.getParameter("action");

      // let stanfordwho pose its preview of the printed directory entry without the home-page route
      if (null != action_key && ("pose_preview".equals(action_key) || "update-person-details".equals(action_key))) {
        log.debug("PERSON-758: let stanfordwho access printed directory preview without home-page route.");
      } else if (didCreateSession) {
        action_key = null;
        }

      action = lookupAppAction(action_key);
      AppToken.set(request);
      next_jsp = action.execute(request);

      if (!next_jsp.endsWith(".jsp")) {
        if (next_jsp.equals(action_key)) {
          throw new AppException("Action '"+action_key+"' cannot redirect to itself.");
        }
        action = lookupAppAction(next_jsp);
        next_jsp = action.execute(request);
        if (!next_jsp.endsWith(".jsp")) {
          throw new AppException("Action '"+next_jsp+"' cannot redirect again.");
        }
      }

      //
      // optional trace out form parameters
      //
      String include_dump = lookupAppProp("include_dump");
      if (include_dump != null && include_dump.equals("yes")) {
        String dump = formatDump(request);
        request.setAttribute("dump", dump);
      }
    }
    catch (AppWarning w) {
      String error_msg = w.getMessage();
      request.setAttribute("error", error_msg);
      next_jsp = _warn_jsp;
    }
    catch (Exception e) {
      String error_trace = formatStackTrace(e);
      String error_msg   = e.getMessage();
      String error_alert = formatErrorAlert(request, error_msg);
      String dump        = formatDump(request);

      terminateUserSession(request, response);

      reportException(error_alert, error_trace);
      request.setAttribute("error", error_msg);
      request.setAttribute("alert", error_alert);
      request.setAttribute("trace", error_trace);
      request.setAttribute("dump",  dump);

      next_jsp = _error_jsp;
    }

    forwardToJsp(request, response, next_jsp);
  }

  /**
   * Forwards a request and response to a jsp specified in the properties file. The forward will be done by prefixing the suffix with jsp_dir from the properties file.
   *
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param next_jsp String containing suffix of jsp path.
   * @throws ServletException
   * @throws IOException
   */
  protected void forwardToJsp(HttpServletRequest request, HttpServletResponse response, String next_jsp) throws ServletException, IOException {
    RequestDispatcher rd = getServletContext().getRequestDispatcher(lookupAppProp("jsp_dir") + next_jsp);
    rd.forward(request, response);
  }



  /**
   * Attaches known app props to HttpServletRequest.
   */
  protected void attachInfoToRequest(HttpServletRequest request) {
    request.setAttribute("image_base", lookupAppProp("image_base"));
    request.setAttribute("html_base",  lookupAppProp("html_base"));
    request.setAttribute("app_base",   lookupAppProp("app_base"));
    request.setAttribute("app_name",   lookupAppProp("app_name"));

    if (_directory != null) {
      request.setAttribute("directory", _directory);
    }
  }


  /**
   * Verifies or establishes a new user session.
   */
  protected boolean establishUserSession(HttpServletRequest request)
      throws AppException
  {
    String auth_id = (String)request.getAttribute("WEBAUTH_USER");
    if (auth_id == null) {
      auth_id = request.getRemoteUser();
      if (auth_id == null) {
        throw new AppException("Could not identify user");
      }
    }

    HttpSession session = request.getSession(true);

    boolean didCreateSession = false;
    String old_auth_id = (String)session.getAttribute("auth_id");
    if (old_auth_id == null) {

      //
      // brand new session
      //
        session.setAttribute("auth_id", auth_id);
        didCreateSession = true;

      //
      // format auth_name
      //
	try {
        String auth_name = (String)request.getAttribute("WEBAUTH_LDAP_DISPLAYNAME");
        session.setAttribute("auth_name", auth_name);

      //
      // format auth_roid
      //
        String auth_roid = "person/" + (String)request.getAttribute("WEBAUTH_LDAP_SUREGID");
        session.setAttribute("auth_roid", auth_roid);
	
      //
      // set user values eq auth values (ie no proxy in effect)
      //
        session.setAttribute("user_id", auth_id);
        session.setAttribute("user_name", auth_name);
        session.setAttribute("user_roid", auth_roid);
	}
	catch (Exception e) {e.printStackTrace();
	throw new AppException("in establishUserSession: "+ e.getMessage());
	}

    }
    else if (!old_auth_id.equals(auth_id)) {
      throw new AppException("Webauth user_id does not match session user_id");
    }

    return didCreateSession;
  }

  /**
   * Kills a user session.
   */
  protected void terminateUserSession(HttpServletRequest request,
                                      HttpServletResponse response)
  {
    HttpSession session = request.getSession(false);
    if (session != null) {
      session.invalidate();
      System.out.println("session was invalidated");
    }

    Cookie cookie = new Cookie("SU_AUTH", "");
    cookie.setPath("/");
    cookie.setMaxAge(0);
    response.addCookie(cookie);
    System.out.println("webauth cookie was killed");

  }

  /**
   * Reports an exception.
   */
  protected void reportException(String alert, String trace) {
    log.error(alert);
    log.debug(trace);

    // send email alert
    String to      = lookupAppProp("alert_email");
    String from    = to;
    String rto     = to;
    String subj    = lookupAppProp("app_name")+" ("+lookupAppProp("app_inst")+"): Exception Report";
    String body    = alert + "\n" + trace + "\n";
    String smtpHost= lookupAppProp("smtpHost");

    SUMailer.send(to, from, rto, smtpHost, subj, body);

    System.out.println("email alert was sent");
  }

  /**
   * Formats an error alert as a brief error summary.
   */
  protected String formatErrorAlert(HttpServletRequest request, String error_msg) {
      String user_id   = null;
      HttpSession session = request.getSession(false);
      if (session != null) {
          user_id = (String)session.getAttribute("user_id");
      }
      if (user_id == null) user_id = "???";

      String s;
      String error_alert =
          "SYSTEM:       "+lookupAppProp("app_name") +" ("+lookupAppProp("app_inst") +")\n"+
          "REMOTE_HOST:  "+( (s=request.getRemoteHost()     )==null?"":s )+"\n"+
          "USER_AGENT:   "+( (s=request.getHeader("User-Agent") )==null?"":s )+"\n"+
          "USER_ID:      "+( (user_id                       )==null?"":user_id)+"\n"+
          "ERROR_MSG:    "+( (error_msg                     )==null?"":error_msg)+"\n";
      return error_alert;
  }

  /**
   * Formats a stack trace of Exception.
   *
   * @param e is the <code>Exception</code>.
   * @return a stack trace of Exception.
   */
  protected String formatStackTrace(Exception e) {
    if (e == null) return "";

    StringWriter sout = new StringWriter();
    PrintWriter  pout = new PrintWriter(sout);

    e.printStackTrace(pout);

    try { 
      pout.close(); 
      sout.close();
    } catch (IOException ex) {}

    return sout.toString();
  }

  /**
   * Formats a dump of HttpServletRequest.
   *
   * @param request is the <code>HttpServletRequest</code>.
   * @return a dump of HttpServletRequest.
   */
  protected String formatDump(HttpServletRequest request) {
      String dump = formatRequestParameters(request);
      dump += formatRequestAttributes(request);

      HttpSession session = request.getSession(false);
      dump += formatSessionValues(session);
      return dump;
  }

    /**
     * Formats a dump of the request-specific protocol data explicitly present in the request.
     *
     * @param request is the <code>HttpServletRequest</code>.
     * @return a dump of HttpServletRequest's parameters
     */
    private String formatRequestParameters(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        sb.append("Request parameters:\n");
        for (Enumeration enumeration = request.getParameterNames(); enumeration.hasMoreElements();) {
            String parmName = (String) enumeration.nextElement();
            String parmValue = request.getParameter(parmName);
            sb.append(hardWrapValue("  " + parmName + " = " + parmValue, 80) + "\n");
        }
        return sb.toString();
    }

    /**
     * Formats a dump of the attributes in the request object.
     *
     * @param request is the <code>HttpServletRequest</code>.
     * @return a dump of HttpServletRequest's attributes
     */
    private String formatRequestAttributes(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        sb.append("Request attributes:\n");
        for (Enumeration enumeration = request.getAttributeNames(); enumeration.hasMoreElements();) {
            String attrName = (String) enumeration.nextElement();
            Object attribute = request.getAttribute(attrName);
            String attrValue = (attribute != null) ? attribute.toString() : "";
            sb.append(hardWrapValue("  " + attrName + " = " + attrValue, 80) + "\n");
        }
        return sb.toString();
    }

    /**
     * Formats a dump of HttpSession object associated with a request, or a note explaining that there was no such object.
     *
     * @param session is an <code>HttpSession</code> object, possibly null.
     * @return a dump of HttpSession's values, or explanatory note
     */
    private String formatSessionValues(HttpSession session) {
        String sessionValues = "";
        if (session == null) {
            sessionValues = "No session exists.\n";
        } else {
            List<String> sessionNames = Collections.list(session.getAttributeNames());
            if (sessionNames == null || sessionNames.isEmpty()) {
                sessionValues = "Session is empty.\n";
            } else {
                Collections.sort(sessionNames, String.CASE_INSENSITIVE_ORDER);
                StringBuilder sb = new StringBuilder();
                sb.append("Session values:\n");
                for (String sessionName : sessionNames) {
                    Object sessionValue = session.getAttribute(sessionName);
                    sb.append(hardWrapValue("  " + sessionName + " = " + sessionValue, 80) + "\n");
                }
                sessionValues = sb.toString();
            }
            return sessionValues;
        }
        return sessionValues;
    }

    /**
     * Hard-wraps a string for readability.
     * This helper method inserts a newline after every maxLineSize characters of a line.
     * NB: It doesn't avoid chopping words.
     *
     * @param s is the <code>String</code> to wrap.
     * @param maxLineSize maximum line length for display
     * @return a hard-wrapped <code>String</code>.
     */
    private String hardWrapValue(String s, int maxLineSize) {
        int lineCt = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            lineCt++;
            char ch = s.charAt(i);
            sb.append(ch);
            if (ch == '\n') {
                lineCt = 0;
            }
            if (lineCt >= maxLineSize) {
                sb.append('\n');
                lineCt = 0;
            }
        }
        return sb.toString();
    }

    protected Properties getResourceProperties (String name) {
        return _resourceProperties.get(name);
    }

    protected void sendRedirect(HttpServletRequest request, HttpServletResponse response, String servletName) throws IOException {
        String appBase = (String)request.getAttribute("app_base");
        response.sendRedirect(appBase+servletName);
    }


    /**
     * Deregisters the registered JDBC drivers so that their associated
     * memory gets released when the servlet is destroyed.
     */
    public void destroy() {
        final Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            try {
                DriverManager.deregisterDriver(drivers.nextElement());
            } catch (SQLException ign) {

            }
        }
    }
}
