/*
 * Defines a pluggable pair of stream transforms, deflate or pass-through, plus byte-array helpers
 * built on them. Callers wrap a sink with compressStream to write compressed data and wrap a
 * source with uncompressStream to read it back, while name identifies which transform produced
 * stored bytes. compressBytes and uncompressBytes run a whole array through those same wrappers in
 * memory.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public abstract class FileContentCompressor {

    public static final FileContentCompressor DEFLATE_COMPRESSOR = new FileContentCompressor() {
        
        @Override
        public InputStream uncompressStream(InputStream is) {
            return new InflaterInputStream(is);
        }

        @Override
        public OutputStream compressStream(OutputStream os) {
            // BEST_SPEED trades compression ratio for lower CPU per write.
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            return new DeflaterOutputStream(os, deflater) {
                // A DeflaterOutputStream given its own Deflater does not end it on close, so the
                // native deflater memory is released here, even when finishing the stream throws.
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        deflater.end();
                    }
                }
            };
        }

        @Override
        public String name() {
            return "deflate";
        }
        
    };
    
    public static final FileContentCompressor NOOP_COMPRESSOR = new FileContentCompressor() {
        
        @Override
        public InputStream uncompressStream(InputStream is) {
            return is;
        }
        
        @Override
        public OutputStream compressStream(OutputStream os) {
            return os;
        }
        
        @Override
        public String name() {
            return "noop";
        }
        
    };
    
    public abstract InputStream uncompressStream(InputStream is) throws IOException;
    
    public abstract OutputStream compressStream(OutputStream os);
    
    public abstract String name();
    
    public byte[] compressBytes(byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // The compressing stream is closed before toByteArray so the deflate trailer is
                // flushed into baos; reading earlier would give truncated output.
                try (OutputStream os = compressStream(baos)) {
                    IOUtils.copy(bais, os);
                }
                return baos.toByteArray();
            }
        } catch(IOException e) {
            throw new RuntimeException("Failed to compress data", e);
        }
    }

    public byte[] uncompressBytes(byte[] bytes, long expectedLength) throws IOException {
        // Byte arrays are indexed by int, so lengths above Integer.MAX_VALUE cannot fit.
        if (expectedLength > Integer.MAX_VALUE) {
            throw new RuntimeException("File is too large to be decompressed into a byte[]: "+expectedLength);
        }
        
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            // expectedLength only sizes the initial buffer; the output still grows if more bytes
            // decompress, and a negative value makes the constructor throw.
            try (ByteArrayOutputStream os = new ByteArrayOutputStream((int)expectedLength)) {
                try (InputStream uncompressedStream = uncompressStream(bais)) {
                    IOUtils.copy(uncompressedStream, os);
                    return os.toByteArray();
                }
            }
        }
    }

}
