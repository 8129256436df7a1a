/*
 * Reprojects the geometry values of one column from a source coordinate reference system to a
 * target one, either row by row in Java or, on PostgreSQL, as an stTransform SQL expression. The
 * META descriptor builds the processor, reports whether SQL translation is possible and supplies
 * the SQL translator. Both paths resolve the CRS strings through CRSHandler. In the Java path
 * init() must run before processRow(), because it binds the geometry column and builds the
 * MathTransform that every row reuses. A row whose value cannot be parsed or transformed gets a
 * null cell and a bad-geo warning.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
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
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class ChangeCRSProcessor extends SingleRowProcessor implements Processor {

    /**
     * Step parameters: the geometry column name and the source and target CRS strings, each either
     * a code such as "EPSG:4326" or WKT text. The fields are package-visible and are read directly
     * by META, the translator and the processor.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        String geomCol;

        String fromCRS;

        String toCRS;

        @Override
        public void validate() throws IllegalArgumentException {
        }

    }

    public static final ProcessorMeta<ChangeCRSProcessor, Parameter> META = new ProcessorMeta<ChangeCRSProcessor, Parameter>() {

        @Override
        public String getName() {
            return "ChangeCRSProcessor";
        }

        @Override
        public String getDocPage() {
            return "change-crs";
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
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.ChangeCRSProcessor.HELP",
                    "This processor changes the Coordinates Reference System (CRS) of a geometry or geopoint column.\n" +
                    "\n" +
                    "Source and target CRS can be given either as a EPSG code (like: EPSG:4326) or as WKT.\n" +
                    "\n" +
                    "SQL engine can be used only for PostgreSQL connections with PostGIS enabled and only supports EPSG code."
            );
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public Object selfReport(Parameter param) {
            // The report copies the parameters except geomCol, so it carries only the two CRS
            // strings.
            return JSON.deepCopyExcept(param, "geomCol");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.ChangeCRSProcessor.DESCRIPTION", actionVerb("Change") + " coordinates system"))
                    .withMNEColParam("geomCol", translate(language, "SHAKER.PROCESSOR.ChangeCRSProcessor.DESCRIPTION.GEOM_COL", "Geometry column"))
                    .withMNESParam("fromCRS", translate(language, "SHAKER.PROCESSOR.ChangeCRSProcessor.DESCRIPTION.FROM_CRS", "Source CRS"))
                    .withMNESParam("toCRS", translate(language, "SHAKER.PROCESSOR.ChangeCRSProcessor.DESCRIPTION.TO_CRS", "Target CRS"));
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(
                StepParams params,
                ProcessorWithRecordedReport.ProcessorRecordedReport report,
                SQLDialect dialect) {
            Parameter changeCRSParams = (Parameter) params;
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();

            CRSHandler sourceCRSHandler = new CRSHandler(changeCRSParams.fromCRS);
            CRSHandler targetCRSHandler = new CRSHandler(changeCRSParams.toCRS);

            // Translation is offered only for PostgreSQL dialects and only when neither CRS string
            // is WKT, since the SQL path needs integer EPSG codes. Every other case is reported as
            // "could" with the reason shown to the user. For example, fromCRS "EPSG:2154" and
            // toCRS "EPSG:4326" on PostgreSQL give SQL_TRANSLATABLE.
            if (dialect instanceof PostgreSQLDialect) {
                if (!sourceCRSHandler.isWKT() && !targetCRSHandler.isWKT()) {
                    ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                } else {
                    ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE,
                            "Cannot use SQL engine with WKT CRS: only valid EPSG SRID are accepted as CRS (ex: 'EPSG:4326')");
                }
            } else {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE,
                        "Cannot use the selected SQL engine, only PostgreSQL with PostGIS support enabled can be used"
                );
            }
            return ret;
        }

        @Override
        public ChangeCRSProcessor build(Parameter parameter) throws Exception
        {
            return new ChangeCRSProcessor(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report)
        {
            return new SQLTranslator((Parameter)parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Sanity check + fail fast
            if(!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type:" + pss.params.getClass().getSimpleName());
            }
            Parameter processorParams = (Parameter) pss.params;
            // Each of the three parameters must be non-blank. A null, empty or whitespace-only
            // value fails here with an IllegalConfigurationException before any lineage is
            // returned.
            if(StringUtils.isBlank(processorParams.geomCol)) {
                throw new IllegalConfigurationException("Missing geometry column information for lineage on the change CRS processor.");
            }
            if(StringUtils.isBlank(processorParams.fromCRS)) {
                throw new IllegalConfigurationException("Missing source CRS column information for lineage on the change CRS processor.");
            }
            if(StringUtils.isBlank(processorParams.toCRS)) {
                throw new IllegalConfigurationException("Missing target CRS column information for lineage on the change CRS processor.");
            }

            // No-op: the lineage is left unchanged.
            return previousRecipeLineage;
        }

    };

    /**
     * Set once by the constructor, which META.build calls, and read by init() and by the CRS
     * handlers.
     */
    final Parameter parameter;

    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain)
        {
            String affectedColumn = parameter.geomCol;

            // If an earlier step in the same query already produced or changed this column, the
            // chain is wrapped in a subquery so that col(affectedColumn) refers to that result
            // rather than to the column as it stood before.
            if (chain.isCreatedOrModifiedByCurrentQuery(affectedColumn)) {
                chain = chain.makeSubquery();
            }

            CRSHandler sourceCRSHandler = new CRSHandler(parameter.fromCRS);
            CRSHandler targetCRSHandler = new CRSHandler(parameter.toCRS);

            // Both codes are resolved here. A CRS with no EPSG code makes getEPSGCode throw
            // IllegalArgumentException, so translation fails instead of emitting SQL.
            ExpressionBuilder eb = chain.col(affectedColumn).stTransform(sourceCRSHandler.getEPSGCode(), targetCRSHandler.getEPSGCode());

            // The transformed expression replaces the column under the same name. Marking it
            // modified makes a later step on this column take the subquery branch above.
            chain.replaceSelect(affectedColumn, eb, affectedColumn);
            chain.markColumnModified(affectedColumn);

            return chain;
        }
    }

    public ChangeCRSProcessor(Parameter parameter) {
        this.parameter = parameter;
    }

    /**
     * geomCD and transform stay null until init() runs.
     */
    Column geomCD;
    GeometryFactory factory = new GeometryFactory();
    MathTransform transform;

    /**
     * Resolves one CRS parameter string. The string must be non-null, since every method calls
     * contains() on it. Only text containing "[" is treated as WKT; anything else, such as
     * "EPSG:4326", goes to the authority factory as a code.
     */
    private static class CRSHandler {
        private final String crsCode;

        private CRSHandler(String crsCode) {
            this.crsCode = crsCode;
        }

        public CoordinateReferenceSystem getCRS() throws FactoryException {
            if (isWKT()) {
                return CRS.parseWKT(crsCode);
            }
            // Non-WKT strings are decoded with longitude-first axis order forced, so "EPSG:4326"
            // yields x = longitude and y = latitude.
            return CRS.decode(crsCode, true);
        }

        public int getEPSGCode(){
            try {
                // With the full scan disabled, the lookup only matches identifiers already
                // attached to the CRS. A CRS that carries no matching identifier returns null, and
                // that null becomes a FactoryException so both failures share the catch below. For
                // example, "EPSG:4326" resolves to 4326.
                Integer epsgCode = CRS.lookupEpsgCode(getCRS(), false);
                if (epsgCode == null) {
                    throw new FactoryException("No EPSG code found for CRS");
                }
                return epsgCode;
            } catch (FactoryException fe) {
                String errorMessage = String.format(
                        "Invalid CRS '%s'. Only valid EPSG SRID are accepted for SQL (ex: 'EPSG:4326').",
                        this.crsCode );
                // The cause is only logged. The thrown exception carries just the message naming
                // the offending CRS string.
                logger.error(errorMessage, fe);
                throw new IllegalArgumentException(errorMessage);
            }
        }

        public boolean isWKT(){
            // Any "[" marks the string as WKT, as in GEOGCS[...]. No other check is made.
            return crsCode.contains("[");
        }
    }

    @Override
    public void init() throws FactoryException {
        // Binds the input column once. processRow reads this same column and overwrites it.
        this.geomCD = getColumnFactory().column(parameter.geomCol, Processor.ProcessorRole.INPUT_COLUMN);

        try {
            CoordinateReferenceSystem sourceCRS = null;
            CRSHandler sourceCRSHandler = new CRSHandler(parameter.fromCRS);
            CRSHandler targetCRSHandler = new CRSHandler(parameter.toCRS);
            // Lenient mode lets GeoTools build a transform even when datum-shift information is
            // missing, accepting lower accuracy instead of failing. An unknown code or bad WKT
            // surfaces here as a FactoryException from init().
            transform = CRS.findMathTransform(sourceCRSHandler.getCRS(), targetCRSHandler.getCRS(), true);
        } catch (NoClassDefFoundError ncdfe) {
            throw new IllegalArgumentException("You need to install the Vecmath library to perform this conversion. Please see DSS doc: https://docs.example/dss/latest/formats/shapefile.html", ncdfe);
        }
    }

    /**
     * Converts cell text into a JTS Geometry. One instance serves every row of this processor.
     */
    GeometryMeaning geomMeaning = new GeometryMeaning();

    @Override
    public void processRow(Row row) throws Exception {
        String val = row.get(geomCD);
        // Null, empty or whitespace-only cells are left untouched and produce no warning.
        if(StringUtils.isBlank(val)) {
            return;
        }

        String convertedValue = null;
        Geometry geom = null;
        String error = null;
        try {
            geom = geomMeaning.toGeometry(val);
            // A parse failure, whether a null result or an exception, leaves geom null. The
            // transform step is then skipped, so each row keeps at most one error message.
            if (geom == null) {
                error = String.format("Failed to parse geometry '%s'", val);
            }
        } catch (Exception e) {
            error = String.format("Failed to parse geometry '%s': %s", val, e.getMessage());
        }

        if (geom != null) {
            try {
                Geometry convertedGeom = JTS.transform(geom, transform);
                if (convertedGeom != null) {
                    // The converted geometry is written back as JTS text (WKT), whatever text form
                    // the input used.
                    convertedValue = convertedGeom.toString();
                } else {
                    error = String.format("Failed to transform CRS of geometry '%s'", val);
                }
            } catch (Exception e) {
                error = String.format("Failed to transform CRS of geometry '%s': %s", val, e.getMessage());
            }
        }

        // On any failure convertedValue is still null, so the original value is replaced with
        // null, and the warning records what failed.
        row.put(geomCD, convertedValue);
        if (error != null) {
            this.warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_GEO, error, logger);
        }
    }

    @Override
    public void postProcess() {
    }

    private static DKULogger logger = DKULogger.getLogger("dku.shaker");

}
