/*
 * Converts a schema to and from CSV text holding one column per record, as name then type name.
 * Export writes each column in schema order, and import reads every record back into a new schema
 * flagged as user-modified.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.input.formats.vendor.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class SchemaImportExport {
	public static String schemaToCSV(Schema schema) {
		StringBuilder buffer = new StringBuilder();
		for (SchemaColumn column : schema.getColumns()) {
			String colName = column.getName();
			String colType = column.getType().getName();
			buffer.append(colName).append(",").append(colType).append('\n');
		}
		return buffer.toString();
	}

	public static Schema schemaFromCSV(InputStream stream) throws IOException {
		// The reader decodes the stream with the platform default charset.
		try (CSVReader csvReader = new CSVReader(new InputStreamReader(stream), ',')) {
			List<String[]> lines = csvReader.readAll();
			Schema schema = new Schema();
			schema.userModified = true;
			for (String[] line : lines) {
				// Records with fewer than two fields are skipped, and any fields after the second
				// are ignored.
				if (line.length >= 2) {
					String name = line[0];
					String type = line[1];
					schema.addColumn(name, Type.forName(type));
				}
			}
			return schema;
		}
	}

}
