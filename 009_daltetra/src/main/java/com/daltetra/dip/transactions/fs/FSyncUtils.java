/*
 * Writes a byte array to a file path, pushes data and metadata to disk, then reads the file back
 * and compares it byte for byte, throwing IOException on any mismatch or on an unexpected kind of
 * path. AtomicWriter uses it to write its journal only after the temp files are complete.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The minimal set of function needed for restoring consistency across filesystem interfaces
 */
public class FSyncUtils {
    private static final Logger logger = DKULogger.getLogger(FSyncUtils.class);

    public static void writeAndSync(File file, byte[] bytes) throws IOException {
        logger.debug("writeAndSync: " + file.getAbsolutePath());
        // A directory or special file at the path is refused. An existing regular file is deleted
        // with a warning, and the delete() result is ignored in favour of checking exists()
        // afterwards.
        if (file.exists()) {
            if (!file.isFile()) {
                if (file.isDirectory()) {
                    throw new IOException("This should not be a directory: " + file.getAbsolutePath());
                } else {
                    throw new IOException("The path " + file.getAbsolutePath() + " represents neither a file, nor a directory. This is highly unexpected.");
                }
            }
            logger.warn("The file " + file.getAbsolutePath() + " already exists. This is unexpected, but we can still try to delete it .");
            file.delete();
            if (file.exists()) {
                throw new IOException("Unable to delete file " + file.getAbsolutePath());
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            try (FileChannel channel = out.getChannel()) {
                // Truncating first ensures no bytes beyond the new content remain in the file.
                channel.truncate(0);
                // Any short write here is caught later by the read-back comparison.
                channel.write(ByteBuffer.wrap(bytes));
                // Both force(true) and fd.sync() are applied. An invalid descriptor aborts with
                // IOException rather than skipping the sync.
                channel.force(true); // Flush data and metadata
                FileDescriptor fd = out.getFD();
                if (fd.valid()) {
                    fd.sync();
                } else {
                    throw new IOException("The file descriptor for " + file.getAbsolutePath() + " isn't valid");
                }
            }
        }
        // The check runs after both streams are closed, so it reads what the filesystem returns.
        // The path must exist and be a regular file with exactly the given bytes.
        if (file.exists()) {
            if (file.isFile()) {
                byte[] writtenBytes = FileUtils.readFileToByteArray(file);
                if (!Arrays.equals(bytes, writtenBytes)) {
                    // Keep the content in the logs because it's really useful in crazy cases where we corrupted file
                    try {
                        String expectedAsString = new String(bytes, StandardCharsets.UTF_8);
                        logger.error("Expected content of " + file.getAbsolutePath() + " : \n" + expectedAsString);
                    } catch(Exception e) {
                        logger.error("Unable to dump expected content of " + file.getAbsolutePath() + " due to encoding issue");
                    }
                    try {
                        String valueAsString = new String(writtenBytes, StandardCharsets.UTF_8);
                        logger.error("Actual content of " + file.getAbsolutePath() + " : \n" + valueAsString);
                    } catch(Exception e) {
                        logger.error("Unable to dump actual content of " + file.getAbsolutePath() + " due to encoding issue");
                    }
                    throw new IOException("The file we just wrote is corrupted: " + file.getAbsolutePath());
                }
            } else if (file.isDirectory()) {
                throw new IOException("The impossible happens: we wrote a file and we created a directory : " + file.getAbsolutePath());
            } else {
                throw new IOException("The impossible happens: we wrote a file and we created something which is neither a file or a directory : " + file.getAbsolutePath());
            }
        } else {
            throw new IOException("The file we just wrote doesn't exist : " + file.getAbsolutePath());
        }
    }
}
