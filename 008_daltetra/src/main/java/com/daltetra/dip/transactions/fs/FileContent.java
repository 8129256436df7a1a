package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.StreamSupplier;
import com.daltetra.dip.utils.CrudeJSONifiableObjectSizeEstimator;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Holds one file's content as a parsed object, as bytes compressed by compressor, or as a supplier
 * of uncompressed streams (content that may live on disk). FileContentFactory builds every form.
 * A parsed object is kept once computed, so repeated getAsObject calls stay cheap.
 */
public final class FileContent {
    @VisibleForTesting
    Object object;
    @VisibleForTesting
    byte[] compressedBytes;
    StreamSupplier uncompressedStreamSupplier;
    FileContentCompressor compressor;

    /**
     * -1 means not computed yet. getLength then derives it from the bytes and caches it.
     */
    long uncompressedLength = -1;

    FileContent() {
    }

    public static <T> FileContent fromObject(T obj) {
        return FileContentFactory.DEFAULT.fromObject(obj);
    }

    /**
     * Carries only a length, with no content. hasContent is false, and every getAs method throws.
     */
    public static FileContent emptyWithLength(long length) {
        FileContent fc = new FileContent();
        fc.uncompressedLength = length;
        fc.compressor = FileContentCompressor.NOOP_COMPRESSOR;
        return fc;
    }

    public static FileContent fromBytes(byte[] bytes) {
        return FileContentFactory.DEFAULT.fromUncompressedBytes(bytes);
    }

    public static FileContent fromString(String string) {
        return FileContentFactory.DEFAULT.fromString(string);
    }

    /**
     * The uncompressed size. For an object-only content, the object is serialized once to learn it,
     * and the compressed serialization is kept.
     */
    public synchronized long getLength() {
        if (uncompressedLength == -1) {
            byte[] bytes = JSON.prettyToBytesAsFile(object);
            compressedBytes = compressor.compressBytes(bytes);
            uncompressedLength = bytes.length;
        }
        return uncompressedLength;
    }

    /**
     * Same as getLength: the size of the content as it is on disk, whatever form holds it here.
     */
    public long getInMemoryLength() {
        return getLength();
    }

    /**
     * True when the content is read back from a stream supplier (a file) rather than held in memory.
     */
    public synchronized boolean isPossiblyNotStoredInMemory() {
        return uncompressedStreamSupplier != null;
    }

    /**
     * A new stream of the uncompressed content; the caller closes it.
     */
    public synchronized InputStream getAsNewStream() throws IOException {
        if (uncompressedStreamSupplier != null) {
            return uncompressedStreamSupplier.openStream();
        } else if (compressedBytes != null) {
            return compressor.uncompressStream(new ByteArrayInputStream(compressedBytes));
        } else if (object != null) {
            return new ByteArrayInputStream(JSON.prettyToBytesAsFile(object));
        } else {
            throw new RuntimeException("Unreacheable");
        }
    }

    /**
     * Less efficient than getAsObject, but doesn't keep the new Object
     */
    public synchronized <T> T getAsNewObject(Class<T> clazz) {
        return JSON.parse(getAsBytes(), clazz);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getAsObject(Class<T> clazz) {
        if (clazz.isInstance(object)) {
            // Returns the held instance itself, so every caller shares, and can mutate, the cached
            // object.
            return (T) object;
        } else if (object != null) {
            // The held object is of another class: convert it through JSON. The converted value is
            // not stored, so the held object keeps its original class.
            return JSON.parse(JSON.prettyAsFile(object), clazz);
        } else {
            object = JSON.parse(getAsBytes(), clazz);
            return (T) object;
        }
    }

    public synchronized String getAsString() {
        return new String(getAsBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The uncompressed bytes, computed at each call so that only the compressed form stays in memory.
     */
    public synchronized byte[] getAsBytes() {
        try {
            if (uncompressedStreamSupplier != null) {
                try (InputStream is = uncompressedStreamSupplier.openStream()) {
                    return is.readAllBytes();
                }
            } else if (compressedBytes != null) {
                return compressor.uncompressBytes(compressedBytes, uncompressedLength);
            } else if (object != null) {
                return JSON.prettyToBytesAsFile(object);
            } else {
                throw new RuntimeException("Unreacheable");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read file content", e);
        }
    }

    public synchronized boolean hasContent() {
        return !(object == null && compressedBytes == null && uncompressedStreamSupplier == null);
    }

    public synchronized String inspectionData() {
        return String.format(
                "hasObject=%s hasBytes=%s hasStream=%s compressor=%s objBytesJSON=%d compressedBytes=%d uncompressedLength=%d detailedObject=[%s]",
                object != null, compressedBytes != null, uncompressedStreamSupplier != null,
                compressor == null ? "none" : compressor.name(),
                object == null ? 0 : JSON.prettyAsFile(object).length() * 2, compressedBytes == null ? 0 : compressedBytes.length,
                uncompressedLength,
                object == null ? 0 : CrudeJSONifiableObjectSizeEstimator.estimateObjectSize(object));
    }

    public synchronized String fullDumpObject() {
        return object == null ? "null" : CrudeJSONifiableObjectSizeEstimator.dumpObjectStructure(object);
    }

}
