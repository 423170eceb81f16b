package edu.stanford.newdirectory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import stubs.LdapStandIn;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

/**
 * Starts the LDAP stand-in in-process from the shipped LDIF and gives the shipped directory
 * settings pointed at it.
 */
public class LdapFixture {

    private static InMemoryDirectoryServer shared;

    public static synchronized InMemoryDirectoryServer server() throws Exception {
        if (shared == null) {
            shared = start();
        }
        return shared;
    }

    public static InMemoryDirectoryServer start(InMemoryOperationInterceptor... interceptors) throws Exception {
        return LdapStandIn.start(0, "../stubs/directory.ldif", interceptors);
    }

    /** The shipped directory.properties, on the given server's port. */
    public static Properties props(InMemoryDirectoryServer server) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("apphome/conf/directory.properties")) {
            p.load(in);
        }
        p.setProperty("edu.stanford.directory.port", String.valueOf(server.getListenPort()));
        p.setProperty("java.security.auth.login.config", "../stubs/jaas.conf");
        return p;
    }

    public static Properties props() throws Exception {
        return props(server());
    }
}
