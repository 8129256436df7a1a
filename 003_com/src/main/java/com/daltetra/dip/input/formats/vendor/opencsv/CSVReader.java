package com.daltetra.dip.input.formats.vendor.opencsv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV records. Fields are separated by the separator; a field may be enclosed in quotes
 * (double quotes by default), and then holds separators and line breaks, and a doubled quote
 * stands for one quote. The escape character (backslash by default, none when null) makes a
 * following quote or escape literal. Lines end with \n or \r\n.
 */
public class CSVReader implements Closeable {
    private final BufferedReader reader;
    private final char separator;
    private final char quote;
    private final Character escape;
    private int skipLines;
    private final boolean strictQuotes;
    private final boolean ignoreLeadingWhiteSpace;
    private final Integer maxRowChars;
    private int expectedFieldCount = 10;

    public CSVReader(Reader reader, char separator) {
        this(reader, separator, '"', '\\', null, null, null, null);
    }

    /**
     * skipLines (default 0) lines are skipped before the first record. With strictQuotes (default
     * false) the characters outside quotes are dropped; with ignoreLeadingWhiteSpace (default
     * true) the white space before an opening quote is. A record longer than maxRowChars (no
     * limit when null) fails.
     */
    public CSVReader(Reader reader, char separator, char quote, Character escape, Integer skipLines, Boolean strictQuotes,
                     Boolean ignoreLeadingWhiteSpace, Integer maxRowChars) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        this.separator = separator;
        this.quote = quote;
        this.escape = escape;
        this.skipLines = skipLines == null ? 0 : skipLines;
        this.strictQuotes = strictQuotes != null && strictQuotes;
        this.ignoreLeadingWhiteSpace = ignoreLeadingWhiteSpace == null || ignoreLeadingWhiteSpace;
        this.maxRowChars = maxRowChars;
    }

    /** The number of fields records are expected to have, to size them */
    public void setExpectedFieldCount(int expectedFieldCount) {
        this.expectedFieldCount = expectedFieldCount;
    }

    /** The next record, or null at the end of the input */
    public String[] readNext() throws IOException {
        for (; skipLines > 0; skipLines--) {
            reader.readLine();
        }
        int c = reader.read();
        if (c == -1) {
            return null;
        }
        List<String> fields = new ArrayList<>(expectedFieldCount);
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        int rowChars = 0;
        for (; c != -1; c = reader.read()) {
            char ch = (char) c;
            if (maxRowChars != null && ++rowChars > maxRowChars) {
                throw new IOException("Row exceeds the limit of " + maxRowChars + " characters, parsing params may be wrong");
            }
            if (escape != null && ch == escape) {
                reader.mark(1);
                int next = reader.read();
                if (next == quote || next == escape) {
                    field.append((char) next);
                    continue;
                }
                reader.reset();
                field.append(ch);
            } else if (ch == quote) {
                if (inQuotes) {
                    reader.mark(1);
                    if (reader.read() == quote) {
                        field.append(quote);
                        continue;
                    }
                    reader.reset();
                } else if (strictQuotes || (ignoreLeadingWhiteSpace && field.toString().isBlank())) {
                    field.setLength(0);
                }
                inQuotes = !inQuotes;
            } else if (inQuotes) {
                field.append(ch);
            } else if (ch == separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n') {
                break;
            } else if (ch == '\r') {
                reader.mark(1);
                if (reader.read() != '\n') {
                    reader.reset();
                }
                break;
            } else if (!strictQuotes) {
                field.append(ch);
            }
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    public List<String[]> readAll() throws IOException {
        List<String[]> all = new ArrayList<>();
        String[] record;
        while ((record = readNext()) != null) {
            all.add(record);
        }
        return all;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
