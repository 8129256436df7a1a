/*
 * Keeps the values of one column that appear in a whitelist and replaces every other value with a
 * fixed replacement, or clears the cell when no replacement is set. Each row is checked on its own
 * against Parameter.toKeep, with no counting of frequencies, so the whitelist has to be built
 * beforehand. META registers the step as a cleansing processor and leaves lineage unchanged
 * because values stay in the same column.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Rewrites the column in place: the same column is read and written for each row.
 */
public class LongTailGrouper extends SingleRowProcessor implements Processor {
    private final Parameter parameter;

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        String column;
        String replace;
        /**
         * Defaults to an empty set, in which case every value, including empty cells, is replaced.
         */
        Set<String> toKeep = new HashSet<>();

        @Override
        public void validate() throws IllegalArgumentException {

        }
    }

    public static final ProcessorMeta<LongTailGrouper, Parameter> META = new ProcessorMeta<LongTailGrouper, Parameter>() {
        public String getName() {
            return "LongTailGrouper";
        }

        public String getDocPage() {
            return "long-tail";
        }

        public Category getCategory() {
            return Category.CLEANSING;
        }

        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CLEANSING);
        }

        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.LongTailGrouper.HELP",
                    "This processor merges together all values of a column that are not part of a  white-list of values that should not be merged.\n"
                            +"\n#Use case\n" +
                            "\n" +
                            "The main use case of this processor is to merge all values of a column except the most frequent ones. The merged values are replaced by a generic 'Others' value.\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(
                    getName(),
                    translate(language, "SHAKER.PROCESSOR.LongTailGrouper.DESCRIPTION",
                            actionVerb("Group") + " long-tail values"))
                    .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
                    .withParam(new ParamDesc("toKeep", "list").withDefaultValue(new ArrayList<>()).withMandatory(true).withLabel(
                            translate(language, "SHAKER.PROCESSOR.LongTailGrouper.DESCRIPTION.LIST_OF_VALUES_TO_KEEP", "List of values to keep")))
                    .withParam(new ParamDesc("replace", "generic")
                            .withLabel(translate(language, "SHAKER.PROCESSOR.LongTailGrouper.DESCRIPTION.REPLACE_OTHER_VALUES_BY", "Replace other values by"))
                            .withCanBeEmpty(true)
                            .withMandatory(false));
        }

        @Override
        public LongTailGrouper build(LongTailGrouper.Parameter parameter) throws Exception {
            return new LongTailGrouper(parameter);
        }

        // Returns the previous lineage object itself, since only values change and no column is
        // created or removed.
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            return previousRecipeLineage;
        }
    };

    public LongTailGrouper(Parameter parameter) {
        this.parameter = parameter;
    }

    private Column colD;

    @Override
    public void init() {
        // The single column serves as both source and target of processRow.
        colD = getColumnFactory().column(parameter.column, ProcessorRole.INPUT_COLUMN);
    }

    /**
     * Example with toKeep {"Paris", "London"} and replace "Others": "Paris" is kept, "Lyon"
     * becomes "Others", and an empty cell also becomes "Others".
     */
    @Override
    public void processRow(Row row) throws Exception {
        String before = row.get(colD);
        // Missing cells are compared as the empty string, so adding "" to toKeep is the only way
        // to keep empty cells untouched.
        if (before == null) {
            before = "";
        }
        if (!parameter.toKeep.contains(before)) {
            // A null replacement deletes the cell instead of writing a value. An empty-string
            // replacement is a distinct case and is written as is.
            if (parameter.replace == null) {
                row.delete(colD);
            } else {
                row.put(colD, parameter.replace);
            }
        }
    }

    @Override
    public void postProcess() {
        
    }
}
