/*
 * Exercises the directory lookups against an in-memory LDAP server loaded from the shipped LDIF,
 * mostly through the shared server and settings that LdapFixture provides. Tests that add entries
 * or watch requests start a server of their own and shut it down in finally, so the shared data
 * stays as loaded. The file also covers the filter builders in Searches, single-entry handling in
 * Results, the file-backed ShellDirectoryImpl and the printed output of the UnitTest program.
 */
package edu.stanford.newdirectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Control;

import stubs.LdapStandIn;

public class DirectoryTest {

    /**
     * Search results are keyed by DN, written with a comma and a space between parts, so expected
     * keys use this form.
     */
    private static final String JANE = "suRegID=a1b2c3d4e5f6, cn=people, dc=stanford, dc=edu";

    private static Directory directory() throws Exception {
        return DirectoryFactory.getDirectory(LdapFixture.props());
    }

    /**
     * Each attribute maps to a Collection of values; this takes whatever the iterator yields
     * first, which is enough for single-valued attributes.
     */
    private static Object first(Map entry, String attribute) {
        return ((Collection) entry.get(attribute)).iterator().next();
    }

    @Test
    public void getPersonFindsEachKindOfIdentifier() throws Exception {
        Directory dir = directory();
        // These are three identifier forms for the same person. Each id is passed as the failure
        // message, so a failing form is named.
        for (String id : new String[] {"jdoe", "05123456", "A1B2-C3D4-E5F6"}) {
            assertEquals("Jane Doe", first(dir.getPerson(id), "displayName"), id);
        }
        assertThrows(NotFoundException.class, () -> dir.getPerson("nosuchid"));
    }

    @Test
    public void getPersonRefusesAnAmbiguousIdentifier() throws Exception {
        InMemoryDirectoryServer server = LdapFixture.start();
        try {
            // Both entries share one suGeneralID, so a lookup by that value matches two entries.
            server.add("dn: suRegID=dup1,cn=people,dc=stanford,dc=edu", "suRegID: dup1", "suGeneralID: shared");
            server.add("dn: suRegID=dup2,cn=people,dc=stanford,dc=edu", "suRegID: dup2", "suGeneralID: shared");
            Directory dir = DirectoryFactory.getDirectory(LdapFixture.props(server));
            NotUniqueException e = assertThrows(NotUniqueException.class, () -> dir.getPerson("shared"));
            // The message gives the match count, the filter and the quoted search base.
            assertEquals("2 entries found for (suGeneralID=shared) in \"cn=people, dc=stanford, dc=edu\"", e.getMessage());
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    public void getUserFollowsTheAccountToItsPerson() throws Exception {
        Directory dir = directory();
        assertEquals("Richard Roe", first(dir.getUser("rroe"), "displayName"));
        assertThrows(NotFoundException.class, () -> dir.getUser("nobody"));
    }

    @Test
    public void getAccountReadsTheAccountEntry() throws Exception {
        Directory dir = directory();
        // An attribute that holds a DN comes back as stored, without the spaces that result keys
        // get.
        assertEquals("suRegID=a1b2c3d4e5f6,cn=people,dc=stanford,dc=edu", first(dir.getAccount("jdoe"), "suIdentifies"));
        assertThrows(NotFoundException.class, () -> dir.getAccount("nobody"));
    }

    @Test
    public void readKeepsTheNamedAttributes() throws Exception {
        Directory dir = directory();
        dir.setAttributeNames(new String[] {"mail"});
        Map entry = dir.read(JANE);
        // setAttributeNames limits read to the listed attributes. The values compare equal to a
        // List, and List equality holds only against a List.
        assertEquals(Set.of("mail"), entry.keySet());
        assertEquals(List.of("jdoe@stanford.edu"), entry.get("mail"));
        // A DN with no entry gives null, unlike getPerson, which throws NotFoundException.
        assertNull(dir.read("suRegID=none, cn=people, dc=stanford, dc=edu"));
    }

    @Test
    public void searchesKeyEntriesByDn() throws Exception {
        Directory dir = directory();
        // The people and account searches each use their own base; search with no base also finds
        // the people container itself.
        assertEquals(Set.of(JANE), dir.searchForPeople("(suSn=doe)").keySet());
        assertEquals(Set.of("uid=rroe, cn=accounts, dc=stanford, dc=edu"), dir.searchForAccounts("(uid=rroe)").keySet());
        assertEquals(Set.of("cn=people, dc=stanford, dc=edu"), dir.search("(cn=people)").keySet());
        // With an explicit base and attribute list, both entries in the group come back holding
        // only uid.
        Map people = dir.search("(suPrivilegeGroup=stanford:stanford)", "cn=people, dc=stanford, dc=edu", new String[] {"uid"});
        assertEquals(2, people.size());
        assertEquals(Set.of("uid"), ((Map) people.get(JANE)).keySet());
    }

    @Test
    public void quickSearchForPeopleTakesOneWordOrLastCommaFirst() throws Exception {
        Directory dir = directory();
        // A single word matches the surname and 'Last, First' is read in that order. A mail
        // address is searched as given. Text that matches nobody gives an empty map rather than an
        // exception.
        assertEquals(Set.of(JANE), dir.quickSearchForPeople("doe").keySet());
        assertEquals(Set.of(JANE), dir.quickSearchForPeople("Doe, Jane").keySet());
        assertEquals(Set.of(JANE), dir.quickSearchForPeople("jdoe@stanford.edu").keySet());
        assertTrue(dir.quickSearchForPeople("nobody").isEmpty());
        assertTrue(dir.quickSearchForPeople("jr sr").isEmpty());
    }

    @Test
    public void comparisonsKeepOnlyTheListedValues() throws Exception {
        Directory dir = directory();
        Map<String, Set<String>> comparisons = new HashMap<String, Set<String>>();
        // For an attribute named in comparisons, only values in its set survive. The jdoe entry
        // also holds stanford:stanford, as the group search above shows, and that value is
        // dropped. faculty, which the entry lacks, adds nothing, and unlisted attributes such as
        // displayName are untouched.
        comparisons.put("suPrivilegeGroup", new HashSet<String>(Arrays.asList("stanford:staff", "stanford:faculty")));
        dir.setComparisons(comparisons);
        Map jane = dir.getPerson("jdoe");
        assertEquals(List.of("stanford:staff"), jane.get("suPrivilegeGroup"));
        assertEquals(List.of("Jane Doe"), jane.get("displayName"));
    }

    @Test
    public void anonymousDirectorySearches() throws Exception {
        Directory dir = DirectoryFactory.getDirectoryAnonymous(LdapFixture.props());
        Map people = dir.search("(uid=jdoe)", "cn=people, dc=stanford, dc=edu");
        // Set.of equals only another Set, so the anonymous directory returns its values as Sets,
        // where getDirectory's directory returns Lists.
        assertEquals(Set.of("Jane Doe"), ((Map) people.get(JANE)).get("displayName"));
    }

    @Test
    public void anonymousDirectorySearchesWhenTheServerWasDownAtItsStart() throws Exception {
        // Binding port 0 and then closing the socket gives a port that nothing listens on, so the
        // directory is created while its server is down.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties p = LdapFixture.props();
        p.setProperty("edu.stanford.directory.port", String.valueOf(port));
        Directory dir = DirectoryFactory.getDirectoryAnonymous(p);
        // The server starts on that port only after the directory exists. The search still
        // succeeds, so the anonymous directory connects when it is used, not only when it is
        // created.
        InMemoryDirectoryServer server = LdapStandIn.start(port, "../stubs/directory.ldif");
        try {
            Map people = dir.search("(uid=rroe)", "cn=people, dc=stanford, dc=edu");
            assertEquals(1, people.size());
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    public void valsortEnableSendsTheValueSortControl() throws Exception {
        // The list must be thread-safe because the interceptor adds to it while the server handles
        // the request, and the test thread reads it.
        List<String> seen = new CopyOnWriteArrayList<String>();
        InMemoryDirectoryServer server = LdapFixture.start(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                Control c = request.getRequest().getControl("1.3.6.1.4.1.4203.666.5.14");
                if (c != null) {
                    seen.add(c.isCritical() + " " + Arrays.toString(c.getValue().getValue()));
                }
            }
        });
        try {
            Properties p = LdapFixture.props(server);
            p.setProperty("edu.stanford.directory.valsortEnable", "true");
            DirectoryFactory.getDirectory(p).getPerson("rroe");
            // The control arrives non-critical with ValsortControl's encoded value, printed as
            // signed Java bytes, so 0xFF shows as -1.
            assertTrue(seen.contains("false [48, 3, 1, 1, -1]"), seen.toString());
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    public void failsOverWhenTheFirstHostRefuses() throws Exception {
        Properties p = LdapFixture.props();
        // The main host and the first failover host are expected to refuse, so the lookup goes
        // through the last host in the list, and toString reports that host.
        p.setProperty("edu.stanford.directory.host", "127.0.0.2");
        p.setProperty("edu.stanford.directory.failoverhosts", "127.0.0.3, 127.0.0.1");
        Directory dir = DirectoryFactory.getDirectory(p);
        assertEquals("Jane Doe", first(dir.getPerson("jdoe"), "displayName"));
        assertTrue(dir.toString().contains("host=127.0.0.1"), dir.toString());
    }

    @Test
    public void shellDirectoryReadsTestfileRows() throws Exception {
        // Each row is a DN, then '@'-separated attributes, each an attribute name followed by
        // '$'-separated values. The 2000 filler rows share one DN and collapse into a single
        // result entry, so the result holds two entries.
        File rows = new File("testfile.txt");
        // more rows than a pipe holds
        Files.write(rows.toPath(), ("uid=jdoe, cn=accounts, dc=stanford, dc=edu@cn$Jane Doe$J Doe@mail$jdoe@stanford.edu\n"
            + "uid=filler, cn=accounts, dc=stanford, dc=edu@cn$Filler\n".repeat(2000)).getBytes());
        // setProperty returns the previous value, so finally can restore it or clear the property.
        String apphome = System.setProperty("apphome", ".");
        try {
            // The timeout fails the test instead of letting a blocked read hang the run.
            Map result = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> ShellDirectoryImpl.getInstance(LdapFixture.props()).search("(uid=jdoe)"));
            assertEquals(2, result.size());
            Map entry = (Map) result.get("uid=jdoe, cn=accounts, dc=stanford, dc=edu");
            assertEquals(Set.of("Jane Doe", "J Doe"), entry.get("cn"));
            // The '@' inside the mail value also splits the row, so only the part before it
            // remains as the value.
            assertEquals(Set.of("jdoe"), entry.get("mail"));
        } finally {
            rows.delete();
            if (apphome == null) System.clearProperty("apphome"); else System.setProperty("apphome", apphome);
        }
    }

    @Test
    public void aPrincipalIsRequired() throws Exception {
        Properties p = LdapFixture.props();
        p.remove("edu.stanford.directory.krbPrincipal");
        RuntimeException e = assertThrows(RuntimeException.class, () -> DirectoryFactory.getDirectory(p));
        // The factory refuses settings without a principal, and its message names the missing key.
        assertEquals("Required property edu.stanford.directory.krbPrincipal not found", e.getMessage());
    }

    @Test
    public void searchFilters() {
        // The general-ID filter lowercases the text and drops hyphens and spaces, so 'AB-12 c'
        // becomes ab12c.
        assertEquals("(suGeneralID=ab12c)", Searches.getPersonFilterString("AB-12 c"));
        // 'Doe, Jane' is turned round to first name then surname, with a wildcard after the first
        // name.
        assertTrue(Searches.quickSearchForPeople("Doe, Jane").startsWith("(|(suCn=jane* doe)(suSn="));
        // Without a comma, the first two words give the same name form, and the surname term takes
        // the whole text. Blank input still yields both terms, with empty values.
        assertEquals("(|(suCn=jane* doe)(suSn=jane doe jr))", Searches.quickSearchForPeople("jane doe jr"));
        assertEquals("(|(suCn=)(suSn=))", Searches.quickSearchForPeople(" "));
        // A single token gets LDAP filter escapes for '(', ')' and '\' as \28, \29 and \5c, while
        // '*' stays a wildcard. The general-ID term keeps only letters and digits, so 'a(b)*\-1'
        // gives ab1.
        String one = Searches.quickSearchForPeople("a(b)*\\-1");
        assertTrue(one.contains("(uid=a\\28b\\29*\\5c-1)"), one);
        assertTrue(one.contains("(mail=a\\28b\\29*\\5c-1@*)"), one);
        assertTrue(one.contains("(telephoneNumber=*a\\28b\\29*\\5c-1)"), one);
        assertTrue(one.contains("(suGeneralID=ab1)"), one);
        assertTrue(Searches.quickSearchForPeople("jdoe@stanford.edu").contains("(mail=jdoe@stanford.edu)"));
        // normalizeName lowercases the text, drops the apostrophe, turns the hyphen into a space
        // and trims the ends.
        assertEquals("obrien smith", Searches.normalizeName(" O'Brien-Smith "));
        assertThrows(UnsupportedOperationException.class, () -> Searches.quickSearchForAccounts("x"));
    }

    @Test
    public void processSingleEntryWantsExactlyOne() throws Exception {
        Map only = new HashMap();
        Map entries = new HashMap();
        entries.put("dn1", only);
        // With exactly one entry, processSingleEntry returns that same map object, not a copy.
        assertTrue(only == Results.processSingleEntry(entries, "(uid=x)", "dc=edu"));
        entries.put("dn2", new HashMap());
        entries.put("dn3", new HashMap());
        assertEquals("3 entries found for (uid=x) in \"dc=edu\"",
            assertThrows(NotUniqueException.class, () -> Results.processSingleEntry(entries, "(uid=x)", "dc=edu")).getMessage());
        // No match gives NotFoundException. Here the base is null and the message names only the
        // filter.
        assertEquals("No entry found for (uid=x)",
            assertThrows(NotFoundException.class, () -> Results.processSingleEntry(new HashMap(), "(uid=x)", null)).getMessage());
    }

    @Test
    public void unitTestPrintsKnownIdsAndGoesOnAfterAnUnknownOne() throws Exception {
        PrintStream oldOut = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured so it can be compared in full; finally restores the original stream.
        System.setOut(new PrintStream(buf, true));
        try {
            // UnitTest is in the default package and is called by reflection, with an apphome copy
            // that points at the shared server. The unknown first id prints nothing to standard
            // output, and the run goes on to the second id.
            LdapFixture.withApphome(LdapFixture.apphome(LdapFixture.server()), () ->
                Class.forName("UnitTest").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] {"nosuchid", "rroe"}));
        } finally {
            System.setOut(oldOut);
        }
        assertEquals("Directory allocated by UnitTest\nid = rroe\nuser_name = Richard Roe\nuser_roid = person/f6e5d4c3b2a1\n---\n",
            buf.toString());
    }
}
