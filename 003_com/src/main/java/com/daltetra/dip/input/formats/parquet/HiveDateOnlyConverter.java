package com.daltetra.dip.input.formats.parquet;

import java.time.LocalDate;

import org.apache.parquet.io.api.PrimitiveConverter;

/**
 * Converts a Parquet DATE (days since the epoch) into a date-only ISO string, such as
 * "1970-01-02" for 1.
 */
class HiveDateOnlyConverter extends PrimitiveConverter {
    private final ParentValueContainer parent;

    HiveDateOnlyConverter(ParentValueContainer parent) {
        this.parent = parent;
    }

    @Override
    public void addInt(int value) {
        parent.addString(LocalDate.ofEpochDay(value).toString());
    }
}
