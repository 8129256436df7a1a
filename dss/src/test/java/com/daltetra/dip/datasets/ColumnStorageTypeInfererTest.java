package com.daltetra.dip.datasets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Type inference of a column from its values: each value can only narrow what the column may be stored as. */
class ColumnStorageTypeInfererTest {
    static ColumnStorageTypeInferer after(String... values) {
        ColumnStorageTypeInferer inferer = new ColumnStorageTypeInferer();
        for (String v : values) inferer.invalidateStorageTypes(v);
        return inferer;
    }

    @Test
    void integersThenADecimalThenText() {
        assertTrue(after("1", "20").getStillStorable().contains(Type.BIGINT));
        ColumnStorageTypeInferer decimal = after("1", "2.5");
        assertFalse(decimal.getStillStorable().contains(Type.INT));
        assertTrue(decimal.getStillStorable().contains(Type.DOUBLE));
        ColumnStorageTypeInferer text = after("1", "abc");
        assertFalse(text.getStillStorable().contains(Type.DOUBLE));
        assertFalse(text.getStillStorable().contains(Type.BOOLEAN));
        assertTrue(text.getStillStorable().contains(Type.STRING));
    }

    @Test
    void jsonShapesAndRejectedTypes() {
        ColumnStorageTypeInferer arrays = after("[1]", "[2,3]");
        assertTrue(arrays.getStillStorable().contains(Type.ARRAY));
        assertFalse(arrays.getStillStorable().contains(Type.MAP));
        ColumnStorageTypeInferer ints = after("1", "0");
        ints.rejectAutoDetection(Type.BOOLEAN);
        assertTrue(ints.getStillStorable().contains(Type.BOOLEAN));
        assertFalse(ints.getStillStorableAndDetectable().contains(Type.BOOLEAN));
        assertEquals(Type.STRING, ColumnStorageTypeInferer.getFromBestToWorst()[ColumnStorageTypeInferer.getFromBestToWorst().length - 1]);
    }
}
