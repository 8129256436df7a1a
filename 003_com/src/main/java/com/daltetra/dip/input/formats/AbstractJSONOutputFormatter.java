package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.output.StringOutputFormatter;

import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.json.JSONWriter;

/**
 * Base class for making JSON output. The leaf classes are configured by a
 * subclass of {@link AbstractJSONFormatConfig}.
 */
abstract public class AbstractJSONOutputFormatter extends StringOutputFormatter {
	/** The output schema whose columns are written as JSON arrays. */
	protected Schema outputSchema;
	/**
	 * The first Writer passed in. Every later call must pass the same instance, since jsonWriter
	 * is bound to it.
	 */
	protected Writer originalWriter;
	protected JSONWriter jsonWriter;
	protected AbstractJSONFormatConfig config;
	
	protected AbstractJSONOutputFormatter(AbstractJSONFormatConfig config) {
		super(StandardCharsets.UTF_8.name());
		this.config = config;
	}
	
	public void header(ColumnFactory cf, Writer wr) throws Exception {
		// Without a header row, a missing schema is only rejected at the first row or at the
		// footer.
		if (config.headerRow) {
			checkOutputSchema();
		}
		setSingleJSONWriterInstance(wr);
	}

	public void format(Row row, ColumnFactory cf, Writer wr) throws Exception {
		checkOutputSchema();
		setSingleJSONWriterInstance(wr);
		addRow(row, cf);
	}

	public void footer(ColumnFactory cf, Writer wr) throws Exception {
		// The footer also requires a non-empty schema, so output with no rows still fails without
		// one.
		checkOutputSchema();
		setSingleJSONWriterInstance(wr);
	}

	@Override
	public void cancel(OutputStream os) throws Exception {
	}

	/**
	 * Sets the output schema
	 */
	@Override
	public void setOutputSchema(Schema schema) {
		outputSchema = schema;
	}

	protected void addColumnNamesRow() {
		jsonWriter.array();
		
		for(SchemaColumn cs: outputSchema.columns) {
			jsonWriter.value(cs.getName());
		}
		
		jsonWriter.endArray();
	}

	/**
	 * Writes one JSON array per row, in schema column order. Values are looked up by column name.
	 */
	protected void addRow(Row row, ColumnFactory cf) {
		jsonWriter.array();
		
		for(SchemaColumn cs: outputSchema.columns) {
			String v = row.get(cf.column(cs.getName()));
			
			// null, empty and whitespace-only values are all written as "". For example, "  "
			// becomes "".
			if (StringUtils.isBlank(v)) {
				v = "";
			}
			
			jsonWriter.value(v);
		}
		
		jsonWriter.endArray();
	}
	
	/**
	 * The formatter will always write to the same Writer, since there is
	 * only one JSONWriter linked to a single Writer. The first writer
	 * will be stored.
	 * 
	 * @throws IllegalArgumentException if trying to write in several writers
	 *                               with the same {@link AbstractJSONOutputFormatter}
	 */
	private void setSingleJSONWriterInstance(Writer wr) {
		// Binds to the first Writer seen. Passing another Writer afterwards throws instead of
		// splitting output across writers.
		if (originalWriter == null) {
			// First time it is used. Create the instance.
			originalWriter = wr;
			jsonWriter = new JSONWriter(wr);
		} else if (wr != originalWriter) {
			// the writer is different: illegal. Prevent.
			throw new IllegalArgumentException(
					"Cannot write in several writers from the same " + this.getClass().getName());
		}
	}

	private void checkOutputSchema() {
		if(outputSchema == null) {
			throw new IllegalStateException("Formatter needs an output schema");
		}
		
		if(outputSchema.columns.size() == 0) {
			throw new IllegalStateException("Output schema is empty");
		}
	}
}
