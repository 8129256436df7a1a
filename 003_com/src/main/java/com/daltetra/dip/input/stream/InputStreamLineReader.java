/*
 * Adapts a byte stream, a Reader or an in-memory string to CloseableLineReader by wrapping the
 * source in a BufferedReader that readLine and close delegate to.
 */
package com.daltetra.dip.input.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class InputStreamLineReader implements CloseableLineReader{
    BufferedReader rd;
    
    /**
     * Throws UnsupportedEncodingException when the charset name is not supported.
     */
    public InputStreamLineReader(InputStream stream, String charset) throws UnsupportedEncodingException {
        rd = new BufferedReader(new InputStreamReader(stream, charset));
    }

    public InputStreamLineReader(InputStream stream, Charset charset) {
        rd = new BufferedReader(new InputStreamReader(stream, charset));
    }
    
    public InputStreamLineReader(Reader rd) {
        this.rd = new BufferedReader(rd);
    }

    public InputStreamLineReader(String content) {
        rd = new BufferedReader(new StringReader(content));
    }

    /**
     * Returns null once the source is exhausted.
     */
    public String readLine() throws IOException {
        return rd.readLine();
    }

    /**
     * Closing the BufferedReader also closes the wrapped reader and stream.
     */
    public void close() throws IOException {
        rd.close();
    }
}
