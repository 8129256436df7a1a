/*
 * Writes each row as one comma-separated line in the schema's column order, with the partitioning
 * key column always set to the fixed value given at construction. header must be called first: it
 * resolves the schema's columns through the column factory, and until then format writes only a
 * newline.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.StringOutputFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Formatter that includes a partition column always
 *
 */
public class VerticaCopyCSVFormatter extends StringOutputFormatter {

	private Schema schema;
	/**
	 * Filled only by header and read by format to fix the field order.
	 */
	private List<Column> schemaColumns = new ArrayList<Column>();
	private String partitioningKeyColumnName;
	private String targetPartitioningKeyValue;
	
	
	public VerticaCopyCSVFormatter(Schema schema, String partitioningKeyColumnName, String targetPartitioningKeyValue) {
		super("utf8");
		this.partitioningKeyColumnName = partitioningKeyColumnName;
		this.targetPartitioningKeyValue = targetPartitioningKeyValue;
		this.schema = schema;
	}

    public void format(Row row, ColumnFactory cf, Writer sb) throws IOException {
        int i = 0;
        for (Column c : schemaColumns) {
        	if (c.getName().equals(partitioningKeyColumnName)) {
                // The post-increment puts a comma before every field except the first.
                if (i++ > 0) {
                    sb.append(",");
                }
                // Written as given, without the quoting applied to the other fields.
                sb.append(targetPartitioningKeyValue);
        	} else {
        		String v = row.get(c);
	            if (i++ > 0) {
	                sb.append(",");
	            }

	            CSVOutputFormatter.appendUNIXStyle(sb, v, ',', '"', '\\');
        	}
        }
        sb.append('\n');
    }

	/**
	 * Writes nothing; each call appends the full column list again, so a second call repeats every
	 * field in later rows.
	 */
	public void header(ColumnFactory cf, Writer sb) throws IOException {
		for (SchemaColumn schemaColumn: schema.getColumns()) {
			schemaColumns.add(cf.column(schemaColumn.getName()));
		}
	}

    public void footer(ColumnFactory cf, Writer sb) throws IOException {
    }

	@Override
	public void cancel(OutputStream os) throws Exception {
	}

	@Override
	public void setOutputSchema(Schema schema) {
		// The schema is fixed by the constructor, so any call here fails.
		throw new Error();
	}
}
