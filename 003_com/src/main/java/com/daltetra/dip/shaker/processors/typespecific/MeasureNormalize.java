/*
 * Normalizes a measurement written in a text column, rewriting the column in place. The stream
 * path, StreamImpl, passes each non-empty value to Measure.normalize and keeps the original when
 * that returns null. The SQL path is offered only when PrepareSnowflakeUDFUtils accepts the
 * connection. It declares a Snowflake function bound to a Java handler and rewrites the column's
 * SELECT expression as a call to that function. Because the column keeps its name and role,
 * lineage is returned unchanged.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SnowflakeUDFProcessorTranslator;
import com.daltetra.dip.shaker.types.Measure;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class MeasureNormalize {

    public static final ProcessorMeta<MeasureNormalize.StreamImpl, MeasureNormalize.Parameter> META = new ProcessorMeta<MeasureNormalize.StreamImpl, MeasureNormalize.Parameter>() {
        public String getName() {
            return "MeasureNormalize";
        }

        public String getDocPage() {
            return "measure-normalize";
        }

        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CLEANSING);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.MeasureNormalize.HELP", "This processor normalizes a measurement (mass, volume, surface)\n");
        }

        public Class<MeasureNormalize.Parameter> stepParamClass() {
            return MeasureNormalize.Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.MeasureNormalize.DESCRIPTION", actionVerb("Normalize") + " measure"))
                    .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"));
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // The variant without a connection passes null, so it reports whatever
            // canUseSnowflakeUDF decides for a null connection.
            return getCapabilities(sp, report, dialect, null);
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
            // SQL translation is offered only when the connection can run Snowflake functions;
            // otherwise the summary is empty and the step runs row by row.
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                return new ProcessorMeta.ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            } else {
                return new ProcessorMeta.ProcessorCapabilitiesSummary();
            }
        }

        @Override
        public MeasureNormalize.StreamImpl build(MeasureNormalize.Parameter parameter) {
            return new MeasureNormalize.StreamImpl(parameter.column);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // Casts without checking, so the params must be this class's Parameter.
            return new SnowflakeUDFSQLTranslator((Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof MeasureNormalize.Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            return previousRecipeLineage;
        }
    };

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String column;

        @Override
        public void validate() throws IllegalArgumentException {

        }
    }

    /**
     * Translates the step into a call to a Snowflake function whose handler is the Java method
     * named in getUDFs.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        private final Parameter params;
        private final String functionName;

        private SnowflakeUDFSQLTranslator(Parameter params) {
            this.params = params;
            // The generated suffix gives each translator instance its own function name, which
            // getUDFs declares and translate calls, so both must come from the same instance.
            this.functionName = "measureNormalize_" + SecretKeyGenerator.generate();
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Declares one function under functionName bound to the handler method
            // MeasureNormalizeUDF.process, taking a single string argument named input.
            MeasureNormalize.SnowflakeUDFSQLTranslator.SnowflakeFunctionDef def = new MeasureNormalize.SnowflakeUDFSQLTranslator.SnowflakeFunctionDef(functionName, "com.daltetra.dip.shaker.processors.typespecific.MeasureNormalizeUDF.process", "input STRING", "STRING", "STRING");
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // If this query already creates or changes the column, it is wrapped in a subquery
            // first, so the function reads the finished column by name rather than an expression
            // from the same SELECT.
            if (chain.isCreatedOrModifiedByCurrentQuery(params.column)) {
                chain = chain.makeSubquery();
            }
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            String col = chain.getDialect().quoteIdentifier(params.column);
            // With column weight this builds functionName("weight"), using the dialect's
            // identifier quoting.
            ExpressionBuilder eb = ebf.expr(String.format("%s(%s)", functionName, col));
            // The call replaces the column's select expression under the same name, and
            // markColumnModified lets a later step see that it changed.
            chain.replaceSelect(params.column, eb, params.column);
            chain.markColumnModified(params.column);
            return chain;
        }
    }

    /**
     * Row-by-row path that reads and writes the same column.
     */
    static class StreamImpl extends SingleRowProcessor implements Processor {

        private final String inCol;
        private Column col;

        public StreamImpl(String inCol) {
            this.inCol = inCol;
        }

        @Override
        public void init() throws Exception {
            col = getColumnFactory().column(inCol, ProcessorRole.INPUT_COLUMN);
        }

        @Override
        public void processRow(Row row) throws Exception {
            String value = row.get(col);
            if (value == null)
                return;
            // Empty strings are skipped, and a null result from Measure.normalize leaves the
            // original text in the cell.
            if (value.length() > 0) {
                String v = Measure.normalize(value);
                if (v != null) {
                    row.put(col, v);
                }
            }
        }

        @Override
        public void postProcess() throws Exception {
        }
    }
}
