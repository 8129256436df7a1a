/*
 * Turns a VisualIfDesc into one nested GREL if(condition, then, else) expression. Each else-if
 * sits inside the previous branch's else argument, indented one tab deeper. The public entry point
 * first builds the innermost else through the recursive helper, then wraps the if branch around
 * it. Only the first action of each branch, and the first else action, is used, so each branch
 * must hold at least one action. Example: if A then "x", else-if B then column c, no else actions,
 * existing output column out gives if(A, "x", then \tif(B, val('c'), then \t\tval('out'), then
 * \t), then ), one part per line.
 */
package com.daltetra.dip.shaker.processors.transform.visualif;

import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;

import java.util.Set;

public class VisualIfDescUtils {
    public static String convertVisualIfToGrelExpression(VisualIfDesc visualIfDesc, Set<String> columns) throws Exception {
        return convertVisualIfToGrelExpression(visualIfDesc.ifThen, convertToGrelElseIfsStartingFromIdx(visualIfDesc, columns, 0, 1), columns, 0);
    }

    /**
     * Handles one else-if per call and raises depth each time. Past the last else-if it ends with
     * the first else action, or, when there is none, with an expression that keeps the output
     * column's current value.
     */
    private static String convertToGrelElseIfsStartingFromIdx(VisualIfDesc visualIfDesc, Set<String> columns, int startIdx, int depth) throws Exception {
        if (startIdx >= visualIfDesc.elseIfThens.size()) {
            if (visualIfDesc.elseActions.isEmpty()) {
                return buildElseExpression(visualIfDesc, columns, depth);
            } else {
                return convertActionToGrelExpression(visualIfDesc.elseActions.get(0), columns, depth);
            }
        } else {
            return convertVisualIfToGrelExpression(visualIfDesc.elseIfThens.get(startIdx), convertToGrelElseIfsStartingFromIdx(visualIfDesc, columns, startIdx+1, depth+1), columns, depth);
        }
    }

    /**
     * Takes the output column name from the if branch's first action, so that action must exist
     * even when only the fallback is built.
     */
    private static String buildElseExpression(VisualIfDesc visualIfDesc, Set<String> columns, int depth) {
        StringBuilder sb = new StringBuilder();
        sb.append("\t".repeat(Math.max(0, depth)));

        String outputColumnName = visualIfDesc.ifThen.actions.get(0).outputColumnName;
        appendAssignColumnValueActionInGrelFormat(columns, outputColumnName, sb);

        return sb.toString();
    }

    private static String convertVisualIfToGrelExpression(VisualIfDesc.IfThen ifThen, String elseAction, Set<String> columns, int depth) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("\t".repeat(Math.max(0, depth)));

        sb.append("if(");
        sb.append(FilterDescUtils.getGrelExpression(ifThen.filter));
        sb.append(", ");
        // The then action gets no indentation because it follows the condition on the same line.
        sb.append(convertActionToGrelExpression(ifThen.actions.get(0), columns, 0));
        if (elseAction != null) {
            sb.append(",\n");
            sb.append(elseAction);
        }
        sb.append("\n");
        sb.append("\t".repeat(Math.max(0, depth)));
        sb.append(")");

        return sb.toString();
    }

    private static String convertActionToGrelExpression(VisualIfDesc.Action action, Set<String> columns, int indentation) {
        StringBuilder sb = new StringBuilder();
        sb.append("\t".repeat(Math.max(0, indentation)));

        // A null or empty value, formula or column for the chosen operator falls through to the
        // final exception, so an ASSIGN_VALUE of "" cannot be expressed.
        if (action.operator == VisualIfDesc.ActionOperator.ASSIGN_VALUE && action.value != null && !action.value.isEmpty()) {
            sb.append("\"");
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled again: a"b\ becomes "a\"b\\".
            sb.append(action.value.replace("\\", "\\\\").replace("\"", "\\\""));
            sb.append("\"");
        } else if (action.operator == VisualIfDesc.ActionOperator.ASSIGN_FORMULA && action.formula != null && !action.formula.isEmpty()) {
            // The formula is inserted as it is, with no escaping or checks.
            sb.append(action.formula);
        } else if (action.operator == VisualIfDesc.ActionOperator.ASSIGN_COLUMN && action.column != null && !action.column.isEmpty()) {
            if (columns.contains(action.column)) {
                sb.append("val('");
                sb.append(action.column);
                sb.append("')");
            } else {
                throw new IllegalArgumentException("Column " + action.column + " not found in columns. Cannot assign it to " + action.outputColumnName);
            }
        } else {
            throw new IllegalArgumentException("No value, formula or column in action");
        }

        return sb.toString();
    }

    /**
     * An existing output column gives val('name'), so rows that match no branch keep their value;
     * a column not in the set yields null.
     */
    private static void appendAssignColumnValueActionInGrelFormat(Set<String> columns, String outputColumnName, StringBuilder sb) {
        if (columns.contains(outputColumnName)) {
            sb.append("val('");
            sb.append(outputColumnName);
            sb.append("')");
        } else {
            sb.append("null");
        }
    }
}
