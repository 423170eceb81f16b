/*
 * Checks BooleanChecker.convert on words, single letters, case variants and numbers. Every listed
 * yes value, including "-2", must give true; every no value, including null, empty, "00" and
 * "okay", must give false.
 */
package edu.stanford.sunapp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class BooleanCheckerTest {

    @Test
    public void convertsWordsPrefixesAndNumbers() {
        String[] yes = {"ok", "Y", "yes", "t", "TRUE", "on", "1", "-2"};
        String[] no = {null, "", "n", "No", "f", "false", "OFF", "0", "00", "maybe", "okay"};
        for (String s : yes) {
            assertEquals(true, BooleanChecker.convert(s), s);
        }
        for (String s : no) {
            assertEquals(false, BooleanChecker.convert(s), s);
        }
    }
}
