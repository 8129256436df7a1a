/*
 * Wraps a single InputStream as an enriched stream, with the filename, metadata and last-modified
 * supplier set through chained with* calls that return this. The raw accessors return the wrapped
 * stream itself. The decompressed ones wrap it in the decoding that Compression.getCompression
 * picks from the filename. Every accessor therefore reads from the same underlying stream, and the
 * class reports itself as not repeatable.
 */
package com.daltetra.dip.input.utils;

import com.daltetra.dip.input.stream.DecodedInputStreamFactory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.partitioning.Partition;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.jspecify.annotations.NonNull;

public class InputStreamEnrichedStream implements EnrichedInputStream{
	InputStream is;
	Map<String, String> metas = new HashMap<String, String>();
	String filename;
	Partition partition;
	/**
	 * Left null unless withLastModifiedSupplier is called; getLastModifiedSupplier then
	 * substitutes a supplier of 0.
	 */
	LongSupplier lastModifiedSupplier;		
	
	public InputStreamEnrichedStream(InputStream is) {
		this.is = is;
	}

	public InputStreamEnrichedStream withFilename(String filename) {
		this.filename = filename;
		return this;
	}

	public InputStreamEnrichedStream withLastModifiedSupplier(LongSupplier lastModifiedSupplier) {
		this.lastModifiedSupplier = lastModifiedSupplier;
		return this;
	}

	
	public boolean repeatable() {
		return false;
	}

	@Override
	public String desc() {
		return "InputStream";
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public String getPathWithinProvider() {
		return filename;
	}

	@Override
	public @NonNull LongSupplier getLastModifiedSupplier() {
		if (lastModifiedSupplier == null) {
			return () -> 0;
		} else {
			return lastModifiedSupplier;
		}
	}


	public InputStreamEnrichedStream withMeta(String k, String v) {
		metas.put(k, v);
		return this;
	}

	@Override
	public Map<String, String> metas() {
		return metas;
	}

	@Override
	public InputStream decompressedStream() throws IOException {
		// Each call adds a new decoding layer over the same wrapped stream rather than starting
		// over.
		return new DecodedInputStreamFactory().addDecoding(getCompression(), is);
	}

	@Override
	public InputStream rawStream() throws IOException {
		return is;
	}

	@Override
	public long size() {
		// A plain InputStream offers no length, so -1 is returned.
		return -1;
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
		// targetSize is ignored; the head variants return the full stream.
		return decompressedStream();
	}

	@Override
	public Compression getCompression() {
		return Compression.getCompression(filename);
	}

	@Override
	public boolean isArchive() {
		return false;
	}

	@Override
	public ArchiveInputStream archiveContent() {
		throw new IllegalStateException();
	}

	@Override
	public InputStream rawHeadStream(long targetSize) throws IOException {
		return is;
	}
}
