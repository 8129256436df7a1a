/*
 * Checks that DoomerController.unzipAsync, when it extracts a zip stream into a NativeFS data dir
 * at the root path with a last argument of 4, throws an IOException if one entry cannot be
 * written. The home dir already holds a regular file named notes, so the archive's entry
 * notes/a.txt has no folder to go into. The test expects that write failure to reach the caller as
 * an IOException.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** The mass import's unzip into the data dir, as the import route calls it. */
class DoomerControllerTest {
    @TempDir
    Path home;

    @Test
    void importFailsWhenASmallFileCannotBeWritten() throws Exception {
        // Sets up the app with the temp home as both arguments before any filesystem is built over
        // it.
        DKUApp.configureNoConfig(home.toString(), home.toString());
        // the data dir holds a file where the archive has a folder
        Files.writeString(home.resolve("notes"), "kept");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            zos.putNextEntry(new ZipEntry("notes/a.txt"));
            zos.write("a".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        ReadWriteFS dataDir = NativeFS.from(home.toFile()).skipFileTypeCheck(true).atomicWrite(false).rejectSymlinks(false).build();
        // The archive is read back from the bytes written above, and its single entry targets the
        // path blocked by the notes file.
        assertThrows(IOException.class, () -> DoomerController.unzipAsync(new ZipInputStream(new ByteArrayInputStream(zip.toByteArray())),
                dataDir, RelFile.fromPath(""), 4));
    }
}
