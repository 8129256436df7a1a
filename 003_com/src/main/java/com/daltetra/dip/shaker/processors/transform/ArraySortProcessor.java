/*
 * Sorts a JSON array stored as text in a cell, either as strings (ALPHA) or as numbers (NUM), and
 * writes the re-serialized array into the input column or into a new column after it. In NUM mode
 * the elements are not moved directly. An array of positions is sorted with CustomComparator,
 * which reads parallel arrays of parsed doubles and string forms, and the original elements are
 * then copied in that order so that they keep their JSON types. META rejects a blank input column
 * while computing lineage, and adds an input-to-output relation only when an output name is set.
 * init must run before processRow; any exception during a row ends it without a write.
 */
package com.daltetra.dip.shaker.processors.transform;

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
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

@SuppressWarnings("serial")
public class ArraySortProcessor extends SingleRowProcessor implements Processor {
    
    /**
     * Compares two positions of the array by the values stored at those positions in the numbers
     * and strings arrays. Both arrays are indexed by the original element position.
     */
    private static class CustomComparator implements Comparator<Integer> {

        private double[] numbers;
        private String[] strings;
        /**
         * Set to +1 or -1, and multiplied into every result so that the descending order is the
         * exact reverse of the ascending one.
         */
        private int order;

        public CustomComparator(double[] numbers, String[] strings, boolean descending) {
            this.numbers = numbers;
            this.strings = strings;
            this.order = descending ? -1 : 1;
        }

        @Override
        public int compare(Integer i1, Integer i2) {
            // If neither value is a number, compare as strings; otherwise use double comparison
            if(Double.isNaN(numbers[i1]) && Double.isNaN(numbers[i2])) {
                return order * strings[i1].compareTo(strings[i2]);
            } else {
                // When only one side is NaN, Double.compare ranks NaN above every number.
                // Non-numeric elements therefore come after the numbers when sorting ascending and
                // before them when sorting descending. Example: [3,"a",1] ascending gives
                // [1,3,"a"].
                return order * Double.compare(numbers[i1], numbers[i2]);
            }
        }
    }
    
    public static enum SortingType{
        NUM, ALPHA
    }

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String input;
        public String output;
        /**
         * NUM is the default mode, and descending defaults to false, so an unconfigured step sorts
         * in ascending numeric order.
         */
        public SortingType sortingType = SortingType.NUM;
        public boolean descending;

        @Override
        public void validate() throws IllegalArgumentException {}
    };

    public static final ProcessorMeta<ArraySortProcessor, Parameter> META = new ProcessorMeta<ArraySortProcessor, Parameter>() {

        @Override
        public String getName() {
            return "ArraySortProcessor";
        }

        @Override
        public String getDocPage() {
            return "array-sort";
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
            return translate(language, "SHAKER.PROCESSOR.ArraySortProcessor.HELP", "This processor sorts an array (written in JSON).\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(),
                    translate(language, "SHAKER.PROCESSOR.ArraySortProcessor.DESCRIPTION", actionVerb("Sort") + " array"),
                    false);
        }

        @Override
        public Object selfReport(Parameter p) {
            return JSON.deepCopyExcept(p, "input", "output");
        }

        @Override
        public ArraySortProcessor build(Parameter param) {
            return new ArraySortProcessor(param);
        }
        
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if(!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter params = (Parameter) pss.params;
            
            // A blank input column is rejected while lineage is being computed, before any row is
            // processed.
            if(StringUtils.isBlank(params.input)) {
                throw new IllegalConfigurationException("Missing input column for Sort array processor");
            }
            
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            
            // Each dataset pair lineage is wrapped in a new DatasetPairLineage. A relation is
            // added only when a separate output column is set, because in-place sorting creates no
            // new column.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                String outputColumn = params.output;
                if(StringUtils.isNotBlank(outputColumn)) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(params.input, outputColumn);
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            
            return updatedRecipeLineage;
        }
    };

    private final Parameter param;
    private Column in;
    private Column out;

    public ArraySortProcessor(Parameter parameter) {
        this.param = parameter;
    }

    @Override
    public void init() {
        in = getColumnFactory().column(param.input, ProcessorRole.INPUT_COLUMN);
        // A null or empty output name makes out the same column as in, so the sorted array
        // overwrites the original.
        if (param.output == null || param.output.equals("")) {
            out = in;
        } else {
            out = getColumnFactory().columnAfter(param.input, param.output, ProcessorRole.OUTPUT_COLUMN);
        }
    }

    @Override
    public void processRow(Row row) {
        String v = row.get(in);
        if (v == null || v.isEmpty()) {
            return;
        }
        try {

            JSONArray array = new JSONArray(v);
            // ALPHA converts every element to its string form before sorting. Numbers are
            // therefore ordered as text and come back as JSON strings; for example [10,9]
            // ascending becomes ["10","9"].
            if (param.sortingType == SortingType.ALPHA) {

                ArrayList<String> outArray = new ArrayList<>(array.length());
                for(int i = 0; i < array.length(); i++) {
                    Object so = array.get(i);
                    String s = so == null ? null : so.toString();
                    outArray.add(s);
                }

                if (param.descending) {
                    // reverseOrder inverts the natural String ordering, which compares by
                    // character code, so upper case sorts before lower case when ascending.
                    Collections.sort(outArray, Collections.reverseOrder());
                } else {
                    Collections.sort(outArray);
                }
                row.put(out, (new JSONArray(outArray)).toString());
            } else if (param.sortingType == SortingType.NUM) {

                int len = array.length();
                Integer[] indices = new Integer[len];
                // numbers, strings and output are parallel arrays of length len. Position i in
                // numbers and strings describes element i of the parsed array, while output is
                // filled in sorted order.
                double[] numbers = new double[len];
                String[] strings = new String[len];
                Object[] output = new Object[len];
                
                for (int i = 0; i < len; i++) {
                    indices[i] = i;
                    // Any element that cannot be read as a number gets NaN, which CustomComparator
                    // uses to decide between string and numeric comparison.
                    numbers[i] = array.optDouble(i, Double.NaN);
                    strings[i] = array.get(i) == null ? null : array.get(i).toString();
                }

                // Arrays.sort on an Integer[] is stable, so elements that compare equal keep their
                // original relative order.
                Arrays.sort(indices, new CustomComparator(numbers, strings, param.descending));
                for (int i = 0; i < array.length(); i++) {
                    // The original JSON elements are copied, not the doubles, so numbers and
                    // strings keep their types in the result.
                    output[i] = array.get(indices[i]);
                }
                row.put(out, (new JSONArray(output)).toString());
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * No state is kept across rows, so there is nothing to finish after the last row.
     */
    @Override
    public void postProcess() {}
}
