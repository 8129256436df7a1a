/*
 * Fills one output column with the first value among a set of selected columns that is neither
 * null nor empty, with an optional fallback default. AppliesToProcessor provides the column
 * selection through getParams and passes those columns to processRowForColumns for each row. init
 * must run first: it calls the base initialization, rejects a blank output name, and resolves the
 * output column. META expands variables in the default value, declares a fixed set of
 * capabilities, and returns the previous lineage unchanged.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@SuppressWarnings("serial")
public class Coalesce extends AppliesToProcessor implements Processor {

    public static class Parameter extends AppliesToParams {
        private static final long serialVersionUID = -1L;

        /**
         * This field is required, and init throws if it is blank.
         */
        public String outputColumn;
        /**
         * The default value is consulted only when useDefaultValue is true. If the flag is set and
         * the default is null, the output becomes an empty string.
         */
        public boolean useDefaultValue;
        public @Nullable String defaultValue;
    }

    public static final ProcessorMeta<Coalesce, Parameter> META = new AppliesToProcessorMeta<Coalesce, Parameter>() {

        @Override
        public String getName() {
            return "Coalesce";
        }

        @Override
        public String getDocPage() {
            return "coalesce";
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
            return translate(language, "SHAKER.PROCESSOR.Coalesce.HELP", "Returns the first non-null (and non-empty) value across several input columns.\n\n"
                                                                          + "The processor evaluates selected columns from left to right and outputs the first value that is neither null nor an empty string (\"\").\n\n"
                                                                          + "# Options\n\n" +
                                                                          "**Use default value**\n\n" +
                                                                          "If checked, the output column will be filled with the value set in the option **Default value** if all input columns are null or empty.\n" +
                                                                          "If checked but **Default value** is not set, the output will be an empty string.\n\n"
                                                                          + "# Example\n\n"
                                                                          + "Given input columns `col1` and `col2`:\n" +
                                                                          "<table><tr><th>col1</th><th>col2</th><th>Output</th></tr><tr><td>&nbsp;</td><td>foo</td><td>foo</td></tr></table>\n" +
                                                                          "(Empty string is skipped)."
                    );
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(),
                                     translate(language, "SHAKER.PROCESSOR.Coalesce.DESCRIPTION", actionVerb("Coalesce") + " – returns the first non-null value"),
                                     null,
                                     false).withMNESParam("outputColumn", translate(language, "SHAKER.PROCESSOR.Coalesce.DESCRIPTION.OUTPUT_COLUMN", "Output column"))
                                           .withBool("useDefaultValue", translate(language, "SHAKER.PROCESSOR.Coalesce.DESCRIPTION.USE_DEFAULT_VALUE", "Use default value"), "")
                                           .withParam("defaultValue", "string", false, true,
                                                      translate(language, "SHAKER.PROCESSOR.Coalesce.DESCRIPTION.DEFAULT_VALUE",
                                                                "Default value"));
        }

        @Override
        public StepParams expandParams(StepParams params, VariablesContext vc) {
            Parameter p = (Parameter) params;
            // Variables are expanded only when the default will actually be used. The same
            // Parameter instance is changed in place and returned.
            if(p.useDefaultValue && p.defaultValue != null) {
                p.defaultValue = vc.expand(p.defaultValue);
            }
            return p;
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // The same capabilities are declared whatever the parameters, report or dialect,
            // because the step always writes one known output column from known inputs.
            return new ProcessorCapabilitiesSummary()
                    .withCan(ProcessorCapabilities.STATIC_COLUMNS_CREATOR, ProcessorCapabilities.KNOWN_INPUTS,
                             ProcessorCapabilities.KNOWN_OUTPUTS, ProcessorCapabilities.TYPE_FIXED_COLUMNS_CREATOR);
        }

        @Override
        public Coalesce build(Parameter parameter) {
            return new Coalesce(parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            return previousRecipeLineage; // Column lineage is not tracked: the previous lineage is passed through unchanged
        }
    };

    private final Parameter parameter;
    private Column outputColumnRef;

    public Coalesce(Parameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public AppliesToParams getParams() {
        // Exposes the parameter to the base class, which reads the column selection from the
        // AppliesToParams fields.
        return parameter;
    }

    @Override
    public void init() throws Exception {
        // The base initialization runs before the output name is checked, so errors from the
        // column selection surface first.
        super.init();
        if(StringUtils.isBlank(parameter.outputColumn)) {
            throw ErrorContext.iae("Invalid parameter: missing output column name");
        }
        // column rather than columnAfter is used, so the output has no position tied to any input
        // column.
        outputColumnRef = getColumnFactory().column(parameter.outputColumn, ProcessorRole.OUTPUT_COLUMN);
    }

    @Override
    public void processRowForColumns(Row row, Iterable<Column> columns) {
        String resultValue = null;

        // Precedence follows the iteration order of columns. Example: if col1 is "" and col2 is
        // "foo", the empty string is skipped and "foo" is taken.
        for(Column col: columns) {
            String value = row.get(col);
            // Only null and the empty string are skipped; a whitespace-only value such as " "
            // counts as a value and is returned.
            if(value != null && !value.isEmpty()) {
                resultValue = value;
                break;
            }
        }

        // Example: all inputs empty, useDefaultValue true and defaultValue "n/a" gives "n/a"; with
        // defaultValue null it gives "".
        if(resultValue == null && parameter.useDefaultValue) {
            resultValue = parameter.defaultValue == null ? "" : parameter.defaultValue;
        }

        // When no input has a value and no default applies, null is written, so the output cell is
        // written on every row.
        row.put(outputColumnRef, resultValue);
    }

    /**
     * No per-run state is kept, so nothing remains to do after the last row.
     */
    @Override
    public void postProcess() {

    }


}
