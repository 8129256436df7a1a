/*
 * Splits text from a Reader into lines ending in '\n', '\r' or "\r\n", and returns each line
 * without its terminator. readLine scans an 8192-char buffer. Text that runs past the buffer's end
 * is carried in a StringBuilder across refills and checked against an optional length bound.
 * Trailing text at end of input comes back as a last line, then null follows.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.formats.FormatCodes;
import com.daltetra.dip.input.stream.CloseableLineReader;

import java.io.IOException;
import java.io.Reader;

public class BoundedBufferedLineReader implements CloseableLineReader {
	private Reader br;
    private char[] buffer;
    /**
     * Set after a line ends in '\r', so the next scan drops one leading '\n', even after a refill,
     * and "\r\n" counts once.
     */
    private boolean skipLF;

    /** The index of the next character to read in the char buffer */
    private int nextChar;
    /** The number of valid characters in the char buffer */
    private  int nChars;

    private static int defaultCharBufferSize = 8192;

    /**
     * Maximum length of a carried-over partial line; null or a value of zero or less turns the
     * check off.
     */
    private final Integer bound;
    /**
     * Holds the start of a line that spans refills; it is emptied after each line is returned.
     */
    private StringBuilder s;

    public BoundedBufferedLineReader(Reader reader, Integer bound) {
        this.br = reader;
        this.buffer = new char[defaultCharBufferSize];
        this.skipLF = false;
        this.nextChar = 0;
        this.nChars = 0;
        this.bound = bound;
        this.s= null;
    }

    private int fillBuffer() throws IOException {
    	return br.read(buffer);
    }

    @Override
    public synchronized String readLine() throws IOException {
        for(;;) {
            if(nextChar >= nChars){
            	nChars = fillBuffer();
            	// At end of input, pending text becomes the final line, so "ab" with no newline
            	// yields "ab" and then null.
            	if(nChars == -1){
            		if(s == null || s.length() <= 0){
            			return null;
            		} else{
            			String str = s.toString();
                        s.setLength(0);
                        return str;
            		}
            	}
            	nextChar = 0;
            }
            if (skipLF) {
                skipLF = false;
                if (buffer[nextChar] == '\n') {
                    nextChar++;
                }
            }

            int startChar = nextChar;
            int end = -1;

            char c = 0;
            for (int i = startChar; i < nChars; i++) {
                c = buffer[i];
                if ((c == '\n') || (c == '\r')) {
                    end = i;
                    break;
                }
            }

            if(end != -1){
            	if (c == '\r') {
            		skipLF = true;
            	}

            	String str;
            	if (s == null || s.length() == 0) {
            		str = new String(buffer, startChar, end - startChar);
            	} else {
            		s.append(buffer, startChar, end - startChar);
            		str = s.toString();
                    s.setLength(0);
            	}

            	nextChar = end + 1;
            	return str;
            } else {
                if (s == null) {
                    s = new StringBuilder();
            	}

                s.append(buffer, startChar, nChars - startChar);
                nextChar = nChars;
                // With a bound of 10, this throws once the carried text exceeds 10 chars.
                checkBound(s);
            }
        }
    }

	private void checkBound(StringBuilder s) throws IOException {
		if(bound != null && bound > 0 && s.length() > bound){
			// The message quotes at most the first 50 chars of the line.
			String extract = s.substring(0, Math.min(bound, 50));
		    throw new CodedIOException(FormatCodes.ERR_FORMAT_LINE_TOO_LARGE, "LineReader is reading a line: '" + extract + "...' which exceeds its bound: " + bound);
		}
	}

    @Override
    public synchronized void close() throws IOException {
        if (br == null) {
            return;
        }
        try {
            br.close();
        } finally {
            // Cleared in finally, so a later close returns early even if closing threw.
            br = null;
            buffer = null;
        }
    }
}
