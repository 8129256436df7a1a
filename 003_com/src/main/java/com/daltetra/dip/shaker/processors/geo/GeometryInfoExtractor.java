/*
 * Reads a geometry string from each row and writes its centroid as WKT, its length and its area
 * into up to three optional output columns. META describes the step to the UI and builds either
 * the row processor or an SQL translator. It reports SQL translation as possible only for the
 * PostgreSQL and Snowflake dialects, and it rewires column lineage so that each output derives
 * from the input. init must run before processRow: it resolves the input column and creates only
 * the outputs whose names are not blank. processRow parses each value with GeometryMeaning and
 * computes the values with JTS. A failure becomes a bad-geo warning instead of an exception, and
 * blank input leaves the row untouched.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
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
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

public class GeometryInfoExtractor extends SingleRowProcessor implements Processor {

    /**
     * Each output name is optional, and a blank name means that value is not produced. validate
     * accepts anything, so a blank inputCol is rejected only by the lineage code.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        public String inputCol;
        public String centroidCol;
        public String lengthCol;
        public String areaCol;

        @Override
        public void validate() throws IllegalArgumentException {
            /* no validation */
        }
    }

    public static final ProcessorMeta<GeometryInfoExtractor, Parameter> META = new ProcessorMeta<GeometryInfoExtractor, Parameter>() {
        @Override
        public String getName() {
            return "GeometryInfoExtractor";
        }

        @Override
        public String getDocPage() {
            return "geo-info-extractor";
        }

        @Override
        public Category getCategory() {
            return Category.GEOGRAPHIC;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.GEOGRAPHIC, ProcessorTag.ENRICH);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.GeometryInfoExtractor.HELP", """
                    This processor extracts data from a geometry column.

                    Extracts:

                    * Centroid point
                    * Length (if input is not a point)
                    * Area (if input is a polygon)

                    Warning: Length and area are expressed in the unit of the CRS, so often in degrees instead of meters.""");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(),
                    translate(language, "SHAKER.PROCESSOR.GeometryInfoExtractor.DESCRIPTION",
                            actionVerb("Extract") + " from geo column"))
                    .withMNEColParam("inputCol",
                            translate(language, "SHAKER.PROCESSOR.GeometryInfoExtractor.DESCRIPTION.INPUT_COL",
                                    "Input Column"))
                    .withParam("centroidCol", "string", false, true,
                            translate(language, "SHAKER.PROCESSOR.GeometryInfoExtractor.DESCRIPTION.CENTROID_COL",
                                    "Centroid output column"))
                    .withParam("lengthCol", "string", false, true,
                            translate(language, "SHAKER.PROCESSOR.GeometryInfoExtractor.DESCRIPTION.LENGTH_COL",
                                    "Length output column"))
                    .withParam("areaCol", "string", false, true,
                            translate(language, "SHAKER.PROCESSOR.GeometryInfoExtractor.DESCRIPTION.AREA_COL",
                                    "Area output column"));
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams params,
                                                final ProcessorWithRecordedReport.ProcessorRecordedReport report,
                                                final SQLDialect dialect) {
            ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary();
            // Only these two dialects count as translatable. Any other dialect gets a "could"
            // entry with the message shown to the user.
            if (dialect instanceof PostgreSQLDialect || dialect instanceof SnowflakeSQLDialect)
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            else
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE,
                        "Cannot use the selected SQL engine, only PostgreSQL with PostGIS support enabled and Snowflake can be used");
            return ret;
        }

        @Override
        public GeometryInfoExtractor build(Parameter parameter) throws Exception {
            return new GeometryInfoExtractor(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, final ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Each output column is factorized from the input column
            if (pss.params instanceof Parameter) {
                final Parameter extractorParams = (Parameter) pss.params;
                // Every output relation is derived from the input column, so lineage cannot be
                // built without it.
                if (StringUtils.isBlank(extractorParams.inputCol)) {
                    throw new IllegalConfigurationException(
                            "Missing input column information for lineage on the geometry info extractor processor.");
                }
                final RecipeLineage updatedRecipeLineage = new RecipeLineage();
                previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                    // Starts from a copy of the previous lineage, so relations on untouched
                    // columns carry over unchanged.
                    final DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                    Stream.of(extractorParams.centroidCol, extractorParams.lengthCol, extractorParams.areaCol)
                            .filter(StringUtils::isNotBlank)
                            .forEach(col -> {
                                // An output named like the input is skipped. For example, with
                                // inputCol "geom" and areaCol "geom", the relations of geom stay
                                // as they were.
                                if (!Objects.equals(extractorParams.inputCol, col)) {
                                    // Existing relations on that name are dropped first because
                                    // the output replaces any earlier column of the same name.
                                    updatedDatasetPairLineage.removeRelationsOnColumn(col);
                                    updatedDatasetPairLineage.addFactorizedColumnRelations(extractorParams.inputCol, col);
                                }
                            });
                    updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
                });
                return updatedRecipeLineage;
            }
            // Any params object that is not a Parameter is rejected.
            throw new IllegalArgumentException("Unsupported param type:" + pss.params.getClass().getSimpleName());
        }
    };

    private static class SQLTranslator implements ProcessorSQLTranslator {

        private final Parameter parameter;

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            String affectedColumn = parameter.inputCol;

            // Outputs are appended in the order centroid, length, area. Each call adds a schema
            // column and a matching select expression.
            if (!StringUtils.isBlank(parameter.centroidCol)) {
                addColumnInChain(parameter.centroidCol, chain, affectedColumn);
            }

            if (!StringUtils.isBlank(parameter.lengthCol)) {
                addColumnInChain(parameter.lengthCol, chain, affectedColumn);
            }
            if (!StringUtils.isBlank(parameter.areaCol)) {
                addColumnInChain(parameter.areaCol, chain, affectedColumn);
            }
            return chain;
        }

        public SQLQueryWithSchema addColumnInChain(String outputColumn, SQLQueryWithSchema chain,
                                                   String affectedColumn) {
            ExpressionBuilder eb = null;
            // Type and expression are picked by comparing the name with each parameter. If two
            // parameters share a name, for example lengthCol and areaCol both "m", the length
            // check runs last and its expression wins.
            Type outputColumnType = outputColumn.equals(parameter.centroidCol)
                    ? Type.GEOPOINT
                    : Type.DOUBLE;
            SchemaColumn schemaColumn = new SchemaColumn(outputColumn, outputColumnType);
            chain.addColumn(schemaColumn);
            if (outputColumn.equals(parameter.centroidCol)) {
                eb = chain.col(affectedColumn).stCentroid();
            }
            if (outputColumn.equals(parameter.areaCol)) {
                eb = chain.col(affectedColumn).stArea();
            }
            if (outputColumn.equals(parameter.lengthCol)) {
                eb = chain.col(affectedColumn).stLength();
            }
            chain.select(eb, outputColumn);
            // Marks the output as modified so later steps see it as changed by this processor.
            chain.markColumnModified(outputColumn);

            return chain;
        }
    }

    final Parameter parameter;
    /**
     * Handles resolved in init. An output handle stays null when its name is blank, and processRow
     * treats null as "not requested".
     */
    Column inputCD;
    Column centroidCD;
    Column lengthCD;
    Column areaCD;

    public GeometryInfoExtractor(Parameter parameter) {
        this.parameter = parameter;
    }

    GeometryFactory factory = new GeometryFactory();

    @Override
    public void init() {
        inputCD = getColumnFactory().column(parameter.inputCol, ProcessorRole.INPUT_COLUMN);
        if (!StringUtils.isBlank(parameter.areaCol)) {
            // Outputs are created in the order area, length, centroid, each positioned after the
            // input column.
            areaCD = getColumnFactory().columnAfter(parameter.inputCol, parameter.areaCol, ProcessorRole.OUTPUT_COLUMN);
        }
        if (!StringUtils.isBlank(parameter.lengthCol)) {
            lengthCD = getColumnFactory().columnAfter(parameter.inputCol, parameter.lengthCol,
                    ProcessorRole.OUTPUT_COLUMN);
        }
        if (!StringUtils.isBlank(parameter.centroidCol)) {
            centroidCD = getColumnFactory().columnAfter(parameter.inputCol, parameter.centroidCol,
                    ProcessorRole.OUTPUT_COLUMN);
        }

    }

    /**
     * One instance is reused to parse every row this processor sees.
     */
    GeometryMeaning geomMeaning = new GeometryMeaning();

    @Override
    public void processRow(Row row) throws Exception {
        String val = row.get(inputCD);
        // Blank input produces no outputs and no warning.
        if (StringUtils.isBlank(val))
            return;

        Geometry geom = null;

        String error = null;

        try {
            // A null result and an exception both turn into a warning message. geom then stays
            // null, so no outputs are written.
            geom = geomMeaning.toGeometry(val);
            if (geom == null) {
                error = String.format("Failed to parse geometry '%s'", val);
            }
        } catch (Exception e) {
            error = String.format("Failed to parse geometry '%s': %s", val, e.getMessage());
        }

        if (geom != null) {
            // One try covers all three outputs. If getLength throws, the area is never written,
            // but a centroid already put stays in the row.
            try {
                if (centroidCD != null) {
                    Point centroidPoint = geom.getCentroid();
                    if (centroidPoint != null) {
                        // toText gives WKT, for example "POINT (2 3)".
                        row.put(centroidCD, centroidPoint.toText());
                    } else {
                        error = String.format("Failed to extract centroid point from geometry '%s'", val);
                    }
                }
                if (lengthCD != null) {
                    // In JTS a point has length 0, and a polygon's length is its perimeter.
                    row.put(lengthCD, geom.getLength());
                }
                if (areaCD != null) {
                    // In JTS points and lines have area 0.
                    row.put(areaCD, geom.getArea());
                }
            } catch (Exception e) {
                error = String.format("Failed to extract info from geometry '%s': %s", val,
                        e.getMessage());
            }
        }
        if (error != null) {
            // At most one warning per row. A later message overwrites an earlier one, so only the
            // last error is reported.
            warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_GEO, error, GeometryInfoExtractor.logger);
        }
    }

    @Override
    public void postProcess() {
    }

    /**
     * Shared by all instances and passed to warningsContext when a warning is recorded.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.shaker");
}
