/*
 * Static helpers that turn BigQuery JDBC columns into strings. Struct and array cells come from
 * the Simba reader as JSON wrapped in "v" and "f" keys. parseHierarchicalValue rewrites that JSON
 * recursively into plain objects keyed by the schema's field names, plus plain arrays, and fixDate
 * repairs DATE fields along the way. Binary cells become base64 text. Date-time cells are parsed
 * with a format supplied by the caller and re-emitted in ISO form.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.logging.LimitedLogContext;
import com.daltetra.dip.logging.LimitedLogFactory;
import com.daltetra.dip.sql.bigquery.BigQuerySimbaResultReader;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.io.BaseEncoding;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

public class BigQueryColumnReader {

    private final static DKULogger logger = DKULogger.getLogger("dku.sql.bigquery");

    /**
     * Malformed struct and array data is reported through this limited log context at ERROR level
     * rather than the plain logger.
     */
    private static final LimitedLogContext limitedErrorLogger = LimitedLogFactory.get(logger, "dku.sql.bigquery.simba", Level.ERROR);

    /**
     * Every exception is caught here, including the JsonSyntaxException thrown below and by
     * parseHierarchicalValue. The cell is logged and read as null instead of failing the whole
     * read.
     */
    public static @Nullable String readStructOrArray(ResultSet rs, int colIdx, SchemaColumn schemaColumn) {
        try {
            String jsonText = BigQuerySimbaResultReader.readStructOrArray(rs, colIdx, schemaColumn);
            if (jsonText == null) {
                return null;
            }

            JsonElement jsonElement = new JsonParser().parse(jsonText);
            if (jsonElement.isJsonNull()) {
                return null;
            }
            // The top level must be an object carrying a "v" key; a bare primitive or array is
            // rejected.
            if (!jsonElement.isJsonObject()) {
                throw new JsonSyntaxException("Invalid json object: " + jsonElement);
            }
            return JSON.gson().toJson(parseHierarchicalValue(jsonElement.getAsJsonObject(), schemaColumn));
        } catch (Exception e) {
            limitedErrorLogger.log("BigQuery Simba driver provided invalid json data for column \"" + schemaColumn.getName() + "\".", e);
            return null;
        }
    }

    public static String readBytes(ResultSet rs, int colIdx) throws SQLException {
        byte[] bytes = rs.getBytes(colIdx);
        // A null cell stays null; the bytes 1, 2, 3 encode to "AQID".
        return bytes == null ? null : BaseEncoding.base64().encode(bytes);
    }

    public static @Nullable String readDateTime(ResultSet rs, int colIdx, DateTimeZone assumedTz, SimpleDateFormat parser) throws SQLException {
        String s = rs.getString(colIdx);
        // The caller's parser is changed in place. Its time zone is set to assumedTz, or UTC when
        // that is null, before the null check, so the setting remains after the call returns.
        TimeZone tz = assumedTz != null ? assumedTz.toTimeZone() : TimeZone.getTimeZone("UTC");
        parser.setTimeZone(tz);
        if (s == null)
            return null;
        Date dt;
        try {
            dt = parser.parse(s);
        } catch (ParseException e) {
            dt = null;
        }
        if (dt == null)
            return null;
        else
            return DKUtils.isoFormatReadableByDateFormat(dt.getTime());			
    }


    /**
     * Every level must be an object with a "v" key. A "v" holding an object with an "f" array
     * becomes an object, pairing each element of "f" with the schema's objectFields by position. A
     * "v" holding an array becomes an array whose elements are parsed against arrayContent, and a
     * primitive or JSON null is returned as is. For example, {"v":{"f":[{"v":"a"},{"v":"1"}]}}
     * with fields name and id becomes {"name":"a","id":"1"}.
     */
    private static JsonElement parseHierarchicalValue(JsonObject inputFields, SchemaColumn schemaColumn) {
        if (inputFields.has("v")) {
            if (inputFields.get("v").isJsonObject() && inputFields.getAsJsonObject("v").has("f") && inputFields.getAsJsonObject("v").get("f").isJsonArray()) {
                JsonObject outputObject = new JsonObject();

                int colId = 0;
                for (JsonElement outputField : inputFields.getAsJsonObject("v").getAsJsonArray("f")) {
                    // Having more elements than schema fields, or a non-object element, throws.
                    // Having fewer simply leaves the remaining field names out of the result.
                    if (outputField.isJsonObject() && colId < schemaColumn.objectFields.size()) {
                        SchemaColumn fieldColumn = schemaColumn.objectFields.get(colId);
                        JsonElement subObject = parseHierarchicalValue(outputField.getAsJsonObject(), fieldColumn);
                        // Only string values of DATE fields are passed to fixDate; null and
                        // numeric primitives are kept unchanged.
                        if (fieldColumn.getType() == Type.DATE && subObject.isJsonPrimitive() && ((JsonPrimitive)subObject).isString()) {
                            subObject = fixDate(subObject);
                        }
                        outputObject.add(fieldColumn.getName(), subObject);
                        colId++;
                    } else {
                        throw new JsonSyntaxException("Invalid json object: " + inputFields);
                    }
                }
                return outputObject;
            } else if (inputFields.get("v").isJsonArray()) {
                JsonArray outputArray = new JsonArray();
                for (JsonElement type : inputFields.getAsJsonArray("v")) {
                    if (type.isJsonObject()) {
                        outputArray.add(parseHierarchicalValue(type.getAsJsonObject(), schemaColumn.arrayContent));
                    } else {
                        throw new JsonSyntaxException("Invalid json object: " + inputFields);
                    }
                }
                return outputArray;
            } else if (inputFields.get("v").isJsonPrimitive() || inputFields.get("v").isJsonNull()) {
                return inputFields.get("v");
            } else {
                throw new JsonSyntaxException("Invalid json value: " + inputFields);
            }
        } else {
            throw new JsonSyntaxException("Invalid json object: " + inputFields);
        }
    }

    /**
     * A string longer than 8 characters with dashes at positions 4 and 7 is treated as an already
     * formatted date and returned unchanged. Otherwise the string is read as seconds since the
     * epoch, possibly fractional or in exponent form, and the fraction below a millisecond is
     * truncated. For example, "1.5E9" becomes 1500000000000 ms, formatted as ISO UTC. A
     * non-numeric string is returned unchanged.
     */
    private static JsonElement fixDate(JsonElement subObject) {
        String str = subObject.getAsString();
        if (str.length() > 8 && str.charAt(4) == '-' && str.charAt(7) == '-') {
            return subObject;
        }

        try {
            long millis = (long)(Double.parseDouble(str) * 1000.0);
            return new JsonPrimitive(DKUDateUtils.isoFormatUTC(millis));
        } catch (NumberFormatException e) {
            return subObject;
        }
    }

}
