/*
 * Converts Hive rows, read through ObjectInspectors, into Row objects whose cells are all strings.
 * The constructor makes one Column per SchemaColumn in schema order and rejects schemas whose
 * names collide case-insensitively at any nesting level. buildRow pairs each Hive struct field
 * with the schema column at the same index and passes it to buildCell. buildCell writes primitives
 * as plain text and sends lists, maps and structs to the recursive buildJSON family, which takes
 * field names and nested schemas from the SchemaColumn tree rather than from Hive. Reflection
 * state for an optional DateWritableV2 class is resolved lazily and cached in instance fields
 * shared by both primitive writers.
 */
package com.daltetra.dip.input.formats.hive.serde;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.formats.JSONUtils;
import com.daltetra.dip.hive.HiveCodes;
import com.daltetra.dip.hive.HiveSerdeShimsLoader;
import com.daltetra.dip.input.formats.hive.HiveFileFormatConfig;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.io.BaseEncoding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.common.type.HiveBaseChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.HiveBaseCharWritable;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BinaryObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BooleanObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.ByteObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DoubleObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.FloatObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.LongObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.ShortObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.TimestampObjectInspector;

public class DSSRowConverter {
    private static final DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);
    /**
     * Prints the millisecond value of a DateWritable as yyyy-MM-dd in the JVM default time zone,
     * so the printed day depends on that zone.
     */
    private static final DateTimeFormatter dateOnlyFormatter = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.getDefault());

    private final RowFactory rf;
    /**
     * Parallel to schemaColumns: index i of each list describes the same output column.
     */
    private final List<Column> columns;
    private final List<SchemaColumn> schemaColumns;
    private final HiveFileFormatConfig config;

    /**
     * cf is used only here, to create the columns. The name check runs last and throws a
     * RuntimeException for a schema with colliding names.
     */
    public DSSRowConverter(ColumnFactory cf, RowFactory rf, List<SchemaColumn> schemaColumns, HiveFileFormatConfig config) {
        this.columns = new ArrayList<Column>();
        this.schemaColumns = Preconditions.checkNotNull(schemaColumns);
        this.config = Preconditions.checkNotNull(config);
        this.rf = Preconditions.checkNotNull(rf);
        for(SchemaColumn sc : schemaColumns) {
            columns.add(cf.column(sc.getName()));
        }
        checkSchemaCaseInsensitivityCompatibility(schemaColumns);
    }

    // Rejects names that collide once lower-cased
    private static void checkUniqueNamesCaseInsensitively(Iterable<String> names) {
        // Holds the lower-cased form of every name seen so far at this level.
        Set<String> lowerCaseNames = new HashSet<String>();
        for (String caseSensitiveName: names) {
            String lowerCaseName = caseSensitiveName.toLowerCase();
            if(lowerCaseNames.contains(lowerCaseName)) {
                // The message depends only on the later name. For ["a","a"] and ["A","a"] the
                // second name is already lower case, so the plain duplicate message is used. For
                // ["a","A"], "A" differs from "a", so the case-insensitive message is used.
                if (StringUtils.equals(caseSensitiveName, lowerCaseName)) {
                    throw new RuntimeException("Duplicate column/field name in schema: " + caseSensitiveName );
                } else {
                    throw new RuntimeException("Case-insensitively duplicate/field column name in schema: " + caseSensitiveName );
                }
            }
            lowerCaseNames.add(lowerCaseName);
        }
    }

    /**
     * Each nesting level is checked on its own, so a top-level "id" and an "id" inside an OBJECT
     * column are both accepted. Only OBJECT columns are descended into; array contents and map
     * values are not checked.
     */
    private void checkSchemaCaseInsensitivityCompatibility(Iterable<SchemaColumn> cols) {
        // The transform is lazy: getName runs only when checkUniqueNamesCaseInsensitively iterates
        // the names.
        Iterable<String> names = FluentIterable.from(cols).transform(new Function<SchemaColumn, String>() {
            @Override
            public String apply(SchemaColumn schemaColumn) {
                return schemaColumn.getName();
            }
        });

        checkUniqueNamesCaseInsensitively(names);

        for(SchemaColumn sc: cols) {
            if(sc.getType() == Type.OBJECT) {
                checkSchemaCaseInsensitivityCompatibility(sc.objectFields);
            }
        }
    }

    /**
     * Requires the inspector to expose at least as many struct fields as there are schema columns,
     * matched by position; a shorter field list makes structFields.get throw. A null field value
     * adds nothing to the builder, so that cell is stored as the empty string.
     */
    public Row buildRow(Object rowObject, StructObjectInspector rowObjectInspector) {
        Row row = rf.row();
        List<? extends StructField> structFields = rowObjectInspector.getAllStructFieldRefs();
        for(int colIdx = 0; colIdx< columns.size(); colIdx++ ) {
            SchemaColumn sc = schemaColumns.get(colIdx);
            StructField structField = structFields.get(colIdx);
            Column col = columns.get(colIdx);

            ObjectInspector fieldObjectInspector = structField.getFieldObjectInspector();
            Object fieldObject = rowObjectInspector.getStructFieldData(rowObject, structField);

            // Each cell gets its own builder, because the buildCell family only appends.
            StringBuilder sb = new StringBuilder();
            buildCell(sb, fieldObject, fieldObjectInspector, sc);

            row.put(col, sb.toString());
        }
        return row;
    }





    /**
     * Null means not yet resolved. If the class is missing, this converter's own class is stored
     * instead, so the lookup is not retried and the assignability test below matches only
     * instances of this converter.
     */
    private Class<?> dateWritableV2Class = null;
    /**
     * Taken from the class of the first matching value and reused for all later values.
     */
    private Method getOnDateWritableV2 = null;

    /**
     * Writes the value without quotes. o is never null here, because buildCell returns early on
     * null.
     */
    private void buildPrimitiveCell(StringBuilder sb, Object o, PrimitiveObjectInspector oi, SchemaColumn sc) {
        switch (oi.getPrimitiveCategory()) {
            case BOOLEAN:
                sb.append(Boolean.toString(((BooleanObjectInspector) oi).get(o)));
                break;
            case SHORT:
                sb.append(Short.toString(((ShortObjectInspector) oi).get(o)));
                break;
            case INT:
                sb.append(Integer.toString(((IntObjectInspector) oi).get(o)));
                break;
            case LONG:
                sb.append(Long.toString(((LongObjectInspector) oi).get(o)));
                break;
            case FLOAT:
                sb.append(Float.toString(((FloatObjectInspector) oi).get(o)));
                break;
            case DOUBLE:
            // Both categories produce Double.toString output. A HiveDecimal goes through
            // doubleValue, so 1.5 prints as "1.5" and 10000000 prints as "1.0E7".
            case DECIMAL:
                // Decimal values may come as HiveDecimalWritable or HiveDecimal rather than as a double
                if(o instanceof HiveDecimalWritable) {
                    o = ((HiveDecimalWritable)o).getHiveDecimal();
                }
                if (o instanceof HiveDecimal) {
                    sb.append(Double.toString(((HiveDecimal) o).doubleValue()));
                } else {
                    sb.append(Double.toString(((DoubleObjectInspector) oi).get(o)));
                }
                break;
            case STRING:
            case VARCHAR:
            case CHAR:
                // CHAR and VARCHAR writables are unwrapped to a String first, so they reach the
                // String branch below.
                if(o instanceof HiveBaseCharWritable) {
                    o = ((HiveBaseCharWritable) o).getTextValue().toString();
                }
                // Resolved at most once per instance. The first string-category value triggers the
                // lookup.
                if (dateWritableV2Class == null) {
                    try {
                        dateWritableV2Class = Class.forName("org.apache.hadoop.hive.serde2.io.DateWritableV2");;
                    } catch (ClassNotFoundException e) {
                        dateWritableV2Class= getClass();
                    }
                }

                // o is non-null, so getClass is safe. This matches only when DateWritableV2 was
                // found on the classpath.
                if (dateWritableV2Class.isAssignableFrom(o.getClass())) {
                    try {
                        if (getOnDateWritableV2  == null) {
                            getOnDateWritableV2 = o.getClass().getMethod("get");
                        }
                        // Appends the toString of whatever get returns. Any reflection failure is
                        // rethrown as a coded error.
                        Object dt = getOnDateWritableV2.invoke(o);
                        sb.append(dt.toString());
                        // Leaves the switch so the DateWritable and string branches below are
                        // skipped.
                        break;
                    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                            | InvocationTargetException e) {
                        throw new CodedRuntimeException(HiveCodes.ERR_HIVE_SERDE_CLASS_NOT_AVAILABLE, "Unexpected structure of the DateWritableV2 class", e);
                    }
                }

                // Dates arriving under a string category are formatted with dateOnlyFormatter. The
                // DateWritableV2 branch above uses toString instead.
                if (o instanceof DateWritable) {
                    Date d = ((DateWritable) o).get();
                    sb.append(dateOnlyFormatter.print(d.getTime()));
                } else if (o instanceof HiveBaseChar) {
                    sb.append(((HiveBaseChar) o).getValue());
                } else if (o instanceof String) {
                    sb.append((String) o);
                } else {
                    // Fallback for any other representation: the string inspector supplies the
                    // Java String.
                    sb.append(((StringObjectInspector) oi).getPrimitiveJavaObject(o));
                }
                break;
            case TIMESTAMP:
                // Timestamp text comes entirely from the shim loaded by HiveSerdeShimsLoader.
                sb.append(HiveSerdeShimsLoader.get().readTimestamp((TimestampObjectInspector) oi, o));
                break;
            case BINARY:
                BinaryObjectInspector boi = (BinaryObjectInspector) oi;
                byte[] bytes = boi.getPrimitiveJavaObject(o);
                // Standard padded base64. For example, bytes {1,2,3} become "AQID".
                sb.append(BaseEncoding.base64().encode(bytes));
                break;
            case BYTE:
                ByteObjectInspector byoi = (ByteObjectInspector) oi;
                // byte is appended through append(int), so it prints as a signed decimal; 0xFF
                // prints as "-1".
                sb.append(byoi.get(o));
                break;
            // Appends nothing, leaving an empty cell.
            case VOID:
                //NULL
                break;
            default:
                throw new RuntimeException("Type " + oi.getPrimitiveCategory() + " is not supported");
        }
    }

    /**
     * Same conversions as buildPrimitiveCell, but in JSON form. Booleans and numbers stay bare,
     * while strings, dates, timestamps, base64 binary and bytes are wrapped in double quotes. For
     * example, byte 5 becomes "5" including the quotes.
     */
    private void buildPrimitiveJSON(StringBuilder sb, Object o, PrimitiveObjectInspector oi, SchemaColumn sc) {
        switch (oi.getPrimitiveCategory()) {
            case BOOLEAN:
                sb.append(Boolean.toString(((BooleanObjectInspector) oi).get(o)));
                break;
            case SHORT:
                sb.append(Short.toString(((ShortObjectInspector) oi).get(o)));
                break;
            case INT:
                sb.append(Integer.toString(((IntObjectInspector) oi).get(o)));
                break;
            case LONG:
                sb.append(Long.toString(((LongObjectInspector) oi).get(o)));
                break;
            case FLOAT:
                sb.append(Float.toString(((FloatObjectInspector) oi).get(o)));
                break;
            case DOUBLE:
            case DECIMAL:
                // Decimal values may come as HiveDecimalWritable or HiveDecimal rather than as a double
                if(o instanceof HiveDecimalWritable) {
                    o = ((HiveDecimalWritable)o).getHiveDecimal();
                }
                if (o instanceof HiveDecimal) {
                    sb.append(Double.toString(((HiveDecimal) o).doubleValue()));
                } else {
                    sb.append(Double.toString(((DoubleObjectInspector) oi).get(o)));
                }
                break;
            case STRING:
            case VARCHAR:
            case CHAR:
                if(o instanceof HiveBaseCharWritable) {
                    o = ((HiveBaseCharWritable) o).getTextValue().toString();
                }
                // Every branch below assigns value, so it is always set before it is escaped and
                // quoted.
                String value;
                if (dateWritableV2Class == null) {
                    try {
                        dateWritableV2Class = Class.forName("org.apache.hadoop.hive.serde2.io.DateWritableV2");;
                    } catch (ClassNotFoundException e) {
                        dateWritableV2Class= getClass();
                    }
                }
                // Unlike buildPrimitiveCell, this uses an else-if chain, so no early break is
                // needed.
                if (dateWritableV2Class.isAssignableFrom(o.getClass())) {
                    try {
                        if (getOnDateWritableV2  == null) {
                            getOnDateWritableV2 = o.getClass().getMethod("get");
                        }
                        Object dt = getOnDateWritableV2.invoke(o);
                        value = dt.toString();
                    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                            | InvocationTargetException e) {
                        throw new CodedRuntimeException(HiveCodes.ERR_HIVE_SERDE_CLASS_NOT_AVAILABLE, "Unexpected structure of the DateWritableV2 class", e);
                    }
                } else if (o instanceof DateWritable) {
                    Date d = ((DateWritable) o).get();
                    value = dateOnlyFormatter.print(d.getTime());
                } else if (o instanceof HiveBaseChar) {
                    value = ((HiveBaseChar) o).getValue();
                } else if (o instanceof String) {
                    value = (String) o;
                } else {
                    value = ((StringObjectInspector) oi).getPrimitiveJavaObject(o);
                }
                sb.append('"');
                // Escaping keeps quotes and control characters in the text from breaking the
                // surrounding JSON.
                sb.append(JSONUtils.escapeJSONString(value));
                sb.append('"');
                break;
            case TIMESTAMP:
                // Timestamp text is quoted but not escaped.
                sb.append('"');
                sb.append((HiveSerdeShimsLoader.get().readTimestamp((TimestampObjectInspector) oi, o)));
                sb.append('"');
                break;
            case BINARY:
                BinaryObjectInspector boi = (BinaryObjectInspector) oi;
                byte[] bytes = boi.getPrimitiveJavaObject(o);
                sb.append('"');
                sb.append(BaseEncoding.base64().encode(bytes));
                sb.append('"');
                break;
            case BYTE:
                ByteObjectInspector byoi = (ByteObjectInspector) oi;
                sb.append('"');
                sb.append(byoi.get(o));
                sb.append('"');
                break;
            case VOID:
                //NULL
                break;
            default:
                throw new RuntimeException("Type " + oi.getPrimitiveCategory() + " is not supported");
        }
    }


    /**
     * A null value returns before any category handling, which gives an empty cell. Complex values
     * become JSON text; union and unknown categories throw.
     */
    private void buildCell(StringBuilder sb, Object o, ObjectInspector oi, SchemaColumn sc) {
        ObjectInspector.Category category = oi.getCategory();

        if(o == null) {
            return;
        }
        switch (category) {
            case PRIMITIVE:
                buildPrimitiveCell(sb, o, (PrimitiveObjectInspector)oi, sc);
                break;
            case LIST:
            case STRUCT:
            case MAP:
                // The top level passes "" as the null text, but o is already known to be non-null
                // here. Nested nulls get "null" from the struct, array and map writers.
                buildJSON(sb, o, oi, sc, "");
                break;
            case UNION:
                throw new RuntimeException("Union types are not supported");
            default:
                throw new RuntimeException("Type category " + category + " is not supported");
        }
    }

    /**
     * nullStr is what a missing value becomes. Inside containers it is the JSON literal null, so
     * [1,null] keeps its element position.
     */
    private void buildJSON(StringBuilder sb, Object o, ObjectInspector oi, SchemaColumn sc, String nullStr) {
        ObjectInspector.Category category = oi.getCategory();
        if(o == null) {
            sb.append(nullStr);
            return;
        }
        switch (category) {
            case PRIMITIVE:
                buildPrimitiveJSON(sb, o, (PrimitiveObjectInspector)oi, sc);
                break;
            case LIST:
                buildJSONArray(sb, o, (ListObjectInspector)oi, sc, nullStr);
                break;
            case MAP:
                buildJSONMap(sb, o, (MapObjectInspector)oi, sc, nullStr);
                break;
            case STRUCT:
                buildJSONStruct(sb, o, (StructObjectInspector)oi, sc, nullStr);
                break;
            case UNION:
                throw new RuntimeException("Union types are not supported");
            default:
                throw new RuntimeException("Type category " + category + " is unknown");
        }
    }

    /**
     * Field names come from sc.objectFields by index, not from the Hive field refs, so the two
     * lists must line up.
     */
    private void buildJSONStruct(StringBuilder sb, Object o, StructObjectInspector soi, SchemaColumn sc, String nullStr) {
        List<? extends StructField> structFields = soi.getAllStructFieldRefs();
        List<Object> fieldsData = soi.getStructFieldsDataAsList(o);

        // A struct whose field list is null is written as nullStr instead of an object.
        if (fieldsData == null) {
            sb.append(nullStr);
            return;
        }

        sb.append("{");
        // A flag is needed rather than i > 0 because skipped null fields would otherwise leave a
        // leading comma.
        boolean notFirst =false;

        for(int i=0; i<structFields.size(); i++) {
            Object fieldData = fieldsData.get(i);
            // Null fields are left out unless the config asks for them. With a=1 and b=null this
            // gives {"a":1} by default, or {"a":1,"b":null} when getRepresentsNullFields is true.
            if (config.getRepresentsNullFields() || fieldData != null) {
                if (notFirst) {
                    sb.append(',');
                }
                sb.append('"');
                // Names are escaped with Hive's SerDeUtils, not JSONUtils.
                sb.append(SerDeUtils.escapeString(sc.objectFields.get(i).getName()));
                sb.append("\":");
                // Recurses with the nested schema column, so a struct inside a struct resolves its
                // own field names.
                buildJSON(sb, fieldData, structFields.get(i).getFieldObjectInspector(), sc.objectFields.get(i), "null");
                notFirst = true;
            }
        }

        sb.append('}');
    }

    /**
     * Every element shares one inspector and the schema's arrayContent column.
     */
    private void buildJSONArray(StringBuilder sb, Object o, ListObjectInspector loi, SchemaColumn sc, String nullStr) {
        ObjectInspector listElementObjectInspector = loi.getListElementObjectInspector();
        List<?> olist = loi.getList(o);

        if (olist == null) {
            sb.append(nullStr);
            return;
        }

        // Elements keep their order and nulls stay in place. For example, a list 1, null, 3
        // becomes [1,null,3].
        sb.append('[');
        for (int i = 0; i < olist.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // A null element is written as null, because nullStr is "null" here.
            buildJSON(sb, olist.get(i), listElementObjectInspector, sc.arrayContent, "null");
        }
        sb.append("]");
    }

    /**
     * Only maps with STRING keys are accepted, since a JSON object key must be text. Any other key
     * category or primitive type throws before any output is written.
     */
    private void buildJSONMap(StringBuilder sb, Object o, MapObjectInspector moi, SchemaColumn sc, String nullStr) {
        ObjectInspector mapKeyObjectInspector = moi.getMapKeyObjectInspector();
        if (mapKeyObjectInspector.getCategory() != ObjectInspector.Category.PRIMITIVE) {
            throw new RuntimeException("Key must be primitive: " + mapKeyObjectInspector.getCategory());
        }
        PrimitiveObjectInspector primitiveMapKeyObjectInspector = (PrimitiveObjectInspector) mapKeyObjectInspector;
        if (primitiveMapKeyObjectInspector.getPrimitiveCategory() != PrimitiveObjectInspector.PrimitiveCategory.STRING) {
            throw new RuntimeException("For now, non-string map keys are not supported"+ primitiveMapKeyObjectInspector.getPrimitiveCategory());
        }
        StringObjectInspector stringMapKeyObjectInspector = (StringObjectInspector) primitiveMapKeyObjectInspector;

        ObjectInspector mapValueObjectInspector = moi.getMapValueObjectInspector();

        // getMap runs only after the key checks, so an unsupported key type fails even for an
        // empty map.
        Map<?,?> omap = moi.getMap(o);

        if (omap == null) {
            sb.append(nullStr);
            return;
        }

        sb.append('{');
        boolean first = true;
        // Entries are written in the iteration order of the map returned by the inspector. For
        // example, one entry "k" mapped to 2 becomes {"k":2}.
        for (Object entry: omap.entrySet()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            if (e.getKey() == null) {
                throw new RuntimeException("NULL map keys are not allowed");
            } else {
                // Keys go through buildJSON with the string inspector, so they come out quoted and
                // escaped like string values.
                buildJSON(sb, e.getKey(), stringMapKeyObjectInspector, sc.mapKeys, "null");
            }
            sb.append(':');
            // Map values use the schema's mapValues column, and a null value is written as null.
            buildJSON(sb, e.getValue(), mapValueObjectInspector, sc.mapValues, "null");
        }
        sb.append('}');
    }
}
