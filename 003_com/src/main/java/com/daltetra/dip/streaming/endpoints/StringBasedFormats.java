/*
 * Converts between text records and rows in two formats. The single-value format maps a whole
 * record to one named column, and the JSON-lines format maps a JSON object's keys to columns. Each
 * side uses a ColumnFactory to turn names into columns, and an empty column list means no
 * filtering. The JSON serializer uses the schema to choose each value's JSON type, and it drops
 * values that cannot be read as that type instead of failing.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.daltetra.dss.shadelib.com.google.gson.JsonArray;
import com.daltetra.dss.shadelib.com.google.gson.JsonElement;
import com.daltetra.dss.shadelib.com.google.gson.JsonObject;
import com.daltetra.dss.shadelib.com.google.gson.JsonPrimitive;
import com.daltetra.dss.shadelib.com.google.gson.JsonSyntaxException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StringBasedFormats {
    public static class SingleValueFormatDeserializer {
        private final ColumnFactory cf;
        private final String columnName;   
        
        public SingleValueFormatDeserializer(ColumnFactory cf, String columnName) {
            this.cf = cf;
            this.columnName = columnName;
        }
        
        /**
         * With a blank column name the record is discarded and the row is left untouched.
         */
        public void deserialize(String record, Row row) {
            if (StringUtils.isNotBlank(columnName)) {
                row.put(cf.column(columnName), record);
            }
        }
    }
    public static class SingleValueFormatSerializer {
        private final ColumnFactory cf;
        private final String columnName;   
        
        public SingleValueFormatSerializer(ColumnFactory cf, String columnName) {
            this.cf = cf;
            this.columnName = columnName;
        }
        
        /**
         * Returns null when no column name is configured.
         */
        public String serialize(Row row) {
            if (StringUtils.isNotBlank(columnName)) {
                return row.get(cf.column(columnName));
            } else {
                return null;
            }
        }
    }
    
    public static class JSONLineFormatDeserializer {
        private final ColumnFactory cf;
        private final Gson gson = new Gson();
        /**
         * An empty set means every key in the record is kept.
         */
        private final Set<String> columns = Sets.newHashSet();
        
        public JSONLineFormatDeserializer(ColumnFactory cf, List<String> columns) {
            this.cf = cf;
            if (columns != null)
                this.columns.addAll(columns);
        }
        
        public void deserialize(String record, Row row) {
            JsonObject jsonObj = gson.fromJson(record, JsonObject.class);
            // Gson yields null for empty input, so such a record leaves the row unchanged.
            if (jsonObj == null || jsonObj.isJsonNull())
                return;
            
            for (Map.Entry<String, JsonElement> e : jsonObj.entrySet()) {
                String column = e.getKey();
                if (!columns.isEmpty() && !columns.contains(column)) {
                	continue;
                }
                
                JsonElement v = e.getValue();
                // JSON nulls leave the column unset rather than storing a value.
                if (v.isJsonNull())
                    continue;
                // Primitives are stored as their text, so true becomes "true" and 12 becomes "12";
                // arrays and objects are stored as compact JSON text.
                if (v instanceof JsonPrimitive) {
                    row.put(cf.column(column), ((JsonPrimitive) v).getAsString());
                } else {
                	row.put(cf.column(column), gson.toJson(v));
                }
            }
        }
    }
    public static class JSONLineFormatSerializer {
        private final ColumnFactory cf;
        private final Gson gson = new Gson();
        private final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
        private final Map<String, SchemaColumn> schemaColumns = Maps.newHashMap();
        private final Set<String> columns = Sets.newHashSet();
        
        /**
         * Schema columns are indexed by name for per-cell type lookup; with a null schema every
         * column is treated as a string.
         */
        public JSONLineFormatSerializer(ColumnFactory cf, Schema schema, List<String> columns) {
            this.cf = cf;
            if (columns != null)
                this.columns.addAll(columns);
            if (schema != null) {
                for (SchemaColumn col : schema.columns) {
                    schemaColumns.put(col.getName(), col);
                }
            }
        }
        
        public String serialize(Row row) {
            JsonObject jsonObj = new JsonObject();
            // Iterates every column the factory knows, so columns absent from the schema are still
            // written, typed as strings.
            for (Column c : cf.columns()) {
            	if (!columns.isEmpty() && !columns.contains(c.getName())) {
                	continue;
                }
            	
                String v = row.get(c);
                // Unset cells produce no key at all, not a JSON null.
                if (v == null)
                    continue;
                SchemaColumn schemaColumn = schemaColumns.get(c.getName());
                if (schemaColumn == null) {
                    schemaColumn = new SchemaColumn(c.getName(), Type.STRING);
                }
                JsonElement serialized = serialize(v, schemaColumn); 
                if (serialized != null)
                    jsonObj.add(c.getName(), serialized);
            }
            return gson.toJson(jsonObj);
        }
        
        /**
         * Maps one cell to a JSON value by schema type, and a null return makes the caller omit
         * the key. For example, with an INT column "42" becomes 42, while "3.7" fails as a long,
         * parses as the double 3.7 and is truncated to 3; "abc" or a blank value is dropped.
         */
        private JsonElement serialize(String value, SchemaColumn schemaColumn) {
            switch (schemaColumn.getType()) {
            case BOOLEAN:
                // Text that the Boolean type cannot read gives null, and the key is dropped.
                Boolean b = booleanMeaning.parseNoFail(value);
                if (b != null)
                    return new JsonPrimitive(b);
                else
                    return null;
            case DOUBLE:
            case FLOAT:
                // For example, "2.5" becomes 2.5 while "n/a" is dropped.
                Double d = Doubles.tryParse(value);
                if (d != null)
                    return new JsonPrimitive(d);
                else
                    return null;
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                Long l = Longs.tryParse(value);
                if (l != null)
                    return new JsonPrimitive(l);
                else if (StringUtils.isNotBlank(value)) {
                    d = Doubles.tryParse(value);
                    if (d != null)
                        return new JsonPrimitive(d.longValue());
                    else
                        return null;
                } else
                    return null;
            // Date-like values pass through as strings without parsing.
            case DATE:
            case DATEONLY:
            case DATETIMENOTZ:
                return new JsonPrimitive(value);
            // Malformed JSON text is dropped rather than failing the whole row.
            case ARRAY:
                try {
                    return gson.fromJson(value, JsonArray.class);
                } catch (JsonSyntaxException e) {
                    return null;
                }
            case MAP:
            case OBJECT:
                try {
                    return gson.fromJson(value, JsonObject.class);
                } catch (JsonSyntaxException e) {
                    return null;
                }
            // Any type not listed above is written as a plain string.
            case STRING:
            default:
                return new JsonPrimitive(value);
            }
        }
    }
}
