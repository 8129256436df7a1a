/*
 * Describes a filter as serializable data: a list of conditions joined by a mode string. Each
 * condition either tests one column with an operator or nests a whole SimpleFilterDesc.
 * FilterUiOperator maps the operator strings stored in conditions to enum constants. andFilter and
 * orFilter build nested descriptions by wrapping each given filter as a subCondition.
 */
package com.daltetra.scoring.models.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterDesc implements Serializable {
    /**
     * Plain holder with public fields; which fields are used depends on the operator. For example,
     * col holds the other column for column comparisons, string the text for string tests and num
     * the value for number tests.
     */
    public static class FilterUiCondition {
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
        public SimpleFilterDesc subCondition;

        public  FilterUiCondition() {

        }
    }

    public static class FilterUiData {
        /**
         * Defaults to "&&"; combineFilter writes "&&" or "||" here.
         */
        public String mode = "&&";
        public List<FilterUiCondition> conditions= new ArrayList<>();
    }

    public boolean enabled;
    public FilterUiData uiData;
    public boolean distinct;


    public enum FilterUiOperator {
        NOT_EMPTY("not empty"),
        EMPTY("is empty"),
        NOT_EMPTY_STRING("not empty string"),
        EMPTY_STRING("empty string"),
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
        EQUALS_COL("== [column]"),
        NOT_EQUALS_COL("!= [column]"),
        GREATER_COL(">  [column]"),
        LESS_COL("<  [column]"),
        GREATER_OR_EQUAL_COL(">= [column]"),
        LESS_OR_EQUAL_COL("<= [column]"),
        CONTAINS_STRING("contains"),
        CONTAINS_CASE_INSENSITIVE_STRING("contains [string]i"),
        REGEX("regex");

        private final String repr;

        FilterUiOperator(String repr) {
            this.repr = repr;
        }

        /**
         * Turns the exception from fromRepr into false.
         */
        public static boolean isSupported(String operator) {
            try {
                fromRepr(operator);
                return true;
            } catch (UnsupportedOperationException e) {
                return false;
            }
        }

        /**
         * Linear scan over values() with an exact, case-sensitive match on the stored string, so
         * spacing counts. For example, ">  [number]" has two spaces, and ">[number]" is rejected.
         * A null repr matches nothing and also ends in the exception.
         */
        public static FilterUiOperator fromRepr(String repr) throws UnsupportedOperationException {
            for (FilterUiOperator value : FilterUiOperator.values()) {
                if (value.repr.equals(repr)) {
                    return value;
                }
            }
            throw new UnsupportedOperationException("Unknown operator : " + repr);
        }

        public String getRepr() {
            return repr;
        }
    }

    public static SimpleFilterDesc andFilter(SimpleFilterDesc... filters) {
        return combineFilter("&&", filters);
    }

    public static SimpleFilterDesc orFilter(SimpleFilterDesc... filters) {
        return combineFilter("||", filters);
    }

    /**
     * No filters gives null, and a single filter is returned as is: not wrapped, with its enabled
     * flag untouched. Two or more filters are each wrapped in a condition whose subCondition is
     * that filter, inside a new enabled description. For example, andFilter(a, b) gives mode "&&"
     * with two conditions pointing at a and b.
     */
    private static SimpleFilterDesc combineFilter(String mode, SimpleFilterDesc... filters) {
        if (filters.length == 0) {
            return null;
        }
        if (filters.length == 1) {
            return filters[0];
        }
        SimpleFilterDesc filter = new SimpleFilterDesc();
        filter.enabled = true;
        filter.uiData = new FilterUiData();
        filter.uiData.mode = mode;
        for (SimpleFilterDesc subFilter : filters) {
            SimpleFilterDesc.FilterUiCondition condition = new FilterUiCondition();
            condition.subCondition = subFilter;
            filter.uiData.conditions.add(condition);
        }
        return filter;
    }

}
