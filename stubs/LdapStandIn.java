/*
 * Stand-in for the LDAP directory servers (a test double, not the real service): an UnboundID
 * in-memory directory under dc=stanford,dc=edu, schema checking off, on 127.0.0.1, loaded from
 * an LDIF file. Arguments: port and LDIF file.
 */
package stubs;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

public class LdapStandIn {

    public static InMemoryDirectoryServer start(int port, String ldifFile,
                                                InMemoryOperationInterceptor... interceptors)
            throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=stanford,dc=edu");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), port, null));
        for (InMemoryOperationInterceptor interceptor : interceptors) {
            config.addInMemoryOperationInterceptor(interceptor);
        }
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifFile);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("LDAP stand-in listening on 127.0.0.1:" + server.getListenPort()
            + " with " + server.countEntries() + " entries");
        Thread.currentThread().join();
    }
}
