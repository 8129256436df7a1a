/*
 * Provides the content compressors available for cached transaction files, each wrapping a stream
 * in a compressing or decompressing stream, plus a lookup table keyed by each compressor's name()
 * so that a configured name can be resolved to an instance.
 */
package com.daltetra.dip.transactions.fs;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;

import org.xerial.snappy.SnappyInputStream;
import org.xerial.snappy.SnappyOutputStream;

public class DSSFileContentCompressors {
    /**
     * Snappy's input wrapper is the only one in this file that declares IOException when it is
     * created, so callers of uncompressStream must handle that exception.
     */
    public static final FileContentCompressor SNAPPY_COMPRESSOR = new FileContentCompressor() {
        @Override
        public InputStream uncompressStream(InputStream is) throws IOException {
            return new SnappyInputStream(is);
        }

        @Override
        public OutputStream compressStream(OutputStream os) {
            return new SnappyOutputStream(os);
        }

        @Override
        public String name() {
            return "snappy";
        }
    };

    public static final FileContentCompressor LZ4_COMPRESSOR = new FileContentCompressor() {
        @Override
        public InputStream uncompressStream(InputStream is) {
            return new LZ4BlockInputStream(is);
        }

        @Override
        public OutputStream compressStream(OutputStream os) {
            return new LZ4BlockOutputStream(os);
        }

        @Override
        public String name() {
            return "lz4";
        }
    };

    /**
     * Keys come from name(), so a configured value must match exactly, e.g. "lz4";
     * Collectors.toMap throws IllegalStateException if two compressors report the same name.
     */
    public static final Map<String, FileContentCompressor> COMPRESSORS =
            ImmutableList.of(SNAPPY_COMPRESSOR, LZ4_COMPRESSOR, FileContentCompressor.DEFLATE_COMPRESSOR, FileContentCompressor.NOOP_COMPRESSOR).stream().collect(
                    Collectors.toMap(FileContentCompressor::name, Function.identity()));

}
