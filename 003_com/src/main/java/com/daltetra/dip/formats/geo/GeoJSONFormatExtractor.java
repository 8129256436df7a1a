/*
 * Turns a GeoJSON FeatureCollection into rows, one row per feature. doExtractStream parses the
 * whole stream as one JSON document and passes each feature to featureToRow. featureToRow fills
 * the row from the feature's properties, and putGeometry adds the geometry as WKT text under the
 * geometry column name that ShapefileFormatExtractor defines. When a schema is set, only its
 * columns are filled; otherwise every property becomes a column. A row count kept on the instance
 * stops extraction at the limit, and that false result is passed back up.
 */
package com.daltetra.dip.formats.geo;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.ArchiveCapableFormatExtractor;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.formats.RowFactoryWithContextInfo;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.geotools.geojson.geom.GeometryJSON;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;

public class GeoJSONFormatExtractor extends ArchiveCapableFormatExtractor {
    public static class Config implements FormatParams {
    }

    public static final FormatMeta<GeoJSONFormatExtractor, Config> META = new FormatMeta<GeoJSONFormatExtractor, Config>() {

        @Override
        public String getType() {
            return "geojson";
        }

        @Override
        public String getLabel() {
            return "GeoJSON";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS;
        }

        @Override
        public ParamDesc[] getParams() {
            return new ParamDesc[] {
            };
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return Config.class;
        }

        @Override
        public FormatExtractor build(AuthCtx ctx, String projectKey, FormatParams params) {
            return new GeoJSONFormatExtractor();
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx ctx, String projectKey, FormatParams params) {
            return new GeoJSONOutputFormatter();
        }

    };

    /**
     * Never reset here, so it counts rows across every stream this instance extracts.
     */
    private int extractedRows;

    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out, ColumnFactory cf, RowFactory rowFactory, ArchiveCapableObserver observer) throws Exception {
        InputStream is = isn.getInputStream();
        RowFactoryWithContextInfo rf = new RowFactoryWithContextInfo(rowFactory, isn);
        // The whole stream is read into memory as UTF-8 before parsing. A missing "type" key makes
        // getString throw before the check below is reached.
        JSONObject obj = new JSONObject(IOUtils.toString(is, "utf8"));

        String rootType = obj.getString("type");
        if (!"FeatureCollection".equals(rootType)) {
            throw ErrorContext.iae("Only FeatureCollection is supported");
        }
        JSONArray features = obj.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            // False means the row limit was reached, and it is passed on so that no more features
            // are read.
            if (! featureToRow(feature, cf, rf, out))
                return false;
        }
        return true;
    }

    private void putGeometry(JSONObject feature, Row row, ColumnFactory cf) throws IOException, JSONException {
        GeometryJSON geoJson = new GeometryJSON();
        if (!feature.has("geometry"))
            throw new IOException("All features of the geojson file must have a 'geometry' key");
        Column geoColumn = cf.column(ShapefileFormatExtractor.geoColName);
        // A JSON null geometry is allowed and leaves the geometry column unset, while an absent
        // key is an error. A null result from read is also skipped.
        if (!feature.isNull("geometry")) {
            Geometry geom = geoJson.read(feature.getJSONObject("geometry").toString());
            if (geom != null) {
                row.put(geoColumn, geom.toString());
            }
        }
    }

    protected boolean featureToRow(JSONObject feature, ColumnFactory cf, RowFactory rf, ProcessorOutput out) throws Exception {
        Row row = rf.row();
        if (!feature.has("properties"))
            throw new IOException("All features of the geojson file must have a 'properties' key");
        // A null properties value counts as an empty object.
        JSONObject properties = !feature.isNull("properties") ? feature.getJSONObject("properties") : new JSONObject();

        // With a schema, columns are filled in schema order, and the geometry is read only if the
        // schema lists the geometry column. Properties the feature lacks leave their column unset,
        // and nested values become their JSON text.
        if (schema != null) {
            for (SchemaColumn existingCol : schema.columns) {
                if (existingCol.getName().equals(ShapefileFormatExtractor.geoColName)) {
                    putGeometry(feature, row, cf);
                } else {
                    if (properties.has(existingCol.getName())) {
                        row.put(cf.column(existingCol.getName()), properties.get(existingCol.getName()).toString());
                    }
                }
            }
        } else {
            putGeometry(feature, row, cf);
            Iterator<String> keyIt = properties.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                row.put(cf.column(key), properties.get(key).toString());
            }
        }
        out.emitRow(row);
        extractedRows++;
        // The row is emitted before the check, so with maxRecords 3 the third row is still output
        // and then false ends extraction. A maxRecords of zero or less means no limit.
        if (limit != null && limit.maxRecords > 0 && extractedRows >= limit.maxRecords) {
            logger.info("limit reached");
            return false;
        }
        return true;
    }

    private static final Logger logger = Logger.getLogger("dku.formats.geojson");
}
