/*
 * Static helpers that read a list of computed columns, where a null list acts like an empty one.
 * One maps each GREL column to the variables of its expression, and the other flags the list when
 * any column uses SQL mode.
 */
package com.daltetra.dip.datalineage;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.expressions.Expression;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public final class DataLineageUtils {
    private DataLineageUtils() {}

    public static Map<String, List<String>> getComputedColumnsInputs(@Nullable List<ComputedColumn> computedColumns) {
        // Null gives an empty map. Collectors.toMap throws IllegalStateException if two GREL
        // columns share a name.
        return Stream.ofNullable(computedColumns)
            .flatMap(Collection::stream)
            .filter(computedColumn -> computedColumn.mode == ComputedColumn.Mode.GREL)
            .collect(Collectors.toMap(computedColumn -> computedColumn.name, computedColumn -> {
                Expression expression = new Expression(computedColumn.expr);
                // The variables context is set before getVariables is called.
                expression.setVariablesContext(computedColumn.exprVariablesContext);
                return expression.getVariables();
            }));
    }

    public static boolean shouldMarkLineageUncertain(@Nullable List<ComputedColumn> computedColumns) {
        // Returns false for a null or empty list; one SQL column is enough for true.
        return Stream.ofNullable(computedColumns)
            .flatMap(Collection::stream)
            .anyMatch(computedColumn -> computedColumn.mode == ComputedColumn.Mode.SQL);
    }

}
