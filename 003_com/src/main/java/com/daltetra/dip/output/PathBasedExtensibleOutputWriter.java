/*
 * Opens each chunk as a file under a base path, with its name chosen by the naming mode. Each
 * file's raw stream, returned by the subclass, gets a byte counter and, above that, an optional
 * GZIP or LZ4 compressor. In transactional mode rows go to a file prefixed _tmp., and the intended
 * final path is kept alongside it. init must run before rows are emitted: it opens every chunk,
 * and reopenChunk later swaps a full chunk for a new file.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import net.jpountz.lz4.LZ4BlockOutputStream;

public abstract class PathBasedExtensibleOutputWriter extends ExtensibleOutputWriter {	
	protected String basePath;

	public PathBasedExtensibleOutputWriter(
			AuthCtx authCtx,
			String projectKey,
			String basePath,
			int splitId,
			int nbChunks,
			String formatType,
			FormatParams formatParams,
			Schema schema,
			WarningsContext warningsContext,
			Output.WriteMode writeMode,
			String compress,
			SerializedDataset.ReadWriteOptions readWriteOptions) {
		super(authCtx, projectKey, splitId, nbChunks, formatType, formatParams, schema, warningsContext, writeMode, compress, readWriteOptions);
		this.basePath = basePath;
	}

	/** 
	 * Check if a relative file already exists
	 */
	abstract protected boolean fileExists(String path) throws CodedException, IOException, DKUSecurityException;
	
	/**
	 * @return False if files are written in a "final" location on the disk and will not need moving after being written to a tmp location
	 */
	abstract protected boolean isTransactionalMode();

	abstract protected OutputStream writeToStream(String fileName) throws IOException, CodedException, DKUSecurityException;
	
	@Override
	public void init(ColumnFactory cf) throws IOException, CodedException, DKUSecurityException {
		this.cf = cf;
		// Each schema column name is passed to cf.column before any chunk opens; the returned
		// columns are not kept here.
		for (final SchemaColumn sc : schema.getColumns()) {
			cf.column(sc.getName());
		}
		
		logger.info("INIT Resplittable");
		
		// At init time chunks and activeChunks hold the same initial set, so every active chunk
		// gets a file.
		for (SplitChunk chunk : chunks) {
			initOneChunk(chunk);
		} 
	}

	private void initOneChunk(SplitChunk chunk) throws CodedException, IOException, DKUSecurityException {
		int chunkId = chunk.id;

		String fileName = null;
		// Extension and base name are computed per chunk, so the chunk count at this moment shapes
		// the name.
		String extension = makeExtension();

		String chunkBaseName = makeChunkBaseName(chunkId);

		if (fileNamingMode == FileNamingMode.EXTENT) {
			fileName = chunkBaseName + extension;
			// Extent probing: if out-s0.csv exists, out-s0-e0.csv, out-s0-e1.csv and so on are
			// tried until one is free, and the loop ends only on a free name.
			if (fileExists(PathUtils.concatLNT(basePath, fileName))) {
				// find the first free extent name
				int extentId = 0;
				while(true) {
					fileName = chunkBaseName + "-e" + extentId + extension;
					String extent = PathUtils.concatLNT(basePath, fileName);
					if (!fileExists(extent)) break;
					++extentId;
				}
			}
		} else if(fileNamingMode == FileNamingMode.FIXED) {
			// FIXED appends the batch id given to setFileNamingMode, for example out-s0-B.csv for
			// batch id B; any other mode appends a file-friendly local timestamp.
			fileName = chunkBaseName + "-" + fixedChunkId + extension;
		} else {
			fileName = chunkBaseName + "-" + DKUDateUtils.isoFormatFileFriendlyLocalNow() + extension;
		}
		
		// in transactional mode, write to a temporary name first
		if (isTransactionalMode()) {
			// For out-s0.csv the final path is basePath/out-s0.csv and the temporary one
			// basePath/_tmp.out-s0.csv; outside transactional mode both fields hold the same path.
			chunk.finalFilePath = PathUtils.concatLNT(basePath, fileName);
			fileName = "_tmp." + fileName;
			chunk.tmpFilePath = PathUtils.concatLNT(basePath, fileName);	
		} else {
			chunk.tmpFilePath = chunk.finalFilePath = PathUtils.concatLNT(basePath, fileName);		
		}

		logger.infoV("Writing base=%s split=%s chunk=%s -> target = %s", basePath, splitId, chunkId, fileName);
		
		// The raw stream is always opened on the temporary path.
		chunk.fos = writeToStream(chunk.tmpFilePath);
		
		// The compressor follows the file name suffix and sits above the counter. Without
		// compression, the counter itself is the stream the formatter writes to.
		if (fileName.endsWith(".gz")) {
			chunk.countingStream = new CountingOutputStream(chunk.fos);
			chunk.finalOutputStream = new GZIPOutputStream(chunk.countingStream);
		} else if (fileName.endsWith(".lz4")) {
			chunk.countingStream = new CountingOutputStream(chunk.fos);
			chunk.finalOutputStream = new LZ4BlockOutputStream(chunk.countingStream);
		} else {			
			chunk.finalOutputStream = chunk.countingStream = new CountingOutputStream(chunk.fos);
		}
		
		// Subclasses are given the final path, not the temporary one.
		onChunkInitDone(chunkId,  chunk.finalFilePath);		
	}
	

	@Override
	public SplitChunk reopenChunk(SplitChunk chunk) throws Exception {
		// The old chunk gets its footer, is closed and runs its finished hook before the new file
		// is opened.
		closeChunk(chunk);
		
		// The slot index is taken before replacement, so the new chunk keeps the same round-robin
		// position.
		int idx = activeChunks.indexOf(chunk);
		
		chunk = makeNewChunk(authCtx, projectKey, formatType, formatParams, schema, warningsContext);
		// The id from makeNewChunk and the name from initOneChunk are both computed before
		// chunks.add, so both see the count without the new chunk; the old chunk stays in chunks
		// for writtenBytes.
		initOneChunk(chunk);
		chunks.add(chunk);
		
		if (idx >= 0) {
			activeChunks.set(idx, chunk);
		} else {
			activeChunks.add(chunk);
		}
		
		// emitRow writes headers only once, so a chunk opened after that point needs its own
		// header here.
		if (headerEmitted) {
			chunk.formatter.header(cf, chunk.finalOutputStream);
		}
		
		return chunk;
	};


	private final static DKULogger logger = DKULogger.getLogger("dku.output.pathwriter");
}
