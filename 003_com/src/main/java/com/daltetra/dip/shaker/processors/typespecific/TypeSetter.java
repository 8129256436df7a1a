/*
 * Pass-through processor that forces the meaning (semantic type) of one column. META.build loads a
 * MeaningDetector class from the step's type name using reflection. On the first row the input
 * column is resolved, and if it is a MemColumn, forceType is applied to it. Every row is then
 * emitted unchanged, postProcess signals the end of output, and lineage is passed through as it
 * was.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.Set;

public class TypeSetter extends SingleInputSingleOutputRowProcessor implements Processor {

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String column;
        public String type;

        /**
         * Accepts any values; an unknown or unloadable type only surfaces as an error when build
         * runs.
         */
        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    public static final ProcessorMeta<TypeSetter, Parameter> META = new ProcessorMeta<TypeSetter, Parameter>() {

        @Override
        public String getName() {
            return "TypeSetter";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MISC);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.TypeSetter.HELP",
                    "This processor forces the meaning of a column to one of "
                    + "the supported DSS data meanings.\n\n"
                    + "This overrides the auto-detection of the meaning by DSS.");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(), 
                    translate(language, "SHAKER.PROCESSOR.TypeSetter.DESCRIPTION", "Change column data meaning"), false)
                    .doNotDisplayInLibrary();
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // The self report is a copy of the parameters with the column field left out.
            return JSON.deepCopyExcept(parameter, "column");
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Only the parameter type is checked, since no column is created, renamed or derived
            // and the previous lineage stays valid.
            if (!(pss.params instanceof Parameter)) throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());

            return previousRecipeLineage;
        }

        @Override
        public TypeSetter build(Parameter parameter) {
            // parameter.type must be a bare class name in com.daltetra.dip.shaker.types that
            // implements MeaningDetector and has a public no-argument constructor. For example,
            // "Foo" loads com.daltetra.dip.shaker.types.Foo. Any failure is reported with that full
            // class name.
            String dataTypeName = "com.daltetra.dip.shaker.types." + parameter.type;
            try {
                MeaningDetector dataType = (MeaningDetector) Class.forName(dataTypeName).newInstance();
                return new TypeSetter(parameter.column, dataType);
            } catch (Exception e) {
                throw ErrorContext.iae("Failed to load " + dataTypeName, e);
            }
        }

    };

    private final String column;
    private final MeaningDetector type;

    /**
     * Resolved lazily on the first row and cached, so the column lookup and forceType happen only
     * once.
     */
    private Column col;

    public TypeSetter(String column, MeaningDetector type) {
        this.column = column;
        this.type = type;
    }

    @Override
    public void init() {
    }

    @Override
    public void processRow(Row row) throws Exception {
        if (col == null) {
            col = getCf().column(column, Processor.ProcessorRole.INPUT_COLUMN);
            // A column that is not a MemColumn is passed through without its type being forced.
            if (col instanceof MemColumn) {
                ((MemColumn) col).forceType(type);
            }
        }
        // Each row is emitted unchanged, including the first one that triggered the lookup.
        getProcessorOutput().emitRow(row);
    }

    @Override
    public void postProcess() throws Exception {
        // Signals the end of output once all rows have been passed on.
        getProcessorOutput().lastRowEmitted();
    }

}
