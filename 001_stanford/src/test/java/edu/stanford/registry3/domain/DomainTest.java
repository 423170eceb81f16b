/*
 * Exercises BaseDomain's merging of stored objects with incoming ones, its new, clean and dirty
 * states and its field equality. It also tests EmailParser, SsnUtils, VarCharString and BaseType.
 * Phone is a minimal BaseDomain keyed by id that writes its copyTo and delete calls to a static
 * log, so refreshFrom's create and delete decisions can be checked as strings.
 */
package edu.stanford.registry3.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DomainTest {

    /** A domain keyed by id with one field; copyTo and delete are written to a log. */
    static class Phone extends BaseDomain {
        /**
         * Shared by every Phone across tests, which is why the refresh test clears it first.
         */
        static List<String> log = new ArrayList<String>();
        final String id;
        String number;

        Phone(String id, String number) {
            this.id = id;
            this.number = number;
        }

        public Object getKey() {
            return id;
        }

        protected boolean fieldsEquals(BaseDomain domain) {
            // Field equality goes through equalOrBothNull, which the later asserts show treats
            // surrounding spaces and empty versus null as equal.
            return equalOrBothNull(number, ((Phone) domain).number);
        }

        protected int fieldsHashCode() {
            return getHashCode(number);
        }

        /**
         * Copies only number; the id key is final.
         */
        protected void doUpdate(BaseDomain source) {
            number = ((Phone) source).number;
        }

        public void delete() {
            log.add("delete " + id);
        }

        public void copyTo(Object parent) {
            log.add("copy " + id + " to " + parent);
        }
    }

    /**
     * Marks a new Phone clean, as if it had been loaded from storage, because updates on new
     * objects follow a different rule.
     */
    static Phone clean(String id, String number) {
        Phone p = new Phone(id, number);
        p.setClean();
        return p;
    }

    @Test
    public void refreshFromUpdatesMatchedCopiesNewAndDeletesLeftovers() {
        Phone.log.clear();
        Phone home = clean("home", "555-1000");
        Phone work = clean("work", "555-2000");
        Phone cell = clean("cell", "555-3000");
        // Incoming home differs, so it is updated and turns dirty, while work differs only by
        // spaces and stays clean. Fax has no stored match and is copied to the parent, and stored
        // cell has no incoming match and is deleted.
        BaseDomain.refreshFrom(
            new BaseDomain[] {new Phone("home", "555-1111"), new Phone("work", " 555-2000 "), new Phone("fax", "555-4000")},
            new BaseDomain[] {home, work, cell}, "person1", new BaseDomainCudAction());
        assertEquals("555-1111", home.number);
        assertTrue(home.getModification().isDirty());
        assertEquals("555-2000", work.number);
        assertTrue(work.getModification().isClean());
        // In this run the copy is logged before the delete.
        assertEquals(List.of("copy fax to person1", "delete cell"), Phone.log);
    }

    @Test
    public void updatesFollowTheNewCleanDirtyRule() {
        Phone fresh = new Phone("home", "1");
        // A new object takes the update but stays new rather than becoming dirty.
        fresh.updateFrom(new Phone("home", "2"));
        assertEquals("2", fresh.number);
        assertTrue(fresh.getModification().isNew());

        Phone stored = clean("home", "1");
        // updateFrom ignores a source with a different key and a null source, leaving the object
        // clean. refreshFrom, below, copies despite the different key and marks the object dirty.
        stored.updateFrom(new Phone("work", "2"));
        stored.updateFrom(null);
        assertEquals("1", stored.number);
        assertTrue(stored.getModification().isClean());
        stored.refreshFrom(new Phone("work", "2"));
        assertEquals("2", stored.number);
        assertTrue(stored.getModification().isDirty());
        // setClean on an object that is already dirty leaves it dirty.
        stored.setClean();
        assertTrue(stored.getModification().isDirty());

        // Equality trims and treats empty as null, consistent with " 555-2000 " leaving work clean
        // above.
        assertEquals(new Phone("a", "x "), new Phone("a", "x"));
        assertEquals(new Phone("a", ""), new Phone("a", null));
        assertEquals(new Phone("a", null).hashCode(), new Phone("a", null).hashCode());
        assertNull(fresh.empty2Null(""));
    }

    @Test
    public void emailParserSplitsAtTheFirstAt() {
        // Splits at the first @ only, so the host keeps any later @. With no @ the host is empty.
        EmailParser p = new EmailParser("jdoe@stanford.edu@x");
        assertEquals("jdoe", p.getUser());
        assertEquals("stanford.edu@x", p.getHost());
        assertEquals("jdoe", new EmailParser("jdoe").getUser());
        assertEquals("", new EmailParser("jdoe").getHost());
        assertTrue(new EmailParser(null).isEmpty());
        // A null address is empty, but "@h" is not, even though its user part is empty.
        assertFalse(new EmailParser("@h").isEmpty());
    }

    @Test
    public void ssnRules() {
        // The two validators accept different sets, e.g. 777-12-3456 passes the biodemo check and
        // fails the other one.
        assertTrue(SsnUtils.isValidSsnForBiodemo("001-01-0001"));
        assertTrue(SsnUtils.isValidSsnForBiodemo("799-12-3456"));
        assertTrue(SsnUtils.isValidSsnForBiodemo("777-12-3456"));
        assertTrue(SsnUtils.isValidSsnForBiodemo("912-78-1234"));
        // Each rejected value is also passed as the failure message, so a failing case names
        // itself.
        for (String bad : new String[] {"123-45-6789", "xxx-xx-xxxx", "000-12-3456", "800-12-3456", "001-00-1234", "001-01-0000", "123456789", "912-68-1234"}) {
            assertFalse(SsnUtils.isValidSsnForBiodemo(bad), bad);
        }
        assertTrue(SsnUtils.isValidSsnForPeoplesoft("001-00-0000"));
        assertTrue(SsnUtils.isValidSsnForPeoplesoft("912-88-1234"));
        assertFalse(SsnUtils.isValidSsnForPeoplesoft("777-12-3456"));
        assertFalse(SsnUtils.isValidSsnForPeoplesoft("800-12-3456"));
        assertFalse(SsnUtils.isValidSsnForPeoplesoft("555-55-5555"));
        // Values masked with # count as partial and as valid matching data, while an all-X mask is
        // on the exclusion list.
        assertTrue(SsnUtils.isPartialSsn("###-##-1234"));
        assertFalse(SsnUtils.isPartialSsn("123-45-6789"));
        assertTrue(SsnUtils.isVaildForMatchingData("999-99-9999"));
        assertTrue(SsnUtils.isVaildForMatchingData("###-##-1234"));
        assertFalse(SsnUtils.isVaildForMatchingData("XXX-XX-XXXX"));
        assertTrue(SsnUtils.onExclusionListOfMatchingData("XXX-XX-XXXX"));
        assertFalse(SsnUtils.onExclusionListOfMatchingData("123-45-6789"));
    }

    @Test
    public void varCharStringTruncatesAndKeepsEmptyAsNull() {
        VarCharString s = new VarCharString(3);
        // A value longer than the limit of 3 is cut to its first three characters, and an empty
        // string is stored as null.
        s.setValue("abcdef");
        assertEquals("abc", s.getValue());
        s.setValue("");
        assertNull(s.getValue());
        s.setValue("ab");
        assertEquals("ab", s.getValue());
    }

    static class OfficeType extends BaseType {
        OfficeType(String code) {
            super(code);
        }
    }

    @Test
    public void baseTypesAreEqualOnlyWithinOneClass() {
        BaseType a = new BaseType("PHONE");
        assertEquals(new BaseType("PHONE", "PHONE"), a);
        assertEquals(new BaseType("PHONE", "PHONE").hashCode(), a.hashCode());
        // The hash is 29 times the hash of the data type plus the hash of the DB code. Both are
        // PHONE when the one-argument constructor is used.
        assertEquals(29 * "PHONE".hashCode() + "PHONE".hashCode(), a.hashCode());
        assertNotEquals(new BaseType("PHONE", "TEL"), a);
        // Equality also requires the same class in both directions, so a subclass with identical
        // codes is unequal.
        assertNotEquals(new OfficeType("PHONE"), a);
        assertNotEquals(a, new OfficeType("PHONE"));
        assertEquals(new BaseType(null, null), new BaseType(null, null));
        // toString uses the class name without its package, so a nested class keeps its outer
        // class and $.
        assertEquals("DomainTest$OfficeType: [datatype:PHONE][db type_cd:PHONE]", new OfficeType("PHONE").toString());
        assertEquals("TEL", new BaseType("PHONE", "TEL").getDBValue());
        assertFalse(a.exceedsMaxCount(9));
    }
}
