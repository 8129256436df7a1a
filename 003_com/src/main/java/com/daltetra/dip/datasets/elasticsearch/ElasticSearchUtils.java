package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElasticSearchUtils {
    private static Logger logger = Logger.getLogger("dku.elasticsearch");

    /**
     * Extends the entity-enclosing base so a GET request can carry a body; only the reported
     * method name differs from a POST-style request.
     */
    public static class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
        public final static String METHOD_NAME = "GET";

        public HttpGetWithEntity() {
            super();
        }

        public HttpGetWithEntity(final URI uri) {
            super();
            setURI(uri);
        }

        public HttpGetWithEntity(final String uri) {
            super();
            setURI(URI.create(uri));
        }

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }
    }

    /**
     * The major version is the text before the first '.', so "6.8.1" gives "6" and ES_5. A version
     * with no '.' makes indexOf return -1, and substring then throws. Majors 3 and 4 are rejected,
     * and any unknown major, such as "8", maps to ES_7.
     */
    public static ElasticSearchDialect getDialect(String version) {
        String major = version.substring(0, version.indexOf('.'));
        switch (major) {
            case "0": // fallthrough
            case "1": // fallthrough
            case "2":
                return ElasticSearchDialect.ES_LE_2;
            case "3": // fallthrough
            case "4":
                throw new IllegalArgumentException("Unrecognized version for Elasticsearch: " + version);
            case "5": // fallthrough
            case "6":
                return ElasticSearchDialect.ES_5;
            case "7": // fallthrough
            default:
                return ElasticSearchDialect.ES_7;
        }
    }

    /**
     * Covers scalar types only. OBJECT, MAP and ARRAY are resolved in getElasticSearchType before
     * reaching here. STRING is also mapped there from the dialect, so the "string" result only
     * serves direct callers.
     */
    protected static String getElasticSearchCoreType(Type t) {
        switch (t) {
            case INT:
                return "integer";
            case TINYINT:
                return "integer";
            case SMALLINT:
                return "integer";
            case BIGINT:
                return "long";
            case DOUBLE:
                return "double";
            case FLOAT:
                return "float";
            case BOOLEAN:
                return "boolean";
            case DATE:
                return "date";
            case GEOPOINT:
                return "geo_point";
            case GEOMETRY:
                throw new IllegalArgumentException("Geometry column are not supported for ElasticSearch mapping");
            case STRING:
                return "string";
            case OBJECT:
            case MAP:
            case ARRAY:
                throw new Error("Unreachable"); // these are handled differently
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Recursive over nested object, array and map content. Returns null for an ARRAY with no
     * element type, and callers must skip such columns.
     */
    protected static JSONObject getElasticSearchType(SchemaColumn column, ElasticSearchDialect dialect) throws JSONException {
        switch (column.getType()) {
            case OBJECT:
                if (column.objectFields != null) {
                    JSONObject ret = new JSONObject().put("type", "object");
                    JSONObject nestedProps = new JSONObject();
                    ret.put("properties", nestedProps);
                    for (SchemaColumn nc : column.objectFields) {
                        nestedProps.put(nc.getName(), getElasticSearchType(nc, dialect));
                    }
                    return ret;
                } else {
                    return new JSONObject().put("type", "object");
                }
            case ARRAY:
                if (column.arrayContent != null) {
                    // An array column is mapped as its element type.
                    return getElasticSearchType(column.arrayContent, dialect);
                } else {
                    return null;
                }
            case MAP:
                // This key/value shape matches getElasticSearchValue, which writes a map as an
                // array of {key, value} objects. It is only used when keys are primitive;
                // otherwise the map is a plain object.
                if (column.mapKeys != null && column.mapValues != null && column.mapKeys.getType().isPrimitive()) {
                    return new JSONObject()
                            .put("properties", new JSONObject()
                                    .put("key", getElasticSearchType(column.mapKeys, dialect))
                                    .put("value", getElasticSearchType(column.mapValues, dialect)));
                } else {
                    return new JSONObject().put("type", "object");
                }
            case STRING:
                return new JSONObject().put("type", dialect.stringType);
            default:
                return new JSONObject().put("type", getElasticSearchCoreType(column.getType())).put("store", "true");
        }
    }

    public static JSONObject getMappingDefinition(Dataset dataset, ElasticSearchDialect dialect) throws JSONException {
        // A non-empty custom mapping is used verbatim, without checking it against the schema.
        // Malformed JSON throws JSONException.
        String customMapping = dataset.getParamsAs(ElasticSearchDatasetHandler.Config.class).customMapping;
        if (customMapping != null && !customMapping.isEmpty()) {
            return new JSONObject(customMapping);
        } else {
            return getDefaultMappingDefinition(dataset, dialect);
        }
    }

    public static JSONObject getDefaultMappingDefinition(Dataset dataset, ElasticSearchDialect dialect) throws JSONException {
        ElasticSearchDatasetHandler.Config config = dataset.getParamsAs(ElasticSearchDatasetHandler.Config.class);
        // "*" puts a facet copy on every column. Otherwise the value is a name list split on runs
        // of commas and spaces, so "a , b,,c" gives [a, b, c].
        boolean rawCopyAll = config.rawCopyColumns != null && "*".equals(config.rawCopyColumns);
        ArrayList<String> rawCopyCols = (config.rawCopyColumns == null || rawCopyAll) ? Lists.newArrayList() :
                Lists.newArrayList(config.rawCopyColumns.split("(?:\\s*,\\s*)+"));

        // This one object is shared by every _facet subfield, so changing it later changes all of
        // them.
        JSONObject keywordType = new JSONObject().put("type", dialect.keywordType);
        if (dialect.needsNotAnalyzed) {
            keywordType = keywordType.put("index", "not_analyzed");
        }

        JSONObject props = new JSONObject();
        // Add non partition keys to the mapping
        if (dataset.getSchema() != null) {
            for (SchemaColumn c : dataset.getSchema().getColumns()) {
                JSONObject typeMapping = getElasticSearchType(c, dialect);
                // Columns with no mapping (untyped arrays) are left out of the mapping entirely.
                if (typeMapping != null) {
                    if (rawCopyAll || rawCopyCols.contains(c.getName())) {
                        // Adds a "<name>_facet" keyword subfield alongside the typed field.
                        typeMapping.put("fields", new JSONObject().put(c.getName() + "_facet", keywordType));
                    }
                    props.put(c.getName(), typeMapping);
                }
            }
        }
        // Add partition keys to the mapping
        if (dataset.getPartitioningSchema().isPartitioned()) {
            for (String dimName : dataset.getPartitioningSchema().getDimensionNames()) {
                Dimension dim = dataset.getPartitioningSchema().getDimension(dimName);
                JSONObject typeMapping = new JSONObject().put("store", true);
                if (dim instanceof TimeDimension) {
                    typeMapping.put("type", "date");
                } else {
                    typeMapping.put("type", dialect.keywordType);
                    if (rawCopyAll || rawCopyCols.contains(dimName)) {
                        typeMapping.put("fields", new JSONObject().put(dimName + "_facet", keywordType));
                    }
                }
                props.put(dimName, typeMapping);
            }
        }

        return new JSONObject()
                .put("properties", props)
                .put("date_detection", dialect.strictBooleanOptions ? false : 0);
    }

    /**
     * Builds one document per row. Null or empty values are left out. Geopoint, object, array and
     * map values that fail to parse are silently dropped, while the rest of the row is still
     * indexed.
     */
    public static JSONObject getElasticSearchValue(Dataset dataset, ColumnFactory cf, Row row) throws JSONException {
        JSONObject o = new JSONObject();
        for (SchemaColumn c : dataset.getSchema().getColumns()) {
            Column cd = cf.column(c.getName());
            String v = row.get(cd);
            if (v == null) continue;
            if (v.isEmpty()) continue;
            switch (c.getType()) {
                case GEOPOINT:
                    try {
                        GeoPoint.Coords pt = GeoPoint.convert(v);
                        JSONObject obj = new JSONObject().put("lat", pt.latitude).put("lon", pt.longitude);
                        o.put(c.getName(), obj);
                    } catch (Exception e) {

                    }
                    break;
                case OBJECT:
                    try {
                        JSONObject obj = new JSONObject(v);
                        o.put(c.getName(), obj);
                    } catch (Exception e) {

                    }
                    break;
                case ARRAY:
                    try {
                        JSONArray array = new JSONArray(v);
                        o.put(c.getName(), array);
                    } catch (Exception e) {
                    }
                    break;
                case MAP:
                    try {
                        JSONObject obj = new JSONObject(v);
                        // Each entry becomes {key, value}, with the value stringified. For example
                        // {"a":1} becomes [{"key":"a","value":"1"}].
                        Iterator<?> it = obj.keys();
                        JSONArray retarr = new JSONArray();
                        while (it.hasNext()) {
                            JSONObject valobj = new JSONObject();
                            String key = (String) it.next();
                            valobj.put("key", key);
                            valobj.put("value", obj.get(key).toString());
                            retarr.put(valobj);
                        }
                        o.put(c.getName(), retarr);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    // Every other type is sent as the raw string, and Elasticsearch converts it
                    // using the mapping.
                    o.put(c.getName(), v);
                    break;
            }
        }
        // The check avoids building pretty-printed JSON when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("INDEXING: \n" + o.toString(4));
        }
        return o;
    }

    @Nullable
    public static String getValueAsDSSString(@Nullable Object o, @Nullable Type type) {
        if (o == null || o == JSONObject.NULL) {
            return null;
        }

        if (type != null) {
            switch (type) {
                case GEOPOINT:
                    if (o instanceof JSONObject) {
                        JSONObject jo = (JSONObject)o;
                        try {
                            if (jo.has("lat") && jo.has("lon")) {
                                GeoPoint.Coords c = new GeoPoint.Coords(jo.getDouble("lat"), jo.getDouble("lon"));
                                return c.toWKT();
                            }
                        } catch (JSONException je) {
                            // fall through
                        }
                    }
                // GEOPOINT falls through to here on purpose when it cannot build WKT.
                default:
                    // Pass
            }
        }

        return o.toString();
    }

    /**
     * Newer dialects report hits.total as an object with a "value" field, and older ones as a
     * plain number. A missing key throws JSONException.
     */
    public static long getTotal(ElasticSearchDialect dialect, JSONObject object) {
        return dialect.hasTotalHitsAsObject ?
            object.getJSONObject("hits").getJSONObject("total").getLong("value") :
              object.getJSONObject("hits").getLong("total");
    }
}
