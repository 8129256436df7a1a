/*
 * Prints the JVM's java.library.path, and offers a helper that finds the jar file this class was
 * loaded from.
 */
package com.daltetra.dip.cli.internalcmd;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

public class DumpJavaLibraryPath {

    public static void main(String[] args) {
        // Uses print, not println, so the output has no trailing newline.
        System.out.print(System.getProperty("java.library.path"));
    }

    public static String getJarFile() throws UnsupportedEncodingException {
        String classFileName = DumpJavaLibraryPath.class.getSimpleName() + ".class";
        String uri = DumpJavaLibraryPath.class.getResource(classFileName).toString();
        // For a URI like jar:file:/opt/a%20b.jar!/pkg/DumpJavaLibraryPath.class, this gives
        // "/opt/a b.jar". It needs a jar: URI containing '!', otherwise substring throws.
        String fileName = URLDecoder.decode(
                uri.substring("jar:file:".length(), uri.indexOf('!')),
                Charset.defaultCharset().name());
        return new File(fileName).getAbsolutePath();
    }
}
