/*
 * Writes every row into one file on a blob-like filesystem. The constructor opens the provider's
 * stream for the path, optionally wraps it in gzip, builds a formatter with the schema and
 * optional warnings context, and hands both to StreamOutputWriter. After the last row it waits
 * until the provider reports the file readable.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

class BlobLikeSingleFileOutputWriter extends StreamOutputWriter {
    private String path;
    private BlobLikeFSProvider provider;

	/**
	 * Static because it is evaluated as an argument to the super call, before the instance exists.
	 */
	private static OutputFormatter getFormatter(AuthCtx authCtx, String projectKey, String formatType, final FormatParams formatParams, final Schema schema, WarningsContext warningsContext) {
		OutputFormatter formatter = FormatFactory.buildFormatter(authCtx, projectKey, formatType, formatParams);
		formatter.setOutputSchema(schema);
		// A null context leaves the formatter without one rather than passing null in.
		if(warningsContext != null){
			formatter.setWarningsContext(warningsContext);
		}
		return formatter;
	}

	private static OutputStream getOutputStream(BlobLikeFSProvider provider, String path, String compress) throws IOException, CodedException, DKUSecurityException {
		OutputStream os = provider.write(path);
		// Only the exact value "gz" enables compression; null or any other value writes
		// uncompressed bytes.
		if ("gz".equals(compress)){
			os = new GZIPOutputStream(os);
		}
		return os;
	}

	public BlobLikeSingleFileOutputWriter(AuthCtx authCtx, String projectKey, BlobLikeFSProvider provider, String path, String formatType, FormatParams formatParams, Schema schema, WarningsContext warningsContext, Output.WriteMode writeMode, String compress) throws IOException, CodedException, DKUSecurityException {
		// Any failure opening the stream propagates from the constructor, so no writer is created.
		super(getOutputStream(provider, path, compress), getFormatter(authCtx, projectKey, formatType, formatParams, schema, warningsContext));
		this.path = path;
		this.provider = provider;
	}

	@Override
	public void lastRowEmitted() throws Exception {
		super.lastRowEmitted();
		// Does not return until the provider's wait on this path completes, after the base class
		// has finished.
		provider.waitUntilReadable(path);
	}
}
