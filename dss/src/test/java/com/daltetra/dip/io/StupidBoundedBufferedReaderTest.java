/*
 * Feeds short inputs through StupidBoundedBufferedReader and compares the lines it returns. One
 * test reads from a StringReader, the other from a Reader that hands out fixed pieces.
 */
package com.daltetra.dip.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Line reading with a bounded buffer: long lines are cut, CRLF is one terminator even when split across reads. */
class StupidBoundedBufferedReaderTest {

    /**
     * Collects lines until readLine returns null at the end of input.
     */
    static List<String> lines(StupidBoundedBufferedReader br) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            lines.add(line);
        }
        return lines;
    }

    @Test
    void longLineIsCutAndReadingGoesOn() throws IOException {
        // With a bound of 4, abcdefgh comes out as abcd and then efgh, and hadHugeLine reports the
        // cut after the first read.
        StupidBoundedBufferedReader br = new StupidBoundedBufferedReader(4, new StringReader("abcdefgh\nij\n"));
        assertEquals("abcd", br.readLine());
        assertTrue(br.hadHugeLine());
        assertEquals("efgh", br.readLine());
        assertEquals("ij", br.readLine());
        // null marks the end once the last line, ij, has been read.
        assertNull(br.readLine());
    }

    @Test
    void crlfSplitAcrossReadsEndsOneLine() throws IOException {
        // Hands out one piece per read, as a network stream may
        Deque<String> pieces = new ArrayDeque<>(List.of("a\r\n", "bc\r", "\nd"));
        // Each read returns one whole piece, so the second read ends on a lone carriage return
        // whose line feed arrives only with the third read.
        Reader in = new Reader() {
            @Override
            public int read(char[] cbuf, int off, int len) {
                if (pieces.isEmpty()) {
                    return -1;
                }
                String piece = pieces.poll();
                piece.getChars(0, piece.length(), cbuf, off);
                return piece.length();
            }

            @Override
            public void close() {
            }
        };
        // No empty line appears between bc and d, so the split \r\n counted as one terminator. d
        // has no terminator but is still returned.
        assertEquals(List.of("a", "bc", "d"), lines(new StupidBoundedBufferedReader(10, in)));
    }
}
