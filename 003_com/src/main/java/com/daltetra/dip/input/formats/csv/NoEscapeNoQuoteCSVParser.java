/*
 * Reads one line per call and cuts it at every delimiter with no quoting, so a record always has
 * one more field than the line has delimiters.
 */
package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.input.formats.CSVParserUtils;
import com.daltetra.dip.input.stream.LineReader;

import java.io.IOException;
import java.util.List;

/**
 * A CSV parser without quoting nor escaping: each line is one record, cut at every delimiter.
 */
public class NoEscapeNoQuoteCSVParser implements CSVParser {

    private final LineReader reader;
    private final char delimiter;
    private final Integer maxRowChars;
    /**
     * 1-based number of the next line, passed to the row length check; it advances only after a
     * line is parsed.
     */
    private int currentLine = 1;

    public NoEscapeNoQuoteCSVParser(LineReader reader, char delimiter) {
        this(reader, delimiter, null);
    }

    public NoEscapeNoQuoteCSVParser(LineReader reader, char delimiter, Integer maxRowChars) {
        this.reader = reader;
        this.delimiter = delimiter;
        this.maxRowChars = maxRowChars;
    }

    @Override
    public boolean next(List<String> out) throws IOException {
        out.clear();
        String line = reader.readLine();
        if (line == null) {
            return false;
        }
        CSVParserUtils.checkRowLength(line.length(), maxRowChars, currentLine);
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == delimiter) {
                out.add(line.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last delimiter is always added: "a,,b" gives a, empty, b; "a," gives
        // a and an empty field; an empty line gives one empty field.
        out.add(line.substring(start));
        ++currentLine;
        return true;
    }
}
