/*
 * Walks a GREL expression tree once, at construction, and records for each column the largest
 * number of previous rows that any function call in the tree asks for. Only calls whose function
 * reports requirePreviousRows contribute, using their literal arguments. The walk recurses through
 * control, function and operator arguments.
 */
package com.daltetra.dip.expressions;

import com.google.refine.expr.Evaluable;
import com.google.refine.grel.Function;
import com.google.refine.grel.ast.ControlCallExpr;
import com.google.refine.grel.ast.FunctionCallExpr;
import com.google.refine.grel.ast.LiteralExpr;
import com.google.refine.grel.ast.OperatorCallExpr;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the requirements for up to how many previous rows are needed by the expression
 */
public class PreviousRowsRequirements {
    /**
     * Maps each column name to the largest requested count.
     */
    private final Map<String, Integer> countByColumns = new HashMap<>();

    public PreviousRowsRequirements(Evaluable ev) {
        computeCountByColumns(ev);
        // Drop the columns that require no previous rows
        countByColumns.values().removeIf(v -> v == null || v == 0);
    }

    public boolean requirePreviousRows() {
        return !countByColumns.isEmpty();
    }

    /**
     * Returns the live internal map.
     */
    public Map<String, Integer> getCountByColumns() {
        return countByColumns;
    }

    private void computeCountByColumns(Evaluable ev) {
        Evaluable[] args = null;
        if (ev instanceof ControlCallExpr) {
            args = ((ControlCallExpr) ev)._args;
        } else if (ev instanceof FunctionCallExpr) {
            FunctionCallExpr f = ((FunctionCallExpr) ev);
            Function function = f._function;
            args = f._args;

            // Recursion into the arguments below still happens, so nested calls are also counted.
            if (function.requirePreviousRows()) {
                Map<String, Integer> requestedRows =
                        function.getNumberOfPreviousRowsRequiredByColumns(evaluateLiteralOnly(args));

                if (requestedRows != null) {
                    // Requests for the same column keep the maximum; for example, requests of 2
                    // and 5 for one column store 5.
                    requestedRows.forEach((key, value) -> countByColumns.merge(key, value, Math::max));
                }
            }

        } else if (ev instanceof OperatorCallExpr) {
            args = ((OperatorCallExpr) ev)._args;
        }

        if (args != null) {
            for (Evaluable arg : args) {
                computeCountByColumns(arg);
            }
        }
    }

    /**
     * Non-literal arguments become null at the same position; for example, (literal 3, variable x)
     * gives [3, null].
     */
    private Object[] evaluateLiteralOnly(Evaluable[] args) {
        return Arrays.stream(args).sequential()
                .map(arg -> arg instanceof LiteralExpr ? ((LiteralExpr) arg)._value : null)
                .toArray();
    }
}
