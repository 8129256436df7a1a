package com.daltetra.dip.input.stream;

import com.daltetra.dip.partitioning.Partition;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.jspecify.annotations.NonNull;

/**
 * A file read from a filesystem-like provider, with what is known about it: name, path, size,
 * compression, archive kind and the partition it belongs to.
 */
public interface EnrichedInputStream {

    /**
     * The compression of a file, as told by the extension of its name.
     */
    enum Compression {
        NONE,
        GZIP,
        BZIP2,
        DEFLATE,
        SNAPPY,
        LZO,
        ZSTD;

        /** NONE for a null name or an unknown extension. */
        public static Compression getCompression(String filename) {
            if (filename == null) {
                return NONE;
            }
            String lower = filename.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".gz") || lower.endsWith(".tgz")) {
                return GZIP;
            } else if (lower.endsWith(".bz2")) {
                return BZIP2;
            } else if (lower.endsWith(".deflate")) {
                return DEFLATE;
            } else if (lower.endsWith(".snappy")) {
                return SNAPPY;
            } else if (lower.endsWith(".lzo")) {
                return LZO;
            } else if (lower.endsWith(".zst")) {
                return ZSTD;
            }
            return NONE;
        }
    }

    String desc();

    String getFilename();

    String getPathWithinProvider();

    @NonNull LongSupplier getLastModifiedSupplier();

    Map<String, String> metas();

    /** The size of the raw bytes, -1 if unknown. */
    long size() throws IOException;

    Partition getPartition();

    void setPartition(Partition partition);

    InputStream rawStream() throws Exception;

    /** The raw stream, possibly limited to about targetSize bytes. */
    InputStream rawHeadStream(long targetSize) throws Exception;

    InputStream decompressedStream() throws Exception;

    InputStream decompressedHeadStream(long targetSize) throws Exception;

    Compression getCompression();

    boolean isArchive();

    /** The entries of the archive; only for a stream whose isArchive() is true. */
    ArchiveInputStream<?> archiveContent() throws Exception;
}
