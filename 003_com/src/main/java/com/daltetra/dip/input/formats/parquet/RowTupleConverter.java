/*
 * Root converter that turns each Parquet record into a Row. start creates a fresh row, and each
 * top-level field's converter, built by ConverterFactory for the detected flavor, writes its value
 * as a string into that row's column. The constructor also converts the message type with
 * ParquetSchemaConverter and stores the result as the input format's detected schema.
 * messageTypeNameToFlavor maps a message name to a flavor and is also used by the schema converter
 * to choose list layouts.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig.Flavor;

import org.apache.log4j.Logger;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

class RowTupleConverter extends GroupConverter {
	private static Logger logger = Logger.getLogger(RowTupleConverter.class);

	private final RowFactory rowFactory;
	private final ColumnFactory columnFactory;
	/**
	 * One converter per top-level field, in the schema's field order, because getConverter
	 * receives the field index.
	 */
	private Converter[] converters;
	/**
	 * Replaced in start. end does nothing, so the row stays readable through getCurrentRow until
	 * the next record starts.
	 */
	private Row currentRow;
	private ConverterFactory converterFactory;
	private MessageType schema;
	
	
	/**
	 * Different tools generate Parquet in different dialects.
	 * 
	 * The dialect is identified from the name of the message type:
	 * <pre>
	 * {@code
	 * MessageType
     *		Name = "spark_schema"
     *	}
     * </pre>
     * 
     * When the name is not recognized, the flavor configured on the dataset is used.
	 */
	public static Flavor messageTypeNameToFlavor(String mtn, Flavor datasetDefaultFlavor) {
		// Exact, case-sensitive match on the name. A null name throws NullPointerException from
		// the String switch.
		switch(mtn) {
		case "hive_schema": return Flavor.HIVE;
		case "spark_schema": return Flavor.SPARK;
		case "pig_schema": return Flavor.PIG;
		default:
			// Unknown dialect: fall back on the dataset's flavor
			logger.warn("Unrecognized Parquet message type name : " + mtn + ". The detected flavor may be incorrect. Using " + datasetDefaultFlavor + " from dataset");
			return datasetDefaultFlavor;
		}		
	}

	

	public RowTupleConverter(final DSSParquetInputFormat dssParquetInputFormat, final MessageType schema, ColumnFactory cf, RowFactory rf, boolean representsNullFields, Flavor datasetDefaultFlavor) {
		this.schema = schema;
		this.rowFactory = rf;
		this.columnFactory = cf;
		converters = new Converter[schema.getFieldCount()];
		
		Flavor flavor = messageTypeNameToFlavor(schema.getName(), datasetDefaultFlavor);
		
		this.converterFactory = new ConverterFactory(flavor, representsNullFields); 		
		logger.info("Reading Input Parquet flavor: " + flavor + " schema: " + schema.toString().replace("\n", " "));

		for (int i = 0; i < schema.getFieldCount(); i++) {
			final Type type = schema.getType(i);
			String name = schema.getFieldName(i);
			final Column col = columnFactory.column(name);
			
			SchemaColumn sc = null;
			// Passes the current schema's column of the same name to the factory, or null when
			// there is no current schema or no such column.
			if (dssParquetInputFormat.getCurrentSchema() != null) {
				sc = dssParquetInputFormat.getCurrentSchema().getColumn(name);
			}
			
			// The callbacks read currentRow when they are called, so values land in the row
			// created by the latest start.
			converters[i] = converterFactory.createConverter(type, sc, new ParentValueContainer() {
				@Override
				void add(Object value) {
					// Values without a typed callback are stored through toString; e.g. a
					// JSONArray from a list converter is stored as its JSON text.
					currentRow.put(col, value.toString());
				}
				
				void addInteger(int value) {
					currentRow.put(col, String.valueOf(value));
				}
				
				void addLong(long value) {
					currentRow.put(col, String.valueOf(value));
				}
				
				void addString(String value) {
					currentRow.put(col, value);
				}
				
				void addDouble(double value) {
					currentRow.put(col, String.valueOf(value));
				}
				
				void addFloat(float value) {
					currentRow.put(col, String.valueOf(value));
				}
				
				void addBoolean(boolean value) {
					currentRow.put(col, String.valueOf(value));
				}
			});
		}
		
		// Uses the same current schema and default flavor as the converters, with the input
		// format's read temporal mode deciding the temporal column types.
		dssParquetInputFormat.setDetectedSchema(ParquetSchemaConverter.convert(schema, dssParquetInputFormat.getCurrentSchema(), dssParquetInputFormat.getReadTemporalMode(), datasetDefaultFlavor));
	}

	@Override
	public Converter getConverter(int i) {
		return converters[i];
	}

	@Override
	public void start() {
		// A new row for each record, so values from one record never carry into the next.
		currentRow = rowFactory.row();
	}

	@Override
	public void end() {
	}

	public Row getCurrentRow() {
		return currentRow;
	}
}
