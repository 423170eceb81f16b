/*
 * Drives ProxyServlet and the home servlet app through Spring mock requests, sessions and
 * responses, with the app home built by LdapFixture for its directory server. Each servlet is
 * initialised inside LdapFixture.withApphome, so its settings are read from that home. Requests
 * are then assembled by the helpers from a remote user, an optional session and name/value
 * parameters. The tests cover proxy login and refusal, action dispatch to JSP pages, per-request
 * tokens in links, and the error page with its alert mail, which a GreenMail SMTP server catches
 * on port 25.
 */
package edu.stanford.uicommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.stanford.newdirectory.LdapFixture;

import java.io.File;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

import com.icegreen.greenmail.util.GreenMail;

import stubs.SmtpStandIn;

/**
 * ProxyServlet and GenericServletApp on the LDAP stand-in, with the shipped web app settings.
 */
public class WebAppTest {

    /** The web app's start with two more actions: one naming another, one naming itself. */
    public static class TestApp extends HomeServletApp {
        /**
         * super.registerActions() runs first so the base actions stay registered. "other" names an
         * existing page, and "self" names itself, which the error test expects to be refused as a
         * self-redirect.
         */
        protected void registerActions() {
            super.registerActions();
            _app_actions.put("other", new NullAction("show_home"));
            _app_actions.put("self", new NullAction("self"));
            _app_actions.put("link", new AppAction() {
                public String execute(HttpServletRequest request) {
                    // The stored link must end with "&token=" plus the request's app_token, as
                    // actionsForwardToTheirPages checks.
                    request.setAttribute("link", new UIUtility(request).uniquifyLink("/main/WGApp?action=link"));
                    return "show_home.jsp";
                }
            });
        }
    }

    static File apphome;

    @BeforeAll
    public static void apphome() throws Exception {
        apphome = LdapFixture.apphome(LdapFixture.server());
    }

    /**
     * init runs inside withApphome so the servlet reads its settings against that home. The lambda
     * returns null only because the call expects a value, and the same servlet is returned so the
     * call can be chained.
     */
    static HttpServlet init(HttpServlet servlet) throws Exception {
        LdapFixture.withApphome(apphome, () -> {
            servlet.init(new MockServletConfig());
            return null;
        });
        return servlet;
    }

    /**
     * params are read in name/value pairs, so an odd count fails at params[i + 1]. With a null
     * session, the servlet starts without one and may create its own.
     */
    static MockHttpServletRequest request(String user, MockHttpSession session, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/main/x");
        request.setRemoteUser(user);
        if (session != null) {
            request.setSession(session);
        }
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        return request;
    }

    /** The request of a user in the proxy role. */
    static MockHttpServletRequest proxier(MockHttpServletRequest request) {
        // After this, isUserInRole("proxy") is true on the mock request.
        request.addUserRole("proxy");
        return request;
    }

    /**
     * Mock sessions start out new. setNew(false), together with a preset auth_id, makes the app
     * treat the session as one it already knows.
     */
    static MockHttpSession session(String authId) {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("auth_id", authId);
        session.setNew(false);
        return session;
    }

    @Test
    public void proxyStoresTheProxiedPersonAndRedirects() throws Exception {
        HttpServlet proxy = init(new ProxyServlet());
        // Either parameter name must name the person to proxy.
        for (String param : new String[] {"person_id", "proxy_id"}) {
            MockHttpServletRequest request = proxier(request("jdoe", null, param, "rroe"));
            MockHttpServletResponse response = new MockHttpServletResponse();
            proxy.service(request, response);
            assertEquals("/main/WGApp", response.getRedirectedUrl());
            // getSession(false) returns only a session the servlet itself created, since the
            // request was built without one.
            MockHttpSession session = (MockHttpSession) request.getSession(false);
            // auth_id keeps the logged-in user while user_id holds the proxied person, so both
            // identities stay in the session.
            assertEquals("jdoe", session.getAttribute("auth_id"));
            assertEquals("rroe", session.getAttribute("user_id"));
            assertEquals("Richard Roe (proxied by null)", session.getAttribute("user_name"));
            assertEquals("person/f6e5d4c3b2a1", session.getAttribute("user_roid"));
        }
    }

    @Test
    public void proxyEndsTheSessionOnAMissingParameterUnknownPersonOtherUserOrNoProxyRole() throws Exception {
        HttpServlet proxy = init(new ProxyServlet());
        // The five refusals are: no person parameter; an id the directory doesn't know; a session
        // whose auth_id differs from the remote user; no remote user; and a user without the proxy
        // role.
        MockHttpServletRequest[] refused = {
            proxier(request("jdoe", session("jdoe"))),
            proxier(request("jdoe", session("jdoe"), "person_id", "nosuchid")),
            proxier(request("jdoe", session("rroe"), "person_id", "rroe")),
            request(null, session("jdoe"), "person_id", "rroe"),
            request("rroe", session("rroe"), "person_id", "jdoe"),
        };
        for (MockHttpServletRequest request : refused) {
            // Taken before service() so the preset session can still be checked after the servlet
            // invalidates it.
            MockHttpSession session = (MockHttpSession) request.getSession();
            MockHttpServletResponse response = new MockHttpServletResponse();
            proxy.service(request, response);
            assertNull(response.getRedirectedUrl());
            assertTrue(session.isInvalid());
            // A max age of 0 tells the browser to delete the SU_AUTH cookie.
            assertEquals(0, response.getCookie("SU_AUTH").getMaxAge());
        }
    }

    @Test
    public void aNewSessionShowsTheHomePage() throws Exception {
        HttpServlet app = init(new HomeServletApp());
        // The request has no session and an unknown action, yet it must land on the home page. A
        // new session ignores the requested action.
        MockHttpServletRequest request = request("jdoe", null, "action", "nosuch");
        MockHttpServletResponse response = new MockHttpServletResponse();
        app.service(request, response);
        assertEquals("/jsp/show_home.jsp", response.getForwardedUrl());
        assertEquals("jdoe", request.getSession().getAttribute("user_id"));
        assertEquals("person/null", request.getSession().getAttribute("user_roid"));
        assertEquals("/main/", request.getAttribute("app_base"));
        assertTrue(((String) request.getAttribute("dump")).contains("Session values:\n  auth_id = jdoe\n"));
    }

    @Test
    public void actionsForwardToTheirPages() throws Exception {
        HttpServlet app = init(new TestApp());
        // Per the "OTHER" case, action lookup ignores case. An unknown action goes to the warn
        // page, not the error page.
        String[][] cases = {
            {"nosuch", "/jsp/show_warn.jsp"},
            {"OTHER", "/jsp/show_home.jsp"},
            {"link", "/jsp/show_home.jsp"},
        };
        for (String[] c : cases) {
            MockHttpServletRequest request = request("jdoe", session("jdoe"), "action", c[0]);
            MockHttpServletResponse response = new MockHttpServletResponse();
            app.service(request, response);
            assertEquals(c[1], response.getForwardedUrl(), c[0]);
        }
        MockHttpServletRequest warned = request("jdoe", session("jdoe"), "action", "nosuch");
        app.service(warned, new MockHttpServletResponse());
        assertEquals("Action 'nosuch' is not yet implemented.", warned.getAttribute("error"));

        MockHttpServletRequest linked = request("jdoe", session("jdoe"), "action", "link");
        app.service(linked, new MockHttpServletResponse());
        // The link carries the same token the request exposes as app_token. A second request must
        // get a different token, so tokens are per request.
        String token = (String) linked.getAttribute("app_token");
        assertEquals("/main/WGApp?action=link&token=" + token, linked.getAttribute("link"));
        MockHttpServletRequest again = request("jdoe", session("jdoe"), "action", "link");
        app.service(again, new MockHttpServletResponse());
        assertNotEquals(token, again.getAttribute("app_token"));
    }

    @Test
    public void anErrorShowsTheErrorPageAndMailsAnAlert() throws Exception {
        HttpServlet app = init(new TestApp());
        // Stopped in the finally block so port 25 is released even if an assertion fails.
        GreenMail smtp = SmtpStandIn.start(25);
        try {
            // Each case lists the remote user, the session's auth_id, the action and the expected
            // error. The second case fails because the remote user and the session user differ.
            String[][] cases = {
                {"jdoe", "jdoe", "self", "Action 'self' cannot redirect to itself."},
                {"jdoe", "rroe", "other", "Webauth user_id does not match session user_id"},
            };
            for (String[] c : cases) {
                MockHttpSession session = session(c[1]);
                MockHttpServletRequest request = request(c[0], session, "action", c[2]);
                MockHttpServletResponse response = new MockHttpServletResponse();
                app.service(request, response);
                assertEquals("/jsp/show_error.jsp", response.getForwardedUrl());
                assertEquals(c[3], request.getAttribute("error"));
                // The alert text puts the error after the "ERROR_MSG:" label. An error also
                // invalidates the session.
                assertTrue(((String) request.getAttribute("alert")).contains("ERROR_MSG:    " + c[3]));
                assertTrue(session.isInvalid());
            }
            MimeMessage[] mails = smtp.getReceivedMessages();
            // One mail per error case, sent to the alert address from the app settings.
            assertEquals(2, mails.length);
            assertEquals("WGApp (local): Exception Report", mails[0].getSubject());
            assertEquals("alerts@localhost", mails[0].getAllRecipients()[0].toString());
            assertTrue(String.valueOf(mails[0].getContent()).startsWith("SYSTEM:       WGApp (local)"));
        } finally {
            smtp.stop();
        }
    }
}
