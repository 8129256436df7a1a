/*
 * Overwrites every cell of one column with a single constant, after variable expansion, in
 * streaming, SQL and native Spark modes. The engine first calls META.expandParams to resolve
 * variables into the transient expandedValue; both the row processor and the SQL translator then
 * read the value through getExpandedValue. The SQL path guesses a column type from the value with
 * several type detectors and casts the constant to it, while lineage drops all relations on the
 * filled column because its content no longer comes from any source.
 */
package com.daltetra.dip.shaker.processors.transform;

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
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Replace the content of the column with a given value.
 */
public class FillColumn extends SingleRowProcessor implements Processor {
    public static final ProcessorMeta<FillColumn, Parameter> META = new ProcessorMeta<FillColumn, Parameter>() {
        public String getName() {
            return "FillColumn";
        }

        public String getDocPage() {
            return "fill-column";
        }

        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.STRING);
        }

        // Mutates and returns the same Parameter object: expandedValue is the expansion of value
        // through the variables context, and the raw value stays as configured.
        @Override
        public Parameter expandParams(StepParams stepParams, VariablesContext map) {
            Parameter param = (Parameter) stepParams;
            param.expandedValue = map.expand(param.value);
            return param;
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.FillColumn.HELP", "Fill all values of a column with a fixed value.");
        }

        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(
                            getName(),
                            translate(language, "SHAKER.PROCESSOR.FillColumn.DESCRIPTION", actionVerb("Fill") + " column"))
                    .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
                    .withParam("value", "string", true, true, translate(language, "SHAKER.PROCESSOR.FillColumn.DESCRIPTION.VALUE", "Value"));
        }

        // The fill value is left out of the report; only the column name stays.
        @Override
        public Object selfReport(FillColumn.Parameter parameter) {
            return JSON.deepCopyExcept(parameter, "value");
        }

        // Every configuration is reported as both SQL-translatable and natively implemented in
        // Spark, with no dependency on dialect or parameters.
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            final ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary()
                    .withCan(ProcessorCapabilities.SQL_TRANSLATABLE, ProcessorCapabilities.NATIVE_SPARK_IMPL);
            return ret;
        }

        public FillColumn build(FillColumn.Parameter parameter) {
            return new FillColumn(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, com.daltetra.dip.shaker.ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter) parameter);
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.transform.FillColumnNS";
        }

        // For each dataset pair, all recorded relations on the filled column are removed, since a
        // constant has no source column. The blank-column check sits inside the loop, so it only
        // fires when at least one pair exists.
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                Parameter fillParams = (Parameter) pss.params;
                if (StringUtils.isBlank(fillParams.column)) {
                    throw new IllegalConfigurationException("Missing input column for FillColumn processor");
                }
                updatedDatasetPairLineage.removeRelationsOnColumn(fillParams.column);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = 1L;
        public String column;
        public String value;
        /**
         * Transient, so it is not serialized and is only set by expandParams.
         */
        public transient String expandedValue;

        @Override
        public void validate() {
        }

        /**
         * Falls back to the raw value when expandParams has not run, so unexpanded text is written
         * as is.
         */
        public String getExpandedValue() {
            return expandedValue == null ? value : expandedValue;
        }
    }

    private final Parameter parameter;

    FillColumn(Parameter parameter) {
        this.parameter = parameter;
    }

    private Column outCD;

    @Override
    public void init() {
        // Only an output column is requested; the current cell content is never read.
        outCD = getColumnFactory().column(parameter.column, ProcessorRole.OUTPUT_COLUMN);
    }

    @Override
    public void processRow(Row row) {
        // Each row receives the same string, including null when neither value nor expandedValue
        // is set.
        row.put(outCD, parameter.getExpandedValue());
    }

    @Override
    public void postProcess() {

    }

    private static class SQLTranslator implements ProcessorSQLTranslator {

        private final Parameter parameter;

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        /**
         * Emits the constant cast to the guessed type and adds it as the last column, or in place
         * of an existing column of that name, with no anchor column.
         */
        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            Type type = detectType(parameter.getExpandedValue());
            ExpressionBuilder expr = ebf.cst(parameter.getExpandedValue()).cast(type, chain.getDialect().getDefaultVarcharLen());
            chain.addLastOrReplaceColumn(null, expr, type, parameter.column);
            return chain;
        }

        /**
         * Runs five detectors in a fixed order and keeps the highest score; a later detector wins
         * only with a strictly higher score, so on a tie the earlier type stays. If no detector
         * scores above 0, the value is cast as STRING. For example, if the double and long
         * detectors both gave 1.0 for one value, DOUBLE would be kept because it is checked first.
         */
        private Type detectType(String value) {
            double bestScore = 0;
            Type selected = Type.STRING;
            double score;
            score = new DoubleMeaning().detects(value);
            if (score > bestScore) {
                selected = Type.DOUBLE;
                bestScore = score;
            }

            score = new LongMeaning().detects(value);
            if (score > bestScore) {
                selected = Type.BIGINT;
                bestScore = score;
            }

            score = new Date().detects(value);
            if (score > bestScore) {
                selected = Type.DATE;
                bestScore = score;
            }

            score = new DateOnly().detects(value);
            if (score > bestScore) {
                selected = Type.DATEONLY;
                bestScore = score;
            }

            score = new DatetimeNoTz().detects(value);
            if (score > bestScore) {
                selected = Type.DATETIMENOTZ;
                bestScore = score;
            }

            return selected;
        }
    }
}
