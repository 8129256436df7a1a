/*
 * Reads a text stream as one record per line and writes rows back out as newline-terminated lines.
 * META registers the "line" type, builds the extractor from a Config, and builds a
 * LineOutputFormatter from the same charset. doExtractStream picks the single target column from
 * the schema, or uses "line" when there is no schema. It then reads through a
 * BoundedBufferedLineReader capped by maxLineChars and emits one row per line. Row limits and
 * progress go through the ArchiveCapableObserver.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.StringOutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.BoundedBufferedLineReader;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.BOMInputStream;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

public class LineFormatExtractor extends ArchiveCapableFormatExtractor {

	private Config conf;

	public LineFormatExtractor(Config conf) {
		this.conf = conf;
	}

	public static class Config implements FormatParams {
		public String charset = "utf8";

		/**
		 * Default maximum number of characters allowed in a line.
		 */
		public static final int DEFAULT_MAX_LINE_CHARS = 500000000;
		/**
		 * Stays null until setMaxLineChars is called, and is handed unchanged to
		 * BoundedBufferedLineReader; the parameter's own description says 0 means no limit.
		 */
		private Integer maxLineChars = null;

		public Integer getMaxLineChars(){
			return maxLineChars;
		}

		public void setMaxLineChars(int maxLineChars) {
			this.maxLineChars = maxLineChars;
		}
	}

	public final static FormatMeta<LineFormatExtractor, Config> META = new FormatMeta<LineFormatExtractor, Config>() {

		@Override
		public String getType() {
			return "line";
		}

		@Override
		public Class<? extends FormatParams> paramsClass() {
			return Config.class;
		}

		@Override
		public LineFormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
			// A null Config is refused here with an IllegalArgumentException-style error rather
			// than failing later on the cast or on conf.charset.
			if (params == null) {
				throw ErrorContext.iae("Dataset format has no parameters");
			}
			return new LineFormatExtractor((Config) params);
		}

		@Override
		public String getLabel() {
			return "One record per line";
		}

		@Override
		public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
			return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
		}

		@Override
		public ParamDesc[] getParams() {
			return new ParamDesc[] {
					new ParamDesc("charset", "charset").withMandatory(false).withLabel("Charset"),
					FormatFactory.getStandardCompressionMethods(),
					ParamDesc.intP(
							"maxLineChars",
							"Maximum characters per line",
							"Will fail if line length exceeds this value. 0 means no limit.")
							.withCanBeEmpty(true)
							.withMandatory(false)
							.withMaxI(Integer.MAX_VALUE),
			};

		}
		@Override
		public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
			// Only the charset is carried over to the writer; maxLineChars plays no part in
			// output.
			return new LineOutputFormatter(((Config) params).charset);
		}
	};

	@Override
	protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out, ColumnFactory cf,
                                      RowFactory rowFactory, ArchiveCapableObserver observer) throws Exception {
		InputStream is = isn.getInputStream();

		RowFactoryWithContextInfo rf = new RowFactoryWithContextInfo(rowFactory, isn);

		// The BOM is stripped only when the charset text is "utf8" in any case; a spelling such as
		// "utf-8" does not pass this test, so a leading BOM would then stay in the first line.
		if (conf.charset.equalsIgnoreCase("utf8")) {
			is = new BOMInputStream(is);
		}

		Column column;
		Schema schema = getSchema();
		// Without a schema the column is "line"; with one, exactly one column is required and its
		// name is used, so a two-column schema fails with "The input dataset must have 1 column (2
		// defined in schema)".
		if (schema == null) {
			column = cf.column("line");
		} else {
			List<SchemaColumn> cols = schema.getColumns();
			if (cols.size() != 1) {
				throw new RuntimeException("The input dataset must have 1 column (" + cols.size() + " defined in schema)");
			}
			column = cf.column(cols.get(0).getName());
		}

		long emittedLines = 0;

		BoundedBufferedLineReader br = new BoundedBufferedLineReader(new InputStreamReader(is, conf.charset), conf.getMaxLineChars());
  		try {
			while (true) {
				String line = br.readLine();
				if (line == null) {
					// End of input is the only path that reports the final count; returning
					// because of the limit skips onEnd.
					observer.onEnd(emittedLines);
					return true;
				}

				// The limit is checked after a line has been read but before its row is built,
				// against the number of rows already emitted.
				if (!observer.checkLimit(emittedLines)) {
					return false;
				}

				Row r = rf.row();
				r.put(column, line);
				out.emitRow(r);
				emittedLines++;
				// Progress is reported every 500 rows, for example after rows 500, 1000 and 1500,
				// not at the end.
				if (emittedLines % 500 == 0) {
					observer.onInterval(emittedLines);
				}
			}
		} finally {
			// The reader is closed on every exit, including an early return on the limit or an
			// exception from an over-long line.
			br.close();
		}

	}

	public static class LineOutputFormatter extends StringOutputFormatter {
		public LineOutputFormatter(String charset) {
			super(charset);
		}

		/**
		 * No header or footer is written, so the output is only the lines themselves.
		 */
		public void header(ColumnFactory cf, Writer wr) throws Exception {
		}

		public void format(Row row, ColumnFactory cf, Writer wr) throws Exception {
			// The value is always read from the column named "line", whatever column name was used
			// at extraction. A null or missing value still writes the newline, giving an empty
			// line.
			String line = row.get(cf.column("line"));
			if (line != null) {
				wr.write(line);
			}
			wr.write("\n");
		}

		public void footer(ColumnFactory cf, Writer wr) throws Exception {
		}

		@Override
		public void cancel(OutputStream os) throws Exception {
		}

		@Override
		public void setOutputSchema(Schema schema) {
		}
	}
}
