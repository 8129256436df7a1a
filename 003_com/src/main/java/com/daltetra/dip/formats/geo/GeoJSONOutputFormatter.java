/*
 * Streams rows as a GeoJSON FeatureCollection, one Feature per row whose geo value can be parsed,
 * using a single JSONWriter shared across calls. The schema must be set first, then header opens
 * the collection and picks the columns, format writes each row, and footer closes what header
 * opened. Only one geo-typed column supplies each feature's geometry, and every other column
 * becomes a typed entry in the feature's properties.
 */
package com.daltetra.dip.formats.geo;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.output.StringOutputFormatter;
import com.daltetra.dip.shaker.processors.geo.GeoJSONUtils;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;
import org.locationtech.jts.geom.Geometry;

public class GeoJSONOutputFormatter extends StringOutputFormatter {
    public GeoJSONOutputFormatter() {
        super("utf8");
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.csv");

    private Schema outputSchema;
    private JSONWriter wr;
    /**
     * Holds the name of the last GEOMETRY or GEOPOINT column in schema order, because each later
     * match overwrites an earlier one.
     */
    private String geoColumn;
    private Column geoCD;

    @Override
    public void setOutputSchema(Schema schema) {
        this.outputSchema = schema;
    }

    /**
     * Opens the root object and its features array, which stay open until footer closes them, and
     * splits the schema into the geometry column and property columns.
     */
    public void header(ColumnFactory cf, Writer sb) {
        wr = new JSONWriter(sb);
        wr.object();
        wr.key("type").value("FeatureCollection");
        wr.key("features").array();

        for(SchemaColumn schemaCol : outputSchema.getColumns()) {
            if (schemaCol.getType() == Type.GEOMETRY || schemaCol.getType() == Type.GEOPOINT) {
                geoColumn = schemaCol.getName();
            } else {
                propertyCDs.add(cf.column(schemaCol.getName()));
            }
        }

        if (geoColumn == null) {
            // Without a geo-typed column no feature could carry a geometry, so output is refused
            // before any row is written.
            throw ErrorContext.iae("No geo column in dataset");
        }

        geoCD = cf.column(geoColumn);
    }

    /**
     * Filled by header in schema order, which sets the key order inside each feature's properties.
     */
    private List<Column> propertyCDs = new ArrayList<>();

    private GeometryMeaning geometryMeaning = new GeometryMeaning();
    private GeoPoint geopointMeaning = new GeoPoint();

    public void format(Row row, ColumnFactory cf, Writer sb) {

        String geoVal = row.get(geoCD);

        // A row with a blank geo value is dropped entirely and, unlike an unparseable value,
        // raises no warning.
        if (StringUtils.isBlank(geoVal)) {
            return;
        }

        Geometry geom = geometryMeaning.toGeometry(geoVal);

        if (geom == null) {
            // Falls back to parsing as a geopoint only when the general geometry parse returns
            // null.
            geom = geopointMeaning.toGeometry(geoVal);
        }

        if (geom == null) {
            warningsContext.addWarning(
                WarningsContext.WarningType.OUTPUT_DATA_BAD_TYPE,
                "Unable to write row (invalid geopoint:" + geoVal + ")",
                logger
            );

            return;
        }

        wr.object().key("type").value("Feature");
        wr.key("geometry").value(new JSONObject(GeoJSONUtils.getGeoJSON(geom)));
        wr.key("properties").object();


        for (Column column : propertyCDs) {

            // The declared schema type decides how the text is converted, for example "12" in an
            // integer column becomes the number 12 while "1.5" there fails and stays a string.
            Type type = outputSchema.getColumn(column.getName()).getType();

            Object castValue = null;
            String value = row.get(column);

            // Blank values leave the key out of properties instead of writing null.
            if (StringUtils.isBlank(value)) {
                continue;
            }

            try {
                if (type.isInteger()) {
                    // Values outside long range throw and are written as
                    // strings.
                    castValue = Long.parseLong(value);
                } else if (type.isFloatingPoint()) {
                    castValue = Double.parseDouble(value);
                } else if (type == Type.BOOLEAN) {
                    // Boolean.parseBoolean never throws, so any text other than a case-insensitive
                    // "true", such as "yes", is written as false.
                    castValue = Boolean.parseBoolean(value);
                } else if (type.isPrimitive()) {
                    castValue = value;
                } else if (type == Type.ARRAY) {
                    castValue = new JSONArray(value);
                } else {
                    // everything else can be put in a json object
                    castValue = new JSONObject(value);
                }
            } catch (JSONException | NumberFormatException ignored) {
                // fall back to raw string on error
                castValue = value;
            }

            wr.key(column.getName()).value(castValue);
        }

        // The first call closes properties and the second closes the Feature opened above.
        wr.endObject();
        wr.endObject();
    }

    /**
     * Closes the features array and root object left open by header, so header must have run on
     * the same writer.
     */
    public void footer(ColumnFactory cf, Writer sb) throws Exception {
        wr.endArray();
        wr.endObject();
    }

    @Override
    public void cancel(OutputStream os) throws Exception {}
}
