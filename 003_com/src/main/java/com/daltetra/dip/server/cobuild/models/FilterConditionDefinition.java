/*
 * Holds one filter UI condition and converts it to and from FilterDesc.FilterUiCondition field by
 * field. List items and nested sub-conditions are converted through FilterDefinition.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

import java.util.List;
import java.util.Objects;

public class FilterConditionDefinition {
    public String input;
    public String operator;
    public String col;
    public String string;
    /**
     * Primitive doubles, so a condition without numbers carries 0.0.
     */
    public double num;
    public double num2;
    public String date;
    public String time;
    public String date2;
    public String time2;
    public String unit;
    public List<FilterDefinition.FilterListConditionValue> items;
    public FilterDefinition subCondition;

    public static FilterConditionDefinition toDefinition(FilterDesc.FilterUiCondition c) {
        FilterConditionDefinition out = new FilterConditionDefinition();
        out.input = c.input;
        out.operator = c.operator;
        out.col = c.col;
        out.string = c.string;
        out.num = c.num;
        out.num2 = c.num2;
        out.date = c.date;
        out.time = c.time;
        out.date2 = c.date2;
        out.time2 = c.time2;
        out.unit = c.unit;
        out.items = FilterDefinition.FilterListConditionValue.toDefinition(c.items);
        out.subCondition = FilterDefinition.toDefinition(c.subCondition);
        return out;
    }

    public static FilterDesc.FilterUiCondition fromDefinition(FilterConditionDefinition c) {
        FilterDesc.FilterUiCondition out = new FilterDesc.FilterUiCondition();
        out.input = c.input;
        out.operator = c.operator;
        out.col = c.col;
        out.string = c.string;
        out.num = c.num;
        out.num2 = c.num2;
        out.date = c.date;
        out.time = c.time;
        out.date2 = c.date2;
        out.time2 = c.time2;
        out.unit = c.unit;
        out.items = FilterDefinition.FilterListConditionValue.fromDefinition(c.items);
        // A missing sub-condition stays null rather than being converted.
        out.subCondition = c.subCondition == null ? null : FilterDefinition.fromDefinition(c.subCondition);
        return out;
    }

    /**
     * A null list maps to null and null elements are dropped, so [a, null, b] becomes two
     * conditions; Stream.toList returns an unmodifiable list.
     */
    public static List<FilterConditionDefinition> toDefinition(List<FilterDesc.FilterUiCondition> items) {
        return items == null ? null : items.stream().filter(Objects::nonNull).map(FilterConditionDefinition::toDefinition).toList();
    }

    /**
     * Same rule in the other direction: a null list stays null and null elements are skipped.
     */
    public static List<FilterDesc.FilterUiCondition> fromDefinition(List<FilterConditionDefinition> items) {
        return items == null ? null : items.stream().filter(Objects::nonNull).map(FilterConditionDefinition::fromDefinition).toList();
    }
}
