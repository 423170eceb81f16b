/*
 * Drives the document servlets through a full init and request cycle against an in-memory LDAP
 * directory built by LdapFixture. Each test first calls an init helper, which gives the servlet a
 * document.service.factory init parameter and runs init inside LdapFixture.withApphome. It then
 * calls get, which pushes a GET with explicit path info through HttpServlet.service and returns
 * the captured response. The tests check the XML body and the status codes for unknown, ambiguous
 * and unreachable ids. They also check the parameter map handed to the factory and how
 * DocumentRequestImpl parses the version, id and client certificate.
 */
package edu.stanford.registry3.docservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.stanford.newdirectory.LdapFixture;
import edu.stanford.registry3.docservice.account.AccountDocumentServlet;
import edu.stanford.registry3.docservice.course.CourseDocumentServlet;
import edu.stanford.registry3.docservice.privileges.PrivilegesDocumentServlet;

import java.io.File;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.cert.PublicKeyAlgorithmIdentifier;
import com.unboundid.util.ssl.cert.SignatureAlgorithmIdentifier;

/**
 * The document servlets with the directory document service, on the LDAP stand-in.
 */
public class DocumentServletTest {

    /** Records the parameter map DocumentServlet hands its factory. */
    public static class RecordingFactory implements DocumentServiceFactory {
        /**
         * Static so the test can read the map after init returns. Each createDocumentService call
         * overwrites it, so it holds only the parameters of the most recently initialised servlet.
         */
        static Map seen;

        public DocumentService createDocumentService(Map map) {
            seen = map;
            // Returns a service whose generateDocument writes nothing, because the tests that use
            // this factory only inspect the parameter map.
            return new DocumentService() {
                public void generateDocument(OutputStream out, DocumentRequest request) {
                }
            };
        }
    }

    /**
     * Initialises the servlet with the named factory class inside LdapFixture.withApphome for the
     * given directory. It returns the same servlet so the call can be chained straight into get.
     */
    static HttpServlet init(HttpServlet servlet, File apphome, String factory) throws Exception {
        MockServletConfig config = new MockServletConfig();
        config.addInitParameter("document.service.factory", factory);
        // The callback returns null; only the effect of init on the servlet is used.
        LdapFixture.withApphome(apphome, () -> {
            servlet.init(config);
            return null;
        });
        return servlet;
    }

    static HttpServlet init(HttpServlet servlet, InMemoryDirectoryServer server) throws Exception {
        // Wires the servlet to the directory-backed factory, with an apphome that LdapFixture
        // builds from the running server.
        return init(servlet, LdapFixture.apphome(server), DirectoryDocumentServiceFactory.class.getName());
    }

    static MockHttpServletResponse get(HttpServlet servlet, String uri, String pathInfo) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        // Path info is set by hand because the mock request does not derive it from the URI. The
        // servlets read the version and id from it, e.g. "/1.3/jdoe" gives version 1.3 and id
        // jdoe.
        request.setPathInfo(pathInfo);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Calls service rather than doGet so that the servlet's own method dispatch is exercised.
        servlet.service(request, response);
        return response;
    }

    @Test
    public void eachServletWritesThePersonsXml() throws Exception {
        InMemoryDirectoryServer server = LdapFixture.server();
        // The 1.3 segment in the path shows up as the version attribute of the person root
        // element.
        MockHttpServletResponse doc = get(init(new DocumentServlet(), server), "/main/doc/1.3/jdoe", "/1.3/jdoe");
        assertEquals(200, doc.getStatus());
        assertEquals("text/xml", doc.getContentType());
        String xml = doc.getContentAsString();
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<person version=\"1.3\" id=\"jdoe\">\n"), xml);
        assertTrue(xml.contains("  <attribute name=\"displayName\">\n    <value>Jane Doe</value>\n  </attribute>\n"), xml);
        assertTrue(xml.contains("<value>stanford:staff</value>"), xml);
        // The three specialised servlets answer a path holding only an id, with no version
        // segment.
        for (HttpServlet servlet : new HttpServlet[] {new AccountDocumentServlet(), new CourseDocumentServlet(), new PrivilegesDocumentServlet()}) {
            String body = get(init(servlet, server), "/main/x/rroe", "/rroe").getContentAsString();
            assertTrue(body.contains("<value>Richard Roe</value>"), servlet + body);
        }
    }

    @Test
    public void anUnknownIdIsNotFound() throws Exception {
        InMemoryDirectoryServer server = LdapFixture.server();
        for (HttpServlet servlet : new HttpServlet[] {new DocumentServlet(), new AccountDocumentServlet(), new CourseDocumentServlet(), new PrivilegesDocumentServlet()}) {
            // Every servlet puts the whole path info, leading slash included, into its 404
            // message.
            MockHttpServletResponse response = get(init(servlet, server), "/main/x/nosuchid", "/nosuchid");
            assertEquals(404, response.getStatus(), servlet.toString());
            assertEquals("Id not found: /nosuchid", response.getErrorMessage());
        }
    }

    @Test
    public void anAmbiguousIdFailsAndAGoneDirectoryIsOverloaded() throws Exception {
        // The server is kept in a local so the test can add its own entries and later shut it
        // down.
        InMemoryDirectoryServer server = LdapFixture.start();
        // These two entries share one suGeneralID, so a lookup of "shared" matches two entries.
        server.add("dn: suRegID=dup1,cn=people,dc=stanford,dc=edu", "suRegID: dup1", "suGeneralID: shared");
        server.add("dn: suRegID=dup2,cn=people,dc=stanford,dc=edu", "suRegID: dup2", "suGeneralID: shared");
        // All three servlets are initialised while the server is still up, so the later failures
        // come from requests, not from init.
        HttpServlet doc = init(new DocumentServlet(), server);
        HttpServlet course = init(new CourseDocumentServlet(), server);
        HttpServlet privileges = init(new PrivilegesDocumentServlet(), server);
        MockHttpServletResponse ambiguous = get(doc, "/main/doc/shared", "/shared");
        // An ambiguous id is reported as a generation failure (500) whose message names the id and
        // the number of entries found.
        assertEquals(500, ambiguous.getStatus());
        assertTrue(ambiguous.getErrorMessage().startsWith("failed to generate document by id=shared\nDATABASE:0:2 entries found"),
            ambiguous.getErrorMessage());

        // After shutdown the course servlet answers 503, while the privileges servlet answers 500
        // with a message naming the failed directory context. The two servlets therefore report
        // the same outage differently.
        server.shutDown(true);
        assertEquals(503, get(course, "/main/course/jdoe", "/jdoe").getStatus());
        MockHttpServletResponse gone = get(privileges, "/main/privileges/jdoe", "/jdoe");
        assertEquals(500, gone.getStatus());
        assertTrue(gone.getErrorMessage().contains("Directory unavailable; directory-context initialization failed"), gone.getErrorMessage());
    }

    @Test
    public void initLoadsApphomePropertiesOrFails() throws Exception {
        // The extra file reaches the factory's map as a Properties value keyed by its file name
        // without the .properties suffix, as the assertion on "extra" shows.
        File apphome = LdapFixture.apphome(LdapFixture.server(), "extra.properties", "key=value\n");
        init(new DocumentServlet(), apphome, RecordingFactory.class.getName());
        // The factory init parameter is passed through unchanged into the factory's map.
        assertEquals(RecordingFactory.class.getName(), RecordingFactory.seen.get("document.service.factory"));
        assertEquals("value", ((Properties) RecordingFactory.seen.get("extra")).getProperty("key"));

        // An unloadable factory class name surfaces as a ServletException whose message ends with
        // that name.
        ServletException unknown = assertThrows(ServletException.class,
            () -> init(new DocumentServlet(), apphome, "no.such.Factory"));
        assertEquals("Error initializing Document Service, caused by: no.such.Factory", unknown.getMessage());
        MockServletConfig config = new MockServletConfig();
        config.addInitParameter("document.service.factory", RecordingFactory.class.getName());
        String old = System.getProperty("apphome");
        // With apphome cleared, init must fail before any factory is created. The old value is
        // restored in finally so that later tests keep their setting.
        System.clearProperty("apphome");
        try {
            assertEquals("Error initializing Document Service, caused by: Missing [apphome] property",
                assertThrows(ServletException.class, () -> new DocumentServlet().init(config)).getMessage());
        } finally {
            if (old != null) System.setProperty("apphome", old);
        }
    }

    @Test
    public void requestsParseVersionIdAndClientId() throws Exception {
        MockHttpServletRequest plain = new MockHttpServletRequest("GET", "/main/doc/jdoe");
        plain.setPathInfo("/jdoe");
        DocumentRequestImpl request = new DocumentRequestImpl(plain);
        // A path with no version segment defaults to 1.2, and a URI outside /doc with no
        // certificate gives the client id "other".
        assertEquals("1.2", request.getDocVersion());
        assertEquals("jdoe", request.getEnterpriseId());
        assertEquals("other", request.getClientId());

        MockHttpServletRequest versioned = new MockHttpServletRequest("GET", "/doc/1.3/rroe");
        versioned.setPathInfo("/1.3/rroe");
        DocumentRequestImpl docRequest = new DocumentRequestImpl(versioned);
        assertEquals("1.3", docRequest.getDocVersion());
        assertEquals("rroe", docRequest.getEnterpriseId());
        assertEquals("/doc/1.3/rroe", docRequest.getRequestURI());
        // Under a /doc URI a client certificate is required, and getClientId throws when the
        // request carries none.
        assertEquals("/doc path with no certificate", assertThrows(RuntimeException.class, docRequest::getClientId).getMessage());

        // Builds a one-minute self-signed certificate with UnboundID and then re-parses its bytes
        // with the JDK CertificateFactory. The request attribute must hold
        // java.security.cert.X509Certificate objects.
        ObjectPair<com.unboundid.util.ssl.cert.X509Certificate, KeyPair> cert =
            com.unboundid.util.ssl.cert.X509Certificate.generateSelfSignedCertificate(
                SignatureAlgorithmIdentifier.SHA_256_WITH_RSA, PublicKeyAlgorithmIdentifier.RSA, 2048,
                new DN("CN=Registry Client,O=Stanford"), System.currentTimeMillis(), System.currentTimeMillis() + 60000);
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert.getFirst().getX509CertificateBytes()));
        // The attribute is set after the DocumentRequestImpl was built, so getClientId reads the
        // certificate when it is called. The expected id is the certificate's CN in lower case.
        versioned.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] {x509});
        assertEquals("registry client", docRequest.getClientId());
    }
}
