/*
 * Wraps a byte stream in a Reader that decodes with the named charset and reports bad input
 * instead of substituting replacement characters.
 */
package com.daltetra.dip.shaker.services;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class InputUtils {
    public static Reader strictCharsetReader(InputStream is, String charset) {
        CharsetDecoder cd = Charset.forName(charset).newDecoder();
        // With REPORT, reads throw a CharacterCodingException on malformed or unmappable bytes.
        cd.onMalformedInput(CodingErrorAction.REPORT);
        cd.onUnmappableCharacter(CodingErrorAction.REPORT);
        Reader r = new InputStreamReader(is, cd);
        return r;
    }
}
