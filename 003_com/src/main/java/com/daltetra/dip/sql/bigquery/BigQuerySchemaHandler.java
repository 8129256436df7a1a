/*
 * Converts column schemas in both directions between BigQuery and the application's coremodel
 * Schema. Reading uses two parallel createColumnFromBigQueryField overloads, one for this
 * package's Field and one for the client library Field. Both map type names through TYPES_MAP,
 * turn REPEATED into ARRAY and RECORD into OBJECT recursively, and let SchemaOptions decide how
 * DATE and DATETIME are read. Writing uses createBigQueryField, which recurses into arrays and
 * objects and picks each leaf type through getFieldType. The BigQuery name stored in
 * originalSQLType on read lets nested fields get their exact type back on write.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.sql.SchemaOptions;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableSet;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.LegacySQLTypeName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Schema handling tools
 */
public class BigQuerySchemaHandler {

    /**
     * Read once when the class loads. When false, ARRAY and OBJECT columns are not expanded on
     * write and originalSQLType is ignored, so those columns reach getBigQueryType, which rejects
     * them unless they were already turned into STRING.
     */
    public final static boolean HIERARCHICAL_ENABLED = DKUApp.getParams().getBoolParam("dku.sql.bigquery.hierarchical.enabled", true);
    public final static boolean HIERARCHICAL_ESCAPE_QUOTE = DKUApp.getParams().getBoolParam("dku.sql.bigquery.hierarchical.escapeQuote", true);
    /**
     * Keys are BigQuery type names in both standard and legacy spellings. A name not listed here
     * gives a null Type from get.
     */
    private final static Map<String, Type> TYPES_MAP = new HashMap<>();
    public static final Set<String> LOSSY_TYPES;

    static {
        TYPES_MAP.put("STRING", Type.STRING);
        TYPES_MAP.put("BOOL", Type.BOOLEAN);
        TYPES_MAP.put("INT64", Type.BIGINT);
        TYPES_MAP.put("FLOAT64", Type.DOUBLE);
        TYPES_MAP.put("TIMESTAMP", Type.DATE);
        TYPES_MAP.put("DATE", Type.DATEONLY);
        TYPES_MAP.put("DATETIME", Type.DATETIMENOTZ);
        TYPES_MAP.put("NUMERIC", Type.DOUBLE);
        TYPES_MAP.put("BIGNUMERIC", Type.DOUBLE);
        TYPES_MAP.put("TIME", Type.STRING);
        TYPES_MAP.put("BYTES", Type.STRING);
        TYPES_MAP.put("GEOGRAPHY", Type.STRING);
        TYPES_MAP.put("JSON", Type.STRING);
        TYPES_MAP.put("INTERVAL", Type.STRING);

        // legacy SQL type names, as found in table metadata
        TYPES_MAP.put("BOOLEAN", Type.BOOLEAN);
        TYPES_MAP.put("INTEGER", Type.BIGINT);
        TYPES_MAP.put("FLOAT", Type.DOUBLE);

        // These types have no exact counterpart on this side, so on read their BigQuery name is
        // kept in originalSQLType. For example, NUMERIC is read as DOUBLE. Written back as an
        // array element or record child it becomes NUMERIC again, but as a top-level column it
        // becomes FLOAT64.
        LOSSY_TYPES = ImmutableSet.of(
            "NUMERIC",
            "BIGNUMERIC",
            "TIME",
            "BYTES",
            "GEOGRAPHY",
            "JSON",
            "INTERVAL"
        );
    }

    /**
     * Convert a BigQuery table schema into a DSS schema
     */
    public static com.daltetra.dip.coremodel.Schema createDSSSchemaFromBigQuerySchema(Schema schema, SchemaOptions options) {
        Preconditions.checkNotNull(schema, "schema");
        Preconditions.checkNotNull(options, "options");
        com.daltetra.dip.coremodel.Schema ret = new com.daltetra.dip.coremodel.Schema();
        // Columns are appended in field order, and each field is converted recursively.
        for (Field field : schema.fields) {
            ret.getColumns().add(createColumnFromBigQueryField(field, options));
        }
        return ret;
    }

    /**
     * Same conversion for the client library schema, whose field types are LegacySQLTypeName
     * constants.
     */
    public static com.daltetra.dip.coremodel.Schema createDSSSchemaFromBigQuerySchema(com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema schema, SchemaOptions options) {
        Preconditions.checkNotNull(schema, "schema");
        Preconditions.checkNotNull(options, "options");
        com.daltetra.dip.coremodel.Schema ret = new com.daltetra.dip.coremodel.Schema();
        for (com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field field : schema.getFields()) {
            ret.getColumns().add(createColumnFromBigQueryField(field, options));
        }
        return ret;
    }


    public static Schema createBigQuerySchema(com.daltetra.dip.coremodel.Schema schema) throws IOException {
        // Neither temporal nor hierarchical columns are turned into STRING.
        return createBigQuerySchema(schema, false, false);
    }

    /**
     * Create BigQuery schema from a Daltetra schema
     */
    public static Schema createBigQuerySchema(com.daltetra.dip.coremodel.Schema schema, boolean convertTemporalColumnsToString, boolean convertRepeatedAndRecordsToString) throws IOException {
        List<SchemaColumn> columns = schema.getColumns();
        // An empty schema is rejected with a coded error rather than producing a table with no
        // columns.
        if (columns.isEmpty()) {
            String errorMsg = "Cannot create a BigQuery table with zero column. Make sure the dataset has one or more columns in its schema.";
            throw new CodedIOException(SQLCodes.ERR_BIGQUERY_EMPTY_SCHEMA, errorMsg);
        } else {
            Schema result = new Schema();

            for (SchemaColumn col : columns) {
                // Top-level columns go through with useOriginalSQLType false, so their type
                // follows the current column type and not originalSQLType.
                result.fields.add(createBigQueryField(col, convertTemporalColumnsToString, convertRepeatedAndRecordsToString));
            }

            return result;
        }
    }

    /**
     * Create a BigQuery field from a DSS column
     */
    public static Field createBigQueryField(SchemaColumn column, boolean convertTemporalColumnsToString, boolean convertRepeatedAndRecordsToString) {
        // Public entry for a top-level column, which is why useOriginalSQLType is false.
        return createBigQueryField(column, convertTemporalColumnsToString, convertRepeatedAndRecordsToString, false);
    }

    /**
     * Every integer width becomes INT64 and both floating types become FLOAT64, so lossy types
     * collapse to a generic type here. Geometry, map, array and object types throw through
     * ErrorContext.iaef, and any other value reaches the default branch and throws an Error.
     */
    private static String getBigQueryType(SchemaColumn schemaColumn) {
        switch(schemaColumn.getType()) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                return "INT64";

            case FLOAT:
            case DOUBLE:
                return "FLOAT64";

            case STRING:
                return "STRING";

            case BOOLEAN:
                return "BOOL";

            case DATE:
                return "TIMESTAMP";

            case DATEONLY:
                return "DATE";

            case DATETIMENOTZ:
                return "DATETIME";

            case GEOMETRY:
            case GEOPOINT:
            case MAP:
            case ARRAY:
            case OBJECT:
                throw ErrorContext.iaef("Can't handle column type %s in BigQuery", schemaColumn.getType());

            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Worked cases with the flag on. With useOriginalSQLType true, any non-blank originalSQLType
     * wins, such as NUMERIC. Otherwise the current type decides, so a top-level DOUBLE whose
     * original type was NUMERIC gives FLOAT64. Columns with a blank originalSQLType always use
     * getBigQueryType.
     */
    private static String getFieldType(SchemaColumn column, boolean useOriginalSQLType) {
        String type;
        // a STRING column whose original type maps to a DSS DATE is written as STRING, not as its original type
        if (HIERARCHICAL_ENABLED && StringUtils.isNotBlank(column.originalSQLType)) {
            // TIMESTAMP is the only key that TYPES_MAP maps to Type.DATE, so this case covers
            // TIMESTAMP columns that were read as strings.
            if (!useOriginalSQLType && column.getType() == Type.STRING && TYPES_MAP.get(column.originalSQLType) == Type.DATE) {
                type = "STRING";
            } else if (useOriginalSQLType) {
                type = column.originalSQLType;
            } else {
                type = getBigQueryType(column);
            }
        } else {
            type = getBigQueryType(column);
        }
        return type;
    }

    /**
     * Recursive conversion of one field. A REPEATED RECORD with sub-fields becomes an ARRAY of an
     * unnamed OBJECT, and any other REPEATED field becomes an ARRAY of an unnamed scalar. Mode is
     * checked before type, so a REPEATED DATE ignores the read modes and its element is DATEONLY.
     */
    private static SchemaColumn createColumnFromBigQueryField(Field field, SchemaOptions options) {
        SchemaColumn ret = new SchemaColumn();
        ret.setName(field.name);
        ret.comment = field.description;
        // Compared with equals on the constant, so a null mode counts as not repeated.
        if ("REPEATED".equals(field.mode)) {
            ret.setType(Type.ARRAY);
            if ("RECORD".equals(field.type) && !field.fields.isEmpty()) {
                ret.arrayContent = new SchemaColumn("", Type.OBJECT);
                ret.arrayContent.objectFields = new ArrayList<>();
                for (Field f : field.fields) {
                    ret.arrayContent.objectFields.add(createColumnFromBigQueryField(f, options));
                }
            } else {
                ret.arrayContent = new SchemaColumn("", TYPES_MAP.get(field.type));
                // The element keeps its BigQuery type name because array elements are written back
                // with useOriginalSQLType true, which restores it.
                ret.arrayContent.originalSQLType = field.type;
            }
        } else if ("RECORD".equals(field.type)) {
            ret.setType(Type.OBJECT);
            ret.objectFields = new ArrayList<>();
            for (Field f : field.fields) {
                ret.objectFields.add(createColumnFromBigQueryField(f, options));
            }
        } else if ("DATE".equals(field.type)) {
            // AS_STRING gives STRING, and AS_DATE gives DATE with timestamp-no-tz-as-date set. Any
            // other mode keeps the exact type. In every case the BigQuery name is stored, so
            // getFieldType can restore it inside arrays and records.
            if (options.dateonlyReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING) {
                ret.setType(Type.STRING);
            } else if (options.dateonlyReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE) {
                ret.setType(Type.DATE);
                ret.withTimestampNoTzAsDate(true);
            } else {
                ret.setType(Type.DATEONLY);
            }
            ret.originalSQLType = field.type;
        } else if ("DATETIME".equals(field.type)) {
            if (options.datetimenotzReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING) {
                ret.setType(Type.STRING);
            } else if (options.datetimenotzReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE) {
                ret.setType(Type.DATE);
                ret.timestampNoTzAsDate = true;
            } else {
                ret.setType(Type.DATETIMENOTZ);
            }
            ret.originalSQLType = field.type;
        } else {
            // Scalar fallback through TYPES_MAP. Only lossy names are remembered: FLOAT64 is read
            // as DOUBLE and turns back into FLOAT64 on write without any stored name.
            ret.setType(TYPES_MAP.get(field.type));
            if (LOSSY_TYPES.contains(field.type)) {
                ret.originalSQLType = field.type;
            }
        }
        return ret;
    }

    /**
     * Mirror of the overload above for the client library Field, so a change to one set of mapping
     * rules has to be made in both.
     */
    private static SchemaColumn createColumnFromBigQueryField(com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field field, SchemaOptions options) {
        SchemaColumn ret = new SchemaColumn();
        ret.setName(field.getName());
        ret.comment = field.getDescription();
        LegacySQLTypeName type = field.getType();
        // name() returns the legacy spelling, such as INTEGER, FLOAT or BOOLEAN, and TYPES_MAP
        // lists those keys too.
        String typeName = type.name();
        if (field.getMode() == com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field.Mode.REPEATED) {
            ret.setType(Type.ARRAY);
            if (type == LegacySQLTypeName.RECORD && !field.getSubFields().isEmpty()) {
                ret.arrayContent = new SchemaColumn("", Type.OBJECT);
                ret.arrayContent.objectFields = new ArrayList<>();
                for (com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field f : field.getSubFields()) {
                    ret.arrayContent.objectFields.add(createColumnFromBigQueryField(f, options));
                }
            } else {
                ret.arrayContent = new SchemaColumn("", TYPES_MAP.get(typeName));
                ret.arrayContent.originalSQLType = typeName;
            }
        } else if (type == LegacySQLTypeName.RECORD) {
            ret.setType(Type.OBJECT);
            ret.objectFields = new ArrayList<>();
            for (com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field f : field.getSubFields()) {
                ret.objectFields.add(createColumnFromBigQueryField(f, options));
            }
        } else if (type == LegacySQLTypeName.DATE) {
            if (options.dateonlyReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING) {
                ret.setType(Type.STRING);
            } else if (options.dateonlyReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE) {
                ret.setType(Type.DATE);
                ret.withTimestampNoTzAsDate(true);
            } else {
                ret.setType(Type.DATEONLY);
            }
            ret.originalSQLType = typeName;
        } else if (type == LegacySQLTypeName.DATETIME) {
            if (options.datetimenotzReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING) {
                ret.setType(Type.STRING);
            } else if (options.datetimenotzReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE) {
                ret.setType(Type.DATE);
                ret.timestampNoTzAsDate = true;
            } else {
                ret.setType(Type.DATETIMENOTZ);
            }
            ret.originalSQLType = typeName;
        } else {
            ret.setType(TYPES_MAP.get(typeName));
            if (LOSSY_TYPES.contains(typeName)) {
                ret.originalSQLType = typeName;
            }
        }
        return ret;
    }


    /**
     * Create a BigQuery field from a DSS column
     * @param useOriginalSQLType when creating an array/object, we want to use the original sql type.
     */
    private static Field createBigQueryField(SchemaColumn column, boolean convertTemporalColumnsToString, boolean convertRepeatedAndRecordsToString, boolean useOriginalSQLType) {
        // Write-side recursion. The checks run in order: stringify, array, object, then leaf type.
        // Stringify is skipped when useOriginalSQLType is true, so a column nested in an array or
        // object keeps its type even when conversion to STRING is requested. For example, with
        // convertRepeatedAndRecordsToString set, an OBJECT column becomes a STRING field at top
        // level but stays a RECORD as an array element.
        Field field;

        boolean shouldStringify = convertTemporalColumnsToString && column.getType().isTemporal();
        // The two flags are OR-ed, so either one alone is enough to produce a STRING field.
        shouldStringify |= convertRepeatedAndRecordsToString && (column.getType() == Type.OBJECT || column.getType() == Type.ARRAY);

        if (!useOriginalSQLType && shouldStringify) {
            field = Field.of(column.getName(), "STRING");
        } else if (HIERARCHICAL_ENABLED && column.getType() == Type.ARRAY) {
            if (column.arrayContent == null) throw new IllegalArgumentException("Unspecified array content type");
            if (column.arrayContent.getType() == Type.ARRAY) throw new IllegalArgumentException("Array of array is not supported in BigQuery");
            // The element is converted as if it were the column, then renamed and marked REPEATED.
            // An ARRAY of OBJECT therefore becomes a REPEATED RECORD holding the element's
            // sub-fields.
            field = createBigQueryField(column.arrayContent, convertTemporalColumnsToString, convertRepeatedAndRecordsToString, true);
            // Needed because element columns are created with an empty name on read.
            field.name = column.getName();
            field.mode = "REPEATED";
        } else if (HIERARCHICAL_ENABLED && column.getType() == Type.OBJECT) {
            field = Field.of(column.getName(), "RECORD");
            field.fields = new ArrayList<>();
            // Each child is converted with useOriginalSQLType true, so a child that was read as
            // NUMERIC is written back as NUMERIC.
            for (SchemaColumn col : column.objectFields) {
                field.fields.add(createBigQueryField(col, convertTemporalColumnsToString, convertRepeatedAndRecordsToString, true));
            }
        } else {
            String fieldType = getFieldType(column, useOriginalSQLType);
            field = Field.of(column.getName(), fieldType);
        }
        // Runs after every branch, so a null comment gives a null description.
        field.description = column.comment;
        return field;
    }

    private BigQuerySchemaHandler() {
    }
}
