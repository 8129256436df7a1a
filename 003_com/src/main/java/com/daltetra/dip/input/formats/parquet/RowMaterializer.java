/*
 * Adapts Parquet's record-reading API so that it yields Row objects. The constructor builds one
 * RowTupleConverter for the whole message schema. Parquet feeds each record's field events into
 * that root converter, and getCurrentRecord then returns the row the converter assembled.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;

/**
 * Materializes Row objects from the RecordConsumer Event-based interface of
 * Parquet.
 */
public class RowMaterializer extends RecordMaterializer<Row> {



	private MessageType schema;
	private RowTupleConverter rootConverter;

	public RowMaterializer(DSSParquetInputFormat dssParquetInputFormat, MessageType schema, ColumnFactory cf,
			RowFactory rf, boolean representsNullFields, ParquetFormatConfig.Flavor datasetDefaultFlavor) {
		this.schema = schema;
		rootConverter = new RowTupleConverter(dssParquetInputFormat, schema, cf, rf, representsNullFields, datasetDefaultFlavor);
	}

	@Override
	public Row getCurrentRecord() {
		// This class keeps no row of its own; it returns whatever row the root converter last
		// built.
		return rootConverter.getCurrentRow();
	}

	@Override
	public GroupConverter getRootConverter() {
		return rootConverter;
	}

}
