/*
 * Runs RegexParser4 over short patterns and checks the capability types it reports, through a
 * helper that keeps only each capability's type. An unbalanced group must make the parser throw.
 */
package com.daltetra.dip.sql.regex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.sql.regex.RegexParser.Capability;
import com.daltetra.dip.sql.regex.RegexParser.CapabilityType;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The regex features a pattern needs, which decide whether a regex filter can be pushed down to
 * a database.
 */
public class RegexParser4Test {
    /**
     * Collecting to a set drops duplicate types, so a pattern that uses a feature twice still
     * gives one entry.
     */
    private static Set<CapabilityType> needed(String pattern) {
        return new RegexParser4(pattern).listCapabilitiesNeeded().stream().map(c -> c.type).collect(Collectors.toSet());
    }

    @Test
    public void listsTheFeaturesAPatternUses() {
        assertTrue(needed("\\bword\\b").contains(CapabilityType.BOUNDARY));
        assertTrue(needed("\\Qa.b\\E").contains(CapabilityType.QUOTE));
        assertTrue(needed("[a-z&&[^aeiou]]").contains(CapabilityType.CHARGROUP_INTERSECTION));
        // Plain letters need no boundary capability, and because only BOUNDARY entries are
        // filtered for, any other types reported for abc do not affect the check.
        Set<Capability> plain = new RegexParser4("abc").listCapabilitiesNeeded();
        assertEquals(Set.of(), plain.stream().filter(c -> c.type == CapabilityType.BOUNDARY).collect(Collectors.toSet()));
    }

    @Test
    public void failsOnAnInvalidPattern() {
        assertThrows(RuntimeException.class, () -> new RegexParser4("(abc").listCapabilitiesNeeded());
    }
}
