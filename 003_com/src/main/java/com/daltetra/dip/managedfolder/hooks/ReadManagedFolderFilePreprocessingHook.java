package com.daltetra.dip.managedfolder.hooks;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.partitioning.Partition;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.jspecify.annotations.NonNull;

/**
 * Hook made to be executed before a managed folder file input is read and optionally processed (e.g. virtually
 * decrypted).
 *
 * <p>The built-in read primitives remain the extension point. When a hook is configured, DSS opens the file through
 * the normal error-handled stream, wraps it in a delegating stream and exposes the transformed view through
 * {@link WrappedEnrichedInputStream#transform(InputStream)} and
 * {@link WrappedEnrichedInputStream#transformHead(InputStream, long)}. The hook is invoked only when
 * DSS actually opens the source stream (full or head).</p>
 */
@PartOfPublicAPI
public abstract class ReadManagedFolderFilePreprocessingHook {

    /**
     * Returned by size() on the wrapped stream when the hook cannot tell the transformed size.
     */
    public static final long UNKNOWN_TRANSFORMED_SIZE = -1L;

    /**
     * No bytes are read here. The hook's stream methods run only when a stream method of the
     * returned wrapper is called.
     */
    public EnrichedInputStream onBeforeReadManagedFolderFile(ReadManagedFolderFilePreprocessingContext context,
                                                             EnrichedInputStream stream) throws Exception {
        return new WrappedEnrichedInputStream(this, context, stream);
    }

    /**
     * Transform the source stream. The default implementation is the identity.
     *
     * <p>Implementations must not close the input stream; DSS owns its lifecycle.</p>
     */
    public InputStream getInputDecompressedStream(ReadManagedFolderFilePreprocessingContext context,
                                                  InputStream stream) throws Exception {
        return stream;
    }

    /**
     * Transform the head-limited source stream. The default implementation delegates to
     * {@link #getInputDecompressedStream(ReadManagedFolderFilePreprocessingContext, InputStream)}.
     *
     * <p>Implementations must not close the input stream; DSS owns its lifecycle.</p>
     */
    public InputStream getInputDecompressedStreamHead(ReadManagedFolderFilePreprocessingContext context,
                                                      InputStream stream,
                                                      long targetSize) throws Exception {
        return getInputDecompressedStream(context, stream);
    }

    /**
     * Transformed logical size in bytes when known, or {@link #UNKNOWN_TRANSFORMED_SIZE} otherwise.
     */
    public long getTransformedSize(ReadManagedFolderFilePreprocessingContext context) {
        return UNKNOWN_TRANSFORMED_SIZE;
    }

    /**
     * Wrapper returned by DSS when a file preprocessing hook is active.
     *
     * <p>The wrapper exposes the original file identity but intentionally does not delegate stream opening, hashing,
     * raw access or archive scanning directly to the source stream. DSS must stream through
     * {@link #transform(InputStream)} or {@link #transformHead(InputStream, long)} so user hooks can replace the
     * physical bytes seen by downstream code.</p>
     *
     * <p>This wrapper only wraps managed-folder file reads. For partitioned managed folders, individual partition
     * files are opened through the same read path; the hook callback is therefore per file, not once for a whole
     * partition set.</p>
     */
    private static final class WrappedEnrichedInputStream implements EnrichedInputStream {
        private final ReadManagedFolderFilePreprocessingHook hook;
        private final ReadManagedFolderFilePreprocessingContext context;
        private final EnrichedInputStream delegate;

        private WrappedEnrichedInputStream(ReadManagedFolderFilePreprocessingHook hook,
                                           ReadManagedFolderFilePreprocessingContext context,
                                           EnrichedInputStream delegate) {
            this.hook = hook;
            this.context = context;
            this.delegate = delegate;
        }

        @Override
        public Compression getCompression() {
            // The transformed bytes are handed out as they are by both the raw and the
            // decompressed accessors, so downstream code must not try to decompress them.
            return Compression.NONE;
        }

        @Override
        public boolean isArchive() {
            // Always false, so archive scanning never reaches archiveContent.
            return false;
        }

        @Override
        public ArchiveInputStream<?> archiveContent() {
            throw new IllegalStateException("Transformed managed folder stream is not exposed as an archive");
        }

        @Override
        public String getFilename() {
            return delegate.getFilename();
        }

        @Override
        public String getPathWithinProvider() {
            return delegate.getPathWithinProvider();
        }

        @Override
        public @NonNull LongSupplier getLastModifiedSupplier() {
            return delegate.getLastModifiedSupplier();
        }

        public boolean repeatable() {
            return false;
        }

        @Override
        public long size() throws IOException {
            // The hook decides the size, which may be UNKNOWN_TRANSFORMED_SIZE. It is not the
            // delegate's source size.
            return this.hook.getTransformedSize(this.context);
        }

        @Override
        public Map<String, String> metas() {
            return delegate.metas();
        }

        @Override
        public String desc() {
            return delegate.desc();
        }

        @Override
        public Partition getPartition() {
            return delegate.getPartition();
        }

        @Override
        public void setPartition(Partition partition) {
            delegate.setPartition(partition);
        }

        @Override
        public InputStream rawStream() throws Exception {
            return transform(delegate.rawStream());
        }

        @Override
        public InputStream rawHeadStream(long targetSize) throws Exception {
            // The delegate's full raw stream is opened, not its head stream. Limiting the read to
            // targetSize is left to the hook.
            return transformHead(delegate.rawStream(), targetSize);
        }

        @Override
        public InputStream decompressedStream() throws Exception {
            // The delegate's raw stream is used here too, so the hook always receives the physical
            // bytes with no decompression.
            return transform(delegate.rawStream());
        }

        @Override
        public InputStream decompressedHeadStream(long targetSize) throws Exception {
            return transformHead(delegate.rawStream(), targetSize);
        }

        private InputStream transform(InputStream source) throws Exception {
            return applyTransform(source, input -> this.hook.getInputDecompressedStream(this.context, input));
        }

        private InputStream transformHead(InputStream source, long targetSize) throws Exception {
            return applyTransform(source, input -> this.hook.getInputDecompressedStreamHead(this.context, input, targetSize));
        }

        /**
         * If the hook throws, or returns null, the source is closed before rethrowing so the
         * delegate stream is not leaked. On success the source stays open for the returned stream.
         */
        private InputStream applyTransform(InputStream source, StreamTransformer transformer) throws Exception {
            try {
                InputStream transformed = transformer.transform(source);
                // requireNonNull sits inside the try, so a null result also closes the source.
                return Objects.requireNonNull(transformed, "Managed-folder read preprocessing hooks must return a stream");
            } catch (Exception | Error e) {
                try {
                    source.close();
                } catch (IOException closeException) {
                    // A close failure is attached as suppressed, so the hook's own error stays the
                    // one thrown.
                    e.addSuppressed(closeException);
                }
                throw e;
            }
        }

        @FunctionalInterface
        private interface StreamTransformer {
            /**
             * Declares Exception so the hook methods' checked exceptions pass through the lambdas.
             */
            InputStream transform(InputStream input) throws Exception;
        }
    }
}
