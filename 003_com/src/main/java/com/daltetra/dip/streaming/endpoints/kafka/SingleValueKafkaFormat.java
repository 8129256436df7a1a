/*
 * Maps exactly one row column to one typed Kafka key or value. KeyType pairs each supported kind
 * with a dss column type and a ksql field type. BYTEARRAY is carried in the row as Base64 text in
 * a STRING column and has no ksql type. The deserializer chooses the Kafka deserializer class from
 * columnType, turns each typed value into a string and hands it to a StringBasedFormats
 * single-value deserializer that writes the row. The serializer reads the column string back
 * through its StringBasedFormats counterpart and parses it to the typed value. A blank columnName
 * means no column is carried, so reads skip and writes produce null. init has to run before any
 * deserialize or serialize call, because init creates the string-based helper.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient;
import com.daltetra.dip.streaming.endpoints.StringBasedFormats;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.DoubleDeserializer;
import org.apache.kafka.common.serialization.DoubleSerializer;
import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class SingleValueKafkaFormat {

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.kafka");

    public enum KeyType {
        STRING(Type.STRING, KsqlRESTClient.KsqlFieldType.STRING),
        LONG(Type.BIGINT, KsqlRESTClient.KsqlFieldType.BIGINT),
        DOUBLE(Type.DOUBLE, KsqlRESTClient.KsqlFieldType.DOUBLE),
        INTEGER(Type.INT, KsqlRESTClient.KsqlFieldType.INTEGER),
        /**
         * BYTEARRAY shares Type.STRING with STRING, and it is the only constant with a null ksql
         * type.
         */
        BYTEARRAY(Type.STRING, null);

        private final Type dssType;
        private final KsqlRESTClient.KsqlFieldType ksqlType;

        KeyType(Type dssType, KsqlRESTClient.KsqlFieldType ksqlType) {
            this.dssType = dssType;
            this.ksqlType = ksqlType;
        }

        public Type dssType() {
            return dssType;
        }

        public KsqlRESTClient.KsqlFieldType ksqlType() {
            return ksqlType;
        }

        /**
         * Scans in declaration order and returns the first match, so fromDssType(Type.STRING)
         * gives STRING and never BYTEARRAY. Returns null for any dss type not listed.
         */
        public static KeyType fromDssType(Type dssType) {
            for (KeyType e : KeyType.values()) {
                if (e.dssType == dssType) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Because only BYTEARRAY has a null ksql type, fromKsqlType(null) returns BYTEARRAY. A
         * ksql type that is not listed returns null.
         */
        public static KeyType fromKsqlType(KsqlRESTClient.KsqlFieldType ksqlType) {
            for (KeyType e : KeyType.values()) {
                if (e.ksqlType == ksqlType) {
                    return e;
                }
            }
            return null;
        }
    }

    public static class SingleValueKafkaFormatParams {
        public String columnName;
        public KeyType columnType = KeyType.BYTEARRAY;

        /**
         * A blank name gives no columns. A column already in the schema is reused with its own
         * type. Otherwise a new column is typed from columnType; for example, LONG creates a
         * BIGINT column and BYTEARRAY a STRING column.
         */
        private List<SchemaColumn> getSchemaColumns(Schema schema) {
            if (StringUtils.isBlank(columnName)) {
                return Lists.newArrayList();
            } else {
                SchemaColumn sc = schema.getColumn(columnName);
                if(sc != null) {
                    return Lists.newArrayList(sc);
                }
                return Lists.newArrayList(new SchemaColumn(columnName, columnType.dssType()));
            }
        }

        /**
         * The result depends only on columnName: a list holding that one name, or an empty list
         * when it is blank.
         */
        private List<String> columnNamesForSchema(Schema schema) {
            List<String> ret = Lists.newArrayList();
            if (StringUtils.isNotBlank(columnName)) {
                ret.add(columnName);
            }
            return ret;
        }
    }

    public static class SingleValueKafkaFormatDeserializer implements KafkaFormatDeserializer {

        private final SingleValueKafkaFormatParams params;
        /**
         * Created in init and null until then.
         */
        private StringBasedFormats.SingleValueFormatDeserializer deserializer;

        public SingleValueKafkaFormatDeserializer(SingleValueKafkaFormatParams params) {
            this.params = params;
        }

        @Override
        public void init(ColumnFactory cf, RowFactory rf, Schema schema) {
            deserializer = new StringBasedFormats.SingleValueFormatDeserializer(cf, params.columnName);
        }

        /**
         * The class name returned here decides the Java type that deserialize later receives:
         * Double, Long, Integer, byte[] or String.
         */
        @Override
        public String getKafkaDeserializer() {
            switch (params.columnType) {
                case DOUBLE:
                    return DoubleDeserializer.class.getCanonicalName();
                case LONG:
                    return LongDeserializer.class.getCanonicalName();
                case INTEGER:
                    return IntegerDeserializer.class.getCanonicalName();
                case BYTEARRAY:
                    return ByteArrayDeserializer.class.getCanonicalName();
                case STRING:
                    return StringDeserializer.class.getCanonicalName();
                default:
                    throw new Error("unreachable");
            }
        }

        @Override
        public void deserialize(Object v, Row row) {
            if (StringUtils.isBlank(params.columnName)) {
                return;
            }
            String s;
            switch (params.columnType) {
                case DOUBLE: {
                    Double typed = (Double) v;
                    s = (typed == null)? ""  : Double.toString(typed);
                    break;
                }
                case LONG: {
                    Long typed = (Long) v;
                    s = (typed == null)? "" : Long.toString(typed);
                    break;
                }
                case INTEGER: {
                    Integer typed = (Integer) v;
                    s = (typed == null)? "" : Integer.toString(typed);
                    break;
                }
                case BYTEARRAY: {
                    byte[] typed = (byte[]) v;
                    s = (typed == null)? "" : Base64.encodeBase64String(typed);
                    break;
                }
                case STRING: {
                    String typed = (String) v;
                    s = typed;
                    break;
                }
                default:
                    throw new Error("unreachable");
            }
            deserializer.deserialize(s, row);
        }

        @Override
        public List<String> columnNamesForSchema(Schema schema) {
            return params.columnNamesForSchema(schema);
        }

        @Override
        public List<SchemaColumn> getSchemaColumns(Schema schema) {
            return params.getSchemaColumns(schema);
        }

        @Override
        public Schema fetchSchema(Properties props, String topic, boolean isKey) {
            Schema schema = new Schema();
            if (StringUtils.isBlank(params.columnName)) {
            } else {
                switch (params.columnType) {
                    case DOUBLE:
                        schema.addColumn(StringUtils.defaultIfBlank(params.columnName, "ROWKEY"), Type.DOUBLE);
                        break;
                    case LONG:
                        schema.addColumn(StringUtils.defaultIfBlank(params.columnName, "ROWKEY"), Type.BIGINT);
                        break;
                    case INTEGER:
                        schema.addColumn(StringUtils.defaultIfBlank(params.columnName, "ROWKEY"), Type.INT);
                        break;
                    case STRING:
                    case BYTEARRAY:
                        schema.addColumn(StringUtils.defaultIfBlank(params.columnName, "ROWKEY"), Type.STRING);
                        break;
                }
            }
            return schema;
        }
    }

    public static class SingleValueKafkaFormatSerializer implements KafkaFormatSerializer {

        private final SingleValueKafkaFormatParams params;
        private StringBasedFormats.SingleValueFormatSerializer serializer;
        /**
         * Counts conversion failures over the life of this serializer instance. Only the first
         * nine failures are logged.
         */
        private int errorCount = 0;

        public SingleValueKafkaFormatSerializer(SingleValueKafkaFormatParams params) {
            this.params = params;
        }

        @Override
        public void init(ColumnFactory cf, Schema schema) {
            serializer = new StringBasedFormats.SingleValueFormatSerializer(cf, params.columnName);
        }

        @Override
        public String getKafkaSerializer() {
            switch (params.columnType) {
                case DOUBLE:
                    return DoubleSerializer.class.getCanonicalName();
                case LONG:
                    return LongSerializer.class.getCanonicalName();
                case INTEGER:
                    return IntegerSerializer.class.getCanonicalName();
                case BYTEARRAY:
                    return ByteArraySerializer.class.getCanonicalName();
                case STRING:
                    return StringSerializer.class.getCanonicalName();
                default:
                    throw new Error("unreachable");
            }
        }

        @Override
        public Object serialize(Row row) {
            Object typed;
            if (StringUtils.isBlank(params.columnName)) {
                typed = null;
            } else {
                String v = serializer.serialize(row);
                try {
                    switch (params.columnType) {
                        case DOUBLE:
                            typed = StringUtils.isBlank(v) ? null : Double.parseDouble(v);
                            break;
                        case LONG:
                            typed = StringUtils.isBlank(v) ? null : Long.parseLong(v);
                            break;
                        case INTEGER:
                            typed = StringUtils.isBlank(v) ? null : Integer.parseInt(v);
                            break;
                        case BYTEARRAY:
                            typed = StringUtils.isBlank(v) ? null : Base64.decodeBase64(v);
                            break;
                        case STRING:
                            typed = v;
                            break;
                        default:
                            throw new Error("unreachable");
                    }
                } catch (Exception e) {
                    ++errorCount;
                    // Because of the pre-increment, failures 1 to 9 are logged and every later
                    // failure is silent.
                    if (errorCount < 10) {
                        logger.error("Failed to serialize " + v, e);
                    }
                    typed = null;
                }
            }
            return typed;
        }

        @Override
        public List<String> columnNamesForSchema(Schema schema) {
            return params.columnNamesForSchema(schema);
        }

        @Override
        public List<SchemaColumn> getSchemaColumns(Schema schema) {
            return params.getSchemaColumns(schema);
        }
    }

}
