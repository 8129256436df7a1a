/*
 * Translates between the platform's column schemas and Hive. It renders SchemaColumn trees as Hive
 * type strings and CREATE TABLE fragments, and parses Hive type strings back with a recursive
 * reader driven by a shared cursor. It also derives row-format clauses, table properties and short
 * MD5 fingerprints, and stores those fingerprints as a Base64 JSON tag among the table properties.
 * Other helpers decide whether a dataset can back a Hive table, propose schema updates from INSERT
 * OVERWRITE definitions and resolve Hive table references and databases through dataset handlers.
 * One helper reads a live table's columns, partitions and partition locations with DESCRIBE
 * FORMATTED and SHOW PARTITIONS. The only shared state is the static lookup tables filled once by
 * the static initializer.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.HiveQueryDatasetHandler;
import com.daltetra.dip.datasets.MetastoreAwareDatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.formats.JSONUtils;
import com.daltetra.dip.formats.avro.AvroFormatMeta;
import com.daltetra.dip.formats.avro.SchemaConverter;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.DaltetraHiveXMLUDFFormat;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatMeta;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.util.SafeColumnNamer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.PartitionSchema;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.daltetra.hproxy.model.hive.ValidationResult;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * Contains helpers to read and write Hive schemas and generate Hive scripts
 *
 */
public class HiveSchemaHandler {

    /**
     * Table property key under which getTablePropertiesMap stores the Base64-encoded JSON built by
     * buildDSSTableMeta.
     */
    public static final String DSS_DEFAUT_HIVE_TABLE_TAG = "DSS_DEFAUT_HIVE_TABLE_TAG";

    /**
     * Keyed by bare Hive type names without parameters. readType tests each key as a prefix at the
     * cursor, and no key is a prefix of another, so the HashMap's iteration order cannot change
     * which key matches.
     */
    private final static HashMap<String, Type> hiveToDkuTypeMap = new HashMap<String, Type>();

    /* Types for which we have no direct mapping */
    private final static HashSet<String> hiveToDkuLoss = new HashSet<String>();

    /* Types which have extra info we must keep */
    private final static Set<String> hiveTypesWithExtraInfo = Sets.newHashSet();

    static {
        // Several Hive types collapse into one DSS type (string, varchar, char, binary and void
        // all become STRING), so a column read from Hive and written back with
        // hiveTypeFromSchemaType does not always get its original Hive type.
        hiveToDkuTypeMap.put("tinyint", Type.TINYINT);
        hiveToDkuTypeMap.put("smallint", Type.SMALLINT);
        hiveToDkuTypeMap.put("int", Type.INT);
        hiveToDkuTypeMap.put("bigint", Type.BIGINT);
        hiveToDkuTypeMap.put("float", Type.FLOAT);
        hiveToDkuTypeMap.put("double", Type.DOUBLE);
        hiveToDkuTypeMap.put("timestamp", Type.DATE); // Hive doesn't support timezone, so map to DKU timestamp
        hiveToDkuTypeMap.put("date", Type.DATEONLY);
        hiveToDkuTypeMap.put("string", Type.STRING);
        hiveToDkuTypeMap.put("varchar", Type.STRING);
        hiveToDkuTypeMap.put("char", Type.STRING);
        hiveToDkuTypeMap.put("boolean", Type.BOOLEAN);
        hiveToDkuTypeMap.put("binary", Type.STRING);
        hiveToDkuTypeMap.put("void", Type.STRING);
        hiveToDkuTypeMap.put("decimal", Type.DOUBLE);

        // decimal becomes DOUBLE, which is lossy; listing it here makes readType copy the full
        // Hive text, such as decimal(10,2), into originalType.
        hiveToDkuLoss.add("decimal");

        // Only these three types have a parenthesised suffix consumed by readType; for any other
        // flat type the cursor stops right after the bare name.
        hiveTypesWithExtraInfo.add("char");
        hiveTypesWithExtraInfo.add("varchar");
        hiveTypesWithExtraInfo.add("decimal");

    }

    /**
     * Outputs a Hive type definition for the given DSS type as Hive types are defined in Hive
     */
    public static String hiveTypeFromSchemaType(SchemaColumn col) {
        // Wraps struct field names in backquotes, the form needed inside DDL.
        return hiveTypeFromSchemaType(col, true);
    }

    /**
     * Outputs a Hive type definition for the given DSS type as Hive use when outputting a type
     * (for instance at "describe table").
     */
    public static String hiveTypeFromSchemaTypeAsHiveWouldReturnIt(SchemaColumn col) {
        // Same rendering but without backquotes around struct field names, so the result can be
        // compared with the type text Hive prints back.
        return hiveTypeFromSchemaType(col, false);
    }

    /**
     * Recurses through array contents, map keys and values and struct fields, passing the quoting
     * flag down so nested structs follow the same rule. Example: an OBJECT with fields Name
     * (STRING) and tags (ARRAY of INT) gives struct<`name`:string,`tags`:array<int>> when quoting
     * and struct<name:string,tags:array<int>> when not.
     */
    private static String hiveTypeFromSchemaType(SchemaColumn col, boolean quoteFielsInCplxTypes) {
        switch (col.getType()) {
        case TINYINT:
            return "tinyint";
        case SMALLINT:
            return "smallint";
        case INT:
            return "int";
        case BIGINT:
            return "bigint";
        case FLOAT:
            return "float";
        case DOUBLE:
            return "double";
        case STRING:
            // varchar(n) is produced only when the column has a max length (greater than -1) and
            // the hadoop.hive.forceVarchar property is the string true. A max length of 50 then
            // gives varchar(50); otherwise the result is plain string.
            if (col.getMaxLength() > -1 && "true".equals(ApplicationConfigurator.getProperty("hadoop.hive.forceVarchar", "false"))) {
                return "varchar(" + col.getMaxLength() + ")";
            }
            return "string";
        case BOOLEAN:
            return "boolean";
        // Both DATE and DATETIMENOTZ become timestamp, and readType maps timestamp back to DATE,
        // so a DATETIMENOTZ column does not come back with its own type.
        case DATE:
            return "timestamp";
        case DATEONLY:
            return "date";
        case DATETIMENOTZ:
            return "timestamp";
        /* Complex types */
        case ARRAY: {
            // A missing content schema is reported with the column name instead of emitting an
            // incomplete Hive type.
            if (col.arrayContent == null) {
                throw ErrorContext.iaef("In column %s: cannot handle an array without an explicit content type to Hive", col.getName());
            }
            String hiveArrayContentType = hiveTypeFromSchemaType(col.arrayContent, quoteFielsInCplxTypes);
            return "array<" + hiveArrayContentType + ">";
        }
        case MAP: {
            if (col.mapKeys == null || col.mapValues == null) {
                throw ErrorContext.iaef("In column %s: cannot handle a map without explicit keys and values types to Hive", col.getName());
            }
            // Map keys must be primitive, so a map keyed by an array, map or object is rejected
            // before any key type is rendered.
            if (!col.mapKeys.getType().isPrimitive()) {
                throw ErrorContext.iaef("In column %s:  Map keys must be a primitive type, was %s instead", col.getName(), col.mapKeys.getType());
            }
            String keyType = hiveTypeFromSchemaType(col.mapKeys, quoteFielsInCplxTypes);
            String valueType = hiveTypeFromSchemaType(col.mapValues, quoteFielsInCplxTypes);

            return "map<" + keyType + "," + valueType + ">";
        }

        case OBJECT: {
            // A null or empty field list would give struct<>, so it is rejected with the column
            // name.
            if (col.objectFields == null || col.objectFields.size() == 0) {
                throw ErrorContext.iaef("In column %s: cannot handle an object without explicit fields", col.getName());
            }

            List<String> subtypes = new ArrayList<>();
            for (SchemaColumn fieldCol : col.objectFields) {
                // as hive doesn't allow upper cases in field names in nested types, we simply lowercase
                String fieldName = fieldCol.getName().toLowerCase(Locale.ENGLISH);
                if (quoteFielsInCplxTypes) {
                    fieldName = '`' + fieldName + '`';
                }
                subtypes.add(fieldName + ":" + hiveTypeFromSchemaType(fieldCol, quoteFielsInCplxTypes));
            }

            return "struct<" + StringUtils.join(subtypes, ",") + ">";
        }

        // Geometry types have no Hive rendering; any enum value not listed above reaches the
        // default branch.
        case GEOMETRY:
        case GEOPOINT:
            throw new IllegalArgumentException("Geometry column are not supported for Hive mapping");
        default:
            throw new Error("Unreachable");
        }
    }

    /**
     * Throws IllegalArgumentException, quoting the position and the character found, when the
     * character under the cursor differs from the expected one. The cursor is not moved; callers
     * increment it after a successful check.
     */
    static void checkChar(String hiveType, MutableInt ptr, char expected) {
        if (hiveType.charAt(ptr.intValue()) != expected) {
            throw new IllegalArgumentException("Parse error, expected " + expected + " at  " + ptr.intValue() + " in " + hiveType + " but found '" + hiveType.charAt(ptr.intValue())
                    + "'");
        }
    }

    /**
     * Recursive-descent reader over a lowercased Hive type string. ptr is a shared cursor that
     * each call advances past the type it consumes, so the caller continues at the following
     * separator. Example on map<string,array<int>>: map< moves ptr to 4, string ends at 10 where
     * ',' is checked, array< runs from 11 to 17, int ends at 20, then the two closing '>' bring
     * ptr to 22. The returned column has an empty name for the caller to set.
     */
    static SchemaColumn readType(String hiveType, MutableInt ptr, AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode, AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {
        SchemaColumn ret = new SchemaColumn();
        ret.setName("");

        // Complex prefixes are tested before flat types, so map<, array< and struct< take
        // precedence over the flat lookup.
        if (hiveType.startsWith("map<", ptr.intValue())) {
            ret.setType(Type.MAP);

            ptr.add(4); // lenghth of "map<"
            ret.mapKeys = readType(hiveType, ptr,datetimenotzReadMode, dateonlyReadMode);
            checkChar(hiveType, ptr, ',');
            ptr.increment();
            ret.mapValues = readType(hiveType, ptr,datetimenotzReadMode, dateonlyReadMode);
            checkChar(hiveType, ptr, '>');
            ptr.increment();
        } else if (hiveType.startsWith("array<", ptr.intValue())) {
            ret.setType(Type.ARRAY);
            ptr.add(6); // lenght of "array<"
            ret.arrayContent = readType(hiveType, ptr,datetimenotzReadMode, dateonlyReadMode);
            checkChar(hiveType, ptr, '>');
            ptr.increment();
        } else if (hiveType.startsWith("struct<", ptr.intValue())) {
            ret.setType(Type.OBJECT);
            ptr.add(7); // length of "struct<"

            ret.objectFields = new ArrayList<>();
            // Each iteration reads one name:type pair. The name is every character up to the next
            // ':', and the loop ends once the closing '>' has been consumed by the break below.
            while (hiveType.charAt(ptr.intValue()) != '>') {
                StringBuilder curName = new StringBuilder();
                while (hiveType.charAt(ptr.intValue()) != ':') {
                    curName.append(hiveType.charAt(ptr.intValue()));
                    ptr.increment();
                }
                checkChar(hiveType, ptr, ':');
                ptr.increment();

                SchemaColumn curCol = readType(hiveType, ptr,datetimenotzReadMode, dateonlyReadMode);
                curCol.setName(curName.toString());
                ret.objectFields.add(curCol);

                // After a field, ',' introduces the next one and '>' closes the struct. Both are
                // consumed here, so the outer while condition is only tested at the start of a new
                // field.
                if (hiveType.charAt(ptr.intValue()) == ',') {
                    ptr.increment();
                } else if (hiveType.charAt(ptr.intValue()) == '>') {
                    ptr.increment();
                    break;
                }
            }
        } else {
            /* It's a flat type ... OR the type is not supported */
            for (String type : hiveToDkuTypeMap.keySet()) {
                // The first key found at the cursor wins. If none matches, this method sets no
                // type and does not advance ptr.
                if (hiveType.startsWith(type, ptr.intValue())) {
                    // date depends on the read mode: AS_STRING reads it as STRING, AS_DATE reads
                    // it as DATE flagged with timestampNoTzAsDate, and any other mode reads it as
                    // DATEONLY.
                    if("date".equals(type) && dateonlyReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING) {
                        ret.setType(Type.STRING);
                    }
                    else if("date".equals(type) && dateonlyReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE) {
                        ret.setType(Type.DATE);
                        ret.timestampNoTzAsDate = true;
                    }
                    else if("date".equals(type)) {
                        ret.setType(Type.DATEONLY);
                    }
                    else {
                        ret.setType(hiveToDkuTypeMap.get(type));
                    }

                    // Moves the cursor past the bare type name only; a parenthesised suffix is
                    // handled next.
                    ptr.add(type.length());

                    StringBuilder originalType = new StringBuilder(type);
                    /* Get extra info for some types */
                    if (hiveTypesWithExtraInfo.contains(type) && hiveType.length() > ptr.intValue() && hiveType.charAt(ptr.intValue()) == '(') {
                        int endPos = hiveType.indexOf(')', ptr.intValue());

                        if (endPos >= 0) {
                            originalType.append(hiveType.substring(ptr.intValue(), endPos + 1));

                            int commaPos = hiveType.indexOf(',', ptr.intValue());
                            /* Do we have decimal(a,b) where "a" is an integer ? */
                            if (commaPos < 0 || commaPos > endPos) {
                                try {
                                    // Only a single number becomes maxLength. Example
                                    // varchar(255): ptr is 7, endPos 11 and there is no comma, so
                                    // endNumberPos is min(11, 12) and substring(8, 11) gives 255.
                                    // For decimal(10,2) the comma at 10 lies before endPos 12, so
                                    // no maxLength is set. A non-numeric body leaves maxLength
                                    // unchanged because the parse error is swallowed.
                                    int endNumberPos = Math.min(endPos, commaPos < 0 ? hiveType.length() : commaPos);
                                    ret.maxLength = Integer.parseInt(hiveType.substring(ptr.intValue() + 1, endNumberPos));
                                } catch (Exception e) {
                                    // OK
                                }
                            }

                            /* This is ugly, but will do for now */
                            ptr.setValue(endPos + 1);
                        }
                    }

                    // Only lossy types keep originalType, carrying the text with its suffix, e.g.
                    // decimal(10,2). varchar(255) keeps only its maxLength.
                    if (hiveToDkuLoss.contains(type)) {
                        ret.originalType = originalType.toString();
                    }

                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Chooses read modes from the dataset's type system version: V1 reads Hive date as STRING and
     * later versions read it as DATEONLY. The datetime-without-timezone mode is always AS_STRING
     * here.
     */
    public static SchemaColumn dssColumnFromHiveColumnDef(String name, String hiveType, SerializedDataset.TypeSystemVersion typeSystemVersion) {
        AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING;
        AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode =
                (typeSystemVersion == SerializedDataset.TypeSystemVersion.V1)
                ? AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING
                : AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
        return dssColumnFromHiveColumnDef(name, hiveType, datetimenotzReadMode, dateonlyReadMode);
    }

    public static SchemaColumn dssColumnFromHiveColumnDef(String name, String hiveType, AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode, AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {
        MutableInt ptr = new MutableInt();
        // Lowercasing first lets readType match its lowercase keywords and type names whatever
        // case the input used. As a consequence, nested struct field names also come back
        // lowercased.
        hiveType = hiveType.toLowerCase(Locale.ENGLISH);
        SchemaColumn col = readType(hiveType, ptr, datetimenotzReadMode, dateonlyReadMode);
        // readType returns an unnamed column, so the name is applied only at the top level; nested
        // struct fields keep the names parsed from the type string.
        col.setName(name);
        return col;
    }

    /* Hive's columns must be a valid identifier, they must not be using the same name when upper cased
     * ("hive is case insensitive"), and they must not contain invalid characters like ',' */
    public static String detectPotentialSchemaIssues(Schema schema) {
        // Collects every issue into one message and returns null when there are none, so callers
        // test for null rather than for an empty message.
        List<String> issues = Lists.newArrayList();

        // Find out duplicate columns when lowercased
        Set<String> lowercased = Sets.newHashSet();
        Set<String> duplicates = Sets.newHashSet();
        for (SchemaColumn column : schema.getColumns()) {
            if (column.getName() == null) {
                issues.add("a column has no name");
            } else {
                // Example: columns Id and ID both lowercase to id, so id is listed once as a
                // duplicate even if it appears three times, since duplicates is a set. Nameless
                // columns are reported separately and left out of the checks on names.
                String name = column.getName().toLowerCase();
                if (lowercased.contains(name)) {
                    duplicates.add(name);
                }
                lowercased.add(name);
            }
        }
        if (!duplicates.isEmpty()) {
            issues.add("some columns are duplicated when lowercased (" + Joiner.on(", ").join(duplicates) + ")");
        }

        // Find out if there are any columns that contain invalid characters.
        // For simplicity, we only want to check for commas here so we lowercase but not worry about valid identifiers
        Set<String> invalids = Sets.newHashSet();
        // Iterates the lowercased set, so each offending name is reported once, in lowercase.
        for (String name : lowercased) {
            if (name.indexOf(',') >= 0) {
                invalids.add(name);
            }
        }
        if (!invalids.isEmpty()) {
            issues.add("some columns contain invalid characters like ',' (" + Joiner.on(", ").join(invalids) + ")");
        }

        // Find out invalid characters in complex types
        Set<String> invalidTypes = Sets.newHashSet();
        // Reports the top-level name of a column whose nested struct fields contain a comma at any
        // depth.
        for (SchemaColumn column : schema.getColumns()) {
            if (detectPotentialSchemaTypeIssues(column)) {
                invalidTypes.add(column.getName());
            }
        }
        if (!invalidTypes.isEmpty()) {
            issues.add("some columns' complex types contain invalid characters like ',' (" + Joiner.on(", ").join(invalidTypes) + ")");
        }

        return issues.isEmpty() ? null : "Schema not compatible with Hive : " + Joiner.on(", ").join(issues);
    }

    /**
     * Walks arrays into their content, maps into keys then values, and structs into each field. It
     * returns true at the first struct field whose name contains a comma. Primitives, null
     * sub-schemas and structs without a field list report no issue, and top-level names are left
     * to the caller.
     */
    private static boolean detectPotentialSchemaTypeIssues(SchemaColumn column) {
        if (column == null) return false;
        else if (column.getType() == Type.ARRAY) {
            return detectPotentialSchemaTypeIssues(column.arrayContent);
        } else if (column.getType() == Type.MAP) {
            return detectPotentialSchemaTypeIssues(column.mapKeys) || detectPotentialSchemaTypeIssues(column.mapValues);
        } else if (column.getType() == Type.OBJECT && column.objectFields != null) {
            for (SchemaColumn objectField : column.objectFields) {
                if (objectField.getName().indexOf(',') >= 0) {
                    return true;
                } else {
                    if (detectPotentialSchemaTypeIssues(objectField)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Outputs the schema part of the create statement
     * @param schema a schema
     * @return a string of form "name type, name type,..."
     */
    public static String tableDefFromSchema(Schema schema) {
        // Renders each column as `name` type and joins the columns with a comma and a newline,
        // e.g. `id` bigint,\n`label` string. An empty schema is rejected instead of producing an
        // empty column list.
        List<String> columns = new ArrayList<String>();

        if(schema.getColumns().size() == 0) {
            throw ErrorContext.iae("Unable to generate empty Hive table definition");
        }

        for(SchemaColumn col: schema.getColumns()) {
            // Pushing the column name onto ErrorContext lets errors thrown by
            // hiveTypeFromSchemaType say which column failed. The finally block pops it even when
            // rendering throws, so the context stack stays balanced.
            ErrorContext.push("column " + col.getName());
            try {
                columns.add("`" + col.getName() + "` " + hiveTypeFromSchemaType(col));
            } finally {
                ErrorContext.pop();
            }
        }
        return StringUtils.join(columns, ",\n");
    }

    /* Get the "partitionedBy" string for the CREATE TABLE */
    public static String getPartitionedByString(PartitioningScheme scheme) {
        // Every dimension is declared as a string column whatever its partitioning type, e.g.
        // dimensions day and country give `day` string,`country` string.
        List<String> chunks = new ArrayList<String>();

        if(scheme.getDimensionNames().size() == 0) {
            throw ErrorContext.iae("Unable to generate empty Hive partitioning scheme");
        }

        for(String dimName : scheme.getDimensionNames()) {
            // for now, only allow string types for partitions
            chunks.add("`"+dimName+"` string");
        }
        return StringUtils.join(chunks, ",");
    }

    /**
     * Fingerprints the format settings using the row-format script for the HiveServer2 metastore
     * kind. For Avro it also appends the Avro schema derived from the dataset schema, so an Avro
     * schema change also changes the value. The MD5 is Base64-encoded and cut to its first 6
     * characters.
     */
    public static String getHiveSettingsHash(Dataset ds) {
        String hashableString = HiveSchemaHandler.getRowFormat(ds, ds.getName(), MetastoreInspectionService.MetastoreKind.HIVE_VIA_HS2).asScript;
        FormatMeta<?, ?> formatMeta = FormatFactory.getMeta(ds.getFormatType());
        if(formatMeta == AvroFormatMeta.META) {
            Schema dssSchema = ds.getSchema();
            org.apache.avro.Schema avroSchema = SchemaConverter.convertSchema(dssSchema);
            hashableString = hashableString + "|||" + avroSchema;
        }
        return DKUtils.md5Base64(hashableString).substring(0, 6);
    }

    public static String getHiveLocationHash(AuthCtx authCtx, Dataset ds) throws IOException, DKUSecurityException, CodedException {
        // HDFS datasets are opened with the caller's auth context, while other types go through a
        // handler built with an empty auth context and must be HDFSable for the cast to succeed.
        // In both cases the hash covers the effective dataset root within the authority.
        if(ds.getType().equals("HDFS")) {
            try(HDFSDatasetHandler handler= (HDFSDatasetHandler)DatasetHandlerFactory.build(authCtx, ds)) {
                return DKUtils.md5Base64(handler.getEffectiveDatasetRootWithinAuthority()).substring(0, 6);
            }
        } else{
            try(HDFSableDatasetHandler handler= (HDFSableDatasetHandler)DatasetHandlerFactory.build(DSSAuthCtx.newNone(), ds)) {
                return DKUtils.md5Base64(handler.getEffectiveDatasetRootWithinAuthority()).substring(0, 6);
            }

        }
    }

    public static String getHivePartitioningHash(Dataset ds) {
        // Unpartitioned datasets hash an empty string and so all share one partitioning hash;
        // partitioned ones hash the PARTITIONED BY column list.
        String partitionString = "";
        PartitioningScheme partitioningSchema = ds.getPartitioningSchema();
        if (partitioningSchema != null && partitioningSchema.isPartitioned()) {
            partitionString = HiveSchemaHandler.getPartitionedByString(partitioningSchema);
        }
        return DKUtils.md5Base64(partitionString).substring(0, 6);
    }

    /* Get the tblProperties string for the CREATE TABLE */
    public static String getTableProperties(AuthCtx authCtx, Dataset dataset) throws IOException, DKUSecurityException, CodedException {
        // Wraps the sorted properties, hash tag included, in a TBLPROPERTIES clause padded with
        // spaces so it can be concatenated directly into a CREATE TABLE script.
        return " TBLPROPERTIES(" + dumpProperties(getTablePropertiesMap(authCtx, dataset, true)) + ") ";
    }

    /**
     * Builds the properties in a TreeMap so dumpProperties emits them in key order and the same
     * dataset always yields the same text. With withHash, the tag records the format, partitioning
     * and location hashes. The location hash builds a dataset handler, whose IOException or
     * security errors propagate to the caller.
     */
    public static SortedMap<String, String> getTablePropertiesMap(AuthCtx authCtx, Dataset dataset, boolean withHash) throws IOException, DKUSecurityException, CodedException {
        SortedMap<String, String> tblProperties = new TreeMap<>();

        FormatMeta<?, ?> formatMeta = FormatFactory.getMeta(dataset.getFormatType());
        FormatParams formatParams = dataset.getFormatParams();

        if (withHash) {
            // Keep this tag format DSS_DEFAUT_HIVE_TABLE_TAG tagged by dss
            HiveTableMeta meta = new HiveTableMeta();
            meta.mgt = true;
            meta.fmt = getHiveSettingsHash(dataset);
            meta.part = getHivePartitioningHash(dataset);
            meta.loc = getHiveLocationHash(authCtx, dataset);
            tblProperties.put(DSS_DEFAUT_HIVE_TABLE_TAG, buildDSSTableMeta(meta));
        }

        // Formats are told apart by the identity of their meta singleton, so at most one of these
        // branches adds properties.
        if (formatMeta == DaltetraHiveXMLUDFFormat.META) {
            String xmlElement = dataset.getFormatParamsAs(DaltetraHiveXMLUDFFormat.DaltetraHiveXMLUDFFormatConfig.class).xml_element;
            tblProperties.put("xml.tag", xmlElement);
        } else if (formatMeta == AvroFormatMeta.META) {
            // Nothing
        } else if (formatMeta == ORCFileFormatMeta.META) {
            // The ORC and Parquet branches cast the stored params directly. They add a compression
            // property, using the enum constant's name, only when a method is set.
            ORCFileFormatConfig orcFormatParams = (ORCFileFormatConfig) formatParams;
            if (orcFormatParams.compressionMethod != null) {
                tblProperties.put("orc.compress", orcFormatParams.compressionMethod.name());
            }
        } else if (formatMeta == ParquetFormatMeta.META) {
            ParquetFormatConfig parquetFormatParams = (ParquetFormatConfig) formatParams;
            if (parquetFormatParams.parquetCompressionMethod != null) {
                tblProperties.put("parquet.compression", parquetFormatParams.parquetCompressionMethod.name());
            }
        } else if (formatParams instanceof CSVFormatConfig) {
            CSVFormatConfig csvFormatParams = (CSVFormatConfig) formatParams;
            // Hive skips header lines as one count. Example: skipRowsBeforeHeader 2, a parsed
            // header row and skipRowsAfterHeader 1 give skip.header.line.count 4; a total of 0
            // adds nothing.
            int skip = csvFormatParams.skipRowsAfterHeader + csvFormatParams.skipRowsBeforeHeader + (csvFormatParams.parseHeaderRow ? 1 : 0);
            if (skip > 0) {
                tblProperties.put("skip.header.line.count", ""+skip);
            }
        }

        return tblProperties;
    }

    /**
     * Escapes one character for use inside a single-quoted Hive DDL literal. A semicolon becomes a
     * backslash followed by the semicolon, a backslash becomes two backslashes and a tab becomes a
     * backslash followed by t. Any other character is returned unchanged as a one-character
     * string.
     */
    public static String hiveEscape(char c) {
        if (c == ';')
            return "\\;";
        else if (c == (char) '\\')
            return "\\\\";
        else if (c == (char) '\t')
            return "\\t";
        else
            return "" + c;
    }

    /**
     * Produces "key"="value" pairs separated by commas, with each side JSON-escaped so quotes and
     * control characters cannot end the literal early. An empty map yields an empty string, which
     * gives TBLPROPERTIES().
     */
    static private String dumpProperties(SortedMap<String, String> props) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : props.entrySet()) {
            if (!isFirst) {
                sb.append(',');
            }
            sb.append('"');
            sb.append(JSONUtils.escapeJSONString(entry.getKey()));
            sb.append("\"=\"");
            sb.append(JSONUtils.escapeJSONString(entry.getValue()));
            sb.append('"');
            isFirst = false;
        }
        return sb.toString();
    }

    /**
     * JSON-style escaping: a quote or backslash gets a backslash prefix and the usual control
     * characters get their letter escapes. Any other character below space becomes backslash, u
     * and four hex digits; for example, character 1 gives hex 1, padded with three zeros.
     */
    private static String escapeSpecialChars(String str) {
        int length = str.length();
        StringBuilder escape = new StringBuilder(length + 16);
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            switch(c){
            case '"':
            case '\\':
                escape.append('\\');
                escape.append(c);
                break;
            case '\b':
                escape.append('\\');
                escape.append('b');
                break;
            case '\f':
                escape.append('\\');
                escape.append('f');
                break;
            case '\n':
                escape.append('\\');
                escape.append('n');
                break;
            case '\r':
                escape.append('\\');
                escape.append('r');
                break;
            case '\t':
                escape.append('\\');
                escape.append('t');
                break;
            default:
                // Other control characters are written as \\uXXXX
                if (c < ' ') {
                    String hex = Integer.toHexString(c);
                    escape.append('\\');
                    escape.append('u');
                    for (int j = 4; j > hex.length(); --j) {
                        escape.append('0');
                    }
                    escape.append(hex);
                } else {
                    escape.append(c);
                }
                break;
            }
        }
        return (escape.toString());
    }

    /**
     * Result of getRowFormat. asScript is the DDL fragment, and the class names and parameter maps
     * describe the same storage for the metastore. Only the CSV, Parquet, ORC and Avro branches
     * fill the class names; the maps start empty and compressed stays false unless a branch sets
     * it.
     */
    public static class HiveRowFormatInfo {
        public String asScript;
        public String inputFormat;
        public String outputFormat;
        public String serializationLib;
        public Map<String,String> serdeParams = Maps.newHashMap();
        public Map<String,String> storageParams = Maps.newHashMap();
        public boolean compressed;
    }

    /**
     * Builds the row format and storage description for the dataset's format. name appears only in
     * the error raised when the format is missing.
     */
    public static HiveRowFormatInfo getRowFormat(Dataset dataset, String name, MetastoreInspectionService.MetastoreKind metastoreKind) {
        String query = "";
        HiveRowFormatInfo info = new HiveRowFormatInfo();

        if (dataset.getFormatType() == null)  {
            throw ErrorContext.iaef("Format is mandatory for a dataset used in Hive source: %s", name);
        }

        FormatMeta<?, ?> formatMeta = FormatFactory.getMeta(dataset.getFormatType());

        if(formatMeta == CSVFormatExtractor.META) {
            CSVFormatConfig config = dataset.getFormatParamsAs(CSVFormatConfig.class);
            // Only the two unquoted CSV styles are written as Hive delimited rows, and EXCEL and
            // UNIX quoting are refused. Example: a tab separator with ESCAPE_ONLY_NO_QUOTE and a
            // backslash escape give ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t' ESCAPED BY
            // '\\', each character passed through hiveEscape.
            switch (config.style) {
            case ESCAPE_ONLY_NO_QUOTE:
                query += " ROW FORMAT DELIMITED FIELDS TERMINATED BY '"
                        + hiveEscape(config.getSeparatorChar()) + "' ESCAPED BY '"
                        + hiveEscape(config.getEscapeChar()) +"'";
                break;
            case NO_ESCAPE_NO_QUOTE:
                query += " ROW FORMAT DELIMITED FIELDS TERMINATED BY '"
                        + hiveEscape(config.getSeparatorChar()) + "'";
                break;
            case EXCEL:
            case UNIX:
                throw ErrorContext.iaef("CSV quoting style %s is not supported for a Hive table", config.style);
            }
            // Collection and map-key delimiters are added only when the corresponding separator
            // setting is non-blank.
            if (StringUtils.isNotBlank(config.arrayItemSeparator))
                query += " COLLECTION ITEMS TERMINATED BY '" + hiveEscape(config.getArrayItemSeparatorChar()) + "'";
            if (StringUtils.isNotBlank(config.mapKeySeparator))
                query += " MAP KEYS TERMINATED BY '" + hiveEscape(config.getMapKeySeparatorChar()) + "'";

            query += " STORED AS TEXTFILE ";

            // The same settings expressed for the metastore. The serde parameters hold the raw
            // separator characters, not the hiveEscape forms used in the script.
            info.serializationLib = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
            info.inputFormat = "org.apache.hadoop.mapred.TextInputFormat";
            info.outputFormat = "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat";
            // Only gz compression marks the table as compressed.
            info.compressed = "gz".equals(config.compress);
            info.serdeParams.put("field.delim", "" + config.getSeparatorChar());
            info.serdeParams.put("serialization.format", "" + config.getSeparatorChar());
            if (config.style == CSVFormatConfig.CSVStyle.ESCAPE_ONLY_NO_QUOTE) {
                info.serdeParams.put("escape.delim", "" + config.getEscapeChar());
            }
            if (StringUtils.isNotBlank(config.arrayItemSeparator)) {
                info.serdeParams.put("colelction.delim", "" + config.getArrayItemSeparatorChar());
            }
            if (StringUtils.isNotBlank(config.mapKeySeparator)) {
                info.serdeParams.put("mapkey.delim", "" + config.getMapKeySeparatorChar());
            }

            // Same header-line count as in getTablePropertiesMap, stored here as a storage
            // parameter.
            int skip = config.skipRowsAfterHeader + config.skipRowsBeforeHeader + (config.parseHeaderRow ? 1 : 0);
            if (skip > 0) {
                info.storageParams.put("skip.header.line.count", ""+skip);
            }

        } else if(formatMeta == DaltetraHiveXMLUDFFormat.META) {
            // XML uses a storage handler clause with no leading space and a trailing newline, and
            // fills none of the metastore fields.
            query += "STORED BY 'com.daltetra.hive.storage.XMLHiveStorageHandler'\n";
        } else if(formatMeta == ParquetFormatMeta.META) {
            query += " STORED AS PARQUET ";

            ParquetFormatConfig config = dataset.getFormatParamsAs(ParquetFormatConfig.class);

            info.serializationLib = "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe";
            info.inputFormat = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
            info.outputFormat = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat";
            info.serdeParams.put("serialization.format", "1");
            info.compressed = false;

            if (config.parquetCompressionMethod != null) {
                info.storageParams.put("parquet.compression", config.parquetCompressionMethod.name());
            }

        } else if(formatMeta == SequenceFileFormatMeta.META) {
            // SequenceFile and RCFile set only the DDL fragment.
            query += " STORED AS SEQUENCEFILE ";
        } else if(formatMeta == RCFileFormatMeta.META) {
            query += " STORED AS RCFILE ";
        } else if(formatMeta == ORCFileFormatMeta.META) {
            ORCFileFormatConfig config = dataset.getFormatParamsAs(ORCFileFormatConfig.class);

            query += " STORED AS ORC ";

            info.serializationLib = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";
            info.inputFormat = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";
            info.outputFormat = "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";
            info.serdeParams.put("serialization.format", "1");
            info.compressed = false;

            if (config.compressionMethod != null) {
                info.storageParams.put("orc.compress", config.compressionMethod.name());
            }
        } else if(formatMeta == AvroFormatMeta.META) {
            query += " STORED AS AVRO ";

            info.serializationLib = "org.apache.hadoop.hive.serde2.avro.AvroSerDe";
            info.inputFormat = "org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat";
            info.outputFormat = "org.apache.hadoop.hive.ql.io.avro.AvroContainerOutputFormat";
            info.serdeParams.put("serialization.format", "1");
            info.compressed = false;
        } else {
            // Any format outside these seven branches raises UnsupportedFormatException. The
            // branches cover the same formats that isCompatibleWithHive accepts.
            throw new UnsupportedFormatException("Unsupported format " + dataset.getFormatType() + " for Hive input or output on dataset " + dataset.getFullName());
        }

        info.asScript = query;

        return info;
    }

    /**
     * Subclass of IllegalArgumentException, so callers can single out unsupported formats while
     * generic handlers still treat it as an invalid argument.
     */
    public static class UnsupportedFormatException extends IllegalArgumentException {
        private static final long serialVersionUID = 4696510949229300463L;
        public UnsupportedFormatException(String message) {
            super(message);
        }
    }

    /**
     * Runs its checks in order and returns at the first failure with its reason. Datasets that can
     * be used with Hive but are not HDFS-based pass at once and skip the naming, format,
     * partitioning and schema checks below.
     */
    public static HiveCompatibilityStatus isCompatible(AuthCtx authCtx, Dataset dataset) {
        if (!DatasetInspector.canHive(dataset))
            return HiveCompatibilityStatus.no("Dataset is not compatible with Hive");

        /* From this point, we are compatible but what follows is more annoying ( no choice on format, no partitioning ) */
        if(!DatasetInspector.canHDFS(dataset))
            return HiveCompatibilityStatus.yes();

        /* Check that the table name is valid */
        if(!Pattern.matches("^[0-9a-zA-Z_]*$", dataset.getName())) {
            // The table name must consist only of ASCII letters, digits and underscores, as the
            // anchored pattern requires.
            return HiveCompatibilityStatus.no("Hive/Impala tables names can only contain alphanumeric and underscore");
        }


        /* Check that the format is supported */
        if(dataset.getFormatType() == null) {
            return HiveCompatibilityStatus.no("Dataset has no format");
        }
        FormatMeta<?, ?> formatMeta = FormatFactory.getMeta(dataset.getFormatType());
        // Every format except the XML UDF one is validated, and any exception becomes a refusal
        // carrying the exception's message chain.
        if(formatMeta != DaltetraHiveXMLUDFFormat.META) {
            /* This one CANNOT be checked at runtime as it doesn't have any real format ... */
            try {
                DatasetInspector.checkDatasetFormat(authCtx, dataset);
            } catch (Exception e) {
                return HiveCompatibilityStatus
                        .no("Dataset format is invalid: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        if(!isCompatibleWithHive(formatMeta)) {
            return HiveCompatibilityStatus.no("The format of this dataset cannot be read by Hive");
        }

        /* Check that the partitioning scheme is compatible */
        if(dataset.getPartitioningSchema().isPartitioned() && ! FilePartitioner.isSchemeRepresentableAsFolder(dataset.getPartitioningSchema())) {
            // A partitioned dataset is refused when its scheme cannot map each partition to a
            // folder; unpartitioned datasets skip this check.
            return HiveCompatibilityStatus.no("The partitioning scheme cannot match partitions to folders. Hive needs this");
        }

        /* Check that the schema is OK */
        if (dataset.getSchema() != null) {
            // A null schema passes; otherwise each column name must be non-blank and matched by
            // validColumnNamePattern.
            for(SchemaColumn col : dataset.getSchema().getColumns()) {
                String name = col.getName();
                if (StringUtils.isBlank(name)) return HiveCompatibilityStatus.no("The dataset's schema contains at least one unnamed column. ");
                else if (!validColumnNamePattern.matcher(name).find())
                    return HiveCompatibilityStatus.no("Column name '" + name + "' is not supported by Hive. Must be [a-zA-Z0-9_]+");
            }
        }

        return HiveCompatibilityStatus.yes();
    }

    /**
     * Letters, digits and underscore, applied by isCompatible to column names.
     */
    private static final Pattern validColumnNamePattern = Pattern.compile("[a-zA-Z_0-9]+");

    /**
     * Result of isCompatible. no() leaves compatible false and sets reason; yes() sets compatible
     * and leaves reason null.
     */
    public static class HiveCompatibilityStatus {
        public boolean compatible;
        public String reason;

        static HiveCompatibilityStatus no(String reason) {
            HiveCompatibilityStatus ret = new HiveCompatibilityStatus();
            ret.reason = reason;
            return ret;
        }

        static HiveCompatibilityStatus yes() {
            HiveCompatibilityStatus ret = new HiveCompatibilityStatus();
            ret.compatible = true;
            return ret;
        }
    }

    /**
     * A proposed dataset update: a serialized copy carrying the generated schema, with the
     * incompatibility messages that led to it.
     */
    public static class Suggestion {
        public SerializedDataset dataset;
        public List<String> reasons;
    }

    /**
     * Turns the column list of an INSERT OVERWRITE definition into a DSS schema. Partition columns
     * are dropped by case-insensitive name, the rest are renamed through SafeColumnNamer, and each
     * Hive type is parsed for the given type system version. Example: columns id, Day and value
     * with partition day give a schema of id and value.
     */
    public static Schema generateSchema(ValidationResult.InsertOverwriteDef iodef, List<String> partitionNamesToIgnore, SerializedDataset.TypeSystemVersion typeSystemVersion) {
        // Ignore partitions, generated schema does not need them
        List<ColumnSchema> colsWithoutPartitions = new ArrayList<>();

        List<ColumnSchema> allCols = iodef.schema;

        for(ColumnSchema def : allCols) {
            boolean ok = true;

            // A null list keeps every column.
            if(partitionNamesToIgnore != null) {
                for(String partition : partitionNamesToIgnore) {
                    // Need to do some lowercasing, partition is lowercase, but column list can be mixed case
                    if(partition.equalsIgnoreCase(def.name)) {
                        ok = false;
                    }
                }
            }
            if(ok) {
                colsWithoutPartitions.add(def);
            }
        }

        Schema schema = new Schema();

        // All names are registered before any is read, so the namer sees the whole set; the loop
        // below pairs safe names with columns by index.
        SafeColumnNamer namer = new SafeColumnNamer();
        for (ColumnSchema col : colsWithoutPartitions) {
            namer.addUnsafe(col.name);
        }
        List<String> safeNames = namer.getSafeNames();

        for (int i = 0 ; i < colsWithoutPartitions.size() ; i++) {
            ColumnSchema col = colsWithoutPartitions.get(i);
            schema.addColumn(dssColumnFromHiveColumnDef(safeNames.get(i), col.type, typeSystemVersion));
        }

        return schema;
    }

    /**
     * Produces a suggestion for each INSERT OVERWRITE whose destination is a targetable dataset
     * that the DAO resolves and whose current schema conflicts with the generated one.
     * Destinations missing from the map, unresolvable datasets and compatible schemas are skipped.
     * A null definition list gives an empty list.
     */
    public static List<Suggestion> generateSuggestions(DatasetsDAO dao, Map<String, FlowDataset> targetableDatasets, List<ValidationResult.InsertOverwriteDef> iodefs) throws IOException {
        List<Suggestion> suggests = new ArrayList<>();

        if(iodefs == null) {
            return suggests;
        }

        for(ValidationResult.InsertOverwriteDef iodef : iodefs) {

            FlowDataset flowDataset = targetableDatasets.get(iodef.destinationTable);
            if (flowDataset != null && flowDataset.getOrNull(dao) != null) {
                Dataset dataset = flowDataset.getOrNull(dao);
                List<String> partitionNamesToIgnore = null;

                PartitioningScheme ps = dataset.getPartitioningSchema();
                if(ps != null) {
                    partitionNamesToIgnore = ps.getDimensionNames();
                }

                Schema generatedSchema = generateSchema(iodef, partitionNamesToIgnore, dataset.getTypeSystemVersion());

                List<String> incompatibilityMsgs = SchemaComparator.findIncompatibilities(dataset, generatedSchema, false);

                if(incompatibilityMsgs.size() > 0) {
                    // Create a copy of the dataset
                    Dataset datasetCopy = Dataset.fromSerialized(dataset.serialize());

                    // The dataset is copied through serialize and fromSerialized before its schema
                    // is replaced, so the dataset held by the flow keeps its schema.
                    datasetCopy.setSchema(generatedSchema);
                    Suggestion suggestion = new Suggestion();

                    suggestion.reasons = incompatibilityMsgs;
                    suggestion.dataset = datasetCopy.serialize();

                    suggests.add(suggestion);
                }
            }
        }

        return suggests;
    }


    /**
     * Builds the dataset's handler with an empty auth context and asks it for the connection used
     * for Hive. The cast requires a metastore-aware handler, and try-with-resources closes it
     * after the call.
     */
    public static String getConnectionForHiveFromDataset(Dataset dataset) throws IOException { // Handle S3/HDFS
        try(MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)) {
            return handler.getDSSConnectionForHive();
        }
    }

    public static SQLUtils.SQLTable getUnresolvedHiveTableRefFromDataset(Dataset dataset) throws IOException { // Handle S3/HDFS
        // HDFS datasets get a handler built directly with the extra true flag, as the trailing
        // comment explains; other types go through the factory and must be metastore-aware.
        if(dataset.getType().equals("HDFS")) {
            try(HDFSDatasetHandler handler= new HDFSDatasetHandler(DSSAuthCtx.newNone(), dataset, true)) { // mute as we dont have Hadoop creds
                return handler.getUnresolvedHiveTableRef();
            }

        } else {
            try(MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)) {
                return handler.getUnresolvedHiveTableRef();
            }
        }
    }

    /**
     * Overload chain: a serialized dataset is rebuilt, then resolved with the database mandatory.
     */
    public static SQLUtils.SQLTable getResolvedHiveTableRefFromDataset(SerializedDataset dataset) throws IOException { // Handle S3/HDFS
        return getResolvedHiveTableRefFromDataset(Dataset.fromSerialized(dataset));
    }

    public static SQLUtils.SQLTable getResolvedHiveTableRefFromDataset(Dataset dataset) throws IOException { // Handle S3/HDFS
        return getResolvedHiveTableRefFromDataset(dataset, true);
    }

    /**
     * Same split as getUnresolvedHiveTableRefFromDataset, but the handler resolves the reference
     * and databaseIsMandatory is passed through.
     */
    public static SQLUtils.SQLTable getResolvedHiveTableRefFromDataset(Dataset dataset, boolean databaseIsMandatory) throws IOException {
        if(dataset.getType().equals("HDFS")) {
            try(HDFSDatasetHandler handler= new HDFSDatasetHandler(DSSAuthCtx.newNone(), dataset, true)) { // mute as we dont have Hadoop creds
                return handler.getResolvedHiveTableRef(databaseIsMandatory);
            }
        } else {
            try(MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)) {
                return handler.getResolvedHiveTableRef(databaseIsMandatory);
            }
        }
    }

    public static String getResolvedHiveDatabaseFromDataset(Dataset dataset) throws IOException { // Handle S3/HDFS
        return getResolvedHiveDatabaseFromDataset(dataset, true);
    }

    public static String getResolvedHiveDatabaseFromDataset(Dataset dataset, boolean databaseIsMandatory) throws IOException { // Handle S3/HDFS
        // Hive query datasets ask their own handler for the schema. For all others the database is
        // the schema part of the resolved table reference, null when blank.
        if(DatasetInspector.isHiveQuery(dataset)) {
            try(HiveQueryDatasetHandler handler= (HiveQueryDatasetHandler)DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)) { // mute as we dont have Hadoop creds
                return handler.getResolvedHiveSchema(databaseIsMandatory);
            }
        } else {
            return getResolvedHiveTableRefFromDataset(dataset, databaseIsMandatory).getSchemaNullIfBlank();
        }
    }

    public static String getHiveDatabaseFromVirtualConnection(AuthCtx authCtx, String connectionName) throws IOException, DKUSecurityException {
        // Looks up the named connection for the caller and rejects any connection that is not
        // metastore-DB based, naming its type in the error.
        final DSSConnection conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
        if (!(conn instanceof MetastoreDBBasedConnection)) {
            throw ErrorContext.iaef("Not an hadoop connection type: %s", conn.getType());
        }
        return getHiveDatabaseFromVirtualConnection((MetastoreDBBasedConnection)conn);
    }

    public static String getHiveDatabaseFromVirtualConnection(MetastoreDBBasedConnection conn) {
        // A blank database name is normalised to null so callers need only a null test.
        final String db = conn.getDatabaseName();
        if (StringUtils.isBlank(db)) {
            return null;
        }
        return db;
    }

    /**
     * Serializes the meta to JSON with Gson, then Base64-encodes its UTF-8 bytes. A null meta or
     * any failure returns an empty string instead of throwing.
     */
    private static String buildDSSTableMeta(HiveTableMeta meta) {
        try {
            if(meta == null) {
                return "";
            }
            return Base64.getEncoder().encodeToString(new Gson().toJson(meta).getBytes("UTF8"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a table from a live Hive connection in three phases: DESCRIBE FORMATTED for columns
     * and table info, SHOW PARTITIONS to list partitions, then one DESCRIBE FORMATTED per kept
     * partition to fill its location. A null withPartitions keeps all partitions and an empty list
     * lists none. Otherwise the scheme of the first entry is used to filter all of them.
     */
    public static TableSchema getTableSchema(String db, String table, List<Partition> withPartitions, SQLConnectionProvider.SQLConnectionWrapper conn, SQLDialect dialect) throws SQLException, InterruptedException {
        logger.infoV("Get schema of Hive table db=%s table=%s partitions=%s", db, table, withPartitions == null ? null : withPartitions.stream().map(p->p.id()).collect(Collectors.joining(",")));
        final List<String[]> rows = Lists.newArrayList();
        try (Statement stmt = conn.createStatement()) {
            logger.debug("Performing DESCRIBE FORMATTED");
            final ResultSet rs = stmt.executeQuery("DESCRIBE FORMATTED " + dialect.getQuotedTableFullName(null, db, table));
            while (rs.next()) {
                // Each row is copied as its first three columns, the form passed to
                // DescribeFormattedParser.
                rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
            }
            if(logger.isDebugEnabled()) {
                logger.debug("DESCRIBE FORMATTED Done: " + JSON.log(rows));
            }
        }

        final TableSchema tableSchema = DescribeFormattedParser.parseDescribeFormatted(rows);
        tableSchema.name = table;

        // Partitions are listed only for a partitioned table, and only when the caller did not
        // pass an empty filter.
        if (tableSchema.partitionColumns.size() > 0 && (withPartitions == null || withPartitions.size() > 0)) {
            final Set<String> partitionFilter = Sets.newHashSet();
            PartitioningScheme partitioningScheme; final List<Integer> dimensionIndices;

            if (withPartitions != null) {
                logger.info("Table is partitioned, and explicit partitions selected");
                partitioningScheme = withPartitions.get(0).getScheme();
                // Maps the requested scheme's dimensions onto positions among the table's
                // partition columns. A null result drops the scheme, which disables filtering so
                // every listed partition is kept.
                dimensionIndices = HiveMetadataTools.getPartitioningDimensionIndices(tableSchema, partitioningScheme);
                if (dimensionIndices == null) {
                    partitioningScheme = null;
                }
                for (Partition p : withPartitions) {
                    partitionFilter.add(p.id());
                }
            } else {
                partitioningScheme = null;
                dimensionIndices = null;
            }

            logger.info("Getting partitions information");
            try (Statement stmt = conn.createStatement()) {
                String query = "SHOW PARTITIONS " + dialect.getQuotedTableFullName(null, db, table);
                ResultSet rs = stmt.executeQuery(query);
                final List<String> specChunks = Lists.newArrayList();
                for (ColumnSchema c : tableSchema.partitionColumns) {
                    // Builds a pattern with one capturing group per partition column, in table
                    // order. Example: columns a and b give the quoted a, =(.*), /, quoted b,
                    // =(.*), so the identifier a=x/b=y yields keys x and y. Names are quoted so
                    // regex characters in them match literally.
                    specChunks.add(Pattern.quote(c.name) + "=(.*)");
                }
                Pattern specPattern = Pattern.compile(Joiner.on("/").join(specChunks));
                while (rs.next()) {
                    String identifier = rs.getString(1);
                    Matcher specMatcher = specPattern.matcher(identifier);
                    if (specMatcher.matches()) {
                        PartitionSchema partitionSchema = new PartitionSchema();
                        for (int i = 1; i <= specChunks.size(); ++i) {
                            partitionSchema.keys.add(specMatcher.group(i));
                        }
                        if (partitioningScheme != null) {
                            final List<String> partitionKeys = Lists.newArrayList();
                            // Builds the partition id from the keys at the dimension indices,
                            // joined by |, and keeps the partition only if that id was requested.
                            // Example: partition columns country and region with indices [1, 0]
                            // turn keys fr and north into north|fr.
                            for (final int partitionIndex: dimensionIndices) {
                                partitionKeys.add(partitionSchema.keys.get(partitionIndex));
                            }
                            final String partitionId = Joiner.on("|").join(partitionKeys);
                            if(partitionFilter.contains(partitionId)) {
                                tableSchema.partitions.add(partitionSchema);
                            }
                        } else {
                            // Without a usable scheme every matched partition is kept.
                            tableSchema.partitions.add(partitionSchema);
                        }
                    } else {
                        // Identifiers that do not fit the pattern are logged and left out instead
                        // of failing the whole read.
                        logger.warn("Cannot split partition identifier '" + identifier + "'");
                    }
                }
            }
        }

        logger.info("Getting location of partitions one by one on " + tableSchema.partitions.size() + " partitions");

        // Each kept partition is described separately to get its location, so the query count
        // grows with the partitions. checkInterrupt after each one lets a cancelled task stop
        // between queries.
        for (PartitionSchema partition : tableSchema.partitions) {
            try (Statement stmt = conn.createStatement()) {
                if(logger.isDebugEnabled()) {
                    logger.debug("Getting location of partition " + JSON.log(partition.keys));
                }
                final List<String> specChunks = Lists.newArrayList();
                for (int i = 0; i < tableSchema.partitionColumns.size(); ++i) {
                    // The PARTITION clause pairs each partition column, quoted as an identifier,
                    // with the key at the same index, quoted as a string. This depends on the keys
                    // having been added in partition-column order above.
                    specChunks.add(dialect.quoteIdentifier(tableSchema.partitionColumns.get(i).name) + "=" + dialect.quoteString(partition.keys.get(i)));
                }
                String query = "DESCRIBE FORMATTED " + dialect.getQuotedTableFullName(null, db, table) + " PARTITION(" + Joiner.on(",").join(specChunks) + ")";
                ResultSet rs = stmt.executeQuery(query);
                final List<String[]> partitionRows = Lists.newArrayList();
                while (rs.next()) {
                    partitionRows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
                }
                final TableSchema partitionTableSchema = DescribeFormattedParser.parseDescribeFormatted(partitionRows);
                // Only the location is taken from the partition's description; its other parsed
                // fields are discarded.
                partition.location = partitionTableSchema.location;
                if(logger.isDebugEnabled()) {
                    logger.debug("Location of partition acquired (" + partition.location+ ")");
                }
            }
            FutureProgressState.checkInterrupt();
        }

        return tableSchema;
    }

    /**
     * Accepts the same seven formats that getRowFormat can render, compared by meta identity.
     */
    private static boolean isCompatibleWithHive(FormatMeta<?, ?> formatMeta) {
        return formatMeta == CSVFormatExtractor.META || formatMeta == ParquetFormatMeta.META ||
                formatMeta == DaltetraHiveXMLUDFFormat.META || formatMeta == RCFileFormatMeta.META
                || formatMeta == SequenceFileFormatMeta.META || formatMeta == ORCFileFormatMeta.META
                || formatMeta == AvroFormatMeta.META;
    }

    /**
     * Static helpers only, so no instances are created.
     */
    private HiveSchemaHandler() {}

    /**
     * Logger written to by getTableSchema.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.hive.handler");

}
