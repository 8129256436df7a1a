/*
 * Re-reads tab-separated CSV data under an input schema and streams it back out through an output
 * formatter, by default as tab-separated CSV under an output schema. StreamPusher wraps content
 * that can be written into any output stream on demand.
 */
package com.daltetra.dip.mec.engine;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.utils.ExternalInputStreamInput;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CSVSchemaAdapter {

	public static abstract class StreamPusher {
		public abstract void push(OutputStream out) throws Exception;
		/**
		 * Each push copies from a fresh ByteArrayInputStream, so the same bytes can be pushed more
		 * than once, to several streams.
		 */
		public static StreamPusher create(final byte[] data) {
			return new StreamPusher() {
				@Override
				public void push(OutputStream out) throws Exception {
					IOUtils.copy(new ByteArrayInputStream(data), out);
				}};
		}
	}

	/**
	 * Convenience overload: builds a tab-separated output formatter bound to outputSchema, then
	 * delegates with a new row factory and no extraction limit.
	 */
	public static void transformCSV(InputStream csvInputStream, Schema fileSchema, boolean parseHeaderRow, Schema outputSchema, OutputStream csvOutputStream) throws Exception {
		CSVFormatConfig outCsvf = CSVFormatConfig.getStandardTabExcelFormat();
		outCsvf.parseHeaderRow = false;
		OutputFormatter csvOutputFormatter  = new CSVOutputFormatter(outCsvf);
		csvOutputFormatter.setOutputSchema(outputSchema);
		transformCSV(csvInputStream, fileSchema, parseHeaderRow, csvOutputStream, csvOutputFormatter, new StreamRowFactory(), null);
	}

	public static void transformCSV(InputStream csvInputStream, Schema fileSchema, boolean parseHeaderRow, OutputStream csvOutputStream, OutputFormatter outputFormatter,
			StreamRowFactory streamRowFactory, ExtractionLimit extractionLimit) throws Exception {

		// Input is always parsed as the standard tab Excel format; only header-row handling comes
		// from the caller.
		CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
		config.parseHeaderRow = parseHeaderRow;
		CSVFormatExtractor predictedExtractor = new CSVFormatExtractor(config);
		predictedExtractor.setSchema(fileSchema, false);
		// Passing null skips setLimit, so the extractor runs with whatever limit it was created
		// with.
		if(extractionLimit != null) {
		    predictedExtractor.setLimit(extractionLimit);
		}
		try(ExternalInputStreamInput eis = new ExternalInputStreamInput(csvInputStream)) {
			OutputWriter out = new StreamOutputWriter(csvOutputStream, outputFormatter);
			ColumnFactory cf = new StreamColumnFactory();
			// The writer is initialised with the same column factory the extractor then uses,
			// before any row is read, and lastRowEmitted is signalled only once extraction has
			// returned.
			out.init(cf);
			predictedExtractor.run(eis.getSingleSplit(), out, cf, streamRowFactory);
			out.lastRowEmitted();
		}
	}
}
