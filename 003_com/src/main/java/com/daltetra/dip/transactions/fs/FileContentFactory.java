/*
 * Builds FileContent values from objects, strings, byte arrays or stream suppliers, each tagged
 * with a compressor, and offers a streaming writer that hands the finished FileContent to a
 * consumer. The writer compresses incoming bytes and buffers the result in memory; with a storage
 * directory, once the written size passes the threshold the buffer moves to a temp file there. On
 * close the consumer gets either compressed bytes or a supplier that reopens and decompresses the
 * temp file. Closing the factory closes its storage directory.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.StreamSupplier;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.ByteArrayOutputStream;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.annotation.Nullable;

public class FileContentFactory implements AutoCloseable {
    /**
     * Null means no temp files are ever made and written data always stays in memory.
     */
    @Nullable private final AutoDelete storageDirectory;
    private final FileContentCompressor compressor;

    public static final FileContentFactory DEFAULT = new FileContentFactory(null, FileContentCompressor.NOOP_COMPRESSOR);

    public OutputStream fromOutputStream(FileContentConsumer consumer) {
    	return new WritableFileData(consumer);
    }
    
    public <T> FileContent fromObject(T obj) {
        FileContent fc = new FileContent();
        fc.object = Preconditions.checkNotNull(obj);
        fc.compressedBytes = null;
        fc.compressor = this.compressor;
        return fc;
    }

    /**
     * The supplier is stored, not called, so the stream is opened only when the content is read;
     * the length must be known up front.
     */
    public FileContent fromUncompressedStreamSupplier(StreamSupplier streamSupplier, long length) {
    	Preconditions.checkArgument(length >= 0, "A valid length must be provided");
    	
        FileContent fc = new FileContent();
        fc.object = null;
        fc.compressedBytes = null;
        fc.uncompressedLength = length;
        fc.uncompressedStreamSupplier = Preconditions.checkNotNull(streamSupplier);
        fc.compressor = this.compressor;
        return fc;
    }
    
    public FileContent fromString(String string) {
        FileContent fc = new FileContent();
        fc.object = null;
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        // The stored length is that of the UTF-8 bytes, not the character count; for example "é"
        // gives 2 bytes.
        fc.compressedBytes = compressor.compressBytes(string.getBytes(StandardCharsets.UTF_8));
        fc.uncompressedLength = bytes.length;
        fc.compressor = compressor;
        return fc;
    }
    
    public FileContent fromUncompressedBytes(byte[] bytes) {
        return fromCompressedBytes(compressor.compressBytes(bytes), bytes.length, compressor);
    }
    
    /**
     * usedCompressor may differ from this factory's compressor; it must be the one that produced
     * compressedBytes, since it is kept for later decompression.
     */
    public FileContent fromCompressedBytes(byte[] compressedBytes, long uncompressedLength, FileContentCompressor usedCompressor) {
        FileContent fc = new FileContent();
        fc.object = null;
        fc.compressedBytes = Preconditions.checkNotNull(compressedBytes);
        fc.uncompressedLength = uncompressedLength;
        fc.compressor = usedCompressor;
        return fc;
    }

    public FileContentFactory(@Nullable AutoDelete storageDirectory, FileContentCompressor compressor) {
        this.storageDirectory = storageDirectory;
        this.compressor = compressor;
    }

    @Override
    public void close() {
        if (storageDirectory != null) {
            storageDirectory.close();
        }
    }

    // Uncompressed size above which written data is moved from memory to a temp file
    private static final long DISK_WRITE_THRESHOLD = 1024 * 1024;

    private File nextTempFile() {
        storageDirectory.mkdirs();
        return new File(storageDirectory, "data_" + SecretKeyGenerator.generateSmall());
    }

    /**
     * Counts uncompressed bytes, pushes them through the compressor, and routes the compressed
     * output to memoryStream until switched, then to diskStream; only one of the two is in use at
     * a time.
     */
    private class WritableFileData extends OutputStream {
        private final FileContentConsumer consumer;
        private final OutputStream compressedOutputStream;
        private OutputStream diskStream;
        private ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
        private File tempFile;
        private long uncompressedLength;

        private final byte[] oneByte = new byte[1];
        
        private WritableFileData(FileContentConsumer consumer) {
            this.consumer = consumer;
            this.compressedOutputStream = compressor.compressStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    oneByte[0] = (byte) b;
                    write(oneByte);
                }

                @Override
                public void write(byte[] b) throws IOException {
                    write(b, 0, b.length);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // memoryStream becomes null once data has moved to disk or the inner stream
                    // has closed; once both streams are null, any write that reaches here fails
                    // with Broken stream.
                    if (memoryStream != null) {
                        memoryStream.write(b, off, len);
                    } else {
                        if (diskStream == null) {
                            throw new IOException("Broken stream");
                        }
                        diskStream.write(b, off, len);
                    }
                }

                @Override
                public void close() throws IOException {
                    // Runs when the compressor stream closes, after it has flushed its remaining
                    // output here, so the buffer or file is complete before the consumer sees it.
                    if (memoryStream != null) {
                        byte[] data = memoryStream.toByteArray();
                        memoryStream = null;
                        consumer.consume(fromCompressedBytes(data, uncompressedLength, compressor));
                    } else if (diskStream != null && storageDirectory != null) {
                        OutputStream copiedDiskStream = diskStream;
                        diskStream = null;
                        copiedDiskStream.close();
                        // Each read of the resulting content reopens the temp file and
                        // decompresses it anew.
                        consumer.consume(fromUncompressedStreamSupplier(() -> compressor.uncompressStream(Files.newInputStream(tempFile.toPath())), uncompressedLength));
                    }
                }
            });
        }

        /**
         * Called before each write reaches the compressor, with uncompressedLength already
         * including that write. Example: writes of 600,000 and then 600,000 bytes bring the count
         * to 1,200,000, above 1,048,576, so the switch happens before the second chunk is
         * compressed.
         */
        private void switchToDiskIfLarge() throws IOException {
            // Move the buffered compressed data to a temp file once the threshold is exceeded
            if (storageDirectory != null && memoryStream != null && diskStream == null && uncompressedLength > DISK_WRITE_THRESHOLD) {
                tempFile = nextTempFile();
                byte[] data = memoryStream.toByteArray();
                memoryStream = null;
                diskStream = Files.newOutputStream(tempFile.toPath());
                // If shutdown uncleanly, cleanup files on exit
                tempFile.deleteOnExit();
                // The compressed bytes buffered so far become the start of the file, so later
                // compressed output continues the same stream.
                IOUtils.write(data, diskStream);
            }
        }

        @Override
        public void write(int b) throws IOException {
            uncompressedLength++;
            switchToDiskIfLarge();
            compressedOutputStream.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            uncompressedLength += b.length;
            switchToDiskIfLarge();
            compressedOutputStream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            uncompressedLength += len;
            switchToDiskIfLarge();
            compressedOutputStream.write(b, off, len);
        }

        /**
         * Closing the compressor finishes its output and triggers the inner close that hands the
         * content to the consumer.
         */
        @Override
        public void close() throws IOException {
            compressedOutputStream.close();
        }
    }
    
	public static interface FileContentConsumer {
		public void consume(FileContent fileContent) throws IOException;
	}
}
