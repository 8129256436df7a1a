/*
 * Expands a row whose chosen column holds a JSON array into one new row per array element, with
 * the element placed in that column and the other non-blank cells copied over. META registers the
 * step, builds an instance from its single column name, and records lineage that ties the folded
 * column to every output column. At run time init resolves the column once. processRow then sends
 * generated rows to the processor output and does not change the input row, and postProcess marks
 * the end of output. processRow emits nothing for a cell that is null, empty or not a JSON array.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

public class ArrayFold extends SingleInputSingleOutputRowProcessor implements Processor {
    
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        /**
         * Name of the column holding the JSON array text; a blank name leaves lineage unchanged
         * but is still passed to the constructor by build.
         */
        public String column;
        
        @Override
        public void validate() throws IllegalArgumentException {
        }
    }
    
    public static final ProcessorMeta<ArrayFold, Parameter> META = new ProcessorMeta<ArrayFold, Parameter>() {
        @Override public String getName() { return "ArrayFold"; }
        @Override public String getDocPage() { return "array-fold"; }
        @Override public Category getCategory() { return Category.RESHAPING; }
        @Override public Set<ProcessorTag> getTags() { return Sets.newHashSet(ProcessorTag.RESHAPING, ProcessorTag.COMPLEX); }        
        @Override public Class<Parameter> stepParamClass() { return Parameter.class; }
        @Override public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(
                getName(),
                translate(language, "SHAKER.PROCESSOR.ArrayFold.DESCRIPTION", actionVerb("Fold") + " an array"))
            .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"));
        }
        @Override public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.ArrayFold.HELP", 
                    "Transform a cell containing a JSON array and fold it into several rows, performing the transformation in-place. " +
                    "Each generated row contains a single value from the input array. " +
                    "All other columns are copied in each generated row."
            );
        }
        @Override public ArrayFold build(Parameter parameter) throws Exception {
            return new ArrayFold(parameter.column);
        }

        // For each dataset pair, copies the previous lineage and relates the folded column to each
        // column already in the output, passing true as the third argument; parameters of another
        // type are rejected with IllegalArgumentException.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter arrayFoldParams = (Parameter) pss.params;

            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                Set<String> availableColumns = previousDatasetPairLineage.getOutputColumns();
                if (StringUtils.isNotBlank(arrayFoldParams.column)) {
                    for (String availableColumn: availableColumns) {
                        // Every generated row repeats the other columns next to one element, so
                        // each existing output column is related to the folded column.
                        updatedDatasetPairLineage.addFactorizedColumnRelations(arrayFoldParams.column, availableColumn, true);
                    }
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };    
    
    private String column;
    /**
     * Resolved in init; processRow relies on init having run first.
     */
    private Column foldCD;

    public ArrayFold(String column) {
        this.column = column;
    }
    
    @Override
    public void init() {
        foldCD = getCf().column(column, ProcessorRole.INPUT_COLUMN);
    }
    
    @Override
    public void processRow(Row row) throws Exception {

        String v = row.get(foldCD);
        if (v == null || v.isEmpty()) {
            return;
        }
        // Separates parse failures from later ones: an exception from the JSONArray constructor
        // leaves parsed false and is swallowed, while any exception after parsing is rethrown. For
        // example, "abc" yields no rows and "[1,2]" yields two rows.
        boolean parsed = false;
        try {
            JSONArray array = new JSONArray(v);
            parsed = true;
            for (int i = 0; i < array.length(); i++) {
                Object so = array.get(i);
                // Numbers become their decimal text, and nested arrays or objects become their
                // JSON text.
                String s = so == null ? null : so.toString();
                Row newRow = getRf().row();
                // Copies every column known to the column factory from the source row, skipping
                // blank cells so they stay unset in the new row.
                for (Column c : getCf().columns()) {
                    String colVal = row.get(c);
                    if (!StringUtils.isBlank(colVal)) {
                        newRow.put(c, colVal);
                    }
                }
                // Written after the copy loop so the element replaces the whole array text that
                // the loop copied into the folded column.
                newRow.put(foldCD, s);
                // Compaction happens only for MemRow instances and only when the source array text
                // is longer than 2000 characters, and then on each generated row.
                if (newRow instanceof MemRow && v.length() > 2000) {
                    ((MemRow)newRow).compact();
                }
                getProcessorOutput().emitRow(newRow);
            }
        } catch (Exception e) {
            if (parsed) {
                throw e;
            }
            // Values that are not valid JSON arrays are silently dropped
        }
        
    }

    @Override
    public void postProcess() throws Exception {
        // Called after the last processRow so the output knows that no more rows will follow.
        getProcessorOutput().lastRowEmitted();
    }

    static DKULogger logger = DKULogger.getLogger("dku.shaker.processors.arrayfold");
}
