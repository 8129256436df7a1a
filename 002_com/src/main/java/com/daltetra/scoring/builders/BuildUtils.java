/*
 * Both public readers open the URL, the gzipped one wrapping the stream in GZIPInputStream, and
 * then share parse, which decodes UTF-8 JSON with a single shared Gson. Any failure to read or
 * parse comes out as an IOException that names the URL.
 */
package com.daltetra.scoring.builders;

import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.daltetra.dss.shadelib.com.google.gson.GsonBuilder;
import com.daltetra.dss.shadelib.com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Reads the JSON files of an exported model into plain data classes whose fields bear the file's
 * names.
 */
public class BuildUtils {

    private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private BuildUtils() {
    }

    public static <T> T parseURL(URL url, Class<T> clazz) throws IOException {
        try (InputStream in = url.openStream()) {
            return parse(in, clazz, url);
        }
    }

    public static <T> T parseGzippedURL(URL url, Class<T> clazz) throws IOException {
        try (InputStream raw = url.openStream();
             InputStream in = new GZIPInputStream(raw)) {
            return parse(in, clazz, url);
        }
    }

    private static <T> T parse(InputStream in, Class<T> clazz, URL url) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            T ret = gson.fromJson(reader, clazz);
            // Gson returns null when the input holds no JSON value, so an empty file becomes an
            // error instead of a null result.
            if (ret == null) {
                throw new IOException("Empty file " + url);
            }
            return ret;
        } catch (JsonParseException e) {
            throw new IOException("Could not parse " + url + ": " + e.getMessage(), e);
        }
    }
}
