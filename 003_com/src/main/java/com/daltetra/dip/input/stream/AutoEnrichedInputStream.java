package com.daltetra.dip.input.stream;

import com.daltetra.dip.partitioning.Partition;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.jspecify.annotations.NonNull;

/**
 * Base of the provider streams: subclasses only open the raw bytes, and compression and archive
 * kind are worked out from the file name (".zip", ".tar", ".tar.gz", ".tgz", ".tar.bz2" are
 * archives; ".gz", ".bz2", ... are decompressed).
 */
public abstract class AutoEnrichedInputStream implements EnrichedInputStream {

    private final long size;
    private final String pathWithinProvider;
    private final String filename;
    private final String desc;
    private final LongSupplier lastModifiedSupplier;
    private final Map<String, String> metas = new HashMap<>();
    private Partition partition;

    protected AutoEnrichedInputStream(long size, String pathWithinProvider, String filename, String desc,
            LongSupplier lastModifiedSupplier) {
        this.size = size;
        this.pathWithinProvider = pathWithinProvider;
        this.filename = filename;
        this.desc = desc;
        this.lastModifiedSupplier = lastModifiedSupplier != null ? lastModifiedSupplier : () -> 0;
    }

    /** For streams whose modification time is unknown (reported as 0). */
    protected AutoEnrichedInputStream(long size, String pathWithinProvider, String filename, String desc) {
        this(size, pathWithinProvider, filename, desc, null);
    }

    /** Opens the raw bytes, from the start. */
    protected abstract InputStream getBasicInputStream() throws Exception;

    /** Opens the raw bytes for reading about the first size bytes; by default the whole stream. */
    protected InputStream getBasicHeadInputStream(long size) throws Exception {
        return getBasicInputStream();
    }

    @Override
    public String desc() {
        return desc;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getPathWithinProvider() {
        return pathWithinProvider;
    }

    @Override
    public @NonNull LongSupplier getLastModifiedSupplier() {
        return lastModifiedSupplier;
    }

    @Override
    public Map<String, String> metas() {
        return metas;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public Partition getPartition() {
        return partition;
    }

    @Override
    public void setPartition(Partition partition) {
        this.partition = partition;
    }

    @Override
    public InputStream rawStream() throws Exception {
        return getBasicInputStream();
    }

    @Override
    public InputStream rawHeadStream(long targetSize) throws Exception {
        return getBasicHeadInputStream(targetSize);
    }

    @Override
    public InputStream decompressedStream() throws Exception {
        return new DecodedInputStreamFactory().addDecoding(getCompression(), rawStream());
    }

    /**
     * The head of compressed bytes can't be decoded reliably, so a compressed file is decoded from
     * its whole raw stream.
     */
    @Override
    public InputStream decompressedHeadStream(long targetSize) throws Exception {
        Compression compression = getCompression();
        if (compression == Compression.NONE) {
            return rawHeadStream(targetSize);
        }
        return new DecodedInputStreamFactory().addDecoding(compression, rawStream());
    }

    @Override
    public Compression getCompression() {
        return Compression.getCompression(filename);
    }

    private String lowerName() {
        return filename == null ? "" : filename.toLowerCase(Locale.ROOT);
    }

    private boolean isZip() {
        return lowerName().endsWith(".zip");
    }

    private boolean isTar() {
        String n = lowerName();
        return n.endsWith(".tar") || n.endsWith(".tar.gz") || n.endsWith(".tgz") || n.endsWith(".tar.bz2");
    }

    @Override
    public boolean isArchive() {
        return isZip() || isTar();
    }

    @Override
    public ArchiveInputStream<?> archiveContent() throws Exception {
        if (isZip()) {
            return new ZipArchiveInputStream(rawStream());
        } else if (isTar()) {
            return new TarArchiveInputStream(decompressedStream());
        }
        throw new IllegalStateException("Not an archive: " + desc);
    }
}
