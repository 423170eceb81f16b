/*
 * Checks how CommandLine parses an argument array against a config map. In that map, an empty
 * value marks a flag and a non-empty one marks an option that takes a value; an optional alias map
 * turns short names into long ones.
 */
package edu.stanford.infra.remctl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class CommandLineTest {

    static final Map<String, String> CONFIG = Map.of("verbose", "", "file", "v", "count", "v");
    static final Map<String, String> ALIASES = Map.of("f", "file", "v", "verbose");

    @Test
    public void parsesFlagsValuesAliasesAndExtraArguments() throws Exception {
        // Single and double dashes both work here. The later -f replaces --file's value even
        // though that value, -x, starts with a dash. Arguments that are not options are kept, in
        // order, as extras.
        CommandLine cl = new CommandLine(
            new String[] {"first", "-v", "--file", "/tmp/a", "second", "-count", "3", "-f", "-x"}, CONFIG, ALIASES);
        assertTrue(cl.getFlag("verbose"));
        // A flag that is set reads back as an empty string.
        assertEquals("", cl.getOpt("verbose"));
        assertEquals("-x", cl.getOpt("file"));
        assertEquals(new File("-x"), cl.getFile("file"));
        assertEquals(3, cl.getInt("count", 7));
        assertArrayEquals(new String[] {"first", "second"}, cl.getExtra());

        CommandLine none = new CommandLine(new String[] {"only"}, CONFIG, null);
        assertFalse(none.isSet("count"));
        assertNull(none.getOpt("file"));
        assertEquals(7, none.getInt("count", 7));
        assertThrows(NumberFormatException.class,
            () -> new CommandLine(new String[] {"-count", "x"}, CONFIG, null).getInt("count", 7));
    }

    @Test
    public void refusesUnknownOptionsAndMissingValues() {
        assertEquals("unknown option: -q",
            assertThrows(CommandLine.CommandLineException.class, () -> new CommandLine(new String[] {"-q"}, CONFIG, ALIASES)).getMessage());
        // Aliases are known only when an alias map is given, so -v alone is refused. Each message
        // echoes the option as it was typed, dashes included.
        assertEquals("unknown option: -v",
            assertThrows(CommandLine.CommandLineException.class, () -> new CommandLine(new String[] {"-v"}, CONFIG, null)).getMessage());
        assertEquals("missing value for option: --file",
            assertThrows(CommandLine.CommandLineException.class, () -> new CommandLine(new String[] {"--file"}, CONFIG, null)).getMessage());
        // With no config map, every option is unknown.
        assertThrows(CommandLine.CommandLineException.class, () -> new CommandLine(new String[] {"-verbose"}, null, null));
    }
}
