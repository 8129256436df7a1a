/*
 * Spreads emitted rows round-robin over a set of output chunks, each with its own formatter built
 * from the same format type and parameters. Subclasses set the column factory and open the chunk
 * streams. The header goes to every active chunk on the first row. At the end each active chunk
 * gets its footer and its streams closed, or is cancelled instead. A subclass may swap an
 * oversized chunk for a fresh one through reopenChunk, and builds file names from
 * makeChunkBaseName and makeExtension.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.custom.CustomJavaOutputFormatter;
import com.daltetra.dip.formats.custom.CustomPythonOutputFormatter;
import com.daltetra.dip.formats.excel.ExcelOutputFormatter;
import com.daltetra.dip.formats.geo.GeoJSONOutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.VerticaCopyCSVFormatter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class ExtensibleOutputWriter extends OutputWriter implements FileNamingAbleOutputWriter {

	/**
	 * Every chunk created so far, in creation order, including chunks already closed by a reopen;
	 * writtenBytes sums over this list, and its size drives new chunk ids and base names.
	 */
	protected List<SplitChunk> chunks = new ArrayList<SplitChunk>();
	/**
	 * Chunks currently receiving rows; a reopened chunk takes the slot of the one it replaces, so
	 * each slot keeps its round-robin position.
	 */
	protected List<SplitChunk> activeChunks = new ArrayList<SplitChunk>();
	/**
	 * Set on the first emitted row; if no row is ever emitted, no header is written, yet closing
	 * still writes footers.
	 */
	protected boolean headerEmitted;
	/**
	 * Column factory set by the subclass at init and passed to every header, format and footer
	 * call.
	 */
	protected ColumnFactory cf;
	protected Output.WriteMode writeMode;
	protected final SerializedDataset.ReadWriteOptions readWriteOptions;

	protected int splitId;
	protected String compress;
	/* Resplitting and max chunk reopening */
	protected final Schema schema;
	protected final AuthCtx authCtx;
	protected final String projectKey;
	protected final String formatType;
	protected final FormatParams formatParams;
	protected final WarningsContext warningsContext;
	/**
	 * Rows emitted so far across all active chunks; it drives both the round-robin choice and the
	 * size-check cadence.
	 */
	protected int rows = 0;
	protected long maxSplitChunkSize = 0;
	
	
	protected ExtensibleOutputWriter(
			AuthCtx authCtx, String projectKey, int splitId, int nbChunks, String formatType, FormatParams formatParams, Schema schema, WarningsContext warningsContext, Output.WriteMode writeMode,
			String compress,
			SerializedDataset.ReadWriteOptions readWriteOptions) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.formatType = formatType;
		this.formatParams = formatParams;
		this.warningsContext = warningsContext;
		this.writeMode = writeMode;
		this.compress = compress;
		this.splitId = splitId;
		this.readWriteOptions = readWriteOptions;
		this.schema = schema;
		
		// A count of 0 is treated as 1 so that emitRow has at least one chunk to divide rows over.
		if (nbChunks==0) nbChunks = 1;
		for (int i = 0; i < nbChunks; ++i) {
			SplitChunk chunk = makeNewChunk(authCtx, projectKey, formatType, formatParams, schema, warningsContext);
			chunks.add(chunk);
			activeChunks.add(chunk);
		}
	}
	
	public void setMaxSplitChunkSize(long maxSplitChunkSize) {
		this.maxSplitChunkSize = maxSplitChunkSize;
	}

	protected SplitChunk makeNewChunk(AuthCtx authCtx, String projectKey, String formatType, FormatParams formatParams, final Schema schema, final WarningsContext warningsContext) {
		SplitChunk chunk = new SplitChunk();
		// The id is the number of chunks already recorded, so it stays unique only while each new
		// chunk is added to chunks after this call, as the constructor does.
		chunk.id = chunks.size();
		chunk.formatter = FormatFactory.buildFormatter(
				authCtx,
				projectKey,
				formatType,
				formatParams
				);
		// A null schema or warnings context is simply not passed on to the formatter.
		if (schema != null) {
			chunk.formatter.setOutputSchema(schema);
		}
		if (warningsContext != null) {
			chunk.formatter.setWarningsContext(warningsContext);
		}
		return chunk;
	}


	/**
	 * Per-file state: the raw stream, a byte-counting layer, the stream the formatter writes to,
	 * and the final and temporary paths, which are equal when no move is needed.
	 */
	protected static class SplitChunk {
		public int id;
		public CountingOutputStream countingStream;
		public OutputStream finalOutputStream;
		public OutputStream fos;
		public OutputFormatter formatter;

		public String finalFilePath;
		public String tmpFilePath;
	}

	/**
	 * EXTENT by default; setFileNamingMode has to be called before the chunk files are opened for
	 * the new mode to shape their names.
	 */
	protected FileNamingAbleOutputWriter.FileNamingMode fileNamingMode = FileNamingAbleOutputWriter.FileNamingMode.EXTENT;
	protected String fixedChunkId;

	/** Subclass hook to signal an opened file */
	protected void onChunkInitDone(int chunkId, String fileName) {}

	/**
	 * Change the naming mode of files
	 * @param newMode the new mode to use
	 * @param batchId the id in some modes @see FileNamingAbleOutputWriter.FileNamingMode
	 */
	@Override
	public void setFileNamingMode(FileNamingAbleOutputWriter.FileNamingMode newMode, String batchId) {
		this.fileNamingMode = newMode;
		this.fixedChunkId = batchId;
	}

	@Override
	public void emitRow(Row row) throws Exception {
		// Headers are written to all active chunks at once, before any row data reaches any of
		// them.
		if (!headerEmitted) {
			for (SplitChunk chunk : activeChunks) {
				chunk.formatter.header(cf, chunk.finalOutputStream);
			}
			headerEmitted = true;
		}

		// Round robin on the row index before increment: with 3 active chunks, indexes 0, 1, 2, 3
		// go to slots 0, 1, 2, 0. After this line, rows - 1 is that index.
		int split = (rows++)%activeChunks.size();
		
		SplitChunk splitChunk = activeChunks.get(split);
		// Size is only checked on every 1000th row of each chunk, so a chunk can overshoot the limit by up to 1000
		// rows. A limit of 0 disables reopening. countingStream sits under any compressor, so this
		// compares compressed bytes.
		if (maxSplitChunkSize > 0 && (((rows - 1) / activeChunks.size()) % 1000 == 0) && splitChunk.countingStream.getByteCount() > maxSplitChunkSize) {
			logger.infoV("Split %d grew too big, reopening", split);
			splitChunk = reopenChunk(splitChunk);
		}

		// The row goes to whatever chunk reopenChunk returned, so after a reopen it is the first
		// row of the new file.
		splitChunk.formatter.format(row, cf, splitChunk.finalOutputStream);
	}
	
	/**
	 * Base behaviour keeps the oversized chunk and returns it unchanged;
	 * PathBasedExtensibleOutputWriter overrides this to close it and open a new file.
	 */
	public SplitChunk reopenChunk(SplitChunk chunk) throws Exception {
		return chunk;
	};
	

	@Override
	public void lastRowEmitted() throws Exception {
		// Only active chunks are closed here; a chunk replaced by
		// PathBasedExtensibleOutputWriter.reopenChunk was already closed at that time.
		for (SplitChunk chunk : activeChunks) {
			closeChunk(chunk);
		}
	}
	
	
	/**
	 * The footer is written first, then the formatter's stream is closed, which for GZIP writes
	 * the compressed trailer, then the raw stream; only then does the hook run, so it sees the
	 * file content complete.
	 */
	protected void closeChunk(SplitChunk chunk) throws Exception {
		chunk.formatter.footer(cf, chunk.finalOutputStream);
		chunk.finalOutputStream.close();
		chunk.fos.close();
		
		chunkFinishedHook(chunk);
	}

	@Override
	public void cancel() throws Exception {
		for (SplitChunk chunk : activeChunks) {
			cancelChunk(chunk);
		}
	}
	
	/**
	 * Same order as closeChunk, but the formatter is told to cancel instead of writing a footer,
	 * and the cancel hook runs at the end.
	 */
	protected void cancelChunk(SplitChunk chunk) throws Exception {
		chunk.formatter.cancel(chunk.finalOutputStream);
		chunk.finalOutputStream.close();
		chunk.fos.close();
		
		chunkCancelledHook(chunk);
	}

	/** Called when a chunk has been finished */
	protected void chunkFinishedHook(SplitChunk chunk) throws Exception {}
	/** Called when a chunk has been cancelled */
	protected void chunkCancelledHook(SplitChunk chunk) throws IOException, CodedException, DKUSecurityException {}



	@Override
	public long writtenBytes() throws IOException {
		long r = 0;
		// Iterating all chunks rather than the active ones keeps bytes from files replaced by a
		// reopen in the total.
		for (SplitChunk chunk : chunks) {
			r += chunk.countingStream.getByteCount();
		}
		return r;
	}

	
	protected String makeChunkBaseName(int chunkId) {
		if(readWriteOptions != null && readWriteOptions.forceSingleOutputFile && 
				StringUtils.isNotBlank(readWriteOptions.singleOutputFileBaseName)) {
			// a forced single output file uses the configured base name as-is
			return readWriteOptions.singleOutputFileBaseName;
		}
		
		String chunkBaseName = null;
		// With splitId 3, a lone chunk is named out-s3, while chunk 1 among two or more is named
		// out-s3-c1; the count includes every chunk created so far, not only active ones.
		if (chunks.size() > 1) {
			chunkBaseName = ("out-s" + splitId+"-c" + chunkId);
		} else {
			chunkBaseName = ("out-s" + splitId);
		}
		return chunkBaseName;
	}

	protected String makeExtension() {

		String extension = "";
		// The extension follows the first chunk's formatter type, since every chunk uses the same
		// format type; any formatter type not listed gives no extension.
		if (!chunks.isEmpty()) {
			SplitChunk chunk = chunks.get(0);
			if (chunk.formatter instanceof CSVOutputFormatter || chunk.formatter instanceof VerticaCopyCSVFormatter) {
				extension = ".csv";
			} else if (chunk.formatter instanceof ExcelOutputFormatter) {
				extension = ".xlsx";
			} else if (chunk.formatter instanceof JSONOutputFormatter || chunk.formatter instanceof GeoJSONOutputFormatter) {
				extension = ".json";
			} else if (chunk.formatter instanceof CustomPythonOutputFormatter) {
				extension = ((CustomPythonOutputFormatter)chunk.formatter).getExtension();
			} else if (chunk.formatter instanceof CustomJavaOutputFormatter) {
				extension = ((CustomJavaOutputFormatter)chunk.formatter).getExtension();
			}
		}
		// Only gz adds a suffix: a CSV formatter with compress gz yields .csv.gz, and path-based
		// writers read that suffix to pick a GZIP stream.
		if ("gz".equals(compress)) {
			extension += ".gz";
		}

		return extension;
	}

	private final static DKULogger logger = DKULogger.getLogger("dip.writer.extensible");
}
