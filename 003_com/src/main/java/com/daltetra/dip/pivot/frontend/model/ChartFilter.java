/*
 * A chart filter as a plain public-field model. filterType says which kind of filter it is, and
 * the other fields are read only for the kinds noted beside them. Nested types hold the option
 * groups: custom text matching, explicit per-column conditions, aggregation constraints or top and
 * least limits, and relative date windows. Enums list the allowed values for selection mode, facet
 * sorting, date parts and relative presets. Only CustomOptions defines equals and hashCode; the
 * other nested classes compare by identity.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@UIModel
public class ChartFilter {

    /**
     * Tells which filter kind this is, and so which optional fields below apply.
     */
    public ChartFilter.FilterType filterType;
    @UINullable
    public FilterSelectionType filterSelectionType;
    @UINullable
    public FilterSortingOptions facetSorting;

    /**
     * Identifies the filter.
     */
    public String id;

    public String column; //column name

    @UINullable // This is set when the user hides a filter, so it's always null be default
    public String label;

    @UINullable // This will never be null, except for filters which are *not* of type NUMERICAL_FACET|DATE_FACET|ALPHANUM_FACET
    public AxisDef.Type columnType;


    // Set if filter(isA) == "INTERACTIVE_DATE_FACET"
    @UINullable
    public DateFilterType dateFilterType;

    // Set if filter(isA) == "INTERACTIVE_DATE_FACET"
    @UINullable
    public DateFilterPart dateFilterPart;


    // dateFilterType = RELATIVE, filter(isA) == "INTERACTIVE_DATE_FACET"
    @UINullable
    public DateRelativeOption dateFilterOption;

    // dateFilterType = RELATIVE, filter(isA) == "INTERACTIVE_DATE_FACET"
    @UINullable
    public DateFilterRelativePreset dateFilterRelativePreset;

    // storage for regular interactive date facets
    @UINullable
    public Double minValue;
    /**
     * Upper bound matching minValue for interactive date facets.
     */
    @UINullable
    public Double maxValue;

    /**
     * Store offset for filters based on dates. When null, timezone is the browsers timezone at runtime
     */
    @UINullable
    public String timezone;

    // Type of the filter object
    public String isA;

    // Set if filter.selectionType = CUSTOM
    @UINullable
    public Map<String, Boolean> excludedValues;

    // For user-defined values exclusion (in nonGlobalFilters field only)
    @UINullable
    public Map<String, Boolean> selectedValues;

    /**
     * {@code true} for filters made using direct facets or hierarchy drills
     */
    public boolean isAGlobalFilter;

    @UINullable
    public boolean useMinimalUi;

    @UINullable
    public boolean isDrill;

    // The id of the UI alphanum filter that this drill was created from, if this is a drill.
    @UINullable
    public String axisName;

    @UINullable
    public DateAxisParams.BinningMode selectedDateRange;

    // Specify that this filter would exclude other values of the column
    @UINullable
    public boolean excludeOtherValues;

    // Apply to ALPHANUM_FACET filter type only
    public boolean allValuesInSample;

    /**
     * Active by default; a new filter applies unless cleared.
     */
    public boolean active = true;

    /**
     * A Boolean that may be null, so true, false and unset are three separate states.
     */
    @UINullable
    public Boolean explicitExclude;

    @UINullable
    public CustomOptions customOptions;

    // When this filter is inside the explicitNonGlobalFilters for a given chart,
    // whether to include the rows with an empty target value ?
    @UINullable
    public Boolean includeEmptyValues = true;

    @UINullable
    public String hierarchyId;

    @UINullable
    public AggregationFilterOptions aggregationFilterOptions;

    /**
     * Per-column conditions; each ExplicitCondition carries its own column and type.
     */
    @UINullable
    public List<ExplicitCondition> explicitConditions;

    /**
     * Text matching settings; the no-argument constructor gives full-string matching with exact
     * normalization and leaves decimalPlaces null.
     */
    public static class CustomOptions implements Serializable {
        public StringMatchingMode matchingMode;
        public StringNormalizationMode normalizationMode;
        @UINullable
        public Integer decimalPlaces;

        public CustomOptions() {
            this(StringMatchingMode.FULL_STRING, StringNormalizationMode.EXACT);
        }

        public CustomOptions(StringMatchingMode matchingMode, StringNormalizationMode normalizationMode) {
            this.matchingMode = matchingMode;
            this.normalizationMode = normalizationMode;
        }

        @Override
        public String toString() {
            return "CustomOptions{" +
                    "matchingMode=" + matchingMode +
                    ", normalizationMode=" + normalizationMode +
                    ", decimalPlaces=" + decimalPlaces +
                    '}';
        }

        /**
         * Two options are equal only when matching mode, normalization mode and decimal places all
         * match; the enums compare by identity and decimalPlaces through Objects.equals, so two
         * nulls match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CustomOptions that = (CustomOptions) o;

            return Objects.equals(decimalPlaces, that.decimalPlaces)
                    && matchingMode == that.matchingMode
                    && normalizationMode == that.normalizationMode;
        }

        /**
         * Hashes the same three fields equals compares, keeping equal objects in one hash bucket.
         */
        @Override
        public int hashCode() {
            return Objects.hash(matchingMode, normalizationMode, decimalPlaces);
        }
    }

    public enum FilterSelectionType {
        RANGE_OF_VALUES, SINGLE_SELECT, MULTI_SELECT, CUSTOM;
    }

    /**
     * Each constant pairs a sort basis with a direction: COUNT_DESC is type COUNT with ascending
     * false.
     */
    public enum FilterSortingOptions {
        NATURAL_ORDER_ASC(FilterSortingType.NATURAL_ORDER, true),
        NATURAL_ORDER_DESC(FilterSortingType.NATURAL_ORDER, false),
        COUNT_ASC(FilterSortingType.COUNT, true),
        COUNT_DESC(FilterSortingType.COUNT, false);

        private final FilterSortingType type;
        private final boolean ascending;

        private FilterSortingOptions(FilterSortingType type, boolean ascending) {
            this.type = type;
            this.ascending = ascending;
        }

        public boolean isAscending() {
            return ascending;
        }

        public FilterSortingType getType() {
            return type;
        }
    }

    public enum FilterSortingType {
        NATURAL_ORDER, COUNT;
    }

    public enum FilterType {
        NUMERICAL_FACET, DATE_FACET, INTERACTIVE_DATE_FACET, ALPHANUM_FACET, EXPLICIT, ALPHANUM, AGGREGATION_FILTER;
    }

    /**
     * No equals or hashCode, so two conditions with the same fields are still different objects;
     * toString lists every field.
     */
    public static class ExplicitCondition implements Serializable {
        public String column;
        public AxisDef.Type columnType;
        // Set if columnType = Date
        @UINullable
        public DateFilterType dateFilterType;
        @UINullable
        public DateFilterPart dateFilterPart;
        // equals when columnType != Date
        @UINullable
        public String singleValue;
        @UINullable
        public Double minValue;
        @UINullable
        public Double maxValue;

        @Override
        public String toString() {
            return "ExplicitCondition{" +
                    "column=" + column +
                    ", columnType=" + columnType +
                    ", dateFilterType=" + dateFilterType +
                    ", dateFilterPart=" + dateFilterPart +
                    ", singleValue=" + singleValue +
                    ", minValue=" + minValue +
                    ", maxValue=" + maxValue +
                    '}';
        }
    }

    public enum AggregationFilterMode {
        CONSTRAINT, TOP_LEAST;
    }

    public enum AggregationConstraintOperator {
        GREATER_THAN,
        GREATER_OR_EQUAL_THAN,
        LOWER_THAN,
        LOWER_OR_EQUAL_THAN,
        EQUALS,
        NOT_EQUALS,
        DEFINED,
        NOT_DEFINED,
        BETWEEN,
        NOT_BETWEEN;
    }

    public enum AggregationTopLeastType {
        TOP, LEAST;
    }

    /**
     * Axis positions for an aggregation filter; each list or index may be null.
     */
    public static class AggregationFilterAxesDef implements Serializable {
        @UINullable
        public List<Integer> constraintAxisIndexes;
        @UINullable
        public Integer rankingAxisIdx;
        @UINullable
        public List<Integer> partitionAxisIndexes;
    }

    /**
     * An operator with up to two numeric operands, any of which may be null.
     */
    public static class AggregationConstraintExpression implements Serializable {
        @UINullable
        public AggregationConstraintOperator operator;
        @UINullable
        public Double value1;
        @UINullable
        public Double value2;
    }

    /**
     * limit is a primitive int, so an unset limit reads as 0.
     */
    public static class AggregationTopLeast implements Serializable {
        public AggregationTopLeastType type;
        public int limit;
    }

    /**
     * Groups what an aggregation filter needs: the mode, the aggregation, the axes, the
     * constraints and the top or least limit.
     */
    public static class AggregationFilterOptions implements Serializable {
        @UINullable
        public AggregationFilterMode mode;
        @UINullable
        public Aggregation aggregation;
        @UINullable
        public AggregationFilterAxesDef axesDef;
        @UINullable
        public List<AggregationConstraintExpression> constraints;
        @UINullable
        public AggregationTopLeast topLeast;
    }

    public enum DateFilterType {
        RANGE,
        RELATIVE,
        PART;
    }

    public enum DateFilterPart {
        HOUR_OF_DAY,
        DAY_OF_WEEK,
        DAY_OF_MONTH,
        MONTH_OF_YEAR,
        WEEK_OF_YEAR,
        QUARTER_OF_YEAR,
        YEAR,
        INDIVIDUAL,
    }

    /**
     * A relative date window; the default constructor sets both flags false and both counts 0.
     */
    public static class DateRelativeOption implements Serializable {
        public int last;
        public int next;
        public boolean isUntilNow;
        public boolean containsCurrentDatePart; // now() is included in the past frame

        public DateRelativeOption() {
            this(false, false, 0, 0);
        }

        /**
         * Arguments come in a different order from the fields: containsCurrentDatePart,
         * isUntilNow, last, next.
         */
        public DateRelativeOption(boolean containsCurrentDatePart, boolean isUntilNow, int last, int next) {
            this.last = last;
            this.next = next;
            this.isUntilNow = isUntilNow;
            this.containsCurrentDatePart = containsCurrentDatePart;
        }

        @Override
        public String toString() {
            return "DateRelativeOption{" +
                    "last=" + last +
                    ", next=" + next +
                    ", isUntilNow=" + isUntilNow +
                    ", containsCurrentDatePart=" + containsCurrentDatePart +
                    '}';
        }

        /**
         * True if the window spans any past or future units or includes the current part;
         * isUntilNow alone does not count. With last 0, next 0 and containsCurrentDatePart false,
         * it returns false.
         */
        public boolean isEffective() {
            return last > 0 || next > 0 || containsCurrentDatePart;
        }
    }

    /**
     * Named relative ranges offered alongside dateFilterOption.
     */
    public enum DateFilterRelativePreset {
        TODAY,
        YESTERDAY,

        THIS_WEEK,
        PREVIOUS_WEEK,
        LAST_7_DAYS,

        THIS_MONTH,
        PREVIOUS_MONTH,
        LAST_30_DAYS,

        LAST_3_MONTH,
        LAST_90_DAYS,

        LAST_6_MONTH,
        LAST_180_DAYS,

        THIS_YEAR,
        LAST_365_DAYS,
    }
}
