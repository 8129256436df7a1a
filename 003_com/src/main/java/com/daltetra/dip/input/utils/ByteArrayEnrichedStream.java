/*
 * Presents an in-memory byte array as an enriched input stream with no compression, no archive and
 * no filename. Every stream accessor opens a fresh ByteArrayInputStream over the same array. That
 * is why it reports itself as repeatable and why size is simply the array length.
 */
package com.daltetra.dip.input.utils;

import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.partitioning.Partition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.jspecify.annotations.NonNull;

public class ByteArrayEnrichedStream implements EnrichedInputStream{
	private byte[] data;
	/**
	 * Returned as is by metas(), so callers and withMeta share one mutable map.
	 */
	private Map<String, String> metas = new HashMap<String, String>();
	private Partition partition;

	public ByteArrayEnrichedStream(byte[] data) {
		this.data = data;
	}
	
	@Override
	public String desc() {
		return "ByteArray";
	}

	@Override
	public String getFilename() {
		return null;
	}

	@Override
	public String getPathWithinProvider() {
		return null;
	}

	@Override
	public @NonNull LongSupplier getLastModifiedSupplier() {
		return ()-> 0;
	}

	public boolean repeatable() {
		return true;
	}

	/**
	 * Returns this, so several metadata entries can be chained onto one construction.
	 */
	public ByteArrayEnrichedStream withMeta(String k, String v) {
		metas.put(k, v);
		return this;
	}

	@Override
	public Map<String, String> metas() {
		return metas;
	}

	@Override
	public InputStream decompressedStream() throws IOException {
		return new ByteArrayInputStream(data);
	}

	@Override
	public InputStream rawStream() throws IOException {
		return new ByteArrayInputStream(data);
	}

	@Override
	public long size() {
		return data.length;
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
	public InputStream decompressedHeadStream(long targetSize) throws IOException {
		// The head variants ignore targetSize and return the full data, the same as the plain
		// streams.
		return decompressedStream();
	}

	@Override
	public Compression getCompression() {
		return Compression.NONE;
	}

	@Override
	public boolean isArchive() {
		return false;
	}

	@Override
	public ArchiveInputStream archiveContent() {
		// isArchive is false, so there is no archive content to offer.
		throw new IllegalStateException();
	}

	@Override
	public InputStream rawHeadStream(long targetSize) throws IOException {
		return rawStream();
	}

}
