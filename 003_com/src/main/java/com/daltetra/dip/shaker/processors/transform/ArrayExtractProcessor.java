/*
 * Extracts either one element or a contiguous slice from a JSON array stored as text in a cell,
 * and writes the result back into the input column or into a new column placed after it. META
 * describes the step, builds the processor from its Parameter, and derives lineage, adding an
 * input-to-output column relation only when a non-blank output name is set. init must run before
 * processRow, because processRow reads and writes through the in and out columns that init
 * resolves. A row whose cell is null, empty or raises a JSONException is left without any write.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("serial")
public class ArrayExtractProcessor extends SingleRowProcessor implements Processor {
    
    /**
     * INDEX reads only Parameter.index; RANGE reads only Parameter.begin and Parameter.end.
     */
    public static enum Mode {
        INDEX, RANGE
    }

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        
        public String input;
        public String output;
        public Mode mode = Mode.INDEX;
        /**
         * A negative value counts back from the end; on a 4-element array, -1 resolves to position
         * 3.
         */
        public int index;
        /**
         * begin and end are both inclusive positions, and each may be negative to count back from
         * the end of the array.
         */
        public int begin;
        public int end;
        
        /**
         * No range check happens here; out-of-range positions are instead handled per row in
         * processRow.
         */
        @Override
        public void validate() throws IllegalArgumentException {}
    };
    
    public static final ProcessorMeta<ArrayExtractProcessor, Parameter> META = new ProcessorMeta<ArrayExtractProcessor, Parameter>() {

        @Override
        public String getName() {
            return "ArrayExtractProcessor";
        }
        
        @Override
        public String getDocPage() {
            return "array-extract";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }
        
        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.COMPLEX);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.ArrayExtractProcessor.HELP", "Extract an element or a sub-array from an array written in JSON.\n"
                    + "\n"
                    + "# Options\n"
                    + "\n"
                    + "**Input column**\n"
                    + "Column to extract element or array.\n"
                    + "\n"
                    + "**Mode**\n"
                    + "Choose from:\n"
                    + "- **Extract an element:** Provide the element's index number. Use negative index to count from the end of the array: (-1 is the last value, -2 is second to last, etc).\n"
                    + "- **Extract a sub-array:** Provide the starting and ending index numbers.\n"
                    + "\n"
                    + "**Output column**\n"
                    + "Create a separate output column or leave blank to perform extraction in-column.");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(),
                    translate(language, "SHAKER.PROCESSOR.ArrayExtractProcessor.DESCRIPTION", actionVerb("Extract") + " from array"),
                    false);
        }

        @Override
        public Object selfReport(Parameter p) {
            return JSON.deepCopyExcept(p, "input", "output");
        }

        @Override
        public ArrayExtractProcessor build(Parameter param) {
            return new ArrayExtractProcessor(param);
        }
        
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if(!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter arrayExtractorParam = (Parameter) pss.params;
            
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            
            // Each previous dataset pair lineage is wrapped in a new DatasetPairLineage and stored
            // in a fresh RecipeLineage, whatever the output setting.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                // A blank output means extraction in place, so no new column relation is recorded.
                if (StringUtils.isNotBlank(arrayExtractorParam.output)){
                    updatedDatasetPairLineage.addFactorizedColumnRelations(arrayExtractorParam.input, arrayExtractorParam.output);
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            
            return updatedRecipeLineage;
        }
    };
    
    private final Parameter param;
    private Column in;
    private Column out;

    public ArrayExtractProcessor(Parameter parameter) {
        this.param = parameter;
    }

    @Override
    public void init() {
        in = getColumnFactory().column(param.input, ProcessorRole.INPUT_COLUMN);
        // A null or empty output name makes out the same column as in, so the extracted value
        // replaces the original array.
        if (param.output == null || param.output.equals("")) {
            out = in;
        } else {
            out = getColumnFactory().columnAfter(param.input, param.output, ProcessorRole.OUTPUT_COLUMN);
        }
    }

    @Override
    public void processRow(Row row) {
        String v = row.get(in);
        // Missing or empty cells are skipped, leaving the output cell as it was.
        if (v == null || v.isEmpty()) {
            return;
        }
        try {

            JSONArray array = new JSONArray(v);
            if (param.mode == Mode.INDEX) {
                // Example: array length 5, index -2 gives 5 + (-2) = 3, the fourth element.
                int index = param.index < 0 ? array.length() + param.index : param.index;
                // An index outside the array writes nothing, so with a separate output column that
                // cell is left as it was.
                if (index >= 0 && index < array.length()) {
                    Object so = array.get(index);
                    String r = so == null ? null : so.toString();
                    row.put(out, r);
                }
            } else if (param.mode == Mode.RANGE) {
                int begin = param.begin < 0 ? array.length() + param.begin : param.begin;
                // end is converted from inclusive to exclusive. Example: length 5, begin 1 and end
                // -2 give begin 1 and end 5 - 2 + 1 = 4, so positions 1 to 3 are copied.
                int end = param.end < 0 ? array.length() + param.end + 1 : param.end + 1;

                // Clamping keeps the loop within the array; end 10 on length 5 becomes 5. If begin
                // ends up at or past end, the loop copies nothing and "[]" is written.
                begin = Math.max(begin, 0);
                end = Math.min(end, array.length());

                List<Object> outArray = new ArrayList<>();
                for (int i = begin; i < end; ++i) {
                    outArray.add(array.get(i));
                }
                row.put(out, (new JSONArray(outArray)).toString());
            }
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * The processor keeps no state across rows, so nothing is done after the last row.
     */
    @Override
    public void postProcess() {}
}
