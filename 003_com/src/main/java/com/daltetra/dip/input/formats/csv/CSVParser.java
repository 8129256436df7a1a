package com.daltetra.dip.input.formats.csv;

import java.io.IOException;
import java.util.List;

public interface CSVParser {
    /**
     * Clears out and fills it with the next record's fields; returns false once no record remains.
     */
    boolean next(List<String> out) throws IOException;

    /** Tells how many fields records are expected to have; parsers that have no use for it ignore it */
    default void setExpectedColumnCount(int expectedColumnCount) {
    }
}
