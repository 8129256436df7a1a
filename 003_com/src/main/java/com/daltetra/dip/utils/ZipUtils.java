/*
 * Reads one named entry out of a zip file, either parsed as JSON into a type or as UTF-8 text.
 * Each call opens the archive, looks the entry up by its exact name and closes the archive before
 * returning. An absent entry yields null instead of an exception.
 */
package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    private static DKULogger logger = DKULogger.getLogger("dku.zip");

    /**
     * For a plain class; the TypeToken overload below covers generic targets such as a List of
     * some element type.
     */
    public static <T> T readFileContentJSON(File archive, String file, final Class<T> ofClazz) throws IOException {
        try (ZipFile zipFile = new ZipFile(archive)) {
            final ZipEntry entry = zipFile.getEntry(file);
            if (entry == null) {
                logger.trace(() -> "File " + file + " not found within archive " + archive);
                return null;
            } else {
                logger.trace(() -> "Found entry " + file + " size " + entry.getSize());
                // Parsing happens inside the try block because the entry's stream can no longer be
                // read once the ZipFile is closed.
                return JSON.parse(zipFile.getInputStream(entry), ofClazz);
            }
        }
    }

    public static <T> T readFileContentJSON(File archive, String file, final TypeToken<T> ofClazz) throws IOException {
        try (ZipFile zipFile = new ZipFile(archive)) {
            final ZipEntry entry = zipFile.getEntry(file);
            if (entry == null) {
                logger.trace(() -> "File " + file + " not found within archive " + archive);
                return null;
            } else {
                logger.trace(() -> "Found entry " + file + " size " + entry.getSize());
                return JSON.parse(zipFile.getInputStream(entry), ofClazz);
            }
        }
    }

    public static String readFileContentString(File archive, String file) throws IOException {
        try (ZipFile zipFile = new ZipFile(archive)) {
            final ZipEntry entry = zipFile.getEntry(file);
            if (entry == null) {
                logger.trace(() -> "File " + file + " not found within archive " + archive);
                return null;
            } else {
                logger.trace(() -> "Found entry " + file + " size " + entry.getSize());
                // Reads the whole entry into memory as one string, decoded as UTF-8 whatever the
                // actual encoding of the bytes.
                return IOUtils.toString(zipFile.getInputStream(entry), StandardCharsets.UTF_8);
            }
        }
    }
}
