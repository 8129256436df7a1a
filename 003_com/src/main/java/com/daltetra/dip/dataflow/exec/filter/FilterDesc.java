/*
 * Describes a dataset filter as data: either a raw expression string or a tree of conditions held
 * in uiData. getExpressionLanguage works out which language the expression is in. It uses the
 * explicit language field when that is set, and otherwise reads uiData.mode. grelFilter builds a
 * leaf filter from an expression. andFilter and orFilter go through combineFilter, which nests
 * existing filters as subConditions under one AND or OR node. Nested FilterDesc objects can
 * therefore form a tree of any depth. The nested classes and the operator enum carry the condition
 * fields that the filter editor fills in.
 */
package com.daltetra.dip.dataflow.exec.filter;

import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

@UIModel
public class FilterDesc implements Serializable {
    /**
     * Values stored in uiData.mode: GREL_MODE marks a plain expression filter, and only SQL_MODE
     * is mapped to the SQL language by getExpressionLanguage.
     */
    public static final String GREL_MODE = "CUSTOM";
    public static final String SQL_MODE = "SQL";
    public static final String ES_QUERY_STRING_MODE = "ES_QUERY_STRING";

    /**
     * Modes for combined filters, telling whether the conditions in uiData are joined by AND or by
     * OR.
     */
    public static final String AST_AND_MODE = "&&";
    public static final String AST_OR_MODE = "||";

    public boolean distinct;

    /**
     * Set by grelFilter; combined filters built by combineFilter leave it null.
     */
    @Nullable
    String expression;

    public boolean enabled;

    @Nullable
    @Deprecated
    public ExpressionLanguage language; // use expressionLanguage instead (see bellow)

    @Nullable
    public FilterUiData uiData;

    public enum ExpressionLanguage {
        GREL, SQL
    }

    /**
     * A non-null language field always wins; otherwise the result is SQL only when uiData.mode
     * equals "SQL". Every other case gives GREL, including a null uiData, a null mode, "&&",
     * "CUSTOM" or "ES_QUERY_STRING". For example, an andFilter result has mode "&&" and so reports
     * GREL.
     */
    public ExpressionLanguage getExpressionLanguage() {
        if (language != null) {
            return language;
        }
        return uiData != null && uiData.mode != null && uiData.mode.equals(SQL_MODE)
                ? ExpressionLanguage.SQL
                : ExpressionLanguage.GREL;
    }

    /**
     * Transient, so it is not serialized and is null after deserialization.
     */
    @Nullable
    public transient VariablesContext expressionVariablesContext;

    /**
     * Starts in AND mode with an empty, mutable condition list, so callers can add conditions
     * straight away.
     */
    public static class FilterUiData implements Serializable {
        public String mode = AST_AND_MODE;
        public List<FilterUiCondition> conditions = Lists.newArrayList();
    }

    /**
     * One entry in FilterUiData.conditions; combineFilter fills only subCondition, which links a
     * child filter into the tree.
     */
    public static class FilterUiCondition implements Serializable {
        public String input;

        public String operator;

        public String col;

        public String string;

        public double num;

        public String date;
        public String time;
        public String date2;
        public String time2;

        public String unit;

        public List<FilterUiListConditionValue> items;

        public FilterDesc subCondition;
    }

    public static class FilterUiListConditionValue implements Serializable {
        public String string;

        public double num;

        public String date;
        public String time;

        public String unit;
    }

    /**
     * Each operator is paired with the exact string the UI uses. Several reprs contain two spaces,
     * such as ">  [number]", so lookups must match that spacing.
     */
    public enum FilterUiOperator {
        EMPTY_ARRAY("empty array"),
        NOT_EMPTY_ARRAY("not empty array"),
        CONTAINS_ARRAY("array contains"),

        NOT_EMPTY("not empty"),
        EMPTY("is empty"),
        NOT_EMPTY_STRING("not empty string"),
        EMPTY_STRING("empty string"),
        IS_TRUE("true"),
        IS_FALSE("false"),

        EQUALS_STRING("== [string]"),
        EQUALS_CASE_INSENSITIVE_STRING("== [string]i"),
        NOT_EQUALS_STRING("!= [string]"),
        SAME("== [NaNcolumn]"),
        DIFFERENT("!= [NaNcolumn]"),

        EQUALS_NUMBER("== [number]"),
        NOT_EQUALS_NUMBER("!= [number]"),
        GREATER_NUMBER(">  [number]"),
        LESS_NUMBER("<  [number]"),
        GREATER_OR_EQUAL_NUMBER(">= [number]"),
        LESS_OR_EQUAL_NUMBER("<= [number]"),

        EQUALS_DATE("== [date]"),
        GREATER_DATE(">  [date]"),
        GREATER_OR_EQUAL_DATE(">= [date]"),
        LESS_DATE("<  [date]"),
        LESS_OR_EQUAL_DATE("<= [date]"),
        BETWEEN_DATE(">< [date]"),

        EQUALS_COL("== [column]"),
        NOT_EQUALS_COL("!= [column]"),
        GREATER_COL(">  [column]"),
        LESS_COL("<  [column]"),
        GREATER_OR_EQUAL_COL(">= [column]"),
        LESS_OR_EQUAL_COL("<= [column]"),

        CONTAINS_STRING("contains"),
        CONTAINS_CASE_INSENSITIVE_STRING("contains [string]i"),
        REGEX("regex"),

        GEO_WITHIN("geoWithin"),
        GEO_CONTAINS("geoContains"),

        IN_ANY_OF_STRING("in [string]"),
        IN_NONE_OF_STRING("not in [string]"),
        IN_ANY_OF_NUMBER("in [number]"),
        IN_NONE_OF_NUMBER("not in [number]"),
        IN_ANY_OF_DATE("in [date]"),
        IN_NONE_OF_DATE("not in [date]");

        private final String repr;

        FilterUiOperator(String repr) {
            this.repr = repr;
        }

        /**
         * Linear scan with a case-sensitive exact match; an unknown or null repr throws
         * UnsupportedOperationException instead of returning null.
         */
        public static FilterUiOperator fromRepr(String repr) throws UnsupportedOperationException {
            for (FilterUiOperator value : FilterUiOperator.values()) {
                if (value.repr.equals(repr))
                    return value;
            }
            throw new UnsupportedOperationException("Unknown operator : " + repr);
        }

        public String getRepr() {
            return repr;
        }
    }

    /**
     * Sets mode to "CUSTOM", so getExpressionLanguage returns GREL for this filter unless language
     * is set later.
     */
    public static FilterDesc grelFilter(String expression) {
        FilterDesc filter = new FilterDesc();
        filter.expression = expression;
        filter.enabled = true;
        filter.uiData = new FilterUiData();
        filter.uiData.mode = GREL_MODE;
        return filter;
    }

    public static FilterDesc andFilter(FilterDesc... filters) {
        return combineFilter(AST_AND_MODE, filters);
    }

    public static FilterDesc orFilter(FilterDesc... filters) {
        return combineFilter(AST_OR_MODE, filters);
    }

    /**
     * Zero filters gives null, and a single filter is returned as the same instance, with mode
     * ignored and no wrapper. With two or more, each input becomes the subCondition of its own
     * condition, in argument order. For example, andFilter(a, b) gives mode "&&" and the
     * conditions [{subCondition=a}, {subCondition=b}]. Null elements are wrapped as they are.
     */
    private static FilterDesc combineFilter(String mode, FilterDesc... filters) {
        if (filters.length == 0) {
            return null;
        }
        if (filters.length == 1) {
            return filters[0];
        }

        FilterDesc filter = new FilterDesc();
        filter.expression = null;
        filter.enabled = true;
        filter.uiData = new FilterUiData();
        filter.uiData.mode = mode;
        for (FilterDesc subFilter: filters) {
            FilterUiCondition condition = new FilterUiCondition();
            condition.subCondition = subFilter;
            filter.uiData.conditions.add(condition);
        }
        return filter;
    }
}
