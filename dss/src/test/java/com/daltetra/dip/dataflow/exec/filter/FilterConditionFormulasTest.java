/*
 * Builds a filter with one condition on column x and turns it into a formula with
 * FilterDescUtils.translateAstToGrel. It then evaluates that formula on a single MemTable row
 * holding the tested value, to check which values the boolean, date and regex conditions keep.
 * condition creates the condition, and keeps wraps it in a filter and evaluates it.
 */
package com.daltetra.dip.dataflow.exec.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.expressions.Expression;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

/**
 * The formulas that the visual recipes' filter conditions generate (boolean, date and regex
 * conditions), evaluated on rows the way the filter evaluates them.
 */
public class FilterConditionFormulasTest {

    /**
     * Every condition reads column x, the only column that keeps creates. The operator strings
     * pass through verbatim, so '>  [date]' keeps its two spaces.
     */
    private static FilterDesc.FilterUiCondition condition(String operator) {
        FilterDesc.FilterUiCondition c = new FilterDesc.FilterUiCondition();
        c.input = "x";
        c.operator = operator;
        return c;
    }

    private static boolean keeps(FilterDesc.FilterUiCondition c, String value) throws Exception {
        FilterDesc filter = new FilterDesc();
        filter.uiData = new FilterDesc.FilterUiData();
        // The conditions are combined with &&, and here the list holds only c.
        filter.uiData.mode = "&&";
        filter.uiData.conditions = new ArrayList<>();
        filter.uiData.conditions.add(c);
        Expression e = new Expression(FilterDescUtils.translateAstToGrel(filter));
        MemTable table = new MemTable();
        Column col = table.column("x");
        // Set before isTrueish so the formula can resolve x against this table's columns.
        e.setColumnFactory(table);
        Row row = table.row();
        // A null value leaves x unset, which tests a missing cell: true and the date and regex
        // conditions drop it, while false keeps it.
        if (value != null) {
            row.put(col, value);
        }
        // The row counts as kept only when the formula's result is trueish.
        return e.isTrueish(row);
    }

    @Test
    public void booleanConditions() throws Exception {
        // 'TRUE' in capitals is kept as well as the true condition's own spelling.
        assertEquals(true, keeps(condition("true"), "TRUE"));
        assertEquals(false, keeps(condition("true"), "false"));
        assertEquals(false, keeps(condition("true"), null));
        assertEquals(true, keeps(condition("false"), "false"));
        assertEquals(true, keeps(condition("false"), null));
    }

    @Test
    public void dateConditions() throws Exception {
        FilterDesc.FilterUiCondition after = condition(">  [date]");
        after.date = "2024-03-10";
        after.time = "12:00";
        // The bound is strict: one second past 12:00 is kept, and exactly 12:00:00 is dropped.
        assertEquals(true, keeps(after, "2024-03-10T12:00:01Z"));
        assertEquals(false, keeps(after, "2024-03-10T12:00:00Z"));
        assertEquals(false, keeps(after, null));

        FilterDesc.FilterUiCondition between = condition(">< [date]");
        between.date = "2024-03-01";
        between.time = "00:00";
        between.date2 = "2024-04-01";
        between.time2 = "00:00";
        // The range includes its start and excludes its end: March 1 at 00:00 is kept, and April 1
        // at 00:00 is dropped.
        assertEquals(true, keeps(between, "2024-03-01T00:00:00Z"));
        assertEquals(false, keeps(between, "2024-04-01T00:00:00Z"));

        FilterDesc.FilterUiCondition sameMonth = condition("== [date]");
        sameMonth.date = "2024-03-10";
        sameMonth.time = "12:00";
        // With unit months the dates compare by calendar month, so the last minute of March 31
        // still matches March 10.
        sameMonth.unit = "months";
        assertEquals(true, keeps(sameMonth, "2024-03-31T23:59:00Z"));
        assertEquals(false, keeps(sameMonth, "2024-04-01T00:00:00Z"));
    }

    @Test
    public void regexCondition() throws Exception {
        FilterDesc.FilterUiCondition regex = condition("regex");
        regex.string = "^a[0-9]+";
        // Anchored only at the start, so 'a12b' matches despite its trailing b, while 'ba12' does
        // not.
        assertEquals(true, keeps(regex, "a12b"));
        assertEquals(false, keeps(regex, "ba12"));
        assertEquals(false, keeps(regex, null));
    }
}
