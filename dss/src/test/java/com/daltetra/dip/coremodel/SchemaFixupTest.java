package com.daltetra.dip.coremodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.datasets.Type;
import org.junit.jupiter.api.Test;

/** The fix-up that a recipe's new schema goes through before it is saved keeps what each column says of its storage. */
class SchemaFixupTest {
    @Test
    void fixupKeepsTheOriginalTypes() {
        Schema s = new Schema();
        s.addColumn(new SchemaColumn("day", Type.DATE).withOriginalType("date_milli").withOriginalSQLType("timestamp"));
        SchemaColumn fixed = s.fixup().getColumns().get(0);
        assertEquals("date_milli", fixed.originalType);
        assertEquals("timestamp", fixed.originalSQLType);
    }
}
