/*
 * Tests ColumnStorageTypeInferer, where each value fed to invalidateStorageTypes drops the types
 * it cannot be stored as. The after helper feeds values in order and returns the inferer.
 * getStillStorable gives the types left, while getStillStorableAndDetectable also leaves out the
 * types passed to rejectAutoDetection. The tests cover numbers, text, JSON arrays, booleans, the
 * edges of long, untrimmed input, and date and geometry forms.
 */
package com.daltetra.dip.datasets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Type inference of a column from its values: each value can only narrow what the column may be stored as. */
class ColumnStorageTypeInfererTest {
    /**
     * With no values the inferer is returned as constructed.
     */
    static ColumnStorageTypeInferer after(String... values) {
        ColumnStorageTypeInferer inferer = new ColumnStorageTypeInferer();
        for (String v : values) inferer.invalidateStorageTypes(v);
        return inferer;
    }

    @Test
    void integersThenADecimalThenText() {
        assertTrue(after("1", "20").getStillStorable().contains(Type.BIGINT));
        ColumnStorageTypeInferer decimal = after("1", "2.5");
        // 2.5 rules out INT while DOUBLE survives.
        assertFalse(decimal.getStillStorable().contains(Type.INT));
        assertTrue(decimal.getStillStorable().contains(Type.DOUBLE));
        ColumnStorageTypeInferer text = after("1", "abc");
        // A single non-numeric value removes the numeric and boolean types; STRING survives every
        // value in these tests.
        assertFalse(text.getStillStorable().contains(Type.DOUBLE));
        assertFalse(text.getStillStorable().contains(Type.BOOLEAN));
        assertTrue(text.getStillStorable().contains(Type.STRING));
    }

    @Test
    void jsonShapesAndRejectedTypes() {
        ColumnStorageTypeInferer arrays = after("[1]", "[2,3]");
        assertTrue(arrays.getStillStorable().contains(Type.ARRAY));
        // The values are JSON arrays, not objects, so MAP is dropped.
        assertFalse(arrays.getStillStorable().contains(Type.MAP));
        ColumnStorageTypeInferer ints = after("1", "0");
        // 1 and 0 leave BOOLEAN storable; rejecting it only removes it from the detectable set, as
        // the next two lines check.
        ints.rejectAutoDetection(Type.BOOLEAN);
        assertTrue(ints.getStillStorable().contains(Type.BOOLEAN));
        assertFalse(ints.getStillStorableAndDetectable().contains(Type.BOOLEAN));
        // STRING comes last in the best-to-worst order, as the fallback type.
        assertEquals(Type.STRING, ColumnStorageTypeInferer.getFromBestToWorst()[ColumnStorageTypeInferer.getFromBestToWorst().length - 1]);
    }

    @Test
    void edgeValues() {
        // one past the largest long is a double only; the smallest long is still an integer
        ColumnStorageTypeInferer tooBig = after("9223372036854775808");
        assertFalse(tooBig.getStillStorable().contains(Type.BIGINT));
        assertTrue(tooBig.getStillStorable().contains(Type.DOUBLE));
        assertTrue(after("-9223372036854775808").getStillStorable().contains(Type.BIGINT));
        // numbers are not trimmed
        assertFalse(after(" 12").getStillStorable().contains(Type.BIGINT));
        // The leading space rules out DOUBLE as well as BIGINT.
        assertFalse(after(" 12").getStillStorable().contains(Type.DOUBLE));
        // the three date types each take their own form
        assertEquals(java.util.EnumSet.of(Type.STRING, Type.DATE, Type.GEOMETRY), after("2024-01-02T10:00:00Z").getStillStorable());
        // Each date form leaves exactly STRING, its own date type and GEOMETRY, so GEOMETRY is not
        // ruled out by these strings.
        assertEquals(java.util.EnumSet.of(Type.STRING, Type.DATEONLY, Type.GEOMETRY), after("2024-01-02").getStillStorable());
        assertEquals(java.util.EnumSet.of(Type.STRING, Type.DATETIMENOTZ, Type.GEOMETRY), after("2024-01-02 10:00:00").getStillStorable());
        // A well-known-text point keeps GEOPOINT.
        assertTrue(after("POINT(2.35 48.85)").getStillStorable().contains(Type.GEOPOINT));
    }
}
