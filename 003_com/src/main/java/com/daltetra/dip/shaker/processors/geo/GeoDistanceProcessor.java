/*
 * Computes, per row, the great-circle distance between a geometry read from one column and one of
 * three things: a geometry read from a second column, a fixed latitude/longitude point or a fixed
 * geometry. The result goes to an output column in kilometers or miles. META describes the step to
 * the UI, reports SQL capability, builds the processor and updates column lineage. init must run
 * before processRow, because it resolves the columns and parses the fixed reference once into ref,
 * which every row then reuses. SQLTranslator produces the equivalent select expression for the
 * PostgreSQL and Snowflake engines.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.geojoin.GeoUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.shaker.types.Latitude;
import com.daltetra.dip.shaker.types.Longitude;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.GeodeticCalculator;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.distance.DistanceOp;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GeoDistanceProcessor extends SingleRowProcessor implements Processor {

    /**
     * Chooses what input1 is measured against. Each constant's label is looked up through the
     * translation service with the English text as fallback, and the no-argument form asks for
     * language "en".
     */
    public static enum CompareTo implements Labelled {
        COLUMN {
            @Override public String getLabel() { return getLabel("en"); }
            @Override public String getLabel(String language) { return translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.CompareTo.COLUMN", "Compare to column"); }
        },
        GEOPOINT {
            @Override public String getLabel() { return getLabel("en"); }
            @Override public String getLabel(String language) { return translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.CompareTo.GEOPOINT", "Compare to specific geopoint"); }
        },
        GEOMETRY {
            @Override public String getLabel() { return getLabel("en"); }
            @Override public String getLabel(String language) { return translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.CompareTo.GEOMETRY", "Compare to specific geometry"); }
        }
    }

    public enum DistanceUnit implements Labelled {
        KILOMETERS, MILES;

        /**
         * Multiplier from kilometers to miles, shared by the row path and the SQL expression; for
         * example 10 km becomes 6.21371 miles.
         */
        public static final double KM_TO_MILES_RATIO = 0.621371;

        /**
         * Capitalizes only the first letter of the constant name, so KILOMETERS is shown as
         * Kilometers.
         */
        @Override
        public String getLabel() {
            String s = super.toString();
            return s.substring(0, 1) + s.substring(1).toLowerCase();
        }

        /**
         * Matches the exact constant name, case-sensitively: "MILES" gives MILES, while "miles", a
         * blank string or null all give null.
         */
        public static DistanceUnit getDistanceUnitByName(String name) {
            if (!StringUtils.isBlank(name)) {
                if(name.equals(KILOMETERS.toString())){
                    return KILOMETERS;
                }
                if (name.equals(MILES.toString())) {
                    return MILES;
                }
            }
            return null;
        }

        public static double kmToMiles(double distance) {
            return distance * KM_TO_MILES_RATIO;
        }
    }

    /**
     * Step settings filled from the stored script. validate accepts anything, so init, the SQL
     * translator and the lineage code each deal with missing values themselves. input2 matters
     * only in COLUMN mode, refLatitude and refLongitude only in GEOPOINT mode, and refGeometry
     * only in GEOMETRY mode.
     */
    public static class Parameter implements StepParams {

        private static final long serialVersionUID = -1L;

        @Override
        public void validate() throws IllegalArgumentException { }

        public String input1;
        public String input2;
        public String output;
        public DistanceUnit outputUnit;
        public CompareTo compareTo;
        public String refLatitude;
        public String refLongitude;
        public String refGeometry;

    }

    public static final ProcessorMeta<GeoDistanceProcessor, Parameter> META = new ProcessorMeta<GeoDistanceProcessor, Parameter>() {

        @Override
        public String getName() {
            return "GeoDistanceProcessor";
        }

        @Override
        public String getDocPage() {
            return "geo-distance";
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
            return translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.HELP", "This processor computes the distance between a geospatial column and another geospatial object.\n\nYou can compare a column with:\n\n* A specific geospatial object\n* Another geospatial column\n\nThe computation outputs a number of distance units (kilometers, miles) in another column.\nGeoJSON format is not supported with the SQL Engine when using PostgreSQL.");
        }

        @Override
        public ProcessorDesc describe(String language) {
            // The refGeo entry is declared as a plain string parameter; the unit defaults to
            // kilometers and the mode to comparing with a column.
            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.DESCRIPTION", actionVerb("Compute") + " distance between geospatial objects"), false)
                    .withMNEColParam("input1", translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.DESCRIPTION.INPUT1", "First geospatial column"))
                    .withColParam("input2", translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.DESCRIPTION.INPUT2", "Second geospatial column"))
                    .withMNESParam("output", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Output column"))
                    .withParam("refGeo", "string", false, true, "Second geospatial object")
                    .withParam(ParamDesc.advancedSelect("outputUnit", translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.DESCRIPTION.DISTANCE_UNIT", "Distance unit"), "", DistanceUnit.class).withDefaultValue(DistanceUnit.KILOMETERS))
                    .withParam(ParamDesc.advancedSelect("compareTo", translate(language, "SHAKER.PROCESSOR.GeoDistanceProcessor.DESCRIPTION.COMPARE_TO", "Compare to ..."), "", CompareTo.class, language).withDefaultValue(CompareTo.COLUMN));
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();

            // Only these two dialects are reported as able to run the translated expression; any
            // other engine is reported as possible but unavailable, with the reason text.
            if (dialect instanceof PostgreSQLDialect || dialect instanceof SnowflakeSQLDialect) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            } else {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use the selected SQL engine, only PostgreSQL with PostGIS support enabled and Snowflake can be used");
            }
            
            return ret;
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // Reports the settings without the three column names, keeping unit, mode and
            // reference values.
            return JSON.deepCopyExcept(parameter, "input1", "input2", "output");
        }

        @Override
        public GeoDistanceProcessor build(Parameter param) {
            return new GeoDistanceProcessor(param);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Each mode's required inputs are checked before any lineage is built, so an
            // incomplete step fails with a configuration error instead of producing partial
            // relations. A null mode passes all three mode checks.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type:" + pss.params.getClass().getSimpleName());
            }
            Parameter processorParams = (Parameter) pss.params;
            if (StringUtils.isBlank(processorParams.input1)) {
                throw new IllegalConfigurationException("Missing first input column information for lineage on the geo distance processor.");
            }
            if (CompareTo.COLUMN == processorParams.compareTo && StringUtils.isBlank(processorParams.input2)) {
                throw new IllegalConfigurationException("Missing second input column information for lineage on the geo distance processor.");
            }
            if (CompareTo.GEOPOINT == processorParams.compareTo && (StringUtils.isBlank(processorParams.refLatitude) || StringUtils.isBlank(processorParams.refLongitude))) {
                throw new IllegalConfigurationException("Missing lat/lon information for lineage on the geo distance processor.");
            }
            if (CompareTo.GEOMETRY == processorParams.compareTo && StringUtils.isBlank(processorParams.refGeometry)) {
                throw new IllegalConfigurationException("Missing geometry information for lineage on the geo distance processor.");
            }
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            // Every dataset pair's lineage is copied; when output is blank the copy is stored
            // unchanged.
            previousRecipeLineage.getDatasetPairLineages()
                    .forEach((datasetPair, previousDatasetPairLineage) -> {
                        final DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                        if (StringUtils.isNotBlank(processorParams.output)) {
                            // New relations on output
                            if (Objects.equals(processorParams.input1, processorParams.output) || (CompareTo.COLUMN == processorParams.compareTo && Objects.equals(processorParams.input2, processorParams.output))) {
                                // Kept output column: keep columns lineage entries from the both source columns
                            } else {
                                // New output column: clean-up previous relations on it
                                updatedDatasetPairLineage.removeRelationsOnColumn(processorParams.output);
                            }
                            // Create new relations to the output column and add them to the updated lineage
                            updatedDatasetPairLineage.addFactorizedColumnRelations(processorParams.input1, processorParams.output);
                            // Fixed points and geometries are not columns, so only COLUMN mode
                            // links a second source column to the output.
                            if (CompareTo.COLUMN == processorParams.compareTo) {
                                updatedDatasetPairLineage.addFactorizedColumnRelations(processorParams.input2, processorParams.output);
                            }
                        }
                        updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
                    });
            return updatedRecipeLineage;
        }
    };

    /**
     * Run state set by init. ref holds the parsed fixed reference and stays null in COLUMN mode or
     * when the reference is missing or does not parse.
     */
    Parameter params;
    Column inCD1;
    Column inCD2;
    Column outCD;
    Geometry ref;

    /**
     * SQL counterpart of processRow: appends a DOUBLE output column computed with a distance
     * expression.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            String input1 = parameter.input1;
            String input2 = parameter.input2;
            DistanceUnit outputUnit = parameter.outputUnit;

            // Holds either the second column name (COLUMN) or literal geometry text (GEOMETRY,
            // GEOPOINT). It stays null when the mode's inputs are blank or the point does not
            // parse, which makes the output a null constant.
            String compareTo = null;
            if (!StringUtils.isBlank(parameter.output)) {
                if (parameter.compareTo == CompareTo.COLUMN) {
                    compareTo = input2;
                } else if (parameter.compareTo == CompareTo.GEOMETRY && !StringUtils.isBlank(parameter.refGeometry)) {
                    compareTo = parameter.refGeometry;
                } else if (parameter.compareTo == CompareTo.GEOPOINT && !StringUtils.isBlank(parameter.refLatitude) && !StringUtils.isBlank(parameter.refLongitude)) {
                    double parsedLatitude = Latitude.convert(parameter.refLatitude);
                    double parsedLongitude = Longitude.convert(parameter.refLongitude);
                    if (!Double.isNaN(parsedLatitude) && !Double.isNaN(parsedLongitude)) {
                        // The point is built from longitude then latitude, as in init, and passed
                        // on as the WKT text given by the JTS geometry's toString.
                        compareTo = GeoUtils.fromLngLat(parsedLongitude, parsedLatitude).toString();
                    }
                }
                // A null mode also counts as fixed, but compareTo is then null, so
                // addColumnInChain takes the constant branch anyway.
                boolean isRefFixed = parameter.compareTo != CompareTo.COLUMN;
                addColumnInChain(parameter.output, chain, input1, compareTo, outputUnit, isRefFixed);
            }
            return chain;
        }

        /**
         * The output column is added to the schema and marked modified in every case, even when
         * its value is a null constant.
         */
        public SQLQueryWithSchema addColumnInChain(String outputColumn, SQLQueryWithSchema chain,
                                                   String input1, String input2, DistanceUnit outputUnit,
                                                   boolean isRefFixed) {

            chain.addColumn(new SchemaColumn(outputColumn, Type.DOUBLE));
            ExpressionBuilder eb;
            if (input2 == null) {
                eb = new ExpressionBuilder.ExpressionBuilderFactory().cst(null);
            } else {
                // A fixed reference is passed as literal text, a second column as a column
                // expression.
                if (isRefFixed) {
                    eb = chain.col(input1).stDistance(input2);
                } else {
                    eb = chain.col(input1).stDistance(chain.col(input2));
                }
            }
            // Applied to both branches, matching processRow's division by 1000, then scaled by the
            // ratio when miles are requested.
            eb = eb.div(1000.0);
            if (outputUnit == DistanceUnit.MILES) {
                eb = eb.time(DistanceUnit.KM_TO_MILES_RATIO);
            }
            chain.select(eb, outputColumn);
            chain.markColumnModified(outputColumn);
            return chain;
        }
    }

    /**
     * Both nearest points are read in this geographic CRS, so the geodetic calculator measures
     * along the WGS84 ellipsoid.
     */
    private static final CoordinateReferenceSystem CRS = DefaultGeographicCRS.WGS84;

    public GeoDistanceProcessor(Parameter params) {
        this.params = params;
    }

    /**
     * The output is placed right after input2 in COLUMN mode and after input1 in the
     * fixed-reference modes. When the chosen mode lacks its inputs, init falls back to a plain
     * output column and leaves both ref and inCD2 null.
     */
    @Override
    public void init() throws Exception {
        inCD1 = getColumnFactory().column(params.input1, ProcessorRole.INPUT_COLUMN);
        if (params.compareTo == CompareTo.COLUMN && !StringUtils.isBlank(params.input2)) {
            inCD2 = getColumnFactory().column(params.input2, ProcessorRole.INPUT_COLUMN);
            outCD = getColumnFactory().columnAfter(params.input2, params.output, ProcessorRole.OUTPUT_COLUMN);
        } else if (params.compareTo == CompareTo.GEOPOINT && !StringUtils.isBlank(params.refLatitude) && !StringUtils.isBlank(params.refLongitude)) {
            double parsedLatitude = Latitude.convert(params.refLatitude);
            double parsedLongitude = Longitude.convert(params.refLongitude);
            // A latitude or longitude that fails to parse gives NaN. ref then stays null and rows
            // get no distance, though the output column is still created.
            if (!Double.isNaN(parsedLatitude) && !Double.isNaN(parsedLongitude)) {
                ref = GeoUtils.fromLngLat(parsedLongitude, parsedLatitude);
            }
            outCD = getColumnFactory().columnAfter(params.input1, params.output, ProcessorRole.OUTPUT_COLUMN);
        } else if (params.compareTo == CompareTo.GEOMETRY && !StringUtils.isBlank(params.refGeometry)) {
            // Parsed once for all rows; any exception from parsing leaves init, since nothing
            // catches it here.
            ref = GeoUtils.convertSupportedFormatsToGeometry(params.refGeometry);
            outCD = getColumnFactory().columnAfter(params.input1, params.output, ProcessorRole.OUTPUT_COLUMN);
        } else {
            outCD = getColumnFactory().column(params.output, ProcessorRole.OUTPUT_COLUMN);
        }
    }

    @Override
    public void processRow(Row row) throws Exception {
        String col1Value = row.get(inCD1);
        String col2Value = null;
        Geometry geom1 = null;
        Geometry geom2 = null;
        String error = null;

        // inCD2 is only set in COLUMN mode, so the other modes never read a second column.
        if (inCD2 != null) {
            col2Value = row.get(inCD2);
        }

        if (col1Value != null) {
            try {
                geom1 = GeoUtils.convertSupportedFormatsToGeometry(col1Value);
            } catch (Exception e) {
                // A bad first value is recorded but the second value is still parsed. If both
                // fail, the second message replaces the first and only one warning is raised.
                error = String.format("Failed to extract info from geometry '%s': %s", col1Value, e.getMessage());
            }
        }

        // In COLUMN mode an empty second value leaves geom2 null, because ref is null in that
        // mode. The other modes use the shared reference parsed in init.
        if (params.compareTo == CompareTo.COLUMN && col2Value != null) {
            try {
                geom2 = GeoUtils.convertSupportedFormatsToGeometry(col2Value);
            } catch (Exception e) {
                error = String.format("Failed to extract info from geometry '%s': %s", col2Value, e.getMessage());
            }
        } else if (ref != null) {
            geom2 = ref;
        }

        // Rows where either geometry is missing or unparsable get no value written to the output
        // column.
        if (geom1 != null && geom2 != null) {
            GeodeticCalculator gc = new GeodeticCalculator(CRS);
            // nearestPoints returns the closest point on geom2 first and the closest point on
            // geom1 second, found in planar coordinates. The geodetic distance is then measured
            // between those two points, so overlapping geometries give 0.
            Coordinate[] closestPoints = DistanceOp.nearestPoints(geom2, geom1);
            gc.setStartingPosition(JTS.toDirectPosition(closestPoints[0], CRS));
            gc.setDestinationPosition(JTS.toDirectPosition(closestPoints[1], CRS));
            double distance = gc.getOrthodromicDistance(); // meters
            // Example: 1,234,000 m gives 1234 km, or about 766.77 miles.
            distance /= 1000; // km
            if (params.outputUnit == DistanceUnit.MILES) {
                distance = DistanceUnit.kmToMiles(distance);
            }
            row.put(outCD, distance);
        }
        // Bad input only adds a warning. The row is kept, with its output left unset.
        if (error != null) {
            warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_GEO, error, logger);
        }
    }

    @Override
    public void postProcess() throws Exception { }

    /**
     * Looks up the translation bean on every call; used by the enum labels and the META texts.
     */
    private static String translate(String lang, String id, String defaultValue) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        return ts.translateNoContext(lang, id, defaultValue);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker");
}
