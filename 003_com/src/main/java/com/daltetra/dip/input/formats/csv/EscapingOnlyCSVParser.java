/*
 * Splits line-based input into records using only a delimiter and an escape character, with no
 * quoting. Each call to next reads physical lines into a field buffer, joins lines while one ends
 * in a lone escape, and checks the running row length after each line.
 */
package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.input.formats.CSVParserUtils;
import com.daltetra.dip.input.stream.LineReader;

import java.io.IOException;
import java.util.List;

/**
 * A CSV parser for files that have a delimiter, and an escaping char. It has escaping logic for
 * delimiter and escaping characters, as well as some more special cases like \N
 */
public class EscapingOnlyCSVParser implements CSVParser {

    /**
     * Holds the field being built; it lasts across physical lines so that an escaped line break
     * can continue a field.
     */
    private StringBuilder currentField = new StringBuilder();
    /**
     * Set when a line ends with an escape, which keeps next reading lines; if it is still set when
     * input ends, the record was cut off.
     */
    private boolean escapeAtEndOfLine;

    private LineReader br;
    private char delimiter;
    private char escapeChar;
    protected Integer maxRowChars;
    private int currentLine = 1;

    public EscapingOnlyCSVParser(LineReader reader, char delimiter, char escapeChar) {
        this(reader, delimiter, escapeChar, null);
    }

    public EscapingOnlyCSVParser(LineReader reader, CSVFormatConfig conf) {
        this(reader, conf.getSeparatorChar(), conf.getEscapeChar(), conf.getMaxRowChars());
    }

    public EscapingOnlyCSVParser(LineReader reader, char delimiter, char escapeChar, Integer maxRowChars) {
        super();
        this.delimiter = delimiter;
        this.escapeChar = escapeChar;
        this.br = reader;
        this.maxRowChars = maxRowChars;
    }

    public boolean next(List<String> out) throws IOException {
        out.clear();

        int currentRowLength = 0;
        do {
            String line = br.readLine();
            if (line == null) {
                if (escapeAtEndOfLine)
                    throw new IOException("Unterminated multi-line record at the end of the file");
                return false;
            }
            escapeAtEndOfLine = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // With delimiter ',' and escape '\', the text a\,b,c gives the fields "a,b" and
                // "c".
                if (c == escapeChar) {
                    if (line.length() > i + 1 && line.charAt(i + 1) == delimiter) {
                        currentField.append(delimiter);
                        i++;
                    } else if (line.length() > i + 1 && line.charAt(i + 1) == escapeChar) {
                        currentField.append(escapeChar);
                        i++;
                    } else if (line.length() > i + 1 && (byte) line.charAt(i + 1) <= 8) {
                        currentField.append(line.charAt(i + 1));
                        i++;
                    } else if (line.length() > i + 1 && line.charAt(i + 1) == 'N') { // \N => empty field
                        // \N empties the field and drops anything read before it in that field, so
                        // ab\N gives an empty field.
                        currentField.setLength(0);
                        i++;
                    } else if (line.length() == i + 1) {
                        escapeAtEndOfLine = true;
                    } else {
                        throw new IOException("Invalid escape sequence : " + line + ": escape followed by '"
                                + line.charAt(i + 1) + "' (char " + (int) line.charAt(i + 1) + ")");
                    }
                } else if (c == delimiter) {
                    out.add(currentField.toString());
                    currentField.setLength(0);
                } else {
                    currentField.append(c);
                }
            }
            // Row length counts the characters of every joined line plus one for each inserted
            // newline.
            currentRowLength += line.length();
            if (escapeAtEndOfLine) {
                //handle escaped end of line by adding newline and continuing from next line
                currentField.append('\n');
                currentRowLength++;
            } else {
                out.add(currentField.toString());
                currentField.setLength(0);
            }
            CSVParserUtils.checkRowLength(currentRowLength, maxRowChars, currentLine);
        } while (escapeAtEndOfLine);
        // Counts records, not physical lines, so a record that spans three lines advances it by
        // one.
        currentLine++;
        return true;
    }

}
