/*
 * Decodes Avro binary records into DSS rows: each Avro field is read in writer-schema order,
 * converted to the text form of the matching DSS column, and stored in the row. The caller must
 * call initialize and setSchema before read. The first read builds the field-to-column mapping.
 * Every value goes through readField, which picks a conversion, and readFieldRec, which dispatches
 * on the Avro type. Nested records, arrays and maps recurse and are written as JSON text. A null
 * StringBuilder sink means "decode and discard", so unmatched fields still move the decoder
 * forward. Pooled StringBuilders hold each cell and each nested value that is built on the side.
 */
package com.daltetra.dip.formats.avro;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.formats.JSONUtils;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.Decoder;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Converts Avro values to DSS Row.
 *
 */
public class AvroDSSRowReader implements DatumReader<Row> {
    private static final Logger logger = Logger.getLogger("dku.input.avro");
    /**
     * Supplies the scratch builders used per cell, per stringified sub-structure and per record
     * field when null fields are dropped.
     */
    private final StringBuilderPool stringBuilderPool = new StringBuilderPool();
    /**
     * Placeholder STRING column passed when consuming Avro sub-fields that the DSS object does not
     * declare.
     */
    private final SchemaColumn anonymousStringColumn = new SchemaColumn("anonymous", Type.STRING);
    /**
     * Buffer reused between reads of Avro bytes values.
     */
    ByteBuffer reusableByteBuffer = null;
    BaseEncoding base64encoder = BaseEncoding.base64();
    private RowFactory rowFactory;
    /**
     * Keyed by Avro field name and holds only fields whose name matches a DSS column. It stays
     * null until the first read and is then kept for later reads.
     */
    private Map<String, ColumnInfos> columnMappings;
    private List<SchemaColumn> schemaColumns;
    private Schema writerSchema;
    private ColumnFactory columnFactory;
    /**
     * Only representsNullFields is consulted here, to decide whether null record fields appear as
     * "key":null or are dropped.
     */
    private AvroFormatConfig params;
    private static final DateTimeFormatter dateFormatter = Date.CANONICAL_FORMATTER;
    /**
     * Prints Avro "date" values as ISO calendar dates in UTC, for example day 0 gives
     * "1970-01-01".
     */
    private static final DateTimeFormatter dateOnlyFormatter = ISODateTimeFormat.date().withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter datetimeNoTzFormatter = DatetimeNoTz.CANONICAL_FORMATTER;
    // Appends the escaped key followed by a colon; does nothing if sb is null.
    // Prepend a comma if not at the beginning.
    private static void appendEscapedKeyAcceptsNull(boolean first, StringBuilder sb, String key) {
        // The null check lets record and map code run the same path when they are only skipping a
        // value.
        if (sb != null) {
            if (first) {
                sb.append('"');
            } else {
                sb.append(",\"");
            }
            JSONUtils.escapeJSONString(key, sb);
            sb.append("\":");
        }
    }

    private static void appendAcceptsNull(StringBuilder sb, char v) {
        if (sb != null) {
            sb.append(v);
        }
    }

    /**
     * Must run before the first read, because initMapping relies on the column factory and DSS
     * schema columns stored here. The params value is stored without a null check but is
     * dereferenced when records are read.
     */
    public void initialize(ColumnFactory columnFactory, RowFactory rowFactory, com.daltetra.dip.coremodel.Schema dssSchema, AvroFormatConfig params) {
        this.columnFactory = Preconditions.checkNotNull(columnFactory);
        this.schemaColumns = Preconditions.checkNotNull(dssSchema).getColumns();
        this.rowFactory = Preconditions.checkNotNull(rowFactory);
        this.params = params;
        // Asks the factory for a column handle for every DSS column name up front, before any row
        // is read.
        for (SchemaColumn sc : dssSchema.getColumns()) {
            columnFactory.column(sc.getName());
        }
    }

    private void initMapping() {
        // Built only once. Fields are matched to DSS columns by exact, case-sensitive name, and
        // the first DSS column with that name wins.
        if (columnMappings == null) {
            columnMappings = new HashMap<>();
            for (Schema.Field field : writerSchema.getFields()) {
                SchemaColumn matchingSchemaColumn = null;
                for (SchemaColumn sc : schemaColumns) {
                    if (sc.getName().equals(field.name())) {
                        matchingSchemaColumn = sc;
                        break;
                    }
                }
                if (matchingSchemaColumn != null) {
                    Column columnHandle = columnFactory.column(field.name());
                    ColumnInfos infos = new ColumnInfos(columnHandle, matchingSchemaColumn);

                    // Avro fields with no DSS counterpart get no entry, so readDSSRow later finds
                    // null for them and skips their bytes.
                    columnMappings.put(field.name(), infos);
                }
            }
        }
    }

    @Override
    public void setSchema(Schema schema) {
        SchemaConverter.convertSchema(schema);
        // The writer schema drives decoding order, so it must be set before read is called.
        this.writerSchema = Preconditions.checkNotNull(schema);
    }

    @Override
    public Row read(Row row, Decoder in) throws IOException {
        try {
            // Runs lazily here because the mapping needs the writer schema, which is only known
            // after setSchema.
            initMapping();
            return readDSSRow(in);
        } catch (Exception e) {
            logger.error("Unable to deserialize a row from Avro", e);
            // The original exception is rethrown after logging, so one undecodable row aborts the
            // read.
            throw e;
        }
    }

    private Row readDSSRow(Decoder decoder) throws IOException {
        Row row = rowFactory.row();
        // Avro binary has no field markers, so every writer field must be decoded in order, even
        // those not mapped to a column, or later fields would be read from the wrong offset.
        for (Schema.Field field : writerSchema.getFields()) {
            // A fresh pooled builder per field; the handle is closed when the try block ends,
            // after the cell text has been copied out.
            try (StringBuilderPool.StringBuilderHandle sbh = stringBuilderPool.allocate()) {
                StringBuilder buffer = sbh.get();
                ColumnInfos infos = columnMappings.get(field.name());
                if (infos != null) {
                    readField(buffer, decoder, field.schema(), infos.schemaColumn, 0);
                    String cell = buffer.toString();
                    // The cell is always a String, even for numeric columns. A root-level null
                    // yields the empty string.
                    row.put(infos.dssColumnHandle, cell);
                } else {
                    readField(null, decoder, field.schema(), null, 0);
                }
            }
        }
        return row;
    }

    /**
     * Read the underlying typed value of the given decoder.
     * This function will read the subtree of what is being decoded, convert it and write it to sb.
     * If sb is null, decode but don't write anything.
     * Returns whether the read value was null.
     */
    private boolean readField(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn dssCol, int depth) throws IOException {
        boolean wasNull;
        // A STRING DSS column fed by a non-string Avro value, such as a record, array, int or
        // union, is stringified: the value is rendered into a side buffer, and nested levels are
        // then treated as free-form with no column types.
        if (dssCol != null && dssCol.getType() == Type.STRING && field.getType() != Schema.Type.STRING) {
            String data = null;
            boolean isRoot = depth == 0;
            if (sb != null) {
                try (StringBuilderPool.StringBuilderHandle sbh = stringBuilderPool.allocate()) {
                    StringBuilder outputBuilder = sbh.get();
                    // The inner render starts at depth 0, so the top value is written unquoted.
                    // Nested parts below it still get depth+1 quoting.
                    wasNull = readFieldRec(outputBuilder, decoder, field, null, 0);
                    if (!wasNull) {
                        data = outputBuilder.toString();
                    }
                }
                if (data == null) {
                    // A null at the root leaves the cell empty, while inside a structure it
                    // becomes the JSON literal null.
                    if (!isRoot) {
                        sb.append("null");
                    }
                } else {
                    // Stringify the value of the sub-structure, if present
                    if (isRoot) {
                        // At the root the text is kept as is: Avro int 5 gives cell 5, and a
                        // record gives its JSON text.
                        sb.append(data);
                    } else {
                        // Below the root the rendered text is embedded as a quoted JSON string.
                        // For example, int 5 nested under a STRING field becomes "5" with quotes,
                        // and a sub-record becomes an escaped JSON string.
                        appendAsJSONString(sb, data);
                    }
                }
            } else {
                // Nothing to write: only consume the value
                wasNull = readFieldRec(null, decoder, field, null, depth);
            }
        } else {
            // Returns whether the recorded value was null (used for unions)
            wasNull = readFieldRec(sb, decoder, field, dssCol, depth);
        }
        return wasNull;
    }

    /**
     * Dispatches on the Avro schema type. It returns true only when the value actually decoded was
     * Avro null, directly or through a union branch.
     */
    private boolean readFieldRec(StringBuilder outputBuilder, Decoder decoder, Schema field, SchemaColumn dssCol, int depth) throws IOException {
        boolean wasNull = false;

        switch (field.getType()) {
            case RECORD:
                readRecord(outputBuilder, decoder, field, dssCol, depth);
                break;
            case ENUM:
                readEnum(outputBuilder, decoder, field, dssCol, depth);
                break;
            case ARRAY:
                readArray(outputBuilder, decoder, field, dssCol, depth);
                break;
            case MAP:
                readMap(outputBuilder, decoder, field, dssCol, depth);
                break;
            case UNION:
                // The branch index is read from the data and resolved against this union's own
                // type list, and then that branch is decoded with the same column and depth.
                int resolvedTypeIndex = decoder.readIndex();
                Schema resolvedType = field.getTypes().get(resolvedTypeIndex);
                // The union can be a union of {null, something} but also any other set of types
                wasNull = readFieldRec(outputBuilder, decoder, resolvedType, dssCol, depth);
                break;
            case FIXED:
                readFixed(outputBuilder, decoder, field, dssCol, depth);
                break;
            case STRING:
                readString(outputBuilder, decoder, field, dssCol, depth);
                break;
            case BYTES:
                readBytes(outputBuilder, decoder, field, dssCol, depth);
                break;
            case INT:
                readInt(outputBuilder, decoder, field, dssCol, depth);
                break;
            case LONG:
                readLong(outputBuilder, decoder, field, dssCol, depth);
                break;
            case FLOAT:
                readFloat(outputBuilder, decoder, field, dssCol, depth);
                break;
            case DOUBLE:
                readDouble(outputBuilder, decoder, field, dssCol, depth);
                break;
            case BOOLEAN:
                readBoolean(outputBuilder, decoder, field, dssCol, depth);
                break;
            case NULL:
                readNull(outputBuilder, decoder, field, dssCol, depth);
                wasNull = true;
                break;
            default:
                // Avro types not listed above abort the read.
                throw new RuntimeException("Unsupported Avro type : " + field.getType());
        }
        return wasNull;
    }

    private void readString(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn dssCol, int depth) throws IOException {

        if (sb != null) {
            String str = decoder.readString();
            // At depth 0 the string is the whole cell and is left unquoted; inside arrays, maps or
            // records it must be a JSON string.
            boolean quoteString = depth > 0;
            // Check that the string can be cast to the target type
            if (dssCol != null) {
                switch (dssCol.getType()) {
                    case STRING:
                    case DATE:
                        break;
                    case INT:
                    case BIGINT:
                    case SMALLINT:
                    case TINYINT:
                        try {
                            // Whitespace-only strings in numeric columns become an empty cell
                            // instead of failing to parse.
                            if (StringUtils.isBlank(str)) {
                                str = ""; // Blank values become empty
                            } else {
                                // The parse only validates the text; the original string is what
                                // gets appended. For example, "12" passes while "1.5" or "abc"
                                // throw for integer columns.
                                Long.parseLong(str);
                            }
                        } catch (NumberFormatException e) {
                            throw new RuntimeException(
                                    "Unable to cast Avro string into DSS " + dssCol.getType() + " : " + str);
                        }
                        break;
                    case DOUBLE:
                    case FLOAT:
                        try {
                            if (StringUtils.isBlank(str)) {
                                str = ""; // Blank values become empty
                            } else {
                                Double.parseDouble(str);
                            }
                        } catch (NumberFormatException e) {
                            throw new RuntimeException(
                                    "Unable to cast Avro string into DSS " + dssCol.getType() + " : " + str);
                        }
                        break;
                    default:
                        // Any DSS type other than string, date and the numeric kinds listed above
                        // rejects Avro strings.
                        throw new RuntimeException("Unable to read Avro string as " + dssCol.getType());
                }
            }
            if (quoteString) {
                appendAsJSONString(sb, str);
            } else {
                sb.append(str);
            }
        } else {
            // Skipping still advances the decoder past the length-prefixed string.
            decoder.skipString();
        }
    }

    private void readNull(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn columnInfos, int depth) throws IOException {
        decoder.readNull();
        // At the root nothing is written, so a null top-level value becomes an empty cell.
        if (depth > 0 && sb != null) {
            sb.append("null");
        }
    }

    private void readBoolean(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn columnInfos, int depth) throws IOException {
        boolean v = decoder.readBoolean();
        if (sb != null) {
            // With no target column, which happens inside stringified structures, booleans stay
            // JSON literals.
            if (columnInfos == null) {
                sb.append(v ? "true" : "false");
            } else {
                switch (columnInfos.getType()) {
                    case STRING:
                    case BOOLEAN:
                        sb.append(v ? "true" : "false");
                        break;
                    case INT:
                    case BIGINT:
                    case SMALLINT:
                    case TINYINT:
                        // Integer DSS columns receive booleans as 1 or 0.
                        sb.append(v ? "1" : "0");
                        break;
                    default:
                        throw new RuntimeException(
                                "Unsupported conversion from Avro float to DSS " + columnInfos.getType());
                }
            }
        }
    }

    private void readDouble(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn columnInfos, int depth) throws IOException {
        double v = decoder.readDouble();
        if (sb != null) {
            // Without a column, as inside stringified structures, the value uses Java's default
            // double text.
            if (columnInfos == null) {
                sb.append(v);
            } else {
                switch (columnInfos.getType()) {
                    case STRING:
                    case FLOAT:
                    case DOUBLE:
                        sb.append(v);
                        break;
                    default:
                        throw new RuntimeException(
                                "Unsupported conversion from Avro float to DSS " + columnInfos.getType());
                }
            }
        }
    }

    private void readFloat(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn columnInfos, int depth) throws IOException {
        float v = decoder.readFloat();
        if (sb != null) {
            if (columnInfos == null) {
                sb.append(v);
            } else {
                switch (columnInfos.getType()) {
                    case STRING:
                    case FLOAT:
                    case DOUBLE:
                        sb.append(v);
                        break;
                    case INT:
                    case BIGINT:
                    case SMALLINT:
                    case TINYINT:
                        // The long cast truncates toward zero, so 2.7f becomes 2 and -2.7f becomes
                        // -2.
                        sb.append((long) v);
                        break;
                    default:
                        throw new RuntimeException(
                                "Unsupported conversion from Avro float to DSS " + columnInfos.getType());
                }
            }
        }
    }

    private void readArray(StringBuilder outputBuilder, Decoder in, Schema field, SchemaColumn dssCol, int depth) throws IOException {
        Schema arrayContentType = field.getElementType();
        SchemaColumn valueSchemaColumn;
        // A null column passes a null element column down, so elements are rendered with no type
        // checks.
        if (dssCol == null) {
            valueSchemaColumn = null;
        } else if (dssCol.getType() == Type.ARRAY) {
            valueSchemaColumn = dssCol.arrayContent;
        } else {
            throw new RuntimeException(
                    "Unable to convert Avro array to DSS " + dssCol.getType());
        }
        appendAcceptsNull(outputBuilder, '[');
        boolean notFirst = false;
        // Avro arrays arrive in blocks: readArrayStart and arrayNext each return the next block's
        // item count, and 0 ends the array.
        for (long l = in.readArrayStart(); l != 0; l = in.arrayNext()) {

            for (long i = 0; i < l; i++) {
                // The notFirst flag spans blocks, so blocks of 2 and 1 items give [a,b,c] with
                // exactly two commas.
                if (notFirst) {
                    appendAcceptsNull(outputBuilder, ',');
                } else {
                    notFirst = true;
                }
                readField(outputBuilder, in, arrayContentType, valueSchemaColumn, depth + 1);
            }
        }
        appendAcceptsNull(outputBuilder, ']');
    }

    private void readMap(StringBuilder outputBuilder, Decoder in, Schema field, SchemaColumn dssCol, int depth)
            throws IOException {
        Schema valueType = field.getValueType();
        SchemaColumn valueSchemaColumn;
        if (dssCol == null) {
            valueSchemaColumn = null;
        } else if (dssCol.getType() == Type.OBJECT) {
            valueSchemaColumn = null;
        } else if (dssCol.getType() == Type.MAP) {
            valueSchemaColumn = dssCol.mapValues;

            // JSON object keys are strings, so a MAP column with any other key type is refused.
            if (dssCol.mapKeys.getType() != Type.STRING) {
                throw new RuntimeException("Non-string map keys are not allowed: " + dssCol.mapKeys);
            }
        } else {
            throw new RuntimeException("Conversion between Avro map ->" + dssCol.getType() + " is not allowed");
        }
        appendAcceptsNull(outputBuilder, '{');
        boolean first = true;

        for (long l = in.readMapStart(); l != 0; l = in.mapNext()) {
            for (long i = 0; i < l; i++) {
                // The key must be read even when the entry is discarded, to keep the decoder
                // aligned.
                String key = in.readString();

                if (dssCol != null && dssCol.getType() == Type.OBJECT) {

                    // Only keep the keys declared as fields of the object
                    SchemaColumn currentDssField = null;
                    for (SchemaColumn dssField : dssCol.objectFields) {
                        if (dssField.getName().equals(key)) {
                            currentDssField = dssField;
                            break;
                        }
                    }

                    if (currentDssField == null) {
                        // Undeclared keys are consumed and dropped, so they leave no comma or key
                        // in the output.
                        readField(null, in, valueType, null, depth + 1);
                    } else {
                        appendEscapedKeyAcceptsNull(first, outputBuilder, key);
                        // The first flag is cleared only once a pair is written, so skipped keys
                        // never cause a leading comma.
                        first = false;
                        readField(outputBuilder, in, valueType, currentDssField, depth + 1);
                    }
                } else {
                    appendEscapedKeyAcceptsNull(first, outputBuilder, key);
                    first = false;
                    readField(outputBuilder, in, valueType, valueSchemaColumn, depth + 1);
                }
            }
        }
        appendAcceptsNull(outputBuilder, '}');
    }

    /**
     * Bytes values are written base64-encoded.
     */
    private void readBytes(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn columnInfos, int depth) throws IOException {
        if (sb == null) {
            decoder.skipBytes();
        } else {
            // The buffer returned by readBytes is kept for the next call. It is rewound and copied
            // to an exact-size array, so only the decoded bytes are encoded.
            reusableByteBuffer = decoder.readBytes(reusableByteBuffer);
            reusableByteBuffer.rewind();
            byte[] bytes = new byte[reusableByteBuffer.remaining()];
            reusableByteBuffer.get(bytes);
            if (depth > 0) {
                // Nested values are quoted as JSON strings, while a root-level cell holds the bare
                // base64 text.
                appendAsJSONString(sb, base64encoder.encode(bytes));
            } else {
                sb.append(base64encoder.encode(bytes));
            }
        }
    }

    private void readFixed(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn columnInfos, int depth) throws IOException {
        if (sb == null) {
            // Fixed values have their size in the schema, not in the data, so skipping needs
            // getFixedSize.
            decoder.skipFixed(field.getFixedSize());
        } else {
            byte[] buffer = new byte[field.getFixedSize()];
            decoder.readFixed(buffer);
            if (depth > 0) {
                appendAsJSONString(sb, base64encoder.encode(buffer));
            } else {
                sb.append(base64encoder.encode(buffer));
            }
        }
    }

    private void readLong(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn dssCol, int depth) throws IOException {
        long val = decoder.readLong();
        if (sb != null) {
            // A numeric DSS column takes precedence over logical types, so a timestamp-millis
            // value read into a BIGINT column stays the raw millisecond count.
            if (dssCol != null && dssCol.getType().isNumeric()) {
                sb.append(val);
            } else if (field.getLogicalType() != null
                    && "timestamp-millis".equalsIgnoreCase(field.getLogicalType().getName())) {

                // The epoch-millisecond value goes through the DSS canonical date formatter, and a
                // trailing Z is appended.
                String s = dateFormatter.print(val) + "Z";
                if (depth > 0) {
                    // Insert quotes
                    appendAsJSONString(sb, s);
                } else {
                    sb.append(s);
                }
            } else if (field.getLogicalType() != null
            		&& "local-timestamp-millis".equalsIgnoreCase(field.getLogicalType().getName())) {

            	// Local timestamps use the DSS formatter for datetimes without time zone, and no Z
            	// suffix is added.
            	String s = datetimeNoTzFormatter.print(val);
            	if (depth > 0) {
            		// Insert quotes
            		appendAsJSONString(sb, s);
            	} else {
            		sb.append(s);
            	}            	
            } else {
                sb.append(val);
            }
        }
    }

    private void readInt(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn dssCol, int depth) throws IOException {
        int val = decoder.readInt();
        if (sb != null) {
            // As with longs, numeric columns get the raw day count even when the logical type is
            // date.
            if (dssCol != null && dssCol.getType().isNumeric()) {
                sb.append(val);
            } else if (field.getLogicalType() != null
                    && "date".equalsIgnoreCase(field.getLogicalType().getName())) {
                // An Avro "date" is a number of days since the epoch
                LocalDate date = LocalDate.ofEpochDay(val);
                // Day counts are turned into a UTC midnight DateTime only so the Joda formatter
                // can print them. For example, 19000 days gives "2022-01-08".
                String s = dateOnlyFormatter.print(new DateTime(
                        date.getYear(), date.getMonthValue(), date.getDayOfMonth(),
                        0, 0, 0, DateTimeZone.UTC));

                if (depth > 0) {
                    appendAsJSONString(sb, s);
                } else {
                    sb.append(s);
                }
            } else {
                sb.append(val);
            }
        }
    }

    // Appends s as a quoted and escaped JSON string
    private static void appendAsJSONString(StringBuilder sb, String s) {
        // Escaping is done by JSONUtils.escapeJSONString, and the quotes are added around the
        // escaped text here.
        sb.append('"');
        JSONUtils.escapeJSONString(s, sb);
        sb.append('"');
    }
    
    private void readEnum(StringBuilder sb, Decoder decoder, Schema field, SchemaColumn dssCol, int depth) throws IOException {
        // The encoded value is an index into the schema's symbol list, which is used to recover
        // the symbol name.
        int enumIdx = decoder.readEnum();
        if (sb != null) {
            boolean quote = depth > 0;
            String val = field.getEnumSymbols().get(enumIdx);

            // Check that the enum can be cast to the target type
            if (dssCol != null) {
                // Only STRING DSS columns may receive enum symbols; every other type aborts.
                switch (dssCol.getType()) {
                    case STRING:
                        break;
                    default:
                        throw new RuntimeException("Unable to cast Avro enum to DSS " + dssCol.getType());
                }
            }

            if (quote) {
                appendAsJSONString(sb, val);
            } else {
                sb.append(val);
            }
        }
    }

    private void readRecord(StringBuilder sb, Decoder in, Schema field, SchemaColumn dssCol, int depth) throws IOException {
        // This branch serves both no target column, as when skipping or stringifying, and DSS MAP
        // columns; in both cases all Avro fields become JSON keys.
        if (dssCol == null || dssCol.getType() != Type.OBJECT) {
            // This is a proper Avro record type
            // We read it as a well-formed JSON object
            if (dssCol != null && dssCol.getType() != Type.MAP) {
                throw new RuntimeException("Unable to cast an Avro record to DSS type: " + dssCol.getType());
            }

            boolean first = true;
            SchemaColumn valueSchemaColumn = null;
            // For a MAP target, every record field is checked against the map's single value
            // column.
            if (dssCol != null && dssCol.getType() == Type.MAP) {
                if (dssCol.getType() == Type.MAP) {
                    valueSchemaColumn = dssCol.mapValues;
                }
                if (dssCol.mapKeys.getType() != Type.STRING) {
                    throw new RuntimeException("Map keys must be string in an Avro file, not " + dssCol.mapKeys.getType());
                }
            }
            appendAcceptsNull(sb, '{');

            for (Schema.Field f : field.getFields()) {
                String keyName = f.name();

                // When skipping, every field still has to be decoded. When nulls are represented,
                // fields are written straight through, for example {"a":null,"b":1}.
                if (params.representsNullFields || sb == null) {
                    appendEscapedKeyAcceptsNull(first, sb, keyName);
                    readField(sb, in, f.schema(), valueSchemaColumn, depth + 1);
                    first = false;
                } else {
                    try (StringBuilderPool.StringBuilderHandle sbh = stringBuilderPool.allocate()) {
                        StringBuilder tmpBuffer = sbh.get();
                        // Each value is rendered into a side buffer first, because whether its key
                        // is written depends on whether the value turned out to be null. For
                        // example, a=null, b=1 gives {"b":1}.
                        boolean wasNull = readField(tmpBuffer, in, f.schema(), valueSchemaColumn, depth + 1);
                        if (!wasNull) {
                            appendEscapedKeyAcceptsNull(first, sb, keyName);
                            sb.append(tmpBuffer);
                            first = false;
                        }
                    }
                }
            }
            appendAcceptsNull(sb, '}');
        } else {
            // This is a OBJECT in DSS
            // So it is declared in the dssCol
            // In an Avro file, it is defined as an Avro object but with possibly missing subfields

            boolean first = true;

            appendAcceptsNull(sb, '{');
            for (Schema.Field f : field.getFields()) {
                boolean found = false;

                // The Avro field is matched to the DSS object field by exact name. The matched DSS
                // field then supplies the type check for the value.
                for (SchemaColumn dssField : dssCol.objectFields) {
                    if (!dssField.getName().equals(f.name())) {
                        continue;
                    }
                    found = true;
                    if (params.representsNullFields) {
                        appendEscapedKeyAcceptsNull(first, sb, f.name());
                        readField(sb, in, f.schema(), dssField, depth + 1);
                        first = false;
                    } else {
                        try (StringBuilderPool.StringBuilderHandle sbh = stringBuilderPool.allocate()) {
                            StringBuilder tmpBuffer = sbh.get();
                            boolean wasNull = readField(tmpBuffer, in, f.schema(), dssField, depth + 1);
                            // The value is consumed even when sb is null, so the decoder stays
                            // aligned whether or not anything is written.
                            if (!wasNull && sb != null) {
                                appendEscapedKeyAcceptsNull(first, sb, f.name());
                                sb.append(tmpBuffer);
                                first = false;
                            }
                        }
                    }
                    break;
                }
                if (!found) {
                    // An Avro sub-field not declared in DSSCol: it has to be read but skipped
                    readField(null, in, f.schema(), anonymousStringColumn, depth + 1);
                }
            }
            appendAcceptsNull(sb, '}');
        }
    }

    /**
     * Pairs the DSS column handle used to store a cell with the schema column whose type drives
     * conversion.
     */
    private static class ColumnInfos {
        final Column dssColumnHandle;
        final SchemaColumn schemaColumn;

        private ColumnInfos(Column dssColumnHandle, SchemaColumn schemaColumn) {
            this.dssColumnHandle = dssColumnHandle;
            this.schemaColumn = schemaColumn;
        }
    }
}
