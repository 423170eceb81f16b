package edu.stanford.newdirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.Callable;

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

    /**
     * A copy of the shipped apphome whose registry settings point at the given server; the
     * properties files named in extra (name, then lines) go to its top folder.
     */
    public static File apphome(InMemoryDirectoryServer server, String... extra) throws Exception {
        File apphome = Files.createTempDirectory("apphome").toFile();
        File conf = new File(apphome, "conf");
        conf.mkdir();
        for (File shipped : new File("apphome/conf").listFiles()) {
            Files.copy(shipped.toPath(), new File(conf, shipped.getName()).toPath());
        }
        try (FileOutputStream out = new FileOutputStream(new File(conf, "registry.properties"))) {
            props(server).store(out, null);
        }
        try (FileOutputStream out = new FileOutputStream(new File(conf, "directory.properties"))) {
            props(server).store(out, null);
        }
        Files.write(new File(conf, "generic.properties").toPath(), "include_dump=yes\n".getBytes(),
            StandardOpenOption.APPEND);
        for (int i = 0; i < extra.length; i += 2) {
            Files.write(new File(apphome, extra[i]).toPath(), extra[i + 1].getBytes());
        }
        return apphome;
    }

    /** Runs the work with the apphome system property set to the given folder. */
    public static void withApphome(File apphome, Callable<Object> work) throws Exception {
        String old = System.setProperty("apphome", apphome.getPath());
        try {
            work.call();
        } finally {
            if (old == null) System.clearProperty("apphome"); else System.setProperty("apphome", old);
        }
    }
}
