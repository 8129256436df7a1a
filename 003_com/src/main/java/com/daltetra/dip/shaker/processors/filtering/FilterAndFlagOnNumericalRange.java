/*
 * Defines one numerical-range test exposed as two processor kinds, filter and flag, that share a
 * Parameter type, a streaming implementation, an SQL translator and a native Spark class name. The
 * two metadata objects differ only in name, doc page, help text and the mode passed to
 * withFilterAndFlagMode. StreamImpl decides each cell alone. A null or empty cell follows
 * includeEmptyValues, and any other cell is parsed as a double that must be non-NaN and lie within
 * inclusive bounds, where a missing bound becomes an infinity. For SQL, FilterSQLTranslator passes
 * the same parameters to SqlFilterAndFlagOnNumericalRange, so both paths read one Parameter
 * object.
 */
package com.daltetra.dip.shaker.processors.filtering;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SqlFilterAndFlagOnNumericalRange;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;

import java.util.Set;

public class FilterAndFlagOnNumericalRange {

    public static final ProcessorMeta<StreamImpl, Parameter> META_FILTER = new FilterAndFlagProcessor.FilterProcessorMeta<StreamImpl, Parameter>() {
        @Override
        public String getName() {
            return "FilterOnNumericalRange";
        }

        // Returns the same fixed capability set whatever the step parameters, report or dialect,
        // including SQL translation and a native Spark implementation.
        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            return new ProcessorMeta.ProcessorCapabilitiesSummary()
                    .withCan(ProcessorCapabilities.KNOWN_INPUTS,
                            ProcessorCapabilities.KNOWN_OUTPUTS,
                            ProcessorCapabilities.TYPE_FILTERING_ONLY,
                            ProcessorCapabilities.SQL_TRANSLATABLE,
                            ProcessorCapabilities.NATIVE_SPARK_IMPL);
        }

        @Override
        public String getDocPage() {
            return "filter-on-range";
        }

        @Override
        public Category getCategory() {
            return Category.FILTER;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.FILTER, ProcessorTag.MATH);
        }

        @Override
        public String getHelp(String language) {
            // The translation key selects a localized text for the given language, and the inline
            // English text is the fallback.
            return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnNumericalRange.FILTER.HELP", "Filter rows from the dataset that contain numbers within a numerical range. Alternatively, this processor can clear content from matching cells instead of filtering entire rows. \n"
                    + "\n"
                    + "The boundaries of the numerical range are inclusive. A value is considered out of range if it isn't a valid numerical value. \n"
                    + "\n"
                    + "# Options\n"
                    + "\n"
                    + "**Action**\n"
                    + "\n"
                    + "Select the action to perform on matching (in range) rows or cells: \n"
                    + "\n"
                    + "* Keep matching rows only\n"
                    + "\n"
                    + "* Remove matching rows\n"
                    + "\n"
                    + "* Clear content of matching cells\n"
                    + "\n"
                    + "* Clear content of non-matching cells\n"
                    + "\n"
                    + "**Column**\n"
                    + "\n"
                    + "Apply the matching condition to the following: \n"
                    + "\n"
                    + "* A single column\n"
                    + "\n"
                    + "* An explicit list of columns\n"
                    + "\n"
                    + "* All columns matching a regex pattern\n"
                    + "\n"
                    + "* All columns\n"
                    + "\n"
                    + "<u>*Note*</u>\n"
                    + "When applying the match condition to several columns (multiple, pattern, all), select whether the row will be considered as matching if all columns match (ALL) or at least one column matches (OR).\n");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            // min and max are both optional, may be empty and default to null, so a range can be
            // open on either side. The mode string "FILTER" separates this form from the flag
            // form.
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnNumericalRange.FILTER.DESCRIPTION", actionVerb("Filter") + " rows/cells on numerical range"))
                    .withParam(new ParamDesc("min", "double")
                            .withMandatory(false)
                            .withLabel(translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnNumericalRange.DESCRIPTION.IS_BETWEEN", "is between"))
                            .withCanBeEmpty(true)
                            .withDefaultValue(null)
                    )
                    .withParam(new ParamDesc("max", "double")
                            .withMandatory(false)
                            .withLabel(translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnNumericalRange.DESCRIPTION.AND", "and"))
                            .withCanBeEmpty(true)
                            .withDefaultValue(null)
                    ).withHiddenDescription("number")
                    .withFilterAndFlagMode("FILTER");
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // Uses the shared filter-and-flag report for these parameters.
            return FilterAndFlagProcessor.selfReport(parameter);
        }

        @Override
        public StreamImpl build(Parameter parameter) {
            return new StreamImpl(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameters, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // The step parameters are cast, so anything other than this class's Parameter throws
            // ClassCastException.
            return new FilterSQLTranslator((Parameter) parameters);
        }

        @Override
        public String getNativeSparkClassname() {
            // The flag metadata returns the same class name, so both modes name one native
            // implementation.
            return "com.daltetra.dip.shaker.processors.cleansing.FilterAndFlagOnNumericalRangeNS";
        }
    };

    /**
     * Mirrors META_FILTER with the same parameters, capabilities, translator and builder, and
     * differs only in its name, doc page, help text and "FLAG" mode.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META_FLAG = new FilterAndFlagProcessor.FlagProcessorMeta<StreamImpl, Parameter>() {
        @Override
        public String getName() {
            return "FlagOnNumericalRange";
        }

        @Override
        public String getDocPage() {
            return "flag-on-range";
        }

        @Override
        public Category getCategory() {
            return Category.FILTER;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.FILTER, ProcessorTag.MATH);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnNumericalRange.FLAG.HELP", "This processor flags rows for which the value is within a numerical range.\n" +
                "\n" +
                "The boundaries of the numerical range are inclusive. If the column does not contain a valid numerical value for a row, this row is considered as being out of the range.\n" +
                "\n" +
                "This processor creates a column containing '1' for matching (in-range) rows, nothing else.\n" +
                "\n" +
                "# Columns selection\n" +
                "\n" +
                "This processor can check its matching condition on multiple columns:\n" +
                "\n" +
                "* A single colum\n" +
                "* An explicit list of columns\n" +
                "* All columns matching a given pattern\n" +
                "* All columns\n" +
                "\n" +
                "You can select whether the row will be considered as matching if:\n" +
                "\n" +
                "* All columns are matching\n" +
                "* Or, at least one column is matching\n" +
                "\n"
            );
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnNumericalRange.FLAG.DESCRIPTION", actionVerb("Flag") + " rows on numerical range"))
                    .withParam(new ParamDesc("min", "double")
                            .withMandatory(false)
                            .withLabel(translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnNumericalRange.DESCRIPTION.IS_BETWEEN", "is between"))
                            .withCanBeEmpty(true)
                            .withDefaultValue(null)
                    )
                    .withParam(new ParamDesc("max", "double")
                            .withMandatory(false)
                            .withLabel(translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnNumericalRange.DESCRIPTION.AND", "and"))
                            .withCanBeEmpty(true)
                            .withDefaultValue(null))
                    .withHiddenDescription("number")
                    .withFilterAndFlagMode("FLAG");
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // The capability set is identical to the filter metadata's, independent of its
            // arguments.
            return new ProcessorMeta.ProcessorCapabilitiesSummary()
                    .withCan(ProcessorCapabilities.KNOWN_INPUTS,
                            ProcessorCapabilities.KNOWN_OUTPUTS,
                            ProcessorCapabilities.TYPE_FILTERING_ONLY,
                            ProcessorCapabilities.SQL_TRANSLATABLE,
                            ProcessorCapabilities.NATIVE_SPARK_IMPL);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameters, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // Uses the same translator class as filtering and carries the same cast requirement on
            // the parameters.
            return new FilterSQLTranslator((Parameter) parameters);
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // Uses the same shared report as the filter metadata.
            return FilterAndFlagProcessor.selfReport(parameter);
        }

        @Override
        public StreamImpl build(Parameter parameter) {
            return new StreamImpl(parameter);
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.cleansing.FilterAndFlagOnNumericalRangeNS";
        }
    };

    /**
     * A null min or max means no bound on that side. includeEmptyValues defaults to false, so null
     * or empty cells do not match unless it is set.
     */
    public static class Parameter extends FilterAndFlagProcessor.FilterAndFlagParams implements StepParams {
        private static final long serialVersionUID = -1L;
        public Double min, max;
        public boolean includeEmptyValues;
    }

    /**
     * Keeps the parameters and builds a new query from each input, with the range logic left to
     * SqlFilterAndFlagOnNumericalRange.
     */
    private static class FilterSQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private FilterSQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema input) {
            return new SqlFilterAndFlagOnNumericalRange(input, parameter).apply();
        }
    }

    static class StreamImpl extends FilterAndFlagProcessor implements Processor {

        private final Parameter parameter;
        /**
         * The parser is held per instance and used for every non-empty cell.
         */
        final com.daltetra.dip.shaker.types.DoubleMeaning dt = new com.daltetra.dip.shaker.types.DoubleMeaning();
        /**
         * The bounds are resolved once in the constructor, so later changes to the Parameter's min
         * or max are not seen.
         */
        private final double min, max;

        public StreamImpl(Parameter parameter) {
            this.parameter = parameter;
            // For example, min = null and max = 10 gives the interval [-∞, 10], and both null lets
            // every non-NaN number match.
            this.min = parameter.min == null ? Double.NEGATIVE_INFINITY : parameter.min;
            this.max = parameter.max == null ? Double.POSITIVE_INFINITY : parameter.max;
        }

        @Override
        public boolean matchCell(Row row, Column column) throws Exception {
            String val = row.get(column);
            // Null or empty text is never parsed, and its result comes only from
            // includeEmptyValues.
            if (val == null || val.isEmpty()) {
                return parameter.includeEmptyValues;
            }
            double dv = dt.doubleValue(val);
            // Both ends are inclusive and NaN never matches. For example, with min 1 and max 5,
            // "5" matches and "5.01" does not.
            return   ! Double.isNaN(dv) &&  min <= dv && dv <= max;
        }

        @Override
        public FilterAndFlagParams getParams() {
            return parameter;
        }

        /**
         * The test keeps no per-row state, so there is nothing to finish after the rows.
         */
        @Override
        public void postProcess() {}
    }

}
