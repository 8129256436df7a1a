/*
 * Turns one DSS row, held as strings per column, into a Parquet record by driving a
 * ReusableParquetRow through start/end calls for the message, its fields and its nested groups.
 * build walks the schema columns in order and hands each value to writeField, which parses the
 * string according to the column type. Arrays, maps and objects arrive as JSON text and recurse
 * through writeArray, writeMap and writeObject back into writeField for their elements. The field
 * and group names used here ("bag", "array_element", "map", "key", "value") and the field indexes
 * must match the layout ParquetSchemaBuilder declares for the same flavor and lowerCaseIdentifiers
 * setting.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.Days;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.ql.io.parquet.timestamp.NanoTimeUtils;
import org.apache.parquet.io.api.Binary;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParquetRowBuilder {
    /**
     * HIVE and SPARK share the same array layout, and for both an empty JSON map is written as a
     * missing field rather than an empty group.
     */
    private final Set<ParquetFormatConfig.Flavor> hiveLikeFlavors = Sets.newHashSet(ParquetFormatConfig.Flavor.HIVE, ParquetFormatConfig.Flavor.SPARK);

    private static final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
    /**
     * Setting the zone to UTC makes strings without an offset read as UTC; strings with an offset
     * still give the matching absolute instant, so getMillis is the same either way.
     */
    private static final DateTimeFormatter isoParser = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC); // use UTC to parse w/o tz
    /**
     * Holds one Column per schema column in the same order, so index i here and in schemaColumns
     * describes the same field.
     */
    private final ArrayList<Column> columns;
    private final boolean lowerCaseIdentifiers;
    private final ParquetFormatConfig.Flavor flavor;
    private final List<SchemaColumn> schemaColumns;
    
    /**
     * Builds the lookup columns once from the schema; every later call to build relies on this
     * order and count.
     */
    public ParquetRowBuilder(Schema schema, ColumnFactory cf, boolean lowerCaseIdentifiers, ParquetFormatConfig.Flavor flavor){
        cf = Preconditions.checkNotNull(cf);
        this.flavor = Preconditions.checkNotNull(flavor);
        this.schemaColumns = Preconditions.checkNotNull(Preconditions.checkNotNull(schema).getColumns());
        this.lowerCaseIdentifiers = lowerCaseIdentifiers;
        columns = new ArrayList<>();
        for(SchemaColumn sc : schemaColumns){
            columns.add(cf.column(sc.getName()));
        }
    }

    /**
     * Resets rc and writes a full message for one row; a field that is left unwritten is how a
     * null reaches the file.
     */
    public void build(Row row, ReusableParquetRow rc) throws IOException{
        rc.clear();
        rc.startMessage();
        // i is advanced only after writeField succeeds; any failure leaves the loop through the
        // IOException below.
        for(int i = 0; i < columns.size();){
            String val = row.get(columns.get(i));
            String fieldName = columns.get(i).getName();
            if(lowerCaseIdentifiers) fieldName = fieldName.toLowerCase();

            SchemaColumn dssCol = schemaColumns.get(i);
            // Treat the "null" string value as null for non primitive types.
            if(!dssCol.getType().isPrimitive() && StringUtils.equalsIgnoreCase(val, "null")){
                val = null;
            }

            try{
                writeField(rc, fieldName, i, dssCol, val);
                i++;
            } catch (Exception e){
                // The message carries the column name and the raw cell so a bad value in a large
                // file can be found.
                throw new IOException("Failed to write in column "+fieldName+" (content:"+val+"): " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        rc.endMessage();
    }

    /**
     * DATE values are stored as INT96 nanotime, which is what the schema builder declares for
     * DATE; the ISO string becomes epoch millis, then a Timestamp, then the nanotime value written
     * into rc.
     */
    private void writeHiveDate(ReusableParquetRow rc, String data) {
        DateTime parsed = isoParser.parseDateTime(data);
        Timestamp ts = new Timestamp(parsed.getMillis());
        NanoTimeUtils.getNanoTime(ts, false).writeValue(rc);
    }

    private void writeDatetimeNoTz(ReusableParquetRow rc, String data) {
        // Text containing "T" is taken as ISO; anything else goes to the DatetimeNoTz formatter.
        if(data != null && data.contains("T")){
            DateTime parsed = isoParser.parseDateTime(data);
            long ts = parsed.getMillis();
            rc.addLong(ts);
        } else {
            LocalDateTime parsed = DatetimeNoTz.FORMATTER.parseLocalDateTime(data);
            // The wall-clock fields are kept as if they were UTC, so a value of midnight on
            // 1970-01-02 is written as 86400000 whatever the JVM's default zone is.
            long ts = parsed.toDateTime(DateTimeZone.UTC).getMillis(); // interpret the local datetime as UTC
            rc.addLong(ts);
        }
    }

    private void writeDateOnly(ReusableParquetRow rc, String data) {
        LocalDate parsed = DateOnly.FORMATTER.parseLocalDate(data);
        // Stores the day count since 1970-01-01, the layout of the INT32 DATE type; for example
        // 1970-01-11 gives 10 and 1969-12-31 gives -1.
        rc.addInteger(Days.daysBetween(new LocalDate(0L, DateTimeZone.UTC), parsed).getDays());
    }

    /**
     * Writes one value at the given field name and index; for most types a null or blank string
     * writes nothing, which leaves the field null. Number strings go through the standard Java
     * parsers, so text such as "1.5" in an INT column throws NumberFormatException.
     */
    private void writeField(ReusableParquetRow rc, String fieldName, int fieldIdx, SchemaColumn dssCol, String data) throws JSONException {
        switch(dssCol.getType()){
            case TINYINT: case SMALLINT: case INT:
                if(!StringUtils.isBlank(data)){
                    rc.startField(fieldName, fieldIdx);
                    rc.addInteger(Integer.parseInt(data));
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case BIGINT:
                if(!StringUtils.isBlank(data)){
                    rc.startField(fieldName, fieldIdx);
                    rc.addLong(Long.parseLong(data));
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case FLOAT:
                if(!StringUtils.isBlank(data)){
                    rc.startField(fieldName, fieldIdx);
                    rc.addFloat(Float.parseFloat(data));
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case DOUBLE:
                if(!StringUtils.isBlank(data)){
                    rc.startField(fieldName, fieldIdx);
                    rc.addDouble(Double.parseDouble(data));
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case BOOLEAN:
                if(!StringUtils.isBlank(data)){
                    rc.startField(fieldName, fieldIdx);
                    rc.addBoolean(booleanMeaning.parse(data));
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case STRING:
                // STRING is the only type where just null is skipped: an empty string is stored as
                // an empty value and whitespace-only text is stored as it is.
                if(data != null){
                    rc.startField(fieldName, fieldIdx);
                    if(data.isEmpty()){
                        rc.addBinary(Binary.EMPTY);
                    } else {
                        rc.addBinary(Binary.fromByteArray(data.getBytes(StandardCharsets.UTF_8)));
                    }
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case DATE:
                if(!StringUtils.isBlank(data)){
                    rc.startField(fieldName, fieldIdx);
                    writeHiveDate(rc, data);
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case DATETIMENOTZ:
                if(!StringUtils.isBlank(data)){
                    rc.startField(fieldName, fieldIdx);
                    writeDatetimeNoTz(rc, data);
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case DATEONLY:
                if(!StringUtils.isBlank(data)){
                    rc.startField(fieldName, fieldIdx);
                    writeDateOnly(rc, data);
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case ARRAY:
                if (!StringUtils.isBlank(data)) {
                    rc.startField(fieldName, fieldIdx);
                    // The cell must be a JSON array; the JSONException from malformed text is
                    // wrapped with the column name by build.
                    writeArray(rc, dssCol, new JSONArray(data));
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            case MAP:
                // Maps check for blank data themselves because an empty map may also need to be
                // dropped, depending on the flavor.
                writeMapField(rc, fieldName, fieldIdx, dssCol, data);
                break;
            case OBJECT:
                if(!StringUtils.isBlank(data)){
                    rc.startField(fieldName, fieldIdx);
                    writeObject(rc, dssCol, new JSONObject(data));
                    rc.endField(fieldName, fieldIdx);
                }
                break;
            default:
                // Any column type without a case here fails the whole row.
                throw new NotImplementedException(dssCol.getType().getName() + " isn't supported by Parquet output");
        }
    }

    /**
     * An empty object {} is written as an empty map group only for PIG; for HIVE and SPARK it is
     * left out and reads back as null.
     */
    private void writeMapField(ReusableParquetRow rc, String fieldName, int fieldIdx, SchemaColumn dssCol, String data) throws JSONException {
        if(!StringUtils.isBlank(data)){
            JSONObject parsedMap = new JSONObject(data);
            if(parsedMap.keys().hasNext() == true || !hiveLikeFlavors.contains(flavor)){
                rc.startField(fieldName, fieldIdx);
                writeMap(rc, dssCol, parsedMap);
                rc.endField(fieldName, fieldIdx);
            }
        }
    }

    /**
     * Picks the array layout by flavor; it has to match the layout dssArrayToParquet declared for
     * the same flavor.
     */
    private void writeArray(ReusableParquetRow rc, SchemaColumn dssCol, JSONArray data) throws JSONException {
        switch(flavor){
        case SPARK: // array style is the same on HIVE as SPARK
        case HIVE:
            writeHiveArray(rc, dssCol, data);
            break;
        case PIG:
            writePigArray(rc, dssCol, data);
            break;
        default:
            throw new NotImplementedException("Unsupported Parquet flavor "+flavor);
        }
    }

    /**
     * A PIG bag holds only objects, written straight under the repeated "bag" field with no
     * wrapper group per element.
     */
    private void writePigArray(ReusableParquetRow rc, SchemaColumn dssCol, JSONArray data) throws JSONException {
        rc.startGroup();
        boolean fieldStarted = false;
        // The type check runs only inside the loop, so an empty array is accepted whatever its
        // element type is.
        for(int i = 0; i < data.length(); i++){
            if(dssCol.arrayContent.getType() == Type.OBJECT){
                if(!data.isNull(i)){
                    Object so = data.get(i);
                    String objAsString = so == null ? null : so.toString();
                    if(!StringUtils.isBlank(objAsString)){
                        if(!fieldStarted){
                            // "bag" is opened on the first element that is actually written, so an
                            // array of only null or blank elements becomes an empty group with no
                            // "bag" field.
                            rc.startField("bag", 0);
                            fieldStarted = true;
                        }
                        writeObject(rc, dssCol.arrayContent, new JSONObject(objAsString));
                    }
                }
            } else {
                throw new NotImplementedException("Parquet Pig flavor only supports bag of tuples.");
            }
        }
        // Closes "bag" only if it was opened, which keeps start and end calls paired.
        if(fieldStarted) rc.endField("bag", 0);
        rc.endGroup();
    }

    /**
     * Write array in the "hive" style. Compatible with the spark implementation.
     * @throws JSONException
     */
    private void writeHiveArray(ReusableParquetRow rc, SchemaColumn dssCol, JSONArray data) throws JSONException {
        // An empty array gives a group with no "bag" field; otherwise each element gets its own
        // repeated "bag" group holding an optional "array_element".
        rc.startGroup();
        if(data.length() > 0){
            rc.startField("bag", 0);
            for(int i = 0; i < data.length(); i++){
                // The wrapper group is written even for a null element, so [1,null,3] keeps three
                // entries and the middle one reads back as a null element.
                rc.startGroup();
                if(!data.isNull(i)){
                    Object so = data.get(i);
                    String objAsString = so == null ? null : so.toString();
                    if(!StringUtils.isBlank(objAsString)){
                        // The element goes back through writeField as text, so nested arrays and
                        // objects are serialized to JSON and parsed again at the next level.
                        writeField(rc, "array_element", 0, dssCol.arrayContent, objAsString);
                    }
                }
                rc.endGroup();
            }
            rc.endField("bag", 0);
        }
        rc.endGroup();
    }

    /**
     * Walks the schema's object fields in declared order, not the JSON key order; JSON keys that
     * have no schema field are ignored.
     */
    private void writeObject(ReusableParquetRow rc, SchemaColumn dssCol, JSONObject data) throws JSONException {
        rc.startGroup();
        int pos = 0;
        for(SchemaColumn sc : dssCol.objectFields){
            String fieldName = sc.getName();
            if(lowerCaseIdentifiers) fieldName = fieldName.toLowerCase();
            // Lookups use the schema name as it is, so lowercasing changes only the name written
            // to Parquet, not which JSON key is read.
            if(!data.has(sc.getName()) || data.isNull(sc.getName())){
                // Missing or null values are written as null
                writeField(rc, fieldName, pos, sc, null);
            } else {
                Object ov = data.get(sc.getName());
                String content = ov == null ? null : ov.toString();
                writeField(rc, fieldName, pos, sc, content);
            }
            // pos counts every schema field, including ones written as null, so indexes stay
            // aligned with the group declared by dssObjectToParquet.
            pos++;
        }
        rc.endGroup();
    }

    /**
     * Each entry becomes a group with "key" at index 0 and "value" at index 1 inside a single
     * "map" field; an empty object writes just the outer group.
     */
    private void writeMap(ReusableParquetRow rc, SchemaColumn dssCol, JSONObject data) throws JSONException {
        rc.startGroup();
        Iterator<String> it = data.keys();
        if(it.hasNext()){
            rc.startField("map", 0);
            while(it.hasNext()){
                String k = it.next();
                rc.startGroup();
                // JSON keys are always strings, so a key type such as INT is parsed from the key
                // text, for example "5" becomes 5.
                writeField(rc, "key", 0, dssCol.mapKeys, k);
                // A null JSON value leaves "value" unwritten, while the key is still stored.
                if(!data.isNull(k)){
                    Object ov = data.get(k);
                    String v = ov == null ? null : ov.toString(); 
                    writeField(rc, "value", 1, dssCol.mapValues, v);
                } 
                rc.endGroup();
            }
            rc.endField("map", 0);
        }
        rc.endGroup();
    }
}
