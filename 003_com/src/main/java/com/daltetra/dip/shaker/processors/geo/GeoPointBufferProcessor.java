package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.dataflow.exec.geojoin.GeoUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

/**
 * Writes, for the geopoint in the input column, the polygon of all points within a radius of it
 * (a circle on the earth's surface, drawn with a fixed number of vertices), as WKT in the output
 * column. The radius is in kilometers or miles.
 */
public class GeoPointBufferProcessor extends SingleRowProcessor implements Processor {

    /** Number of vertices of the polygon drawn around each point. */
    private static final int SEGMENTS = 64;

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String inputColumn;
        public String outputColumn;
        public double radius;
        public GeoDistanceProcessor.DistanceUnit unit = GeoDistanceProcessor.DistanceUnit.KILOMETERS;

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    public static final ProcessorMeta<GeoPointBufferProcessor, Parameter> META = new ProcessorMeta<GeoPointBufferProcessor, Parameter>() {
        @Override
        public String getName() {
            return "GeoPointBufferProcessor";
        }

        @Override
        public Category getCategory() {
            return Category.GEOGRAPHIC;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.GEOGRAPHIC);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.GeoPointBufferProcessor.HELP", "This processor creates, around each geopoint of a column, the polygon of all points within a given radius.\n\nThe radius is given in kilometers or miles.");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.GeoPointBufferProcessor.DESCRIPTION", actionVerb("Create") + " area around a geopoint"), false)
                    .withColParam("inputColumn", translate(language, "SHAKER.PROCESSOR.GeoPointBufferProcessor.DESCRIPTION.INPUT", "Geopoint column"))
                    .withMNESParam("outputColumn", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Output column"))
                    .withParam("radius", "double", false, true, "Radius")
                    .withParam(ParamDesc.advancedSelect("unit", translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.DESCRIPTION.DISTANCE_UNIT", "Distance unit"), "", GeoDistanceProcessor.DistanceUnit.class).withDefaultValue(GeoDistanceProcessor.DistanceUnit.KILOMETERS));
        }

        @Override
        public Object selfReport(Parameter parameter) {
            return JSON.deepCopyExcept(parameter, "inputColumn", "outputColumn");
        }

        @Override
        public GeoPointBufferProcessor build(Parameter param) {
            return new GeoPointBufferProcessor(param);
        }
    };

    private final Parameter params;
    private Column inCD;
    private Column outCD;
    private final GeometryFactory geometryFactory = new GeometryFactory();

    public GeoPointBufferProcessor(Parameter params) {
        this.params = params;
    }

    @Override
    public void init() throws Exception {
        inCD = getColumnFactory().column(params.inputColumn, ProcessorRole.INPUT_COLUMN);
        outCD = getColumnFactory().columnAfter(params.inputColumn, params.outputColumn, ProcessorRole.OUTPUT_COLUMN);
    }

    @Override
    public void processRow(Row row) throws Exception {
        String value = row.get(inCD);
        if (StringUtils.isBlank(value)) {
            return;
        }
        Geometry geometry;
        try {
            geometry = GeoUtils.convertSupportedFormatsToGeometry(value);
        } catch (Exception e) {
            warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_GEO,
                    String.format("Failed to extract info from geometry '%s': %s", value, e.getMessage()), logger);
            return;
        }
        if (!(geometry instanceof Point)) {
            warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_GEO, "Not a geopoint: " + value, logger);
            return;
        }
        double radiusKm = params.unit == GeoDistanceProcessor.DistanceUnit.MILES
                ? params.radius / GeoDistanceProcessor.DistanceUnit.KM_TO_MILES_RATIO : params.radius;
        row.put(outCD, circle(((Point) geometry).getX(), ((Point) geometry).getY(), radiusKm).toString());
    }

    /**
     * The polygon whose vertices are at the given great-circle distance from (lng, lat) on a
     * sphere of the earth's equatorial radius, at evenly spaced bearings.
     */
    Geometry circle(double lng, double lat, double radiusKm) {
        double angular = radiusKm / GeoUtils.EARTH_EQUATORIAL_RADIUS_KM;
        double phi1 = Math.toRadians(lat);
        double lambda1 = Math.toRadians(lng);
        Coordinate[] ring = new Coordinate[SEGMENTS + 1];
        for (int i = 0; i < SEGMENTS; i++) {
            double bearing = 2 * Math.PI * i / SEGMENTS;
            double phi2 = Math.asin(Math.sin(phi1) * Math.cos(angular) + Math.cos(phi1) * Math.sin(angular) * Math.cos(bearing));
            double lambda2 = lambda1 + Math.atan2(Math.sin(bearing) * Math.sin(angular) * Math.cos(phi1),
                    Math.cos(angular) - Math.sin(phi1) * Math.sin(phi2));
            ring[i] = new Coordinate(Math.toDegrees(lambda2), Math.toDegrees(phi2));
        }
        ring[SEGMENTS] = ring[0];
        return geometryFactory.createPolygon(ring);
    }

    @Override
    public void postProcess() throws Exception {
    }

    private static String translate(String lang, String id, String defaultValue) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        return ts.translateNoContext(lang, id, defaultValue);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker");
}
