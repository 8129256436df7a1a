package com.daltetra.dip.io;

import com.daltetra.dip.input.stream.CloseableLineReader;

import java.io.IOException;
import java.io.Reader;

/**
 * Stupid/simple line reader that respects the specified maximum buffer size.
 * Lines longer than maxLen are cut to maxLen and flagged through hadHugeLine().
 */
public class StupidBoundedBufferedReader implements CloseableLineReader {

    private Reader br;
    private char[] buffer;
    // How much we have available in the buffer
    private int bufAvailableLen = 0;
    private boolean hadHugeLine;
    private int maxLen;
    
    /**
     * Set on the first CRLF and never reset. From then on, a CR at the very end of the buffer is
     * kept for the next call.
     */
    private boolean usedCRLF = false;
    
    public StupidBoundedBufferedReader(int maxLen, Reader br) {
        this.br = br;
        this.maxLen = maxLen;
        // One extra slot beyond maxLen, so a line of exactly maxLen chars plus its terminator fits
        // in one read.
        this.buffer = new char[maxLen + 1];
    }
    
    
    @Override
    public String readLine() throws IOException {
        assert bufAvailableLen < buffer.length;
        // A single read into the free space only. A line break may not be buffered yet when the
        // scan starts.
        int read = br.read(buffer, bufAvailableLen, buffer.length - bufAvailableLen);
        // Returns null only when the reader gives nothing and nothing is left buffered.
        if (read <= 0 && bufAvailableLen == 0) {
            return null;
        } else {
            if (read > 0) {
                bufAvailableLen += read;
            }
        }
        assert bufAvailableLen > 0;
        
        int bufIdx = 0;
        String s = null;

        for (; bufIdx < bufAvailableLen; ++bufIdx) {
            // Break lines on CRLF, CR and LF.
            char c = buffer[bufIdx];
            if (c == '\r') {
                if (bufAvailableLen > bufIdx+1 && buffer[bufIdx+1] == '\n') {
                    s = new String(buffer, 0, bufIdx);
                    ++bufIdx; // we've consumed the \n
                    usedCRLF = true;
                } else if (bufAvailableLen > bufIdx+1 || usedCRLF == false) {
                    // CR that isn't followed by an LF. A CR at the very end of the buffer may be the first half
                    // of a CRLF split at the boundary, so it only ends the line now if no CRLF was seen earlier
                    // in this stream
                    s = new String(buffer, 0, bufIdx);    
                }
            } else if (c == '\r' && usedCRLF == false) {
                // Unreachable: CR is handled above
                s = new String(buffer, 0, bufIdx);
            } else if (c == '\n') {
                s = new String(buffer, 0, bufIdx);                
            }

            if (s != null) {
                // Steps past the terminator. For CRLF, bufIdx already points at the LF.
                ++bufIdx;    // Account for the newline char
                System.arraycopy(buffer, bufIdx, buffer, 0, bufAvailableLen - bufIdx);
                bufAvailableLen -= bufIdx;
                return s;
            }
        }

        // No line break found in the buffer: either the line reached maxLen,
        // or the remaining data is shorter than that.

        // only thing we know is that bufIdx == bufAvailableLen
        if (bufIdx >= maxLen) {
            // Stays true for the rest of this reader's life once any line hits maxLen.
            hadHugeLine = true;
            s = new String(buffer, 0, maxLen);
            System.arraycopy(buffer, maxLen, buffer, 0, bufAvailableLen - maxLen);
            bufAvailableLen -= maxLen;
            return s;
        } else {
            // Buffered data with no terminator is returned as a line, for example a last line
            // without a trailing newline.
            if (usedCRLF && buffer[bufIdx - 1] == '\r') {
                if (read > 0) {
                    // A trailing CR may be the first half of a CRLF split across reads: read on
                    return readLine();
                }
                // A final CR at the end of input ends the line
                --bufAvailableLen;
                --bufIdx;
            }
            s = new String(buffer, 0, bufIdx);
            // no newline chars seen, consume everything
            System.arraycopy(buffer, bufIdx, buffer, 0, bufAvailableLen - bufIdx);
            bufAvailableLen -= bufIdx;
            return s;
        }
    }


    public boolean hadHugeLine() {
        return hadHugeLine;
    }

    public void close() throws IOException {
        br.close();
    }

    
}
