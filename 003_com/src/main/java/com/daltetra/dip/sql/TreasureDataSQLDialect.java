/*
 * Adapts the Trino dialect for Treasure Data by changing how arrays are typed, written and read,
 * where temporary tables go, and two capability flags. When a schema is read, an array column's
 * type comes from parsing its SQL type name recursively, for example array(array(bigint)). When
 * values are read, each array cell is turned into a JSON string: getArray is called on the driver
 * object reflectively, and the result is walked element by element. For writes, DSS types map onto
 * a small set of Trino types, and an array declaration is built recursively from its item type.
 * Every non-array case goes to the Trino parent.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TreasureDataSQLDialect extends TrinoSQLDialect {

    private static final DKULogger logger = DKULogger.getLogger("dku.sql.treasuredata");

    /**
     * Captures what is inside the outermost array(...). The match is greedy and anchored, so
     * "array(array(varchar))" yields "array(varchar)" for the next level of recursion.
     */
    private static final Pattern ARRAY_REGEX = Pattern.compile("^array\\((.*)\\)$");

    @Override
    public SchemaColumn fromSQLType(String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale, AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode, AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {
        // Arrays get their item type from the SQL type name
        if (sqlType == Types.ARRAY) {
            try {
                // If any nesting level has a name the parser does not know, an
                // IllegalArgumentException is thrown and the whole column falls back to STRING, so
                // the schema read still succeeds.
                return createSchemaColumnFromSQLTypeName(name, sqlTypeName);
            } catch (IllegalArgumentException e) {
                TreasureDataSQLDialect.logger.warnV(e, "Cannot create schema column for array column: %s defaulting to string.", sqlTypeName);
                return new SchemaColumn(name, Type.STRING);
            }
        } else {
            return super.fromSQLType(name, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode, dateonlyReadMode);
        }
    }

    // Map everything to trino-compatible types

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // The mapping narrows types. Every integer width and BOOLEAN is declared as bigint, and
        // all date kinds are declared as varchar, so the mapping's DSS type is BIGINT or STRING
        // rather than the column's own type.
        switch (schemaColumn.getType()) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
            case BOOLEAN:
                return new DSSTypeSQLMapping(Type.BIGINT, Types.BIGINT, "bigint");
            case FLOAT:
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "double", 7, 2, 3);
            case DATE:
            case DATEONLY:
            case DATETIMENOTZ:
            case STRING:
                return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar");
            case ARRAY:
                // An array with no item schema cannot be declared, so it is handed to
                // throwUnhandledColumnType.
                if (schemaColumn.arrayContent == null) {
                    throwUnhandledColumnType(schemaColumn, dataset);
                }
                // Each level wraps the item's sqlDecl, so an array of arrays of double becomes
                // array(array(double)).
                final DSSTypeSQLMapping itemSQLType = getSQLType(schemaColumn.arrayContent, dataset);
                return new DSSTypeSQLMapping(Type.ARRAY, Types.ARRAY, String.format("array(%s)", itemSQLType.sqlDecl));
            case OBJECT:
            case MAP:
            case GEOMETRY:
            case GEOPOINT:
                throwUnhandledColumnType(schemaColumn, dataset);
        }
        throw new Error("unreachable");
    }

    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn,
                                      boolean normalizeDoubles, boolean timestampNoTzAsDate,
                                      DateTimeZone assumedTz) throws SQLException {
        if (sqlType == Types.ARRAY) {
            final Object object = rs.getObject(colIdx);
            // A SQL NULL array stays null rather than becoming "[]".
            if (object == null) return null;
            try {
                // Any failure is caught here, whether from reflection, the Object[] cast or the
                // conversion, and the parent renders the same column instead.
                return parseTrinoArray(object);
            } catch (Exception e) {
                TreasureDataSQLDialect.logger.warnV(e, "Cannot parse Trino array");
                // Fallback
                return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
            }
        } else {
            return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        }
    }

    /**
     * An explicit schema is used first, then the input table's schema, and a coded error is raised
     * if both are blank. The catalog argument is ignored and null is passed, and the suffix is
     * appended after the random name built from the prefix.
     */
    @Override
    public SQLUtils.SQLTable getSafeRandomTemporaryTableName(InputTable input, String catalog, String schema, String prefix, String suffix) {
        // If no schema is given, use the schema of the input table, as the temp table must be in the same schema.
        String inputSchema = schema;
        if (StringUtils.isBlank(inputSchema)) {
            inputSchema = input.table.getSchemaNullIfBlank();
        }
        if (StringUtils.isBlank(inputSchema)) {
            throw new CodedRuntimeException(DatasetCodes.ERR_MISSING_SCHEMA, "Cannot create temporary tables because schema for the dataset is not set. Open the settings for the input dataset and set a schema.");
        }
        return new SQLUtils.SQLTable(null, inputSchema, getSafeRandomTemporaryTableName(prefix) + suffix);
    }

    @Override
    public boolean supportsResultSetMetadataOnPreparedStatement(String sql) {
        // Returns true whatever the SQL text is.
        return true;
    }

    /**
     * Names are matched exactly and are case-sensitive, so "VARCHAR" or "varchar(10)" falls
     * through to the array check and then throws. For example, "array(integer)" gives an ARRAY
     * column whose arrayContent is a BIGINT column named "item".
     */
    private static SchemaColumn createSchemaColumnFromSQLTypeName(String columnName, String sqlTypeName) {
        switch (sqlTypeName) {
            case "varchar":
                return new SchemaColumn(columnName, Type.STRING);
            case "int":
            case "integer":
            case "bigint":
                return new SchemaColumn(columnName, Type.BIGINT);
            case "float":
            case "double":
                return new SchemaColumn(columnName, Type.DOUBLE);
            default:
                final Matcher matcher = ARRAY_REGEX.matcher(sqlTypeName);
                if (matcher.matches()) {
                    final SchemaColumn column = new SchemaColumn(columnName, Type.ARRAY);
                    // Every nested level is named "item". The recursion ends at a scalar name or
                    // throws on an unknown one.
                    column.arrayContent = createSchemaColumnFromSQLTypeName("item", matcher.group(1));
                    return column;
                }
                throw new IllegalArgumentException("Unexpected item type: " + sqlTypeName);
        }
    }

    /**
     * The cast to Object[] needs getArray to return an object array. A primitive array throws
     * ClassCastException here, which sends the caller to its fallback.
     */
    private static String parseTrinoArray(Object object) throws ReflectiveOperationException {
        // The driver's array class is called reflectively through its getArray method
        final Object getArray = object.getClass().getDeclaredMethod("getArray").invoke(object);
        // The result is JSON text such as [1,null,"a"].
        return JSON.gson().toJson(convertArrayToJsonArray((Object[]) getArray));
    }

    /**
     * java.lang.reflect.Array lets nested levels be object or primitive arrays. A null array
     * yields [].
     */
    private static JsonArray convertArrayToJsonArray(Object array) {
        final JsonArray result = new JsonArray();
        if (array != null) {
            final int length = Array.getLength(array);
            for (int i = 0 ; i < length ; i++) {
                addToJsonArray(result, Array.get(array, i));
            }
        }
        return result;
    }

    /**
     * Lists nested in arrays are converted element by element, the same way as arrays, and a null
     * list yields [].
     */
    private static JsonArray convertListToJsonArray(List<?> list) {
        final JsonArray result = new JsonArray();
        if (list != null) {
            list.forEach(item -> addToJsonArray(result, item));
        }
        return result;
    }

    /**
     * Nulls, booleans, numbers, strings, arrays and lists are added. Any other type is left out, so
     * the JSON array can be shorter than the source.
     */
    private static void addToJsonArray(JsonArray result, Object item) {
        if (item == null) {
            result.add(JsonNull.INSTANCE);
        } else if (item instanceof Boolean) {
            result.add((Boolean) item);
        } else if (item instanceof Number) {
            result.add((Number) item);
        } else if (item instanceof String) {
            result.add((String) item);
        } else if (item != null && item.getClass().isArray()) {
            result.add(convertArrayToJsonArray(item));
        } else if (item instanceof List<?>) {
            result.add(convertListToJsonArray((List<?>) item));
        }
    }

    @Override
    public boolean mustForceOutputColumnNameOverrides() {
        // Unconditionally true for this dialect.
        return true;
    }

}
