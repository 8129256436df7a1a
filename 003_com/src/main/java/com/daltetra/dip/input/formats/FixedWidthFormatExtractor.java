/*
 * Splits fixed-width text lines into fields at configured character offsets, each field running
 * from its offset to the next offset (or to the end of the line for the last one) and then
 * trimmed. The constructor parses the offsets once into an int array that both the streaming path
 * and the single-line path reuse. doExtractStream decodes the input with the configured charset,
 * skips leading lines, can take column names from a header line, skips further lines, then emits
 * rows while reporting progress and obeying the observer's row limit. extractRow applies the same
 * slicing to one string, naming columns from the stored schema.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.formats.TextCompatibleFormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.BOMInputStream;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FixedWidthFormatExtractor extends ArchiveCapableFormatExtractor implements TextCompatibleFormatExtractor {
	
	public static class Config implements FormatParams {
		/**
		 * The default single offset of 0 yields one column holding the whole trimmed line.
		 */
		public String offsets = "0";
		public int skipRowsBeforeHeader;
		public boolean parseHeaderRow;
		public int skipRowsAfterHeader;
		public String charset = "utf8";
	}
	
	public static final FormatMeta<FixedWidthFormatExtractor, Config> META = new FormatMeta<FixedWidthFormatExtractor, Config>() {

		@Override
		public String getType() {
			return "fixed";
		}

		@Override
		public String getLabel() {
			return "Fixed-width";
		}

		@Override
		public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
			return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_VARIABLE_COLUMNS;
		}

		@Override
		public ParamDesc[] getParams() {
			// The first five parameter names match the Config fields.
			return new ParamDesc[]{
					new ParamDesc("offsets", "intarray").withDefaultValue("0").withLabel("Column offsets").withTooltip("Comma-separated list of column starting offsets (integers)"),
					ParamDesc.intP("skipRowsBeforeHeader", "Skip first lines", null),
					ParamDesc.booleanP("parseHeaderRow", "Parse next line as column headers", null),
					ParamDesc.intP("skipRowsAfterHeader", "Skip next lines", null),
					new ParamDesc("charset", "charset").withMandatory(false).withLabel("Charset").withTooltip("Ex: utf-8, utf-16, windows-1252"),
					FormatFactory.getStandardCompressionMethods(),
			};
		}

		@Override
		public Class<? extends FormatParams> paramsClass() {
			return Config.class;
		}

		@Override
		public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
			return new FixedWidthFormatExtractor((Config) params);
		}

		@Override
		public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
			// Building an output formatter throws, so this format can only be read.
			throw new NotImplementedException();
		}
	};
	
	private Config config;
	private int[] columnOffsets;
	
	public FixedWidthFormatExtractor(Config config) {
		this.config = config;
		// Offsets keep the order given, e.g. "0,5,12" becomes [0, 5, 12].
		List<Integer> co = Params.getFromCSVIntList(config.offsets, "", ",");
		this.columnOffsets = new int[co.size()];
		for (int i = 0; i < co.size(); i++) {
			columnOffsets[i] = co.get(i);
		}
	}
	
	@Override
	public void initPerLineExtraction(ColumnFactory cf, RowFactory rf) {	
	}

	@Override
	public Row extractRow(ColumnFactory cf, RowFactory rf, String data) {
		assert schema != null;
		Row r = rf.row();
		for (int colIdx = 0; colIdx < columnOffsets.length; colIdx++) {
			// Uses the schema column name at the same index, or col_N past the end of the schema.
			Column c = cf.column(colIdx < schema.getColumns().size() ? schema.getColumns().get(colIdx).getName() : "col_" + colIdx);
			int begin = columnOffsets[colIdx];
			// With offsets [0, 5, 12] and a 10-character line, column 0 is 0..5 and column 1 is
			// 5..min(12, 10). Column 2 has begin 12, which is not below end 10, so it warns and
			// stops.
			int end = colIdx < columnOffsets.length -1 ? columnOffsets[colIdx+1] : data.length();
			end = Math.min(end, data.length());
			// Columns after the first short one are left out of the row, not set to empty.
			if (begin >= end) {
				warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_LINE_DOES_NOT_PARSE, String.format("file=%s line=%s: line is too short", "unk", data), logger);
				break;
			}
			String s = data.substring(begin, end).trim();
			r.put(c, s);
		}
		return r;
	}

	@Override
	protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out, ColumnFactory cf, RowFactory rf, ArchiveCapableObserver observer) throws Exception {

		InputStream is = isn.getInputStream();
		// The byte order mark is stripped only when the charset is spelled "utf8", ignoring case.
		if (config.charset.equalsIgnoreCase("utf8")) {
			is = new BOMInputStream(is);
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(is, config.charset));
		
        try {
            String line;
            long fileLines = 0;
            long emittedLines = 0;
		
            List<Column> headerColumns = null;
            // With a schema, its names are used, and a header line is still consumed but not read.
            if (getSchema() != null) {
            	headerColumns = new ArrayList<Column>();
            	for (SchemaColumn col: getSchema().getColumns()) {
            		headerColumns.add(cf.column(col.getName()));
            	}
            }
            
            while ((line = br.readLine()) != null) {
            	// Checked before every line, skipped ones included, against the count of rows
            	// emitted so far.
            	if (! observer.checkLimit(emittedLines)) {
                    return false;
            	}

            	// fileLines is the zero-based index of the physical line, so the header is at
            	// index skipRowsBeforeHeader.
            	if (fileLines < config.skipRowsBeforeHeader) {
            		// Skip
            	} else if (fileLines == config.skipRowsBeforeHeader && config.parseHeaderRow) {
            		if (getSchema() == null) {
            			headerColumns = new ArrayList<Column>();
            			for (int colIdx = 0; colIdx < columnOffsets.length; colIdx++) {
            				int begin = columnOffsets[colIdx];
            				int end = colIdx < columnOffsets.length -1 ? columnOffsets[colIdx+1] : line.length();
            				end = Math.min(end, line.length());
            				if (begin >= end) {
            					break;
            				}
            				String s = line.substring(begin, end).trim();
            				// A blank header field is named col_N so that every column gets a
            				// name.
            				if (s.isEmpty()) {
            					s = "col_" + colIdx;
            				}
            				headerColumns.add(cf.column(s));
            			}            			
            		}
            		// Skip
            	} else {

            		Row r = rf.row();
            		for (int colIdx = 0; colIdx < columnOffsets.length; colIdx++) {
            			Column c;
            			if (headerColumns == null) {
            				c = cf.column("col_"+colIdx);
            			} else {
            				// A header with fewer fields than offsets falls back to col_N for the
            				// remaining columns.
            				if (colIdx < headerColumns.size()) {
            					c = headerColumns.get(colIdx);
            				} else {
                				c = cf.column("col_"+colIdx);
            				}
            			}
            			
            			int begin = columnOffsets[colIdx];
            			int end = colIdx < columnOffsets.length -1 ? columnOffsets[colIdx+1] : line.length();
            			end = Math.min(end, line.length());
            			if (begin >= end) {
            				// Reports the zero-based line index.
            				warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_LINE_DOES_NOT_PARSE, String.format("file=%s line=%d: line is too short", "unk", fileLines), logger);
            				break;
            			}
            			String s = line.substring(begin, end).trim();
            			r.put(c, s);
            		}// for each column offset
            		
            		if (fileLines >= config.skipRowsBeforeHeader + config.skipRowsAfterHeader + (config.parseHeaderRow ? 1 : 0)) {
            			++emittedLines;
            			out.emitRow(r);
            		}            		
            		
                }// parses row
            	
            	// Counts every line, including skipped and header lines.
            	++fileLines;
        		// Also true while emittedLines is 0 or unchanged, so it can fire on several lines
        		// in a row.
        		if (emittedLines % 500 == 0)
        			observer.onInterval(emittedLines);
            }
            
        	// Reached only after the whole stream is read; stopping at the limit returns false
        	// without calling onEnd.
        	observer.onEnd(emittedLines);
            
            return true;
		} finally {
        	// Runs on normal return, on the early limit return and on exceptions, and closes the
        	// wrapped stream with the reader.
        	br.close();
		}
	}

	/**
	 * Passed along with the too-short-line warnings.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.format.fixed");
}
