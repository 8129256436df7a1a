/*
 * Reads each stream of an input split and hands it to the subclass's doExtractStream as a decoded
 * byte stream, together with an observer that enforces the extraction limit and reports progress.
 * run pulls streams until the split has none left. Archive streams are unpacked entry by entry.
 * Other streams are decoded according to their declared compression, unless a format-specific
 * magic sequence shows the bytes are already decoded. Three shared counters gather compressed
 * bytes, uncompressed bytes and records across streams; the observers read them to test limits and
 * add each stream's records in onEnd. A false result from doExtractStream stops the whole run.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.input.stream.DecodedInputStreamFactory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream.Compression;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CloseShieldInputStream;
import com.google.common.base.Stopwatch;
import com.google.common.io.CountingInputStream;

import jakarta.validation.constraints.NotNull;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.mutable.MutableLong;

public abstract class ArchiveCapableFormatExtractor extends AbstractFormatExtractor {

    protected static DKULogger logger = DKULogger.getLogger("dku.format");

    /**
     * Running totals across every stream this instance processes, and run never resets them, so a
     * later run continues from earlier totals. Byte totals are added only once a stream or archive
     * finishes; record totals are added by each observer's onEnd.
     */
    private final MutableLong totalUncompressedBytes = new MutableLong();
    private final MutableLong totalCompressedBytes = new MutableLong();
    private final MutableLong totalRecords = new MutableLong();

    @Override
    public boolean run(StreamsInputSplit in, ProcessorOutput out, ColumnFactory cf,
            RowFactory rf) throws Exception {
        logger.infoV("Extractor run: limit=%s totalRecords=%d", JSON.log(limit), totalRecords.longValue());
        while (true) {
            EnrichedInputStream stream = in.nextStream();
            if (stream == null) {
                break;
            }

            boolean go;
            if (stream.isArchive()) {
                go = extractArchive(out, cf, rf, stream);
            } else {
                Compression compression = getCompression(stream);
                if (!isSupportedCompressionScheme(compression)) {
                    // Any compression not listed in isSupportedCompressionScheme aborts the whole
                    // run with an exception rather than skipping the stream.
                    throw new NotImplementedException();
                }
                go = extractSimple(out, cf, rf, stream);
            }
            // False means a limit was hit inside the stream, so the run stops at once, without
            // updating the listener for that stream.
            if (!go) {
                return false;
            }

            logger.infoV("after stream totalComp=%d totalUncomp=%d totalRec=%d", totalCompressedBytes.longValue(), totalUncompressedBytes.longValue(), totalRecords.longValue());
            if (listener != null)
                listener.setData(totalCompressedBytes.longValue(), totalUncompressedBytes.longValue(), totalRecords.longValue());
        }

        logger.infoV("Extractor run done, totalCompressed=%d totalRecords=%d", totalCompressedBytes.longValue(),
                totalRecords.longValue());

        return true;
    }

    /**
     * Contract between this class and doExtractStream. checkLimit tells whether extraction may go
     * on, given the records read so far from the current stream. onInterval publishes intermediate
     * progress. Both implementations here add the count to totalRecords in onEnd, so onEnd should
     * be called exactly once per stream.
     */
    public interface ArchiveCapableObserver {
        public boolean checkLimit(long streamRecords);
        public void onInterval(long streamRecords) throws InterruptedException;
        public void onEnd(long streamRecords) throws InterruptedException;
    }
    
    /**
     * A zero-length magic turns off the peek in extractSimple, so compressed streams are then
     * always decoded.
     */
    public static final byte[] NO_MAGIC = new byte[0];

    @NotNull
    /**
     * Formats that can confirm they saw a given magic byte sequence at the start of the data (decompressed)
     * should declare them here so that whether or not to decompress can depend on whether the magic was found.
     */
    protected byte[] expectedMagic() {
        return NO_MAGIC;
    }

    private boolean extractArchive(ProcessorOutput out, ColumnFactory cf, RowFactory rf, EnrichedInputStream stream)
            throws Exception {
        long archiveUncompressedBytes = 0;
        try (ArchiveInputStream archiveStream = stream.archiveContent()) {
            ArchiveEntry entry = null;
            while ((entry = archiveStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                logger.info("  Start archive stream entry : " + stream.desc() + "/" + entry.getName() + " size= "
                        + entry.getSize());
                // Entries that FSDatasetUtils flags as bad files are skipped after logging and add
                // nothing to the byte total.
                if (FSDatasetUtils.isBadFile(entry.getName())) {
                    continue;
                }

                archiveUncompressedBytes += entry.getSize();

                // Per-entry observer that enforces only the record limit and reports 0 bytes. The
                // archive's byte totals are added once, after all entries are read.
                ArchiveCapableObserver observer = new ArchiveCapableObserver() {
                    @Override
                    public void onInterval(long streamRecords) throws InterruptedException {
                        if (listener != null)
                            listener.setData(0, 0, totalRecords.longValue() + streamRecords);
                    }

                    @Override
                    public boolean checkLimit(long streamRecords) {
                        // Extraction continues while there is no limit, maxRecords is zero or
                        // negative, or the total stays below it. With maxRecords 100 and 90
                        // earlier records, 9 records in this entry allow continuing, and 10 stop
                        // it.
                        return (limit == null) || (limit.maxRecords <= 0)
                                || (limit.maxRecords > totalRecords.longValue() + streamRecords);
                    }

                    @Override
                    public void onEnd(long streamRecords) throws InterruptedException {
                        onInterval(streamRecords);
                        totalRecords.add(streamRecords);
                    }
                };
                this.rc.setFile(stream.desc() + "/" + entry.getName());
                // The close shield keeps the archive stream open when the extractor closes its
                // input, so getNextEntry can still reach the following entry; try-with-resources
                // closes the archive itself.
                InputStreamWithContextInfo isn = new InputStreamWithContextInfo(new CloseShieldInputStream(archiveStream),
                        stream.getPathWithinProvider()+"/"+entry.getName(),
                        stream.getFilename()+"/"+entry.getName(),
                        stream.getPartition(),
                        stream.getLastModifiedSupplier());
                if (!doExtractStream(isn, out, cf, rf, observer) ) {
                    logger.info("Limit reached");
                    // Returning here leaves this archive's byte counts out of the totals.
                    return false;
                }
            }
        }

        totalCompressedBytes.add(stream.size());
        totalUncompressedBytes.add(archiveUncompressedBytes);
        
        return true;
    }

    private boolean extractSimple(ProcessorOutput out, ColumnFactory cf, RowFactory rf, EnrichedInputStream stream)
            throws Exception {
        Compression compressionFromStream = getCompression(stream);
        // rawHeadStream is given maxBytes when a limit exists and -1 otherwise.
        InputStream rawStream = stream.rawHeadStream(limit != null ? limit.maxBytes : -1);
		byte[] expectedMagic = expectedMagic();
		boolean gotExpectedMagic = false;
        // Peeking needs mark/reset, so the raw stream is wrapped in a BufferedInputStream, and
        // that wrapper replaces rawStream so the peeked bytes still reach the extractor.
        if (compressionFromStream != Compression.NONE && expectedMagic.length > 0) {
			BufferedInputStream peekableInputStream = new BufferedInputStream(rawStream);
			gotExpectedMagic = hasExpectedMagic(peekableInputStream, expectedMagic);
	        rawStream = peekableInputStream;
        }
        // Counts raw bytes actually read; the byte limit and totalCompressedBytes both use this
        // count.
        CountingInputStream rawCounter = new CountingInputStream(rawStream);
        logger.infoV("Start %s stream: %s / totalRecsBefore=%d", compressionSchemeDisplayName(compressionFromStream), stream.desc(), totalRecords.longValue());
        CountingInputStream decompressedInputStream;
        if (compressionFromStream == Compression.NONE) {
            decompressedInputStream = rawCounter;
        } else if (gotExpectedMagic) {
			logger.info("Suppressing decompression because the expected magic was found");
			decompressedInputStream = rawCounter;
		} else {
			InputStream decompressedStream;
			try {
				// If building the decoder fails, the raw stream is closed here before the
				// exception propagates.
				decompressedStream = new DecodedInputStreamFactory().addDecoding(compressionFromStream, rawCounter);
			} catch (Exception e) {
				IOUtils.closeQuietly(rawCounter);
				throw e;
			}
			// A second counter measures decoded bytes for totalUncompressedBytes; when nothing is
			// decoded, both counters are the same object.
			decompressedInputStream = new CountingInputStream(decompressedStream);
        }

        try {
            // then: extract
            this.rc.setFile(stream.desc());
            InputStreamWithContextInfo isn = new InputStreamWithContextInfo(decompressedInputStream,
                    stream.getPathWithinProvider(),
                    stream.getFilename(),
                    stream.getPartition(),
                    stream.getLastModifiedSupplier());
            if (!doExtractStream(isn, out, cf, rf, new SimpleArchiveObserver(rawCounter, decompressedInputStream))) {
                logger.info("Limit reached");
                return false;
            }

            // Totals are added only after full extraction, so a limit stop or an exception leaves
            // them unchanged.
            totalCompressedBytes.add(rawCounter.getCount());
            totalUncompressedBytes.add(decompressedInputStream.getCount());
        } finally {
            // Closing is timed and logged when it takes over 100 ms; closeQuietly swallows errors
            // raised while closing.
            Stopwatch stopwatch = Stopwatch.createStarted();
            IOUtils.closeQuietly(decompressedInputStream);
            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            if(elapsed > 100) {
                logger.info("Stream " + stream.desc() + " closed after " + elapsed + "ms");
            }
        }

		return true;
	}

	/**
	 * Marks the stream, reads expectedMagic.length bytes, then resets so the extractor reads them
	 * again. A stream shorter than the magic yields a shorter array, and so false. On an I/O error
	 * the stream is closed before the error is rethrown.
	 */
	private boolean hasExpectedMagic(BufferedInputStream peekableInputStream, byte[] expectedMagic) throws IOException {
        try {
        	peekableInputStream.mark(expectedMagic.length);
        	byte [] magic = peekableInputStream.readNBytes(expectedMagic.length);
        	peekableInputStream.reset();
        	return Arrays.equals(magic, expectedMagic);
        } catch (IOException e) {
        	peekableInputStream.close();
        	throw e;
        }
	}

	/**
	 * Observer for one non-archive stream that enforces both limits by adding the current stream's
	 * live counter values to the shared totals.
	 */
	private class SimpleArchiveObserver implements ArchiveCapableObserver {
        private final CountingInputStream inputStream;
        private final CountingInputStream uncompressedInputStream;

        public SimpleArchiveObserver(CountingInputStream inputStream, CountingInputStream uncompressedInputStream) {
            this.inputStream = inputStream;
            this.uncompressedInputStream = uncompressedInputStream;
        }

        @Override
        public boolean checkLimit(long streamRecords) {
            if (ArchiveCapableFormatExtractor.this.limit != null) {
                if (limit.maxBytes > 0) {
                    // Bytes are measured raw. With maxBytes 1000 and 600 bytes from earlier
                    // streams, extraction stops once this stream has read 401 bytes.
                    if (limit.maxBytes < totalCompressedBytes.longValue() + inputStream.getCount()) {
                        return false;
                    }
                }
                if (limit.maxRecords > 0) {
                    // With maxRecords 100 and 90 earlier records, extraction stops when this
                    // stream reaches 10.
                    if (limit.maxRecords <= totalRecords.longValue() + streamRecords) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void onInterval(long streamRecords) throws InterruptedException {
            // Reports live totals that include the partly read stream, without changing the shared
            // counters.
            if (listener != null)
                listener.setData(totalCompressedBytes.longValue() + inputStream.getCount(),
                        totalUncompressedBytes.longValue() + uncompressedInputStream.getCount(),
                        totalRecords.longValue() + streamRecords);
        }

        @Override
        public void onEnd(long streamRecords) throws InterruptedException {
            onInterval(streamRecords);
            totalRecords.add(streamRecords);
        }
    }

    // Allow subclasses to override the main table extraction logic.
    // Must run and report the observer.
    protected abstract boolean doExtractStream(InputStreamWithContextInfo input, ProcessorOutput out, ColumnFactory cf,
            RowFactory rf, ArchiveCapableObserver observer) throws Exception;

    private static String compressionSchemeDisplayName(Compression compression) {
        if (compression == Compression.NONE) {
            return "uncompressed";
        } else {
            return "compressed [" + compression + "]";
        }
    }

    /**
     * Compression types outside this list make run throw NotImplementedException.
     */
    private static boolean isSupportedCompressionScheme(Compression compression) {
        switch (compression) {
        case GZIP:
        case BZIP2:
        case DEFLATE:
        case LZO:
        case SNAPPY:
        case ZSTD:
        case NONE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Subclasses may override this to choose the compression that both run and extractSimple use,
     * in place of the stream's own.
     */
    public Compression getCompression(EnrichedInputStream stream) {
        return stream.getCompression();
    }
}
