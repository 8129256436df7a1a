/*
 * Supports reading and writing Elasticsearch or OpenSearch indices as datasets. It names indices,
 * lists them with document counts through the _cat API, tells the distribution and API dialect
 * from the root document and version string, builds index mappings, and converts values in both
 * directions. Mapping generation runs getMappingDefinition, then getDefaultMappingDefinition,
 * which calls the recursive getElasticSearchType and, for core types, getElasticSearchCoreType.
 * getElasticSearchValue writes documents in the shapes that mapping declares, while
 * getDSSTypeFromESType and getValueAsDSSString read mappings and values back. The dialect chosen
 * first decides the string and keyword types and how getTotal reads hit counts.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElasticSearchUtils {
    private static Logger logger = Logger.getLogger("dku.elasticsearch");

    /** Charset of the requests sent to and the responses read from Elasticsearch */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Reads a response body. A body that cannot be read gives a text saying so instead of an
     * exception, since the body is often only read to report an error.
     */
    public static String tryToGetString(InputStream is) {
        try {
            return IOUtils.toString(is, CHARSET);
        } catch (IOException e) {
            logger.warn("Failed to read response", e);
            return "(unable to read response: " + e.getMessage() + ")";
        }
    }

    /**
     * Index (and type) names of managed datasets must be valid for Elasticsearch: lowercase, none
     * of the characters \ / * ? " < > | , # or space, and not starting with -, _ or +. Those
     * characters become '_'. Names of external datasets are used as they are.
     */
    public static String normalizeName(String name, boolean managed) {
        if (name == null || !managed) {
            return name;
        }
        // Replacement runs before stripping, so a replaced character at the start is stripped too:
        // "_Tmp#1" lowercases to "_tmp#1", becomes "_tmp_1", then loses its leading underscore to
        // give "tmp_1".
        String ret = name.toLowerCase(Locale.ENGLISH).replaceAll("[\\\\/*?\"<>|,# ]", "_");
        // The loop removes every leading -, _ or + in a row, so "--_x" gives "x", and a name made
        // only of such characters ends up empty.
        while (ret.startsWith("-") || ret.startsWith("_") || ret.startsWith("+")) {
            ret = ret.substring(1);
        }
        return ret;
    }

    public static Map<String, Integer> listIndicesWithCount(ElasticSearchHttpClient client, String address) throws IOException {
        return listIndicesWithCount(client, address, null);
    }

    /**
     * @param indexPattern an index name or pattern ("logs-*"), or null for all indices
     * @return the names of the indices, sorted, with their number of documents
     */
    public static Map<String, Integer> listIndicesWithCount(ElasticSearchHttpClient client, String address, String indexPattern) throws IOException {
        // The address is prefixed as is, so it must end with a slash. With pattern "logs-*" the
        // path becomes _cat/indices/logs-*?format=json&h=index,docs.count, and h= limits each
        // returned row to the index name and its count.
        String url = address + "_cat/indices" + (indexPattern == null ? "" : "/" + indexPattern) + "?format=json&h=index,docs.count";
        HttpResponse resp = client.execute(new HttpGet(url), false, "Failed to list indices");
        JSONArray indices = new JSONArray(tryToGetString(resp.getEntity().getContent()));
        // A TreeMap keeps the names sorted, and a name seen twice keeps its last count.
        Map<String, Integer> ret = new TreeMap<>();
        for (int i = 0; i < indices.length(); i++) {
            JSONObject index = indices.getJSONObject(i);
            // docs.count is null for a closed index
            String count = index.optString("docs.count", null);
            // A missing, empty or "null" count is taken as 0. Any other text goes through
            // Integer.parseInt, which throws NumberFormatException for text that is not an int,
            // such as a count above 2147483647.
            ret.put(index.getString("index"), count == null || count.isEmpty() || "null".equals(count) ? 0 : Integer.parseInt(count));
        }
        return ret;
    }

    /**
     * Type of a schema column read from a field of an index mapping. Dates are read as dates only
     * in AS_DATE mode, as strings otherwise.
     */
    static Type getDSSTypeFromESType(ElasticSearchIndex.TypeAndFormat typeAndFormat, ElasticSearchDatasetHandler.ReadTemporalMode readTemporalMode) {
        // Switching on a null type throws NullPointerException. Any type not listed, such as text,
        // keyword or ip, is read as STRING.
        switch (typeAndFormat.type) {
            case "byte":
                return Type.TINYINT;
            case "short":
                return Type.SMALLINT;
            case "integer":
                return Type.INT;
            case "long":
                return Type.BIGINT;
            case "float":
            case "half_float":
                return Type.FLOAT;
            case "double":
            case "scaled_float":
                return Type.DOUBLE;
            case "boolean":
                return Type.BOOLEAN;
            case "date":
            case "date_nanos":
                // Millisecond and nanosecond dates follow the same rule.
                return readTemporalMode == ElasticSearchDatasetHandler.ReadTemporalMode.AS_DATE ? Type.DATE : Type.STRING;
            case "geo_point":
                return Type.GEOPOINT;
            case "geo_shape":
                return Type.GEOMETRY;
            case "object":
            case "nested":
                return Type.OBJECT;
            default:
                return Type.STRING;
        }
    }

    /**
     * Value of a partition dimension written in each document. Time partitioning columns are
     * mapped as dates, so a time value is written as the ISO date of its start.
     */
    public static String getPartitionValue(DimensionValue value) {
        if (value instanceof TimeDimensionValue) {
            TimeDimensionValue tv = (TimeDimensionValue) value;
            // Minutes, seconds and milliseconds are always zero and the zone is always Z, so the
            // text fits the date type that getDefaultMappingDefinition gives time dimensions. The
            // year is zero-padded to four digits and the other fields to two.
            return String.format(Locale.ENGLISH, "%04d-%02d-%02dT%02d:00:00.000Z", tv.getYear(), tv.getMonth(), tv.getDay(), tv.getHour());
        }
        // Other dimension values are written as their id, matching the keyword type mapped for
        // them.
        return value.id();
    }

    /**
     * Apache HttpClient's HttpGet cannot carry a body, so this request keeps the GET method while
     * extending the entity-enclosing base, letting a JSON body be sent with a GET as search
     * requests do.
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
            // URI.create throws IllegalArgumentException on a malformed URI.
            setURI(URI.create(uri));
        }

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }
    }

    /**
     * The product answering at the root of the cluster: OpenSearch says so in version.distribution
     * of its root document, Elasticsearch does not.
     */
    public enum SearchDistribution {
        ELASTIC_SEARCH("Elasticsearch"),
        OPEN_SEARCH("OpenSearch");

        public final String displayName;

        SearchDistribution(String displayName) {
            this.displayName = displayName;
        }

        public static SearchDistribution getDistribution(JSONObject rootResponse) {
            JSONObject version = rootResponse.optJSONObject("version");
            // A root document without a version object, or whose distribution is missing or is
            // anything other than "opensearch" in any letter case, counts as Elasticsearch.
            if (version != null && "opensearch".equalsIgnoreCase(version.optString("distribution"))) {
                return OPEN_SEARCH;
            }
            return ELASTIC_SEARCH;
        }

        /**
         * OpenSearch kept the API of Elasticsearch 7, whatever its own version number.
         */
        public ElasticSearchDialect getDialect(String version) {
            return this == OPEN_SEARCH ? ElasticSearchDialect.ES_7 : ElasticSearchUtils.getDialect(version);
        }
    }

    public static ElasticSearchDialect getDialect(String version) {
        // Only the text before the first dot decides: "7.10.2" gives ES_7, "2.4.6" gives ES_LE_2
        // and "6.8.0" gives ES_5. A version with no dot makes substring throw
        // StringIndexOutOfBoundsException.
        String major = version.substring(0, version.indexOf('.'));
        switch (major) {
            case "0": // fallthrough
            case "1": // fallthrough
            case "2":
                return ElasticSearchDialect.ES_LE_2;
            case "3": // fallthrough
            case "4":
                // Majors 3 and 4 have no dialect and are rejected.
                throw new IllegalArgumentException("Unrecognized version for Elasticsearch: " + version);
            case "5": // fallthrough
            case "6":
                return ElasticSearchDialect.ES_5;
            case "7": // fallthrough
            // Any major not listed, such as "8", also gets ES_7.
            default:
                return ElasticSearchDialect.ES_7;
        }
    }

    protected static String getElasticSearchCoreType(Type t) {
        // TINYINT and SMALLINT are widened to integer, and GEOMETRY columns stop mapping
        // generation with IllegalArgumentException. The STRING case is not reached from
        // getElasticSearchType, which maps strings through the dialect first.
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

    protected static JSONObject getElasticSearchType(SchemaColumn column, ElasticSearchDialect dialect) throws JSONException {
        // Builds the mapping of one column by recursing into object fields, array contents, and
        // map keys and values, so a nested schema gives nested properties at any depth.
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
                    // Without a sub-schema the object is mapped with no properties listed.
                    return new JSONObject().put("type", "object");
                }
            case ARRAY:
                if (column.arrayContent != null) {
                    // Elasticsearch fields hold arrays natively, so an array is mapped as its
                    // element type. An array with no element schema gives null, which
                    // getDefaultMappingDefinition skips.
                    return getElasticSearchType(column.arrayContent, dialect);
                } else {
                    return null;
                }
            case MAP:
                // A map with primitive keys is mapped as properties key and value, the shape
                // getElasticSearchValue writes as an array of key/value objects. Other maps become
                // plain objects.
                if (column.mapKeys != null && column.mapValues != null && column.mapKeys.getType().isPrimitive()) {
                    return new JSONObject()
                            .put("properties", new JSONObject()
                                    .put("key", getElasticSearchType(column.mapKeys, dialect))
                                    .put("value", getElasticSearchType(column.mapValues, dialect)));
                } else {
                    return new JSONObject().put("type", "object");
                }
            case STRING:
                // Strings take the dialect's string type instead of the value from
                // getElasticSearchCoreType.
                return new JSONObject().put("type", dialect.stringType);
            default:
                // Every other type is stored as its core type, and GEOMETRY throws from there.
                return new JSONObject().put("type", getElasticSearchCoreType(column.getType())).put("store", "true");
        }
    }

    public static JSONObject getMappingDefinition(Dataset dataset, ElasticSearchDialect dialect) throws JSONException {
        String customMapping = dataset.getParamsAs(ElasticSearchDatasetHandler.Config.class).customMapping;
        // A non-empty custom mapping replaces the generated one entirely. It must be valid JSON,
        // or JSONException is thrown.
        if (customMapping != null && !customMapping.isEmpty()) {
            return new JSONObject(customMapping);
        } else {
            return getDefaultMappingDefinition(dataset, dialect);
        }
    }

    public static JSONObject getDefaultMappingDefinition(Dataset dataset, ElasticSearchDialect dialect) throws JSONException {
        ElasticSearchDatasetHandler.Config config = dataset.getParamsAs(ElasticSearchDatasetHandler.Config.class);
        // A rawCopyColumns of exactly "*" adds a facet sub-field to every column and every
        // non-time dimension. Any other value is read as a comma list.
        boolean rawCopyAll = config.rawCopyColumns != null && "*".equals(config.rawCopyColumns);
        // The split regex treats a run of commas with surrounding spaces as one separator, so "a ,
        // b,,c" gives a, b and c. Spaces before the first name or after the last are kept.
        ArrayList<String> rawCopyCols = (config.rawCopyColumns == null || rawCopyAll) ? Lists.newArrayList() :
                Lists.newArrayList(config.rawCopyColumns.split("(?:\\s*,\\s*)+"));

        // This one object is shared by every facet sub-field, so changing it after the loops would
        // change all of them.
        JSONObject keywordType = new JSONObject().put("type", dialect.keywordType);
        // Keyword fields of dialects with needsNotAnalyzed also get index not_analyzed, so their
        // values are indexed whole.
        if (dialect.needsNotAnalyzed) {
            keywordType = keywordType.put("index", "not_analyzed");
        }

        JSONObject props = new JSONObject();
        // Add non partition keys to the mapping
        if (dataset.getSchema() != null) {
            for (SchemaColumn c : dataset.getSchema().getColumns()) {
                JSONObject typeMapping = getElasticSearchType(c, dialect);
                if (typeMapping != null) {
                    if (rawCopyAll || rawCopyCols.contains(c.getName())) {
                        // A facet column "city" gets a sub-field city_facet of keyword type next
                        // to its main mapping.
                        typeMapping.put("fields", new JSONObject().put(c.getName() + "_facet", keywordType));
                    }
                    props.put(c.getName(), typeMapping);
                }
            }
        }
        // Add partition keys to the mapping
        if (dataset.getPartitioningSchema().isPartitioned()) {
            // Dimensions are added after the columns, so a dimension named like a column replaces
            // that column's mapping.
            for (String dimName : dataset.getPartitioningSchema().getDimensionNames()) {
                Dimension dim = dataset.getPartitioningSchema().getDimension(dimName);
                JSONObject typeMapping = new JSONObject().put("store", true);
                // Time dimensions are dates, matching the text from getPartitionValue. Other
                // dimensions are keywords and may get a facet like columns.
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

        // Turning date_detection off stops Elasticsearch from guessing dates in strings of
        // unmapped fields. Dialects with strictBooleanOptions get false, and the others get the
        // number 0.
        return new JSONObject()
                .put("properties", props)
                .put("date_detection", dialect.strictBooleanOptions ? false : 0);
    }

    /**
     * Converts one row into the JSON document to index, reading each schema column through cf.
     */
    public static JSONObject getElasticSearchValue(Dataset dataset, ColumnFactory cf, Row row) throws JSONException {
        JSONObject o = new JSONObject();
        for (SchemaColumn c : dataset.getSchema().getColumns()) {
            Column cd = cf.column(c.getName());
            String v = row.get(cd);
            // Null and empty cells are both left out, so the document has no field for them rather
            // than an empty string.
            if (v == null) continue;
            if (v.isEmpty()) continue;
            switch (c.getType()) {
                // Complex values are parsed from their string form. A value that fails to parse or
                // convert is left out of the document, and the rest of the row is still indexed.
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
                // A map becomes an array of key/value objects with each value as text:
                // {"a":1,"b":[2]} gives [{"key":"a","value":"1"},{"key":"b","value":"[2]"}].
                case MAP:
                    try {
                        JSONObject obj = new JSONObject(v);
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
                    // Other types are sent as the cell's text unchanged.
                    o.put(c.getName(), v);
                    break;
            }
        }
        // The check avoids building the indented text when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("INDEXING: \n" + o.toString(4));
        }
        return o;
    }

    @Nullable
    public static String getValueAsDSSString(@Nullable Object o, @Nullable Type type) {
        // Both Java null and JSONObject.NULL give null.
        if (o == null || o == JSONObject.NULL) {
            return null;
        }

        if (type != null) {
            switch (type) {
                // A geo point given as a lat/lon object becomes WKT via GeoPoint.Coords. A point
                // in any other form, or with non-numeric coordinates, falls through to toString.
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
                default:
                    // Pass
            }
        }

        // Other values, including nested objects and arrays, come back as their JSON or plain
        // text.
        return o.toString();
    }

    public static long getTotal(ElasticSearchDialect dialect, JSONObject object) {
        // Dialects with hasTotalHitsAsObject read hits.total.value, so
        // {"hits":{"total":{"value":42,"relation":"eq"}}} gives 42. The others read hits.total as
        // a number. A missing key throws JSONException.
        return dialect.hasTotalHitsAsObject ?
            object.getJSONObject("hits").getJSONObject("total").getLong("value") :
              object.getJSONObject("hits").getLong("total");
    }
}
