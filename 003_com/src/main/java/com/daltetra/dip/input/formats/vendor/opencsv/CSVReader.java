package com.daltetra.dip.input.formats.vendor.opencsv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV records. Fields are separated by the separator; a field may be enclosed in double
 * quotes, and then holds separators and line breaks, and a doubled quote stands for one quote. A
 * backslash makes a following quote or backslash literal. Lines end with \n or \r\n.
 */
public class CSVReader implements Closeable {
    private static final char QUOTE = '"';
    private static final char ESCAPE = '\\';

    private final BufferedReader reader;
    private final char separator;

    public CSVReader(Reader reader, char separator) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        this.separator = separator;
    }

    /** The next record, or null at the end of the input */
    public String[] readNext() throws IOException {
        int c = reader.read();
        if (c == -1) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        for (; c != -1; c = reader.read()) {
            char ch = (char) c;
            if (ch == ESCAPE) {
                reader.mark(1);
                int next = reader.read();
                if (next == QUOTE || next == ESCAPE) {
                    field.append((char) next);
                    continue;
                }
                reader.reset();
                field.append(ch);
            } else if (ch == QUOTE) {
                if (inQuotes) {
                    reader.mark(1);
                    if (reader.read() == QUOTE) {
                        field.append(QUOTE);
                        continue;
                    }
                    reader.reset();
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
            } else {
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
