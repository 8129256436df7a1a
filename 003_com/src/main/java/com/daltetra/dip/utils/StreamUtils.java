package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Readers on files and streams, and the streaming of a JSON array.
 */
public class StreamUtils {

    public static BufferedReader readFile(File file, String encoding) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName(encoding)));
    }

    /** A UTF-8 reader on the stream */
    public static BufferedReader readStream(InputStream is) {
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /** Writes the items as a JSON array as they come, without holding them all in memory */
    public static <T> void streamJSONArray(OutputStream os, Flux<T> flux) throws IOException {
        Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        w.write("[");
        boolean first = true;
        for (T item : flux.toIterable()) {
            if (!first) {
                w.write(",");
            }
            first = false;
            JSON.json(item, w);
        }
        w.write("]");
        w.flush();
    }
}
