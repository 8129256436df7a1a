/*
 * Joins the JSON arrays stored in several input columns of a row into one JSON array and writes it
 * to an output column. META builds the processor from Parameter and self-reports only the number
 * of input columns. For lineage, it rejects an empty input list or a blank output name and then
 * relates each input column to the output. init resolves the columns once. processRow parses each
 * non-empty cell and appends the elements in column order, then element order. It writes the
 * joined list through JSON.json. If any cell fails to parse, the row gets a warning and the output
 * column is not written.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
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
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConcatArraysProcessor extends SingleRowProcessor implements Processor {
    
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        /**
         * Order matters: elements are concatenated in the order of this list. It starts empty, so
         * selfReport can always call size().
         */
        public List<String> inputColumns = new ArrayList<>();
        public String outputColumn;
        
        @Override
        public void validate() {
        }
    }

    public static final ProcessorMeta<ConcatArraysProcessor, Parameter> META = new ProcessorMeta<ConcatArraysProcessor, Parameter>() {
        @Override public String getName() { return "ConcatArrays"; }
        @Override public String getDocPage() { return "arrays-concat"; }
        @Override public Category getCategory() { return Category.RESHAPING; }
        @Override public Set<ProcessorTag> getTags() { return Sets.newHashSet(ProcessorTag.RESHAPING, ProcessorTag.COMPLEX); }
        @Override public Class<Parameter> stepParamClass() { return Parameter.class; }
        @Override public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.ConcatArraysProcessor.HELP",
                "This processor concatenates N input columns containing arrays (as JSON) into a single JSON array.\n" +
                "\n" +
                "# Example\n\n" + 
                "* Input:\n" +
                "\n" +                
                "```\n" +
                "   a       b\n"
            +   "   [1,2]   [\"x\",\"y\"]\n"
            +   "```\n"
            +   "*  Output:\n" +
                "\n" +                   
                "```\n"
            +   "   [1, 2, \"x\", \"y\"]\n"
            +   "```\n"
            
            );
        }
        @Override public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(
                    getName(),
                    translate(language, "SHAKER.PROCESSOR.ConcatArraysProcessor.DESCRIPTION", actionVerb("Concatenate") + " JSON arrays")
                    ).withParam(new ParamDesc("inputColumns", "columns")
                            .withLabel(translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMNS", "Input columns")))
            .withMNESParam("outputColumn", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Output column"));
        }

        @Override
        public Object selfReport(Parameter p) {
            JsonObject out = new JsonObject();
            out.addProperty("nbInputColumns", p.inputColumns.size());
            return out;
        }

        @Override public ConcatArraysProcessor build(Parameter parameter) throws Exception {
            return new ConcatArraysProcessor(parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter params = (Parameter) pss.params;
            if (params.inputColumns.isEmpty()) {
                throw new IllegalConfigurationException("Missing input columns for Concatenate JSON arrays processor");
            }
            if (StringUtils.isBlank(params.outputColumn)) {
                throw new IllegalConfigurationException("Missing output column for Concatenate JSON arrays processor");
            }

            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                params.inputColumns.forEach(inputColumn -> updatedDatasetPairLineage.addFactorizedColumnRelations(inputColumn, params.outputColumn));
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };    
    
    private Parameter parameter;
    /**
     * init appends to this list, so calling init a second time would list each column twice.
     */
    private List<Column> inputColumns = new ArrayList<>();
    private Column outputColumn;

    public ConcatArraysProcessor(Parameter parameter) {
        this.parameter = parameter;
    }
    
    @Override
    public void init() {
        for (String col : this.parameter.inputColumns) {
            this.inputColumns.add(getColumnFactory().column(col, ProcessorRole.INPUT_COLUMN));
        }
        this.outputColumn = getColumnFactory().column(parameter.outputColumn, ProcessorRole.OUTPUT_COLUMN);
    }
    
    @Override
    public void processRow(Row row) throws Exception {
        try {
            // Sums the lengths of all parsed arrays to presize the output list. Example: [1,2] and
            // ["x","y"] give 4.
            int outputSize = 0;
            List<JSONArray> inputs = new ArrayList<>();
            
            for (Column inputColumn: this.inputColumns) {
                String v = row.get(inputColumn);
                // Null or empty cells add nothing. If every cell is empty, an empty list is still
                // serialized and written.
                if (v != null && !v.isEmpty()) {
                    // A cell that is not a JSON array throws here, before any put, so the output
                    // column stays unset for the row.
                    JSONArray arr = new JSONArray(v);
                    inputs.add(arr);
                    outputSize += arr.length();
                }
            }
            
            List<Object> out = new ArrayList<>(outputSize);
            for (JSONArray arr: inputs) {
                for (int j = 0; j < arr.length(); j++) {
                    Object element = arr.get(j);
                    // Replaces the org.json NULL sentinel with Java null, so JSON null elements
                    // reach JSON.json as plain nulls; nested arrays and objects are added
                    // unchanged.
                    if (JSONObject.NULL.equals(element)) element = null;
                    out.add(element);
                }
            }
                       
            row.put(this.outputColumn, JSON.json(out));
        } catch (Exception e) {
            // Any failure, whether during parsing or serialization, ends up here as a bad-data
            // warning instead of stopping processing.
            warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_DATA, "Failed to parse JSON", e, logger);
        }
    }
    
    @Override
    public void postProcess() throws Exception {
    }
    
    /**
     * Shared by every instance for the warnings raised in processRow.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.shaker.json");
}
