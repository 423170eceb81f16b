/*
 * Covers the sunet utility classes: property lookups with their fallbacks, SUEnv loggers and
 * attributes, SULogs, SUUtils timers, Binary's parsing of command output into fields, and the
 * MakeVersion and PackageVersion code generator. etc builds a temporary apphome with an etc
 * directory of given files. run launches a separate JVM with the current java binary and returns
 * its output, failing on a nonzero exit. Tests that point apphome at a temporary directory restore
 * the old value in finally.
 */
package edu.stanford.sunet.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

public class SunetUtilsTest {

    static File etc(String... files) throws Exception {
        File apphome = Files.createTempDirectory("apphome").toFile();
        File etc = new File(apphome, "etc");
        etc.mkdir();
        // Arguments come in name and content pairs, so an odd count would index past the end.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(etc, files[i]).toPath(), files[i + 1].getBytes());
        }
        return apphome;
    }

    static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout so that the assertion message shows any error output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read fully before waitFor, so a child that fills its pipe cannot block.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    public void packageSheetsComeFromApphomeEtcWithDottedFallback() throws Exception {
        File apphome = etc("pkgone.properties", "pkgone.greeting= hello \nshade=blue\npkgone.first=file\n",
                           "sunet.properties", "shared=from sunet\nsunet.log=/tmp/sunet.log\n");
        String old = System.setProperty("apphome", apphome.getPath());
        try {
            // Values are trimmed, so " hello " comes back as hello.
            assertEquals("hello", SUProperties.getPackageProperty("pkgone", "greeting"));
            // A dotted key not found in full is retried with its leading segment dropped, so
            // light.shade finds shade.
            assertEquals("blue", SUProperties.getPackageProperty("pkgone", "light.shade"));
            assertNull(SUProperties.getPackageProperty("pkgone", "nothing"));
            assertEquals("dflt", SUProperties.getPackageProperty("pkgone", "nothing", "dflt"));
            SUProperties.put("pkgone", "added", "v");
            assertEquals("v", SUProperties.getPackageProperty("pkgone", "added"));
            // The no-argument sheet is the very object loaded for pkgone in this setup.
            assertSame(SUEnv.getPropertySheet("pkgone"), SUEnv.getPropertySheet());

            Properties mine = new Properties();
            mine.put("shared", "from caller");
            SUProperties sheet = new SUProperties(mine);
            // A value supplied by the caller wins over the sunet file for the same key.
            assertEquals("from caller", sheet.getProperty("shared"));
            // x.sunet.log is found as sunet.log in the sunet file once its first segment is
            // dropped.
            assertEquals("/tmp/sunet.log", sheet.getProperty("x.sunet.log"));
            // replacePackageProperties puts the sunet file's values in place, overriding the
            // caller's value for shared.
            assertEquals("from sunet", sheet.replacePackageProperties("sunet").getProperty("shared"));
            // A sheet built from a package name loads that package's file directly.
            assertEquals("file", new SUProperties("pkgone").getProperty("pkgone.first"));
        } finally {
            if (old == null) System.clearProperty("apphome"); else System.setProperty("apphome", old);
        }
    }

    @Test
    public void loggersAreSharedWithChildThreadGroups() throws Exception {
        File path = File.createTempFile("sulog", ".log");
        SULog log = SUEnv.addLogger("utilstest", path.getPath());
        // Registering the same name again returns the existing logger, and the new path is not
        // used.
        assertSame(log, SUEnv.getLogger("utilstest", "/elsewhere"));
        assertNull(SUEnv.getLogger("nosuchlog"));
        AtomicReference<SULog> seen = new AtomicReference<SULog>();
        // The child thread runs in a new ThreadGroup and still gets the same logger.
        Thread child = new Thread(new ThreadGroup("child"), () -> seen.set(SUEnv.getLogger("utilstest")));
        child.start();
        child.join();
        assertSame(log, seen.get());
        SUEnv.putAttribute("k", "v");
        assertEquals("v", SUEnv.getAttribute("k"));

        log.log("first");
        SULogs logs = new SULogs();
        // SULogs.put likewise returns the first logger for a repeated name, so both lines go to
        // the first path.
        assertSame(logs.put("a", path.getPath()), logs.put("a", "/elsewhere"));
        logs.log("a", "second");
        // An unknown name writes nothing to the file, which ends with exactly two lines, each
        // ending in " : " plus the message.
        logs.log("unknown", "to stdout");
        List<String> lines = Files.readAllLines(path.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" : first") && lines.get(1).endsWith(" : second"), lines.toString());
    }

    @Test
    public void sunetPropertiesFallBackOneFieldAtATime() throws Exception {
        File file = File.createTempFile("sunet", ".properties");
        Files.write(file.toPath(), "test.prop1=first\nprop2=second\n".getBytes());
        SUNetProperties p = new SUNetProperties();
        p.load(file.getPath());
        // Lookups drop leading dotted segments one at a time until a key matches.
        // SUNetProperty.test.prop1 finds test.prop1, and a.b.prop2 finds prop2.
        assertEquals("first", p.getProperty("SUNetProperty.test.prop1"));
        assertEquals("second", p.getProperty("a.b.prop2"));
        assertNull(p.getProperty("a.prop3"));
        assertEquals("dflt", p.getProperty("a.prop3", "dflt"));
        // A missing file raises a RuntimeException with a fixed message.
        assertEquals("ERROR reading properties",
            assertThrows(RuntimeException.class, () -> p.load("/no/such/file")).getMessage());
    }

    @Test
    public void timerMeasuresFromItsStart() throws Exception {
        SUUtils u = new SUUtils();
        u.startTimer("t");
        Thread.sleep(20);
        // A different SUUtils instance stops the timer, so timers are found by name across
        // instances. An unknown name gives -1.
        assertTrue(new SUUtils().stopTimer("t") >= 20);
        assertEquals(-1, u.stopTimer("never started"));
    }

    /** Lists entries, one output line each, into an array. */
    public static class Listing extends Binary {
        /**
         * Binary fills these fields in declaration order from the tab-separated columns,
         * converting each to its declared type.
         */
        public class Entry {
            protected String name;
            protected Integer size;
            protected Boolean dir;
            protected Date when;
        }

        /**
         * Long is not a supported field type, so an array of these makes exec fail.
         */
        public class Odd {
            protected Long count;
        }

        /**
         * There are three slots but only two output lines, so the last slot stays null.
         */
        Entry[] entries = new Entry[3];

        /**
         * Adds the entries array to the inherited lines list, so output lines fill its elements in
         * order.
         */
        Listing(String... command) {
            super(command, false);
            ((List) lines).add(entries);
        }
    }

    @Test
    public void binaryFillsFieldsFromTabSeparatedOutput() throws Exception {
        // The first column sets the status, the second the result, and the fourth the message. The
        // empty third column leaves the error unset, so getResultError throws
        // NullPointerException.
        Binary b = new Binary(new String[] {"printf", "0\t1\t\tok\n"});
        b.exec();
        assertEquals(0, b.getResultStatus());
        assertEquals(1, b.getResultResult());
        assertEquals("ok", b.getResultMsg());
        assertThrows(NullPointerException.class, b::getResultError);

        // Writes 200000 bytes to stderr before the real output. The 30-second timeout checks that
        // this noise does not stall exec.
        Binary noisy = new Binary(new String[] {"sh", "-c", "head -c 200000 /dev/zero >&2; printf '0\\t1\\t\\tquiet\\n'"});
        assertTimeoutPreemptively(Duration.ofSeconds(30), noisy::exec);
        assertEquals("quiet", noisy.getResultMsg());

        // Y becomes true and the dotted date parses, while "bad" leaves the date field null.
        Listing listing = new Listing("printf", "a\t1\tY\t2020.01.02 3:04:05\nb\t2\tN\tbad\n");
        listing.exec();
        assertEquals("a", listing.entries[0].name);
        assertEquals(Boolean.TRUE, listing.entries[0].dir);
        assertEquals(2, listing.entries[1].size);
        assertNull(listing.entries[1].when);
        assertNull(listing.entries[2]);
        String dump = listing.dump();
        // dump prints each field as its type, name and value, one field per line.
        assertTrue(dump.startsWith("java.lang.String   name = a\njava.lang.Integer   size = 1\njava.lang.Boolean   dir = true\n"), dump);

        Listing odd = new Listing("printf", "5\n");
        ((List) odd.lines).set(0, new Listing.Odd[1]);
        assertTrue(assertThrows(BinaryException.class, odd::exec).getMessage().startsWith("Invalid type in input array: java.lang.Long"));
        // A nonzero exit raises BinaryException with the return code, and a null command fails
        // before anything runs.
        assertEquals("Error executing command null rc=1", assertThrows(BinaryException.class, () -> new Binary(new String[] {"false"}).exec()).getMessage());
        assertEquals("Command not set", assertThrows(BinaryException.class, () -> new Binary((String) null).exec()).getMessage());
    }

    @Test
    public void makeVersionWritesACompilablePackageVersion() throws Exception {
        File out = Files.createTempDirectory("pv").toFile();
        File log = new File(out, "changes.txt");
        Files.write(log.toPath(), "first release\nsays \"hi\" in c:\\u0041\\dir\n".getBytes());
        // The underscore in demo_app becomes a package separator: the class is loaded as
        // edu.stanford.demo.app.PackageVersion.
        MakeVersion.main(new String[] {"demo_app", out.getPath(), log.getPath()});
        File source = new File(out, "PackageVersion.java");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), source.getPath()));
        assertEquals("demo_app\n", run("-cp", out.getPath(), "edu.stanford.demo.app.PackageVersion", "getName"));
        // getLog prints the log contents followed by one extra newline.
        assertEquals("first release\nsays \"hi\" in c:\\u0041\\dir\n\n", run("-cp", out.getPath(), "edu.stanford.demo.app.PackageVersion", "getLog"));

        // An empty log still compiles, and getLog then prints only the newline.
        Files.write(log.toPath(), new byte[0]);
        MakeVersion.main(new String[] {"demo_app", out.getPath(), log.getPath()});
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), source.getPath()));
        assertEquals("\n", run("-cp", out.getPath(), "edu.stanford.demo.app.PackageVersion", "getLog"));
    }

    @Test
    public void packageVersionPrintsTheNamedValueOrAll() throws Exception {
        String cp = System.getProperty("java.class.path");
        assertEquals("$Revision: 1.1 $\n", run("-cp", cp, "edu.stanford.sunet.utils.PackageVersion", "getVersion"));
        // An unknown name prints nothing, while no argument prints the name, the version and the
        // log in that order.
        assertEquals("", run("-cp", cp, "edu.stanford.sunet.utils.PackageVersion", "nosuch"));
        String all = run("-cp", cp, "edu.stanford.sunet.utils.PackageVersion");
        assertTrue(all.startsWith("sunet_utils\n$Revision: 1.1 $\n"), all);
        assertTrue(all.contains("Changed getDataFields to start from 0 not 1."), all);
    }
}
