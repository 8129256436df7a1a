/*
 * Wraps a raw input stream in a decoder chosen by its compression kind. GZIP, bzip2 and zstd
 * decoders are built directly; deflate, snappy and LZO go through Hadoop codecs loaded by class
 * name at run time, so those classes must be on the classpath, and any failure to load or call
 * them surfaces as an IOException.
 */
package com.daltetra.dip.input.stream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.commons.lang.NotImplementedException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;

@SuppressWarnings("deprecation")
public class DecodedInputStreamFactory {

	/**
	 * NONE returns the same stream unwrapped; a null compression throws from the switch.
	 */
	public InputStream addDecoding(EnrichedInputStream.Compression compression, InputStream input) throws IOException {
		switch (compression) {
		case GZIP:
			// GZIPInputStream reads the gzip header in its constructor, so an empty or non-gzip
			// input fails here rather than on first read.
			return new GZIPInputStream(input);
		case BZIP2:
			return new BZip2CompressorInputStream(input);
		case ZSTD:
			return new ZstdCompressorInputStream(input);
		case DEFLATE:
			try {
				return reflectGetDecodedInputStream(input, "org.apache.hadoop.io.compress.DeflateCodec");
			} catch (Exception e) {
				throw new IOException("DSS could not locate Hadoop's librairies, which it needs to read deflate files", e);
			}
		case SNAPPY:
			try {
				return reflectGetDecodedInputStream(input, "org.apache.hadoop.io.compress.SnappyCodec");
			} catch (Exception e) {
				throw new IOException("DSS could not locate Hadoop's native librairies, which it needs to read snappy files", e);
			}
		case LZO:
			try {
				return reflectGetDecodedInputStream(input, "com.hadoop.compression.lzo.LzopCodec");
			} catch (Exception e) {
				throw new IOException("Lzo is not installed on this Hadoop", e);
			}
		case NONE:
			return input;
		default:
			throw new NotImplementedException("Don't know how to decode " + compression);
		}
	}

	/* Loads the codec class by name, configures it and wraps the stream with it */
	private InputStream reflectGetDecodedInputStream(InputStream input, String codecClassName) throws Exception {
		// Each call loads the codec through this class's own class loader, builds a fresh codec
		// with a default Hadoop Configuration, and calls setConf and createInputStream
		// reflectively.
		Class<?> codecClass = getClass().getClassLoader().loadClass(codecClassName);
		CompressionCodec codec = (CompressionCodec)codecClass.newInstance();
		Method setConfMethod = codecClass.getMethod("setConf", Configuration.class);
		setConfMethod.invoke(codec, new Configuration());
		Method createInputStreamMethod = codecClass.getMethod("createInputStream", InputStream.class);
		return (InputStream) createInputStreamMethod.invoke(codec, input);
	}

}
