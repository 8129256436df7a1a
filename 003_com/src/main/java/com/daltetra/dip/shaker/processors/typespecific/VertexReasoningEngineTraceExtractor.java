/*
 * Turns each row of reasoning-engine trace data into derived columns. It reads a data column, a
 * logs column and a session id column, and passes all three to
 * VertexReasoningEngineTraceUtils.buildTrace. The result supplies a trace JSON, a unified-trace
 * JSON converted from that trace, a clean input, a clean output and a conversation id. Each value
 * is written only when it is non-blank. All column names come from Parameter and have defaults,
 * and lineage passes through unchanged.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.mira.infras.vertex.VertexReasoningEngineTraceUtils;
import com.daltetra.dip.mira.infras.vertex.VertexUnifiedTraceConverter;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class VertexReasoningEngineTraceExtractor {
    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {

        @Override
        public String getName() {
            return "VertexReasoningEngineTraceExtractor";
        }

        @Override
        public String getDocPage() {
            return "vertex-reasoning-engine-trace-extractor";
        }

        @Override
        public Category getCategory() {
            return Category.WEB;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.ENRICH, ProcessorTag.COMPLEX);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.VertexReasoningEngineTraceExtractor.HELP",
                    "Extract Daltetra traces and metadata from Vertex Reasoning Engine trace rows.");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc
                    .withGenericForm(getName(),
                            translate(language, "SHAKER.PROCESSOR.VertexReasoningEngineTraceExtractor.DESCRIPTION",
                                    actionVerb("Extract") + " Daltetra traces and metadata from Vertex Reasoning Engine rows"))
                    .withMNEColParam("dataColumn",
                            translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Data column"))
                    .withParam("logsColumn", "column", false, true,
                            translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Logs column"))
                    .withParam("sessionIdColumn", "column", false, true,
                            translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Session id column"))
                    .withMNESParam("traceOutputColumn",
                            translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Trace output column"))
                    .withParam("unifiedTraceOutputColumn", "string", false, true,
                            translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Unified trace output column"))
                    .withParam("cleanInputOutputColumn", "string", false, true,
                            translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Clean input column"))
                    .withParam("cleanOutputOutputColumn", "string", false, true,
                            translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Clean output column"))
                    .withParam("conversationIdOutputColumn", "string", false, true,
                            translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Conversation id column"));
        }

        @Override
        public StreamImpl build(Parameter parameter) {
            return new StreamImpl(parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // The previous lineage is returned untouched, so none of the five output columns has a
            // recorded relation to the three input columns.
            return previousRecipeLineage;
        }

    };

    /**
     * Column names for the step. Every field has a default, so a step saved with no parameters
     * reads "data", "logs" and "session_id" and writes to "dku_trace", "unified_trace",
     * "clean_input", "clean_output" and "conversation_id".
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String dataColumn = "data";
        public String logsColumn = "logs";
        public String sessionIdColumn = "session_id";
        public String traceOutputColumn = "dku_trace";
        /**
         * The annotation carries the same value as this field's default.
         */
        @JSON.IgnoreDefaultValueForHash("unified_trace")
        public String unifiedTraceOutputColumn = "unified_trace";
        public String cleanInputOutputColumn = "clean_input";
        public String cleanOutputOutputColumn = "clean_output";
        public String conversationIdOutputColumn = "conversation_id";

        /**
         * Accepts any parameter values; names are only resolved against the dataset when init
         * runs.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            // do nothing
        }
    }

    /**
     * init must run before processRow: it resolves the three inputs by name and creates the five
     * outputs.
     */
    static class StreamImpl extends SingleRowProcessor implements Processor {
        private final Parameter params;

        private Column dataColumn;
        private Column logsColumn;
        private Column sessionIdColumn;
        private Column traceOutputColumn;
        private Column unifiedTraceOutputColumn;
        private Column cleanInputOutputColumn;
        private Column cleanOutputOutputColumn;
        private Column conversationIdOutputColumn;

        StreamImpl(Parameter params) {
            this.params = params;
        }

        @Override
        public void init() throws Exception {
            dataColumn = getColumnFactory().column(params.dataColumn, Processor.ProcessorRole.INPUT_COLUMN);
            logsColumn = getColumnFactory().column(params.logsColumn, Processor.ProcessorRole.INPUT_COLUMN);
            sessionIdColumn = getColumnFactory().column(params.sessionIdColumn, Processor.ProcessorRole.INPUT_COLUMN);
            // The outputs form a chain. The trace goes after the logs column, and each later
            // output goes after the one created just before it, so they stay grouped in parameter
            // order.
            traceOutputColumn = getColumnFactory().columnAfter(params.logsColumn, params.traceOutputColumn,
                    Processor.ProcessorRole.OUTPUT_COLUMN);
            unifiedTraceOutputColumn = getColumnFactory().columnAfter(params.traceOutputColumn, params.unifiedTraceOutputColumn,
                    Processor.ProcessorRole.OUTPUT_COLUMN);
            cleanInputOutputColumn = getColumnFactory().columnAfter(params.unifiedTraceOutputColumn,
                    params.cleanInputOutputColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            cleanOutputOutputColumn = getColumnFactory().columnAfter(params.cleanInputOutputColumn,
                    params.cleanOutputOutputColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            conversationIdOutputColumn = getColumnFactory().columnAfter(params.cleanOutputOutputColumn,
                    params.conversationIdOutputColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
        }

        @Override
        public void processRow(Row row) throws Exception {
            // All three inputs are read on every row and passed to the same call, so building the
            // trace relies on buildTrace to handle rows where some inputs are empty.
            VertexReasoningEngineTraceUtils.TraceBuildResult result =
                    VertexReasoningEngineTraceUtils.buildTrace(row.get(dataColumn), row.get(logsColumn), row.get(sessionIdColumn));
            putIfNonBlank(row, traceOutputColumn, result.getTraceAsJson());
            // The unified trace is derived from the trace JSON just built, not from the raw
            // inputs.
            putIfNonBlank(row, unifiedTraceOutputColumn, VertexUnifiedTraceConverter.convertToJson(result.getTraceAsJson()));
            putIfNonBlank(row, cleanInputOutputColumn, result.cleanInput);
            putIfNonBlank(row, cleanOutputOutputColumn, result.cleanOutput);
            putIfNonBlank(row, conversationIdOutputColumn, result.conversationId);
        }

        @Override
        public void postProcess() throws Exception {
            // nothing to do
        }

        /**
         * StringUtils.isNotBlank treats null, empty and whitespace-only strings as blank. Such
         * results leave the column unwritten for that row, so output cells are never filled with
         * empty strings.
         */
        private void putIfNonBlank(Row row, Column column, String value) {
            if (StringUtils.isNotBlank(value)) {
                row.put(column, value);
            }
        }
    }

}
