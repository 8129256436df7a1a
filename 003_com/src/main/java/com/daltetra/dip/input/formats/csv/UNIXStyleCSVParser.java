package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.input.formats.vendor.opencsv.CSVReader;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * A CSV parser that is a just a thin layer over our vendored CSV reader
 */
public class UNIXStyleCSVParser implements CSVParser{

    private CSVReader reader;

    /**
     * This constructor passes no row-length limit.
     */
    public UNIXStyleCSVParser(Reader reader, char delimiter, char quoteChar, Character escapeChar) {
        this(reader, delimiter, quoteChar, escapeChar, null);
    }

    public UNIXStyleCSVParser(Reader reader, CSVFormatConfig conf) {
        this(reader, conf.getSeparatorChar(), conf.getQuoteChar(), conf.getEscapeChar(), conf.getMaxRowChars());
    }

    private UNIXStyleCSVParser(Reader reader, char delimiter, char quoteChar, Character escapeChar, Integer maxRowChars) {
        super();
        // Delimiter, quote, escape and row-length limit go to the vendored reader, which enforces
        // them. This class adds no checks of its own.
        this.reader = new CSVReader(reader, delimiter, quoteChar, escapeChar, null, null, null, maxRowChars);
    }

    // Passes the expected number of fields per record on to the underlying reader
    @Override
    public void setExpectedColumnCount(int expectedColumnCount) {
        reader.setExpectedFieldCount(expectedColumnCount);
    }

    @Override
    public boolean next(List<String> out) throws IOException {
        out.clear();
        // A null from the reader marks the end of input. out is left empty in that case.
        String[] line = reader.readNext();
        if (line == null) {
            return false;
        }
        for (String s : line) {
            out.add(s);
        }
        return true;
    }

}
