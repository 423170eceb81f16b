/*
 * Validates identifiers of the form ddd-dd-dddd against fixed exclusion lists, region ranges and
 * patterns. isValidSsnForBiodemo accepts an ITIN, or an SSN with region 1–799 and nonzero group
 * and serial. isValidSsnForPeoplesoft skips the group and serial checks but rejects areas starting
 * with 777. The matching-data checks accept digits or a ### masked prefix and flag all-X masks.
 * Null input throws NullPointerException in every public method.
 */
package edu.stanford.registry3.domain;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SsnUtils {

    private static final String[] EXCLUSIONS = new String[]{
            "123-45-6789", "111-11-1111", "222-22-2222", "333-33-3333", "444-44-4444", "555-55-5555", "666-66-6666", "777-77-7777", "888-88-8888", "999-99-9999", "XXX-XX-XXXX", "xxx-xx-xxxx"
    };

    private static final Pattern[] EXCLUSION_PATTERNS = new Pattern[]{
            Pattern.compile("777.*"), Pattern.compile("999.*")
    };

    private static final Pattern[] EXCLUSION_PATTERNS_FOR_MATCHING_DATA = new Pattern[]{
            Pattern.compile("XXX-XX-XXXX"), Pattern.compile("xxx-xx-xxxx")
    };


    public static boolean isValidSsnForBiodemo(String input) {
        return isValidSsn(input) || isValidItin(input);
    }

    private static boolean isValidSsn(final String inputSsn) {
        for (int i = 0; i < EXCLUSIONS.length; i++) {
            if (inputSsn.equals(EXCLUSIONS[i])) {
                return false;
            }
        }

        final Matcher m = getSsnMatch(inputSsn);

        boolean valid = true;
        // matches() must succeed before group() is called, or group throws IllegalStateException.
        // For example, "123-00-4567" matches the pattern but then fails on group "00".
        valid &= m.matches();

        if (valid) {
            int region = Integer.parseInt(m.group(1));
            valid &= region > 0 && region <= 799;
            valid &= !"00".equals(m.group(2));
            valid &= !"0000".equals(m.group(3));
        }

        return valid;
    }

    private static Matcher getSsnMatch(final String SSN) {
        final Pattern ssnPattern = Pattern.compile("(\\d\\d\\d)-(\\d\\d)-(\\d\\d\\d\\d)");
        return ssnPattern.matcher(SSN);
    }

    private static boolean isValidItin(String itin) {
        // Starts with 9, and the fourth digit is 7 or 8, e.g. "912-78-1234".
        return itin.matches("9\\d\\d-[78]\\d-\\d\\d\\d\\d");
    }

    public static boolean isPartialSsn(String ssn) {
        // Accepts only the masked form like "###-##-1234"; digits in the first five places do not
        // count.
        return ssn.matches("###-##-\\d\\d\\d\\d");
    }

    /**
     * Either the full digit form or the same masked form that isPartialSsn accepts.
     */
    private static Pattern patterns[] = new Pattern[] {
            Pattern.compile("\\d{3}-\\d{2}-\\d{4}"),
            Pattern.compile("#{3}-#{2}-\\d{4}")
    };

    public static boolean isVaildForMatchingData(String ssn) {
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i].matcher(ssn).matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The patterns contain no metacharacters, so only the two literal all-X strings match.
     */
    public static boolean onExclusionListOfMatchingData(String ssn) {
        for (Pattern pattern : EXCLUSION_PATTERNS_FOR_MATCHING_DATA) {
            if (pattern.matcher(ssn).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts an ITIN or an SSN in the valid region range; unlike isValidSsnForBiodemo
     * it does not reject zero group or serial numbers.
     */
    public static boolean isValidSsnForPeoplesoft(String ssn) {
        // ITINs need their own check because their 9xx area would fail the 1–799 range.
        return isValidItin(ssn) || isValidSsnRange(ssn);
    }

    private static boolean isValidSsnRange(final String inputSsn) {
        for (int i = 0; i < EXCLUSIONS.length; i++) {
            if (inputSsn.equals(EXCLUSIONS[i])) {
                return false;
            }
        }

        final Matcher m = getSsnMatch(inputSsn);

        boolean valid = true;
        valid &= m.matches();

        if (valid) {
            int region = Integer.parseInt(m.group(1));
            valid &= region > 0 && region <= 799;
        }

        if (valid) {
            // Rejects values starting with 777, e.g. "777-12-3456", which the region range alone
            // allows.
            for (int i = 0; i < EXCLUSION_PATTERNS.length; i++) {
                if (EXCLUSION_PATTERNS[i].matcher(inputSsn).matches()) {
                    valid = false;
                    break;
                }
            }
        }

        return valid;
    }
}
