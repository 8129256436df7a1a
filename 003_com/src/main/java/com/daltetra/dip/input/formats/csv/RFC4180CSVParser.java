/*
 * Parses RFC 4180 style records from a LineReader: a double quote opens and closes quoted
 * sections, a doubled quote inside them stands for one quote, and delimiters inside quotes are
 * kept. next keeps reading lines until no quote is left open and joins them into the shared field
 * buffer with '\n'. It fails with a coded error when input ends inside quotes.
 */
package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.input.formats.CSVParserUtils;
import com.daltetra.dip.input.stream.LineReader;

import java.io.IOException;
import java.util.List;

/**
 * A faithful implementation of the CSV RFC4180 standard
 * https://tools.ietf.org/html/rfc4180
 */
public class RFC4180CSVParser implements CSVParser {

    private StringBuilder currentField = new StringBuilder();
    /**
     * Carries the open-quote state from one physical line to the next within a record.
     */
    private boolean inQuotes;

    private LineReader br;
    private char delimiter;
    private char quote = '"';
    private Integer maxRowChars;
    private int currentLine = 1;

    public RFC4180CSVParser(LineReader reader, char delimiter) {
        this(reader, delimiter, null);
    }

    public RFC4180CSVParser(LineReader reader, CSVFormatConfig conf) {
        this(reader, conf.getSeparatorChar(), conf.getMaxRowChars());
    }

    private RFC4180CSVParser(LineReader reader, char delimiter, Integer maxRowChars) {
        super();
        this.delimiter = delimiter;
        this.br = reader;
        this.maxRowChars = maxRowChars;
    }

    public boolean next(List<String> out) throws IOException {
        // Each finished record flushes the buffer, so a new call starts with it empty.
        assert(inQuotes || currentField.length() == 0);
        out.clear();

        int currentRowLength = 0;
        do {
            String line = br.readLine();
            if (line == null) { // EOF
                // Outside quotes, the previous line already flushed its last field, so end of
                // input here means there are no more records.
                if (!inQuotes) {
                    return false;
                }
                if (currentField != null && currentField.length() > 0) {
                    String currentStr = currentField.toString();
                    // Only the first 100 characters of the unterminated field go into the message.
                    if (currentStr.length() > 100)
                        currentStr = currentStr.substring(0, 100);
                    throw new CodedIOException(DatasetCodes.ERR_DATASET_CSV_UNTERMINATED_QUOTE, "Unterminated quoted field at the end of the file (while reading: '" + currentStr +  "...')");
                } else {
                    throw new CodedIOException(DatasetCodes.ERR_DATASET_CSV_UNTERMINATED_QUOTE, "Unterminated quoted field at the end of the file");
                }
            }
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == quote) {
                    // A quote opens quoting even in the middle of a field, so a"b,c" gives the
                    // single field ab,c.
                    if (!inQuotes) {
                        inQuotes = true;
                    } else {
                        // Inside quotes, two quotes in a row add one quote and skip the second;
                        // the lookahead stays within the current line.
                        if (line.length() > i + 1 && line.charAt(i + 1) == quote) {
                            currentField.append('"');
                            i++;
                        } else {
                            inQuotes = false;
                        }
                    }
                } else if (c == delimiter) {
                    if (inQuotes) {
                        currentField.append(c);
                    } else {
                        out.add(currentField.toString());
                        currentField.setLength(0);
                    }
                } else {
                    currentField.append(c);
                }
            }
            currentRowLength += line.length();
            // A line break inside quotes becomes '\n' in the field and adds one to the row length.
            if (inQuotes) {
                //handle multi-line fields by adding newline and re-continuing from next line
                currentField.append('\n');
                ++currentRowLength;
            } else {
                out.add(currentField.toString());
                currentField.setLength(0);
            }
            CSVParserUtils.checkRowLength(currentRowLength, maxRowChars, currentLine);
        } while (inQuotes);
        ++currentLine;
        return true;
    }

}
