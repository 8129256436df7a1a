/*
 * Turns each explicit chart-filter condition into its own filter-and-flag processor, chosen by the
 * condition's column type, and answers each cell test by handing it to the processor built for
 * that cell's column. The constructor rejects a null condition list. init must run before
 * matchCell, because init builds the processors, gives each this processor's column factory and
 * initializes it. Processors are stored in the same order as the conditions, so index i of one
 * list always pairs with index i of the other. A condition with no bounds or no value makes init
 * throw instead of yielding a processor.
 */
package com.daltetra.dip.shaker.processors.filtering;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class FilterAndFlagOnExplicitConditions extends FilterAndFlagProcessor implements Processor {

    private final Parameter parameters;

    public static class Parameter extends FilterAndFlagParams implements StepParams {
        private static final long serialVersionUID = -1L;

        /**
         * One processor is built per element. The list itself must be non-null, which the
         * constructor enforces.
         */
        public List<ChartFilter.ExplicitCondition> explicitConditions;
    }

    /**
     * Empty until init replaces it, so matchCell must not be called before init.
     */
    private List<FilterAndFlagProcessor> processors = new ArrayList<>();

    public FilterAndFlagOnExplicitConditions(Parameter parameters) {
        if (parameters.explicitConditions == null) {
            throw new IllegalArgumentException("Explicit conditions cannot be null");
        }
        this.parameters = parameters;
    }

    @Override
    public void init() throws Exception {
        super.init();
        // Built in a local list and assigned only at the end, so a condition that throws leaves
        // the field holding its previous list rather than a partly filled one.
        List<FilterAndFlagProcessor> localProcessors = new ArrayList<>(parameters.explicitConditions.size());
        for (ChartFilter.ExplicitCondition explicitCondition : parameters.explicitConditions) {
            FilterAndFlagProcessor processor;
            // A null columnType makes this enum switch throw NullPointerException, and a type not
            // listed here reaches the default branch.
            switch (explicitCondition.columnType) {
            case ALPHANUM:
                processor = createAlphanumProcessor(explicitCondition);
                break;
            case DATE:
                processor = createDateProcessor(explicitCondition);
                break;
            case NUMERICAL:
                processor = createNumericalProcessor(explicitCondition);
                break;
            default:
                throw new IllegalStateException("Unhandled explicit condition column type: " + explicitCondition.columnType);
            }
            // The factory methods return null when a condition gives neither bound, no date filter
            // type, or no part value.
            if (processor == null) {
                throw new IllegalStateException("Processor for explicit condition " + explicitCondition + " is null");
            }
            // The column factory is set before the delegate's init so that it is in place while
            // init runs.
            processor.setColumnFactory(getColumnFactory());
            processor.init();
            localProcessors.add(processor);
        }
        this.processors = localProcessors;
    }

    @Override
    public void postProcess() throws Exception {
    }

    @Override
    public FilterAndFlagParams getParams() {
        return parameters;
    }

    @Override
    public boolean matchCell(Row row, Column column) throws Exception {
        // Linear scan where the first condition naming the cell's column wins and later conditions
        // on the same column are never consulted. For example, with conditions on "price" then
        // "date", a cell in "date" stops at i = 1 and uses processors.get(1). A column with no
        // condition returns false.
        int n = parameters.explicitConditions.size();
        for (int i = 0; i < n; i++) {
            if (Objects.equals(parameters.explicitConditions.get(i).column, column.getName())) {
                return processors.get(i).matchCell(row, column);
            }
        }
        return false;
    }

    /**
     * Builds a one-column range test. A single null bound is left null here and becomes an open
     * end in the range processor. Both null yields null, which init rejects.
     */
    private FilterAndFlagOnNumericalRange.StreamImpl createNumericalProcessor(ChartFilter.ExplicitCondition explicitCondition) {
        FilterAndFlagOnNumericalRange.Parameter params = new FilterAndFlagOnNumericalRange.Parameter();

        params.columns = Collections.singletonList(explicitCondition.column);
        params.min = explicitCondition.minValue;
        params.max = explicitCondition.maxValue;

        if (params.min == null && params.max == null) return null;
        return new FilterAndFlagOnNumericalRange.StreamImpl(params);
    }

    /**
     * Exact, full-string comparison against the single value, with null or empty cells passed to
     * the value matcher as well.
     */
    private FilterAndFlagOnValue.StreamImpl createAlphanumProcessor(ChartFilter.ExplicitCondition explicitCondition) {
        FilterAndFlagOnValue.Parameter params = new FilterAndFlagOnValue.Parameter();

        String singleValue = explicitCondition.singleValue;
        List<String> values = Collections.singletonList(singleValue);
        params.columns = Collections.singletonList(explicitCondition.column);
        params.values = values;
        params.matchingMode = StringMatchingMode.FULL_STRING;
        params.normalizationMode = StringNormalizationMode.EXACT;
        params.processNullOrEmptyValues = true;

        return new FilterAndFlagOnValue.StreamImpl(params);
    }

    /**
     * The column is set before the null checks, but nothing is built when the condition has no
     * date filter type.
     */
    private FilterAndFlagOnDate createDateProcessor(ChartFilter.ExplicitCondition explicitCondition) {
        FilterAndFlagOnDate.Parameter params = new FilterAndFlagOnDate.Parameter();
        params.columns = Collections.singletonList(explicitCondition.column);
        if (explicitCondition.dateFilterType == null) return null;
        // Converted by constant name, so the chart type's name must equal a DateFilterType
        // constant or valueOf throws IllegalArgumentException.
        params.filterType = Enum.valueOf(FilterAndFlagOnDate.DateFilterType.class, explicitCondition.dateFilterType.toString());
        switch (params.filterType) {
        case RANGE:
            // The bounds are taken as epoch milliseconds and printed as ISO local date-times in
            // UTC, with any fraction dropped by the long cast. For example, 0.0 prints
            // "1970-01-01T00:00:00.000". The timezone id is set to the same zone used for
            // printing.
            params.timezone_id = "UTC";
            Double minDate = explicitCondition.minValue;
            if (minDate != null) {
                params.min = ISODateTimeFormat.dateHourMinuteSecondMillis().withZone(DateTimeZone.UTC).print((long) (double) minDate);
            }
            Double maxDate = explicitCondition.maxValue;
            if (maxDate != null) {
                params.max = ISODateTimeFormat.dateHourMinuteSecondMillis().withZone(DateTimeZone.UTC).print((long) (double) maxDate);
            }
            if (params.min == null && params.max == null) return null;
            break;
        case PART:
            // Also converted by constant name, so it must match a DateFilterPart constant.
            params.part = Enum.valueOf(ChartFilter.DateFilterPart.class, explicitCondition.dateFilterPart.toString());
            String singleValue = explicitCondition.singleValue;
            if (singleValue == null) return null;
            params.values = Collections.singletonList(singleValue);
            // Every part except YEAR and HOUR_OF_DAY is shifted up by one before matching
            if (params.part != ChartFilter.DateFilterPart.YEAR && params.part != ChartFilter.DateFilterPart.HOUR_OF_DAY) {
                // Integer.parseInt throws NumberFormatException on non-integer text. For example,
                // part MONTH with value "4" becomes "5".
                params.values = params.values.stream().map(str -> String.valueOf(Integer.parseInt(str)+1)).collect(Collectors.toList());
            }
            break;
        default:
            throw new IllegalStateException("Unhandled filter explicit condition date type: " + params.filterType);
        }
        return new FilterAndFlagOnDate(params);
    }

    /**
     * Registers this processor under the name "FilterOnExplicitConditions" in the FILTER category.
     * build goes through the constructor, so a null condition list is rejected there too.
     */
    public static final ProcessorMeta<FilterAndFlagOnExplicitConditions, Parameter> META_FILTER = new FilterProcessorMeta<FilterAndFlagOnExplicitConditions, Parameter>() {
        @Override
        public String getName() {
            return "FilterOnExplicitConditions";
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
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return null;
        }

        @Override
        public FilterAndFlagOnExplicitConditions build(Parameter parameter) {
            return new FilterAndFlagOnExplicitConditions(parameter);
        }
    };
}
