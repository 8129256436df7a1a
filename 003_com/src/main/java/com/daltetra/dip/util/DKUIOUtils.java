package com.daltetra.dip.util;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public class DKUIOUtils {
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
    
    /**
     * Copies all bytes from input to output through an internal buffer.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @param cb     CopyCallback called on each chunk received
     * @return the number of bytes copied
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     * @throws InterruptedException if interrupted by the callback
     */
    public static long copyLarge(InputStream input, OutputStream output, CopyCallback cb)
            throws IOException, InterruptedException {
        // The callback gets the cumulative count after each chunk. Returning false aborts, but
        // that chunk has already been written.
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0L;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
            if (cb != null && !cb.update(count)) {
                throw new InterruptedException("Cancelled by user callback");
            }
        }
        return count;
    }

    /**
     * Copies up to a fixed length amount of bytes between 2 streams (everything if the length is
     * negative)
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @param length the number of bytes to copy, negative for no limit
     * @param cb     CopyCallback called on each chunk received
     * @return the number of bytes copied
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     * @throws InterruptedException if interrupted by the callback
     */
    public static long copyLarge(InputStream input, OutputStream output, long length, CopyCallback cb)
            throws IOException, InterruptedException {
        // A zero length returns without touching either stream.
        if(length == 0L) {
            return 0L;
        }
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0L;
        int n = 0;
        // readLen never asks for more than remains. With length 10000 and an 8192-byte buffer, a
        // full first read leaves readLen 1808. Reaching the length makes readLen 0 and ends the
        // loop. A negative length keeps full-buffer reads until EOF.
        int readLen =
                (length > 0L && length < (long) buffer.length) ? (int) length : buffer.length;
        while (readLen > 0 && -1 != (n = input.read(buffer, 0, readLen))) {
            output.write(buffer, 0, n);
            count += n;
            if (length > 0L) {
                if (length - count < buffer.length) {
                    readLen = (int) (length - count);
                }
            }
            if (cb != null) {
                if (!cb.update(count)) {
                    throw new InterruptedException("Cancelled by user callback");
                }
            }
        }
        return count;
    }

    /**
     * Simple file callback to see progress of the copy
     */
    public static interface CopyCallback {
        /**
         *
         * @param bytesCopied number of bytes currently copied
         * @return true to continue, false to abort the copy
         */
        public boolean update(long bytesCopied);
    }

    /**
     * resourceName is also used as the path relative to outputDirectory, and an existing file
     * there is overwritten.
     */
    public static <T> File extractResource(String resourceName, File outputDirectory, Class<T> clazz) throws IOException {
        try (InputStream input = clazz.getResourceAsStream(resourceName)) {
            File outputFile = new File(outputDirectory, resourceName);
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                ByteStreams.copy(input, outputStream);
            }
            return outputFile;
        }
    }

    /**
     * A missing resource throws Error, not IOException. Names ending in ".gz" are gunzipped before
     * the bytes are decoded as UTF-8.
     */
    public static String getResourceFileContent(Class<?> clazz, String resourceName) throws IOException {
        InputStream is = clazz.getResourceAsStream(resourceName);
        if (is == null) {
            throw new Error("Can't open resource file " + resourceName);
        }
        try {
            if (resourceName.endsWith(".gz")) {
                is = new GZIPInputStream(is);
            }
            byte[] data = ByteStreams.toByteArray(is);
            return new String(data, "utf8");
        } finally {
            is.close();
        }
    }

    /**
     * When the buffer is backed by an array at offset 0, that array is returned as is. It is
     * shared, not copied, it may be longer than length, and the position does not move. Otherwise
     * length bytes are copied from the current position, which advances it.
     */
    public static byte[] toByteArray(ByteBuffer buffer, int length) {
        if (buffer.hasArray() && buffer.arrayOffset() == 0) {
            return buffer.array();
        }

        byte[] data = new byte[length];
        buffer.get(data);
        return data;
    }
}
