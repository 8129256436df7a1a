/*
 * Unpacks gzip-compressed tar data into a directory. It writes only the entries the caller's
 * filter accepts and aborts on any entry whose path fails the containment check. extractTarGzFile
 * extracts an archive file into the folder that holds it, then tries to delete the archive.
 */
package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import com.daltetra.dss.shadelib.org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

public class TarArchiveUtils {
    
    private TarArchiveUtils() {}
    
    private static final DKULogger logger = DKULogger.getLogger("dku.archive");

    public static void extractTarGzFile(File tarGzFile, FilenameFilter filter) throws IOException {
        try(FileInputStream fis = new FileInputStream(tarGzFile);) {
            File rootDir = tarGzFile.getParentFile();
            extractTarGzInputStream(fis, filter, rootDir);
        } catch (IOException e) {
            // Only IOException is wrapped. The SecurityException raised for an entry outside the
            // destination is unchecked, so it passes through unchanged and, like any failure,
            // skips the deletion below.
            throw new IOException(String.format("Failed to decompress file %s", tarGzFile.getAbsolutePath()), e);
        }
        
        try {
            // Runs only after extraction succeeded; a failed delete is logged as a warning and the
            // method still returns normally.
            Files.delete(tarGzFile.toPath());
        } catch (IOException e) {
            logger.warn(String.format("Could not delete expanded file %s", tarGzFile.getAbsolutePath()), e);
        }
    }

    /**
     * Extracts the provided GZIP compressed TAR InputStream into a directory
     * @param filter Files not accepted by this filter will be ignored
     * @throws IOException 
     */
    public static void extractTarGzInputStream(InputStream tarGzIS, FilenameFilter filter, File destDir) throws IOException {
        TarArchiveEntry entry;

        // Closing these wrappers also closes the stream passed in, so the caller cannot read that
        // stream after this method.
        try(GZIPInputStream gis = new GZIPInputStream(tarGzIS)) {
            try (TarArchiveInputStream tin = new TarArchiveInputStream(gis)) {
                while ((entry = tin.getNextEntry()) != null) {

                    // Entry names are resolved against destDir, so a name containing ".." can
                    // point outside it. isWithinFollowLinks decides, and a false result aborts the
                    // whole extraction, leaving files already written in place.
                    File entryFile = new File(destDir, entry.getName());
                    // check for path traversal
                    if (!DKUFileUtils.isWithinFollowLinks(destDir, entryFile)) {
                        throw new SecurityException(String.format("Cannot uncompress %s from %s", entryFile.getAbsolutePath(), destDir.getAbsolutePath()));
                    }

                    File parentDir = entryFile.getParentFile();
                    // The filter receives the entry's parent directory and the last segment of its
                    // canonical path, in which "." and ".." are already resolved.
                    String entryName = entryFile.getCanonicalFile().getName();
                    if (!filter.accept(parentDir, entryName)) {
                        continue;
                    }

                    File entryDir = entry.isDirectory() ? entryFile : parentDir;
                    // A directory that cannot be created is only logged; for a file entry, the
                    // FileOutputStream below then fails with an IOException.
                    if (!entryDir.exists() && !entryDir.mkdirs()) {
                        logger.error(String.format("Could not create directory: %s", entryDir.getAbsolutePath()));
                    }

                    if (!entry.isDirectory()) {
                        try (FileOutputStream fos = new FileOutputStream(entryFile)) {
                            // The tar stream ends at the end of the current entry, so copy writes
                            // exactly that entry's bytes; getNextEntry skips the unread data of
                            // filtered-out entries.
                            IOUtils.copy(tin, fos);
                        }
                    }
                }
            }
        }

    }
}
