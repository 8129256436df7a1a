/*
 * Encodes DSS rows as Avro binary through an Encoder, one field per DSS schema column, taking each
 * field's Avro schema from the writer schema by column name. The constructor builds one Column
 * handle per schema column, in the same order, so write can pair columns.get(i) with
 * schemaColumns.get(i). writeNullable decides whether a cell is null, writes the union branch
 * index and then switches on the Avro type. Records, arrays and maps parse their JSON and call
 * writeNullable again for each member, passing the matching child SchemaColumn (objectFields,
 * arrayContent or mapValues). Date-like cells are turned into epoch counts by the shaker meaning
 * objects held on the instance.
 */
package com.daltetra.dip.formats.avro;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.io.Encoder;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes DSS rows to an Avro encoder, following the Avro writer schema.
 * Complex cells (records, arrays, maps) are given as JSON strings or JSON objects.
 **/
public class AvroRowConverter {

	private static Logger logger = Logger.getLogger("dku.output.avro");
	
	/**
	 * Parsers for cell text: booleanMeaning reads BOOLEAN cells, and the three date meanings turn
	 * DATE, DATEONLY and DATETIMENOTZ text into milliseconds since the epoch.
	 */
	private final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
	private final Date dateMeaning = new Date();
	private final DateOnly dateOnlyMeaning = new DateOnly();
	private final DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();
	
    private Schema         writerSchema;
    private List<SchemaColumn> schemaColumns;
    /**
     * Kept index-parallel to schemaColumns; both lists are filled only by the constructor.
     */
    private List<Column> columns = new ArrayList<Column>();

    /**
     * Create new AvroRowConverter.
     * @param columnFactory column factory to create dataset column from schema columns
     * @param dssSchema DSS representation of the schema
     * @param writerSchema avro representation of the schema
     */
    public AvroRowConverter(ColumnFactory columnFactory, com.daltetra.dip.coremodel.Schema dssSchema, Schema writerSchema) {
    	// Column order here sets the order fields are encoded in. Binary Avro carries no field
    	// names, so the writer schema must list its fields in this same order.
    	schemaColumns = dssSchema.getColumns();
    	for (SchemaColumn sc : schemaColumns) {
    		columns.add(columnFactory.column(sc.getName()));
    	}
        this.writerSchema     = writerSchema;
    }

    /**
     * Write the Row object as an avro.
     *
     * @param  out    The Encoder to write the Avro data to.
     * @param  row The data to write.
     * @throws IOException
     */
    public void write(Row row, Encoder out) throws IOException
    {
    	try {
	    	for (int i = 0; i < columns.size(); i++) {
	    		Column columnHandle = columns.get(i);
	    		// The field is found by name, but bytes are written in DSS column order, so the
	    		// two orders must agree.
	    		Schema avroSchema = writerSchema.getField(columnHandle.getName()).schema();
	    		String rawCellValue = row.get(columnHandle);
	    		// The inner catch adds the column name and raw value to any failure. The outer
	    		// catch logs once and rethrows the same exception.
	    		try {
	    			writeNullable(rawCellValue, out, schemaColumns.get(i), avroSchema);
	    		} catch (Exception e) {
					throw new IOException("Error: \"" + e.getMessage() + "\", in column " + columnHandle.getName() + ": " + rawCellValue, e);
	    		}
	    	}
    	} catch (Exception e) {
    		logger.error("Unable to encode row in Avro", e);
    		throw e;
    	}
    }
    
    @SuppressWarnings("deprecation")
	private void writeNullable(Object rawCellValue, Encoder out, SchemaColumn schemaColumn, Schema field) throws IOException, JSONException {
    	// A field that is not a union, such as an array element under the PIG flavor, is the type
    	// itself and is written with no branch index.
    	boolean isUnion = field.getType() == Schema.Type.UNION;
    	// For a nullable union such as ["null","long"] this is the long branch; any other union
    	// makes getNullableTypeFromUnion throw.
    	Schema underlyingType = isUnion ? SchemaConverter.getNullableTypeFromUnion(field) : field;
    	
    	boolean isNull = rawCellValue == null;
    	
    	if (!isNull) {
	    	// Blank text becomes null only when the target is not a string. For example, "" in an
	    	// INT column is written as null, but in a STRING column it is written as an empty
	    	// string.
	    	if (rawCellValue instanceof String && underlyingType.getType() != Schema.Type.STRING) {
	    		isNull = StringUtils.isBlank((String) rawCellValue);
	    		if ("null".equals(rawCellValue) && (underlyingType.getType() == Schema.Type.ARRAY || underlyingType.getType() == Schema.Type.RECORD || underlyingType.getType() == Schema.Type.MAP)) {
	    			// "null" strings are typical of empty JSON elements
	    			isNull = true;
	    		}
	    	}
    	}
    	
    	if (isNull) {
    		// A null is encoded as the index of the null branch (0 for unions built by
    		// makeNullable) followed by writeNull.
    		int nullIndex = SchemaConverter.getNullIndexInUnion(field);
            out.writeIndex(nullIndex);
            out.writeNull();
    	} else {
	    	assert(rawCellValue != null);
	    	
	    	if (isUnion) {
	    		// The index of the non-null branch must come before the value. For ["null","long"]
	    		// it is 1.
	    		int fieldIndex = field.getIndexNamed(underlyingType.getFullName());
	    		out.writeIndex(fieldIndex);
	    	}
    	
    		switch (underlyingType.getType()) {
    		case RECORD: {
    			// Top-level cells arrive as JSON text. Nested values come from the JSON parser as
    			// JSONObject.
    			if (rawCellValue instanceof String) {
    				writeNonNullableRecord((String) rawCellValue, out, schemaColumn, underlyingType);
    			} else if (rawCellValue instanceof JSONObject){
    				writeNonNullableRecord((JSONObject) rawCellValue, out, schemaColumn, underlyingType);
    			} else {
    				throw new RuntimeException("Expected String or JSONObject. This is a bug.");
    			}
    			break;
    		}
    		case ARRAY: {
    			if (rawCellValue instanceof String) {
    				writeNonNullableArray((String) rawCellValue, out, schemaColumn, underlyingType);
    			} else if (rawCellValue instanceof JSONArray) {
    				writeNonNullableArray((JSONArray) rawCellValue, out, schemaColumn, underlyingType);
    			} else {
    				throw new RuntimeException("Expected String or JSONArray. This is a bug.");
    			}
    			break;
    		}
    		case MAP: {
    			if (rawCellValue instanceof String) {
    				writeNonNullableMap((String) rawCellValue, out, schemaColumn, underlyingType);
    			} else if (rawCellValue instanceof JSONObject){
    				writeNonNullableMap((JSONObject) rawCellValue, out, schemaColumn, underlyingType);
    			} else {
    				throw new RuntimeException("Expected String or JSONObject. This is a bug.");
    			}
    			break;
    		}
    		case STRING: {
    			// toString lets numbers and booleans nested in JSON be written as text.
    			writeNonNullableString(rawCellValue.toString(), out, schemaColumn, underlyingType);
    			break;
    		}
    		case INT: {
    			if (underlyingType.getLogicalType() != null && SchemaConverter.LOGICAL_DATE.equalsIgnoreCase(underlyingType.getLogicalType().getName())) {
    				// Milliseconds are divided by 86,400,000 to give whole days. For example,
    				// 172,800,000 ms becomes day 2.
    				long daysSinceEpoch = dateOnlyMeaning.msSinceEpoch(rawCellValue.toString()) / (1000 * 3600 * 24);
    				out.writeInt((int) daysSinceEpoch);
        		} else {
        			// Values nested in JSON may already be Number. Text is parsed strictly, so
        			// "3.0" makes parseInt throw, and the inner catch in write wraps that error.
        			if (rawCellValue instanceof Number) {  
            			out.writeInt(((Number) rawCellValue).intValue());
            		} else {
            			out.writeInt(Integer.parseInt(rawCellValue.toString()));
            		}
        		}
    			break;
    		}
    		case LONG: {
    			if (underlyingType.getLogicalType() != null && SchemaConverter.LOGICAL_TIMESTAMP_MILLIS.equalsIgnoreCase(underlyingType.getLogicalType().getName())) {
    				// timestamp-millis is read with the DATE meaning and local-timestamp-millis
    				// with the DATETIMENOTZ meaning. Both are written as milliseconds.
    				out.writeLong(dateMeaning.msSinceEpoch(rawCellValue.toString()));
        		} else if (underlyingType.getLogicalType() != null && SchemaConverter.LOGICAL_LOCAL_TIMESTAMP_MILLIS.equalsIgnoreCase(underlyingType.getLogicalType().getName())) {
        			out.writeLong(datetimeNoTzMeaning.msSinceEpoch(rawCellValue.toString()));
        		} else {
        			if (rawCellValue instanceof Number) {  
        				out.writeLong(((Number) rawCellValue).longValue());
                	} else {
                		out.writeLong(Long.parseLong(rawCellValue.toString()));
                	}
        		}
    			break;
    		}
    		case FLOAT: {
    			if (rawCellValue instanceof Number) {
    				out.writeFloat(((Number) rawCellValue).floatValue());
    			} else {
    				out.writeFloat(Float.parseFloat(rawCellValue.toString()));
    			}
    			break;
    		}
    		case DOUBLE: {
    			if (rawCellValue instanceof Number) {
    				out.writeDouble(((Number) rawCellValue).doubleValue());
    			} else {
    				out.writeDouble(Double.parseDouble(rawCellValue.toString()));
    			}
    			break;
    		}
    		case BOOLEAN: {
    			if (rawCellValue instanceof Boolean) {
    				out.writeBoolean((Boolean) rawCellValue);
    			} else {
    				// Text that is not a Boolean object is read through the shaker Boolean
    				// meaning.
    				out.writeBoolean(booleanMeaning.parse(rawCellValue.toString()));
    			}
    			break;
    		}
    		// Nullable unions have their NULL branch removed at the start of this method, so this
    		// case is reached only for a field whose schema is NULL itself.
    		case NULL:
    			throw new RuntimeException("Should not be NULL here: this is a bug");
    		// These types are read as STRING by SchemaConverter but cannot be written here.
    		case BYTES:
    		case ENUM:
    		case FIXED:
    		default:
    			throw new RuntimeException("Avro writer doesn't support type:" + underlyingType);
    		}
    	}
    }
    
    private void writeNonNullableString(String rawCellValue, Encoder out, SchemaColumn schemaColumn, Schema field) throws IOException {
    	String dssValue = rawCellValue; 
    	if (schemaColumn.getType() == Type.DATE) {
    	}
    	out.writeString(dssValue);
    }
    
    private void writeNonNullableMap(String rawCellValue, Encoder out, SchemaColumn schemaColumn, Schema field) throws JSONException, IOException {
    	JSONObject parsedMap = new JSONObject(rawCellValue);
    	writeNonNullableMap(parsedMap, out, schemaColumn, field);
    }
    
    private void writeNonNullableMap(JSONObject parsedMap, Encoder out, SchemaColumn schemaColumn, Schema field) throws JSONException, IOException {
        // Avro map blocks need their item count before the items, so the whole map is written as
        // one block of len entries.
        int len = parsedMap.length();
        out.writeMapStart();
        out.setItemCount(len);
        for (Iterator<String> it = parsedMap.keys(); it.hasNext(); ) {
            String key = it.next();
            Object val = parsedMap.get(key);
            // JSON null values are turned into Java null so writeNullable writes the null branch.
            if (val != null && val.equals(JSONObject.NULL)) {
            	val = null;
            }
            out.startItem();
            // Map keys are always Avro strings, so they are written with a plain STRING schema and
            // no branch index.
            writeNonNullableString(key, out, schemaColumn.mapKeys, Schema.create(Schema.Type.STRING));
            writeNullable(val, out, schemaColumn.mapValues, field.getValueType());
        }
        out.writeMapEnd();
    }
    
    private void writeNonNullableArray(String rawCellValue, Encoder out, SchemaColumn schemaColumn, Schema field) throws JSONException, IOException {
    	JSONArray parsedMap = new JSONArray(rawCellValue);
    	
    	writeNonNullableArray(parsedMap, out, schemaColumn, field);
    }
    
    /**
     * The element count is declared up front, then each element is written as a nullable union,
     * or as a plain value where the element type is not a union (PIG flavor).
     */
    private void writeNonNullableArray(JSONArray parsedArray, Encoder out, SchemaColumn schemaColumn, Schema field) throws IOException, JSONException {
    	out.writeArrayStart();
        int len = parsedArray.length();
        out.setItemCount(len);
        for (int i = 0; i < len; i++) {
            out.startItem();
            Object val = parsedArray.get(i);
            // The JSON parser gives JSONObject.NULL for null elements; turning it into Java null
            // lets writeNullable encode the null branch.
            if (val != null && val.equals(JSONObject.NULL)) {
            	val = null;
            }
            writeNullable(val, out, schemaColumn.arrayContent, field.getElementType());
        }
        out.writeArrayEnd();
    }
    
    private void writeNonNullableRecord(String rawCellValue, Encoder out, SchemaColumn schemaColumn, Schema field) throws JSONException, IOException {
    	JSONObject parsedObject = new JSONObject(rawCellValue);
    	writeNonNullableRecord(parsedObject, out, schemaColumn, field);
    }
    
    private void writeNonNullableRecord(JSONObject parsedObject, Encoder out, SchemaColumn schemaColumn, Schema field) throws JSONException, IOException {
    	// Fields are written in objectFields order, not JSON key order. For fields a,b and input
    	// {"a":1,"z":2}, this writes a=1 and b=null, and drops z.
    	for (int i = 0; i < schemaColumn.objectFields.size(); ++i) {
    		SchemaColumn dssType = schemaColumn.objectFields.get(i);
    		// Each DSS field needs an Avro record field of the same name.
    		Schema avroType = field.getField(dssType.getName()).schema();
    		Object val = null;
    		if (parsedObject.has(dssType.getName())) {
    			val = parsedObject.get(dssType.getName());
    			if (val != null && val.equals(JSONObject.NULL)) {
    				val = null;
    			}
    		}
    		writeNullable(val, out, dssType, avroType);
    	}
    }
}
