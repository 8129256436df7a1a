/*
 * Renames every column using the values of one row, chosen by its position in the stream, and
 * deletes that row. META builds the processor from a single row index, marks the step deprecated
 * and hidden from the library, and refuses lineage computation. The processor keeps a running
 * counter on the instance, so the index counts rows passed to this instance's processRow, starting
 * at zero.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;

import java.util.Set;

public class UseRowAsHeader extends SingleRowProcessor implements Processor {
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        /**
         * Zero-based position of the header row. Null makes the processor pass every row through
         * untouched.
         */
        public Integer rowIdx;

        @Override
        public void validate() throws IllegalArgumentException { }
    }

    public static final ProcessorMeta<UseRowAsHeader, UseRowAsHeader.Parameter> META = new ProcessorMeta<UseRowAsHeader, UseRowAsHeader.Parameter>() {

        @Override
        public String getName() {
            return "UseRowAsHeader";
        }

        @Override
        public Category getCategory() {
            return Category.MISC;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MISC);
        }

        @Override
        public Class<UseRowAsHeader.Parameter> stepParamClass() {
            return UseRowAsHeader.Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.UseRowAsHeader.HELP",
                    "This processor replaces all column names by the corresponding values of a row.\n\n"+
                    "The used row is removed.\n"+
                    "# Limitations\n" +
                    "This processor identifies the row to use by its row number, which is not guaranteed to be stable.\n\n" +
                    "In particular, you should only use this processor for single-file datasets or SQL datasets " +
                    "if your table does not change.\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
            // The form's default of -1 can never match, because the counter is at least 0 when it
            // is compared.
            return ProcessorDesc.withGenericForm(
                    getName(),
                    translate(language,"SHAKER.PROCESSOR.UseRowAsHeader.DESCRIPTION", actionVerb("Use") + " values of a row as column names")
            ).withParam(ParamDesc.intP("rowIdx", translate(language, "SHAKER.PROCESSOR.UseRowAsHeader.DESCRIPTION.ROW_IDX", "Row index"), "Row index", -1)
                    .withMandatory(true).withCanBeEmpty(false)
                    ).deprecate().doNotDisplayInLibrary();
        }

        @Override
        public UseRowAsHeader build(UseRowAsHeader.Parameter parameter) throws Exception {
            return new UseRowAsHeader(parameter.rowIdx);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // This step always aborts lineage computation with a coded error instead of guessing
            // how columns were renamed.
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED,
                    "Unsupported processor: UserRowAsHeader");
        }
    };

    // Working variables
    private int curRowIdx = -1;
    /**
     * Kept as an Integer so that null can mean no row index was set. It unboxes when compared with
     * the int counter.
     */
    private Integer requestedRowIdx;

    public UseRowAsHeader(Integer rowIdx) throws Exception {
        this.requestedRowIdx = rowIdx;
    }

    @Override
    public void postProcess() { }

    @Override
    public void init() { }

    @Override
    public void processRow(Row row) throws Exception {
        // No row index set
        if (requestedRowIdx == null) return;

        // The counter starts at -1 and is incremented before the comparison, so the first row is
        // index 0. With a row index of 2 the third row becomes the header.
        curRowIdx++;

        // Do things at the requested line
        if (curRowIdx == requestedRowIdx) {
           // A column whose value in that row is null keeps its current name. The renames apply to
           // the shared Column objects, so later rows are seen under the new names.
           for (Column c : getColumnFactory().columns()) {
               String v = row.get(c);
               if (v != null) c.setName(v);
           }

           // Remove the row used as header
           row.delete();
        }
    }
}
