/*
 * Sets up a session in which the signed-in user, who must be in the proxy role, acts for another
 * person looked up in a directory, then redirects to the main application. init reads
 * registry.properties under the apphome system property and builds the directory; service depends
 * on that having succeeded. establishProxiedUserSession fills the session's auth_* values from the
 * caller and its user_* values from the directory entry of the proxied person. On any failure,
 * service writes the request's headers and parameters to standard error, invalidates the session
 * and expires the SU_AUTH cookie.
 */
package edu.stanford.uicommon;

import edu.stanford.newdirectory.Directory;
import edu.stanford.newdirectory.DirectoryFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Proxy servlet is called by proxying apps to establish a session in which
 * the authenticated user, who must be in the proxy role, acts for the person
 * given by the person_id or proxy_id parameter.
 */
public class ProxyServlet extends HttpServlet {

  /**
   * Assigned once in init and read on every request, so it is shared by all requests; a failed
   * init leaves the servlet unusable.
   */
  protected Directory directory = null;


  public void init(ServletConfig config)
            throws ServletException {
    super.init(config);

    String pkgHome = System.getProperty("apphome");
    String regPropsFileName = pkgHome+"/conf/registry.properties";

    Properties regProps = new Properties();
    // The stream is closed by try-with-resources; any read failure is turned into a
    // RuntimeException so the servlet does not start without its registry settings.
    try (InputStream istream = new FileInputStream(regPropsFileName)) {
      regProps.load(istream);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("ERROR reading registry.properties");
    }
    try {
      directory = DirectoryFactory.getDirectory(regProps);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("ERROR instantiating Directory");
    }
  }

  /**
   * Every exception from session setup or the redirect is caught here, so the caller sees either
   * the redirect or a cleared session, never an error page from this servlet.
   */
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
  {
    try {
      establishProxiedUserSession(request);
      response.sendRedirect("/main/WGApp");
    }
    catch (Exception e) {
	// The dump has its own catch so a failure while logging cannot skip the session teardown
	// below.
	try {
        for (Enumeration enumeration=request.getHeaderNames(); enumeration.hasMoreElements();) {
          String hName = (String)enumeration.nextElement();
          System.err.println("HEADER: "+hName+"="+request.getHeader(hName));
        }
        for (Enumeration enumeration=request.getParameterNames(); enumeration.hasMoreElements();) {
          String pName = (String)enumeration.nextElement();
          System.err.println("PARM: "+pName+"="+request.getParameter(pName));
        }
	}
	catch (Exception e2) { }
      System.err.println("error in ProxyServlet -- "+e);
      e.printStackTrace();
      terminateUserSession(request, response);
    }

  }


  protected boolean establishProxiedUserSession(HttpServletRequest request)
      throws AppException
  {
    //
    // refuse to continue if no proxy parm
    //
    String proxiedPersonID = null;
    // person_id wins when both parameters are present; proxy_id is read only when person_id is
    // absent.
    if (request.getParameter("person_id") != null) {
      proxiedPersonID = request.getParameter("person_id");
      System.err.println("ProxyServlet.service():person_id="+proxiedPersonID);
    }
    else if (request.getParameter("proxy_id") != null) {
      proxiedPersonID = request.getParameter("proxy_id");
      System.err.println("ProxyServlet.service():proxy_id="+proxiedPersonID);
    }

    if (proxiedPersonID == null) {
        throw new AppException("Missing proxy parm");
    }

    // The WebAuth request attribute is preferred; getRemoteUser is the fallback, and the role
    // check below uses that identity.
    String auth_id = (String)request.getAttribute("WEBAUTH_USER");
    String auth_name = (String)request.getAttribute("WEBAUTH_LDAP_DISPLAYNAME");
    String auth_roid = "person/"+(String)request.getAttribute("WEBAUTH_LDAP_SUREGID");

      if (auth_id == null) {
        auth_id = request.getRemoteUser();
        if (auth_id == null) {
          throw new AppException("Could not identify user");
        }
      }

    // only a user in the proxy role may act for another person
    if (!request.isUserInRole("proxy")) {
      throw new AppException("User "+auth_id+" may not act for another person");
    }


    HttpSession session = request.getSession(true);

    // A reused session must belong to the same auth_id; it is then discarded and replaced, so no
    // user_* values from an earlier proxy carry over.
    if (!session.isNew()) {
      String old_auth_id = (String)session.getValue("auth_id");
      if (old_auth_id != null && !old_auth_id.equals(auth_id)) {
        throw new AppException("Webauth auth_id does not match session auth_id");
      }
      session.invalidate();
      session = request.getSession(true);
    }

    session.putValue("auth_id", auth_id);
    session.putValue("auth_name", auth_name);
    session.putValue("auth_roid", auth_roid);

    //
    // resolve proxiedPersonID to Person and validate
    //
    String search = "(suGeneralID="+escapeFilterValue(proxiedPersonID)+")";
    // The id is escaped before it goes into the filter, e.g. id a*b gives the filter
    // (suGeneralID=a\2ab), so it matches literally rather than as a wildcard.
    Map result = directory.searchForPeople(search);
    int resultCt = result.size();
    // Exactly one entry is accepted; zero or several abort with the filter and directory in the
    // message.
    if (resultCt == 0) {
      throw new AppException("Directory search for proxy user "+
                                 proxiedPersonID+" returned no entries."+
                                 " DIRECTORY="+directory+
                                 ", SEARCH="+search);
    }
    else if (resultCt > 1) {
      throw new AppException("Directory search for proxy user "+
                                 proxiedPersonID+" returned more than one entry."+
                                 " DIRECTORY="+directory+
                                 ", SEARCH="+search+
                                 ", RESULT="+result.keySet());
    }
    session.putValue("user_id", proxiedPersonID);
    // Runs once, given the size check; takes the first displayName and suRegID values, and marks
    // user_name with who is proxying.
    for (Iterator i = result.values().iterator(); i.hasNext();) {
      Map attrValues = (Map)i.next();
      String name = ((Collection)attrValues.get("displayName")).toArray()[0].toString();
      session.putValue("user_name", name+" (proxied by "+auth_name+")");

      String roid = "person/"+((Collection)attrValues.get("suRegID")).toArray()[0];

      session.putValue("user_roid", roid);
    }

    // Always true when it returns; every failure is thrown instead.
    return true;
  }

  /**
   * Escapes the characters that are special in an LDAP search filter value.
   */
  private static String escapeFilterValue(String value) {
    // A single pass maps each special character to a backslash and two hex digits, so backslashes
    // it inserts are never escaped again, e.g. (x) becomes \28x\29.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      switch (ch) {
        case '\\': sb.append("\\5c"); break;
        case '*':  sb.append("\\2a"); break;
        case '(':  sb.append("\\28"); break;
        case ')':  sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default:   sb.append(ch);
      }
    }
    return sb.toString();
  }


  private void terminateUserSession(HttpServletRequest request, HttpServletResponse response) {
    HttpSession session = request.getSession(false);
    if (session != null) {
      session.invalidate();
      System.out.println("session was invalidated");
    }

    // Replacing the cookie with an empty value, root path and max age 0 tells the browser to
    // delete it.
    Cookie cookie = new Cookie("SU_AUTH", "");
    cookie.setPath("/");
    cookie.setMaxAge(0);
    response.addCookie(cookie);
    System.out.println("webauth cookie was killed");

  }

}
