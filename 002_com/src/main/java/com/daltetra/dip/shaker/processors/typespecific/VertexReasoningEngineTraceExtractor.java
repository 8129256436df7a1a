/*
 * Defines a data preparation processor that turns rows of Vertex Reasoning Engine traces into
 * extracted columns. Each row's data, logs and session id values go through
 * VertexReasoningEngineTraceUtils.buildTrace, which yields trace JSON, a clean input, a clean
 * output and a conversation id. META gives the processor's name, category, tags, help, parameter
 * form and a build method that wraps a Parameter in a StreamImpl. init must run before processRow,
 * because it resolves the input columns and creates the four output columns in a chain placed
 * after the logs column. Blank results are skipped, so those cells keep whatever they held before.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.mira.infras.vertex.VertexReasoningEngineTraceUtils;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class VertexReasoningEngineTraceExtractor {

    /**
     * Lineage is returned unchanged, so the new output columns are not recorded as derived from
     * the input columns.
     */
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
            // The form's parameter names match the Parameter field names one for one; there is one
            // input parameter per input column and one output parameter per output column.
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.VertexReasoningEngineTraceExtractor.DESCRIPTION",
                actionVerb("Extract") + " Daltetra traces and metadata from Vertex Reasoning Engine rows"))
                .withMNEColParam("dataColumn", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Data column"))
                .withParam("logsColumn", "column", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Logs column"))
                .withParam("sessionIdColumn", "column", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Session id column"))
                .withMNESParam("traceOutputColumn", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Trace output column"))
                .withParam("cleanInputOutputColumn", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Clean input column"))
                .withParam("cleanOutputOutputColumn", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Clean output column"))
                .withParam("conversationIdOutputColumn", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Conversation id column"));
        }

        @Override
        public StreamImpl build(Parameter parameter) {
            return new StreamImpl(parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            return previousRecipeLineage;
        }
    };

    /**
     * Each field has a default column name. validate accepts any value, including null or blank
     * names.
     */
    public static class Parameter implements StepParams {

        private static final long serialVersionUID = -1L;

        public String dataColumn = "data";

        public String logsColumn = "logs";

        public String sessionIdColumn = "session_id";

        public String traceOutputColumn = "dku_trace";

        public String cleanInputOutputColumn = "clean_input";

        public String cleanOutputOutputColumn = "clean_output";

        public String conversationIdOutputColumn = "conversation_id";

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    /**
     * All Column fields stay null until init runs; processRow relies on init having been called
     * first.
     */
    static class StreamImpl extends SingleRowProcessor implements Processor {
        private final Parameter params;
        private Column dataColumn;
        private Column logsColumn;
        private Column sessionIdColumn;
        private Column traceOutputColumn;
        private Column cleanInputOutputColumn;
        private Column cleanOutputOutputColumn;
        private Column conversationIdOutputColumn;

        StreamImpl(Parameter params) {
            this.params = params;
        }

        @Override
        public void init() throws Exception {
            // The three input columns are looked up by the configured names.
            dataColumn = getColumnFactory().column(params.dataColumn, ProcessorRole.INPUT_COLUMN);
            logsColumn = getColumnFactory().column(params.logsColumn, ProcessorRole.INPUT_COLUMN);
            sessionIdColumn = getColumnFactory().column(params.sessionIdColumn, ProcessorRole.INPUT_COLUMN);
            // Output columns are chained: each one is placed after the previous one by name, so
            // with the defaults the order is logs, dku_trace, clean_input, clean_output,
            // conversation_id. This is why these lines must run in this order.
            traceOutputColumn = getColumnFactory().columnAfter(params.logsColumn, params.traceOutputColumn, ProcessorRole.OUTPUT_COLUMN);
            cleanInputOutputColumn = getColumnFactory().columnAfter(params.traceOutputColumn, params.cleanInputOutputColumn, ProcessorRole.OUTPUT_COLUMN);
            cleanOutputOutputColumn = getColumnFactory().columnAfter(params.cleanInputOutputColumn, params.cleanOutputOutputColumn, ProcessorRole.OUTPUT_COLUMN);
            conversationIdOutputColumn = getColumnFactory().columnAfter(params.cleanOutputOutputColumn, params.conversationIdOutputColumn, ProcessorRole.OUTPUT_COLUMN);
        }

        @Override
        public void processRow(Row row) throws Exception {
            // All three raw input values go into one call, and the returned object carries every
            // output for the row.
            VertexReasoningEngineTraceUtils.TraceBuildResult result = VertexReasoningEngineTraceUtils.buildTrace(row.get(dataColumn), row.get(logsColumn), row.get(sessionIdColumn));
            // The trace is written as a JSON string; the other three results are plain strings.
            putIfNonBlank(row, traceOutputColumn, result.getTraceAsJson());
            putIfNonBlank(row, cleanInputOutputColumn, result.cleanInput);
            putIfNonBlank(row, cleanOutputOutputColumn, result.cleanOutput);
            putIfNonBlank(row, conversationIdOutputColumn, result.conversationId);
        }

        /**
         * Nothing is kept across rows, so there is nothing to flush at the end.
         */
        @Override
        public void postProcess() throws Exception {
        }

        /**
         * commons-lang isNotBlank rejects null, empty and whitespace-only strings. For example, a
         * result of "  " leaves the cell untouched rather than clearing it.
         */
        private void putIfNonBlank(Row row, Column column, String value) {
            if (StringUtils.isNotBlank(value)) {
                row.put(column, value);
            }
        }
    }
}
