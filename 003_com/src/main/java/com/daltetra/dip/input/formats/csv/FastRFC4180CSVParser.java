package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.input.formats.CSVParserUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * A slightly faster variant of RFC4180CSVParser, which will be used whenever possible
 * (ie. whenever we are not in an escaped multi-line field)
 */
public class FastRFC4180CSVParser implements CSVParser{
    //buffer for IO
    private final char[] buffer = new char[4096];

    //number of char read in buffer during last read, -1 if EOF
    private int bufAvailLen = 0;

    //index of the current char in buffer
    private int bufIdx = 0;

    private int currentLine = 1;

    private StringBuilder currentField = new StringBuilder();
    private boolean inQuotes;

    private BufferedReader br;
    private char delimiter;
    private char quote = '"';
    private boolean mightNeedToSkipLF;
    private Integer maxRowChars;

    public FastRFC4180CSVParser(Reader reader, char delimiter) {
        this(reader, delimiter, null);
    }

    public FastRFC4180CSVParser(Reader reader, char delimiter, Integer maxRowChars) {
        super();
        this.delimiter = delimiter;
        this.br = new BufferedReader(reader);
        this.maxRowChars = maxRowChars;
    }

    public boolean next(List<String> out) throws IOException {
        // A record never ends inside quotes, because a line break inside quotes is kept in the
        // field and reading goes on.
        assert(!inQuotes);
        out.clear();
        int currentRowLength = 0;

        while (true) {
            //if the buffer is empty (first iteration or fully consumed) fill it
            if (bufIdx == bufAvailLen) {
                bufAvailLen = br.read(buffer, 0, buffer.length);
                bufIdx = 0;
                //handle CR at end of buffer, just check the first character
                if (bufAvailLen > 0 && mightNeedToSkipLF && buffer[bufIdx] == '\n') {
                    bufIdx++;
                }
                mightNeedToSkipLF = false;
            }
            if (bufAvailLen < 0) { //EOF
                if (inQuotes) {
                    throw new IOException("Unterminated quoted field at the end of the file");
                }
                // When the file ends with a line break, the last record was already returned and
                // nothing of a new record was read, so EOF returns false with no extra empty record.
                if (currentField.length() > 0 || currentRowLength > 0) {
                    // only add the field if we already started reading the record
                    // if nothing was read, we already added it at the last step
                    out.add(currentField.toString());
                    currentField.setLength(0);
                    
                    ++currentLine;
                    CSVParserUtils.checkRowLength(currentRowLength, maxRowChars, currentLine);
                    return true;
                }
                return false;
            }

            //iterates over the buffer
            while(bufIdx < bufAvailLen) {
                char c = buffer[bufIdx];
                if (c == quote) {
                    if (!inQuotes) {
                        inQuotes = true;
                    } else {
                        // The doubled-quote lookahead checks the current buffer, or the reader
                        // when the first quote is the last char of the buffer.
                        if (bufAvailLen > bufIdx + 1 && buffer[bufIdx + 1] == quote) {
                            currentField.append('"');
                            ++bufIdx; //skip next quote
                        } else if (bufAvailLen == bufIdx + 1 && readQuoteIfNext()) {
                            currentField.append('"');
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
                } else if (c == '\r' || c == '\n') {
                    // CR, LF and CRLF each end one record. In CRLF the LF is consumed together
                    // with the CR.
                    if (c == '\r' && bufAvailLen > bufIdx + 1 && buffer[bufIdx + 1] == '\n') {
                        // normal handling of '\r\n' across 2 chars
                        ++bufIdx;
                    } else if (c == '\r' && bufAvailLen == bufIdx + 1) {
                        // defer handling of case '\r\n' with \r and \n separated across buffers
                        mightNeedToSkipLF = true;
                    }
                    if (!inQuotes) {
                        out.add(currentField.toString());
                        currentField.setLength(0);
                        // Advanced here because the return skips the increment at the bottom of
                        // the loop.
                        ++bufIdx; //skip the end of line char
                        
                        ++currentLine;
                        CSVParserUtils.checkRowLength(currentRowLength, maxRowChars, currentLine);
                        return true;
                    } else {
                        // Any line break inside quotes, including CRLF, is stored as a single
                        // '\n'.
                        currentField.append('\n');
                    }
                } else {
                    currentField.append(c);
                }
                ++bufIdx;
                ++currentRowLength;
            }
            // Checked after each buffer, so an overlong row fails without being read to its end.
            CSVParserUtils.checkRowLength(currentRowLength, maxRowChars, currentLine);
        }
    }

    private boolean readQuoteIfNext() throws IOException {
        br.mark(1);
        if (br.read() == quote) {
            return true;
        }
        br.reset();
        return false;
    }

}
