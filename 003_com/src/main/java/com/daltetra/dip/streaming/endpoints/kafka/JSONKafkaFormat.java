/*
 * Reads and writes Kafka message values as JSON text, one object per message, by wrapping the
 * string-based JSON line serializer and deserializer. One shared params object picks which columns
 * are used: a non-empty columnNames list selects those columns, and a null or empty one means
 * every column of the schema. The serializer and deserializer each hold those params and build
 * their JSON line delegate only in init, so init must run before any serialize or deserialize
 * call. Both report Kafka's built-in string serializer classes, since the payload is plain text.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.streaming.endpoints.StringBasedFormats;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class JSONKafkaFormat {
    /**
     * Column selection shared by the serializer and deserializer; the list starts empty, which
     * selects all schema columns.
     */
    public static class JSONKafkaFormatParams {
        public List<String> columnNames = Lists.newArrayList();

        /**
         * Looks up each configured name in the schema, keeps the configured order and silently
         * drops names the schema lacks; for example, names [a, x] against schema columns a, b give
         * just [a]. Either branch returns a new list.
         */
        private List<SchemaColumn> getSchemaColumns(Schema schema) {
            if (columnNames != null && !columnNames.isEmpty()) {
                ArrayList<SchemaColumn> ret = Lists.newArrayList();
                for (String columnName : columnNames) {
                    SchemaColumn sc = schema.getColumn(columnName);
                    if (sc != null) {
                        ret.add(sc);
                    }
                }
                return ret;
            } else {
                return Lists.newArrayList(schema.getColumns());
            }
        }

        /**
         * Unlike getSchemaColumns, this returns the configured names unchanged, including ones
         * absent from the schema, so [a, x] gives [a, x]; only with no names configured is it
         * built from the schema columns.
         */
        private List<String> columnNamesForSchema(Schema schema) {
            if (columnNames != null && !columnNames.isEmpty()) {
                return Lists.newArrayList(columnNames);
            } else {
                List<String> ret = Lists.newArrayList();
                for (SchemaColumn sc : schema.getColumns()) {
                    ret.add(sc.getName());
                }
                return ret;
            }
        }

    }

    public static class JSONKafkaFormatDeserializer implements KafkaFormatDeserializer {
        private final JSONKafkaFormatParams params;
        private StringBasedFormats.JSONLineFormatDeserializer deserializer;

        public JSONKafkaFormatDeserializer(JSONKafkaFormatParams params) {
            this.params = params;
        }

        /**
         * Only cf and the raw columnNames reach the delegate; rf and schema are ignored, and an
         * empty list is passed through as is rather than expanded from the schema.
         */
        public void init(ColumnFactory cf, RowFactory rf, Schema schema) {
            deserializer = new StringBasedFormats.JSONLineFormatDeserializer(cf, params.columnNames);
        }

        public String getKafkaDeserializer() {
            return "org.apache.kafka.common.serialization.StringDeserializer";
        }

        /**
         * The value is cast to String, which matches the string deserializer reported above; any
         * other type throws ClassCastException.
         */
        public void deserialize(Object v, Row row) {
            deserializer.deserialize((String)v, row);
        }

        public List<String> columnNamesForSchema(Schema schema) {
            return params.columnNamesForSchema(schema);
        }

        public List<SchemaColumn> getSchemaColumns(Schema schema) {
            return params.getSchemaColumns(schema);
        }

        /**
         * Always throws, whatever the arguments, so this format cannot supply a schema.
         */
        public Schema fetchSchema(Properties props, String topic, boolean isKey) {
            throw new NotImplementedException("No schema fetching for json");
        }

    }

    public static class JSONKafkaFormatSerializer implements KafkaFormatSerializer {
        private StringBasedFormats.JSONLineFormatSerializer serializer;
        private final JSONKafkaFormatParams params;

        public JSONKafkaFormatSerializer(JSONKafkaFormatParams params) {
            this.params = params;
        }


        /**
         * Unlike the deserializer, this passes the schema along with the raw column names to the
         * delegate.
         */
        public void init(ColumnFactory cf, Schema schema) {
            this.serializer = new StringBasedFormats.JSONLineFormatSerializer(cf, schema, params.columnNames);
        }

        public String getKafkaSerializer() {
            return "org.apache.kafka.common.serialization.StringSerializer";
        }

        /**
         * Returns whatever the JSON line serializer produces; the serializer field stays null
         * until init runs.
         */
        public Object serialize(Row row) {
            return serializer.serialize(row);
        }

        public List<String> columnNamesForSchema(Schema schema) {
            return params.columnNamesForSchema(schema);
        }

        public List<SchemaColumn> getSchemaColumns(Schema schema) {
            return params.getSchemaColumns(schema);
        }

    }

}
