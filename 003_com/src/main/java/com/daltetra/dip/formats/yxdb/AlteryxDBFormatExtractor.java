/*
 * Reads Alteryx YXDB files into DSS rows; writing this format is refused. META describes the
 * format, offers three user settings for date and timezone handling, and builds an extractor
 * around the resulting AlteryxDBFormatConfig. detectSchema reads only the file's field list and
 * maps it to a DSS schema through buildSchema and toDSSType. doExtractStream uses the configured
 * schema, or builds one from the file, then pulls records one at a time and has extractRow convert
 * each field by its position. Date and date/time conversion in extractRow follows the same config
 * values that toDSSType uses to pick column types, so the two stay consistent.
 */
package com.daltetra.dip.formats.yxdb;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SchemaValidator;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.ArchiveCapableFormatExtractor;
import com.daltetra.dip.input.formats.FixedSchemaExtractor;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.io.BaseEncoding;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.ralvilix.yxdb.Spatial;
import com.ralvilix.yxdb.YxdbField;
import com.ralvilix.yxdb.YxdbReader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AlteryxDBFormatExtractor extends ArchiveCapableFormatExtractor implements FixedSchemaExtractor {

    /**
     * Descriptor for this format: FIXED_TYPE_AND_SCHEMA means column names and types come from the
     * file itself rather than from sampling values.
     */
    public static final FormatMeta<AlteryxDBFormatExtractor, AlteryxDBFormatConfig> META = new FormatMeta<AlteryxDBFormatExtractor, AlteryxDBFormatConfig>() {
        @Override
        public String getType() {
            return "yxdb";
        }

        @Override
        public String getLabel() {
            return "YXDB";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.FIXED_TYPE_AND_SCHEMA;
        }

        @Override
        public ParamDesc[] getParams() {
            // Labels and tooltips are always translated for English, and the English text passed
            // alongside each key is the fallback.
            String language = "en";
            // Both date settings default to reading values as strings, and the timezone defaults
            // to the empty id, which the label list shows as the local time zone.
            return new ParamDesc[]{
                    ParamDesc.advancedSelect("dateTypeHandling",
                            translate(language, "FORMATS.AlteryxDBFormatConfig.dateTypeHandling", "Read Date fields as"),
                            "", AlteryxDBFormatConfig.DateHandling.class, language)
                            .withDefaultValue(AlteryxDBFormatConfig.DateHandling.READ_AS_STRING)
                            .withTooltip(translate(language, "FORMATS.AlteryxDBFormatConfig.dateTypeHandling.TOOLTIP", "Specify how values of type Date are mapped in DSS.")),
                    ParamDesc.advancedSelect("dateTimeTypeHandling",
                            translate(language, "FORMATS.AlteryxDBFormatConfig.dateTimeTypeHandling", "Read Date/Time fields as"), "", ParamDesc.enumValues(AlteryxDBFormatConfig.DateHandling.class),
                            new String[]{"String", "DSS Datetime with tz"})
                            .withDefaultValue(AlteryxDBFormatConfig.DateHandling.READ_AS_STRING)
                            .withTooltip(translate(language, "FORMATS.AlteryxDBFormatConfig.dateTimeTypeHandling.TOOLTIP", "Specify how values of type DateTime are mapped in DSS.")),
                    ParamDesc.advancedSelect("assumedTz",
                            translate(language, "FORMATS.AlteryxDBFormatConfig.assumedTz", "Assumed time zone"),
                            "", getTimezoneIds(), getTimezoneLabels())
                            .withDefaultValue("")
                            .withTooltip(translate(language, "FORMATS.AlteryxDBFormatConfig.assumedTz.TOOLTIP", "When reading Date or Date/Time fields as DSS datetime with tz, timezone to assign to this timezone-less data.")),
            };
        }

        // Values for the timezone selector: the empty id first, then every Joda timezone id.
        private String[] getTimezoneIds() {
            List<String> result = new ArrayList<>();
            result.add("");
            result.addAll(DateTimeZone.getAvailableIDs());
            return result.toArray(new String[0]);
        }

        // Labels parallel to getTimezoneIds: one extra entry first, then the same Joda id set, so
        // entry i here labels entry i there.
        private String[] getTimezoneLabels() {
            List<String> result = new ArrayList<>();
            result.add("Local time zone");
            result.addAll(DateTimeZone.getAvailableIDs());
            return result.toArray(new String[0]);
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return AlteryxDBFormatConfig.class;
        }

        // The params are cast without a check, so params of any other class fail here with
        // ClassCastException.
        @Override
        public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
            return new AlteryxDBFormatExtractor((AlteryxDBFormatConfig) params);
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
            // Writing YXDB is not supported, so any attempt to build an output formatter throws.
            throw new NotImplementedException("YXDB format can only be read by DSS");
        }
    };

    private final AlteryxDBFormatConfig config;

    public AlteryxDBFormatExtractor(AlteryxDBFormatConfig config) {
        this.config = config;
    }

    /**
     * Only the field list is read, not any records. The reader is closed in finally, and
     * try-with-resources then closes the buffered stream, which also closes the caller's stream.
     */
    @Override
    public Schema detectSchema(InputStream stream) throws Exception {
        try (BufferedInputStream inputStream = new BufferedInputStream(stream)) {
            final YxdbReader reader = new YxdbReader(inputStream);
            try {
                return buildSchema(reader.listFields());
            } finally {
                reader.close();
            }
        }
    }

    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out, ColumnFactory cf, RowFactory rf, ArchiveCapableObserver obs) throws Exception {
        InputStream is = isn.getInputStream();
        logger.info("YXDB starting to process one stream");
        long rowCount = 0;
        try (BufferedInputStream inputStream = new BufferedInputStream(is)) {
            final YxdbReader reader = new YxdbReader(inputStream);
            // With no configured schema, one is built from the file using the current date
            // settings, so its column types match what extractRow will store.
            Schema dssSchema = this.getSchema();
            final List<YxdbField> alteryxDBSchema = reader.listFields();
            if (dssSchema == null) {
                logger.info("No DSS schema has been provided. A new one will be generated from the YXDB file.");
                dssSchema = buildSchema(alteryxDBSchema);
            }
            logger.debug("YXDB file original schema is :\n" + JSON.prettyLog(alteryxDBSchema));
            logger.debug("DSS schema is :\n" + JSON.prettyLog(dssSchema));
            // The schema is validated before any record is read, so an invalid schema fails before
            // a row is emitted.
            new SchemaValidator().validate(dssSchema);
            final List<Column> columns = new ArrayList<>();
            // One Column per schema column, in schema order; extractRow picks from this list by
            // field position, so the schema must list columns in the file's field order and have
            // at least as many columns as the file has fields.
            for (SchemaColumn sc : dssSchema.getColumns()) {
                columns.add(cf.column(sc.getName()));
            }
            try {
                while (reader.next()) {
                    final Row row = extractRow(reader, columns, rf);
                    isn.fillRowContext(row.getRowContext());
                    // Source record numbers are 1-based: the first record gets 1, because rowCount
                    // is incremented only after this.
                    row.getRowContext().sourceRecord = rowCount + 1;
                    out.emitRow(row);
                    // Progress is reported at every 500th row: 500, 1000, 1500 and so on.
                    if (++rowCount % 500 == 0) {
                        obs.onInterval(rowCount);
                    }
                    // When the observer's limit is reached, extraction stops and returns false
                    // without calling onEnd; the finally block still closes the reader.
                    if (!obs.checkLimit(rowCount)) {
                        return false;
                    }
                }
            } finally {
                reader.close();
            }
        }
        // Reached only when every record has been read, so onEnd gets the full row count.
        obs.onEnd(rowCount);
        return true;
    }

    /**
     * Builds one row from the reader's current record, looping over the file's fields and choosing
     * a read method and stored value type from each field's YXDB type.
     */
    private Row extractRow(YxdbReader reader, List<Column> columns, RowFactory rf) {
        final Row row = rf.row();
        final List<YxdbField> yxdbFields = reader.listFields();
        final int columnCount = yxdbFields.size();
        for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
            final YxdbField field = yxdbFields.get(columnIndex);
            final Column column = columns.get(columnIndex);
            switch (field.type()) {
                case STRING:
                    final String string = reader.readString(columnIndex);
                    // A null value leaves the cell unset rather than storing an explicit null;
                    // every branch below does the same.
                    if (string != null) {
                        row.put(column, string);
                    }
                    break;
                case BLOB:
                    final byte[] blob = reader.readBlob(columnIndex);
                    if (blob != null) {
                        String blobAsString;
                        // Blobs holding spatial objects become GeoJSON, any other blob is base64-encoded
                        try {
                            blobAsString = Spatial.ToGeoJson(blob);
                        } catch (RuntimeException e) {
                            // Any RuntimeException from the GeoJSON conversion, not only a format
                            // mismatch, makes the blob fall back to base64.
                            blobAsString = BaseEncoding.base64().encode(blob);
                        }
                        row.put(column, blobAsString);
                    }
                    break;
                case BYTE:
                    final Byte aByte = reader.readByte(columnIndex);
                    if (aByte != null) {
                        // Stored as an int; Java's Byte is signed, so intValue keeps the sign, for
                        // example a byte of -1 becomes the int -1.
                        row.put(column, aByte.intValue());
                    }
                    break;
                case DOUBLE:
                    final Double aDouble = reader.readDouble(columnIndex);
                    if (aDouble != null) {
                        row.put(column, aDouble.doubleValue());
                    }
                    break;
                case LONG:
                    final Long aLong = reader.readLong(columnIndex);
                    if (aLong != null) {
                        row.put(column, aLong.longValue());
                    }
                    break;
                case BOOLEAN:
                    final Boolean aBoolean = reader.readBoolean(columnIndex);
                    if (aBoolean != null) {
                        row.put(column, aBoolean.booleanValue());
                    }
                    break;
                case DATE:
                    // In timestamp mode the date is taken as midnight in the assumed timezone and
                    // stored as an ISO string in UTC; with a zone at UTC+2, midnight becomes 22:00
                    // UTC on the previous day.
                    if (config.dateTypeHandling == AlteryxDBFormatConfig.DateHandling.READ_AS_TIMESTAMP) {
                        final LocalDate date = reader.readDate(columnIndex);
                        if (date != null) {
                            DateTime dt = new DateTime(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), 0, 0, config.getAssumedTimezone());
                            row.put(column, DKUDateUtils.isoFormatUTC(dt.getMillis()));
                        }
                    } else {
                        // In string mode the date field is read through readString and stored as
                        // the text the reader returns.
                        final String stringValue = reader.readString(columnIndex);
                        if (stringValue != null) {
                            row.put(column, stringValue);
                        }
                    }
                    break;
                case DATETIME:
                    if (config.dateTimeTypeHandling == AlteryxDBFormatConfig.DateHandling.READ_AS_TIMESTAMP) {
                        final LocalDateTime dateTime = reader.readDateTime(columnIndex);
                        if (dateTime != null) {
                            // Nanoseconds are cut down to milliseconds by integer division, so
                            // 123,456,789 ns becomes 123 ms and the rest is dropped; the result is
                            // then shifted from the assumed timezone to UTC as for DATE.
                            DateTime dt = new DateTime(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(), dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getNano() / 1000000, config.getAssumedTimezone());
                            row.put(column, DKUDateUtils.isoFormatUTC(dt.getMillis()));
                        }
                    } else {
                        final String stringValue = reader.readString(columnIndex);
                        if (stringValue != null) {
                            row.put(column, stringValue);
                        }
                    }
                    break;
                default:
                    // A type with no case here only logs a warning; its cell stays empty and the
                    // remaining fields of the row are still read.
                    logger.warn("Unhandled YXDB type: " + field.type());
            }
        }
        return row;
    }

    /**
     * Builds one column per file field, in file order. A field with no name or no type throws
     * IllegalArgumentException, which ends schema detection or extraction.
     */
    private Schema buildSchema(List<YxdbField> listFields) {
        final Schema schema = new Schema();
        for (YxdbField field : listFields) {
            final String name = field.name();
            if (name == null) {
                throw new IllegalArgumentException("Invalid/Unhandled YXDB file: missing name for a field.");
            }

            final YxdbField.DataType type = field.type();
            if (type == null) {
                throw new IllegalArgumentException("Invalid/Unhandled YXDB file: missing type for field " + name);
            }

            schema.addColumn(new SchemaColumn(name, toDSSType(type)));
        }

        return schema;
    }

    /**
     * BLOB maps to STRING because extractRow stores blobs as GeoJSON or base64 text. In timestamp
     * mode both DATE and DATETIME map to Type.DATE, because extractRow stores both as UTC ISO
     * strings; in string mode they map to STRING.
     */
    private Type toDSSType(YxdbField.DataType type) {
        Preconditions.checkNotNull(type);
        switch (type) {
            case STRING:
            case BLOB:
                return Type.STRING;
            case BYTE:
                return Type.TINYINT;
            case DOUBLE:
                return Type.DOUBLE;
            case LONG:
                return Type.BIGINT;
            case BOOLEAN:
                return Type.BOOLEAN;
            case DATE:
                // A null dateTypeHandling makes this switch throw NullPointerException, as Java
                // does for a switch on a null enum.
                switch (config.dateTypeHandling) {
                    case READ_AS_TIMESTAMP:
                        return Type.DATE;
                    case READ_AS_STRING:
                        return Type.STRING;
                    default:
                        throw new IllegalArgumentException("Unhandled DateHandling value found in config.dateTypeHandling");
                }
            case DATETIME:
                switch (config.dateTimeTypeHandling) {
                    case READ_AS_TIMESTAMP:
                        return Type.DATE;
                    case READ_AS_STRING:
                        return Type.STRING;
                    default:
                        throw new IllegalArgumentException("Unhandled DateHandling value found in config.dateTimeTypeHandling");
                }
            default:
                throw new IllegalArgumentException("Unhandled YXDB type");
        }
    }


    /**
     * All messages from this format use the "dku.format.yxdb" logger category, so that category
     * controls their level, including the schema dumps logged at debug level.
     */
    private static final Logger logger = Logger.getLogger("dku.format.yxdb");
}
