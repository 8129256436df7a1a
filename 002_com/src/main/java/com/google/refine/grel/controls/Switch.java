/*
 * Implements a multi-way match. The first argument is evaluated once, then match and return
 * arguments are read in pairs, and the first match that ExpressionUtils.sameValue finds equal
 * selects the return expression to evaluate. Boolean-looking text on either side is converted
 * through ExpressionUtils.isTrue before comparing. An error from the subject or from any match
 * reached is returned at once, and a trailing unpaired argument serves as the default.
 */
package com.google.refine.grel.controls;

import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Control;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.GrelControlFunctionRegistry;

import java.util.Properties;

public class Switch implements Control {

    /**
     * Compared case-insensitively against each value's toString to spot boolean-like text.
     */
    static final String TRUE = "true";
    static final String FALSE = "false";

    @Override
    public String checkArguments(Evaluable[] args) {
        if (args.length < 3) {
            return GrelControlFunctionRegistry.getInstance().getControlName(this) + " expects at least 3 arguments";
        }
        return null;
    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        int numberOfArguments = args.length;
        Object expressionToMatch = args[0].evaluate(bindings);
        if (ExpressionUtils.isError(expressionToMatch)) {
            return expressionToMatch;
        }

        // Boolean-like strings are normalized so that "TRUE" matches true
        if (expressionToMatch != null && (expressionToMatch.toString().equalsIgnoreCase(TRUE) || expressionToMatch.toString().equalsIgnoreCase(FALSE))) {
            expressionToMatch = ExpressionUtils.isTrue(expressionToMatch);
        }

        // Pairs start at index 1, and the bound n-1 keeps argIndex+1 in range. With six arguments,
        // pairs (1,2) and (3,4) are tried and index 5 is the default; with five, the same pairs
        // are tried and there is no default.
        for (int argIndex = 1; argIndex < numberOfArguments - 1; argIndex += 2) {
            // Match arguments are evaluated lazily and in order, so those after the first hit
            // never run, and only the matching return expression is evaluated.
            Object switchArgument = args[argIndex].evaluate(bindings);
            if (ExpressionUtils.isError(switchArgument)) {
                return switchArgument;
            }

            if (switchArgument != null && (switchArgument.toString().equalsIgnoreCase(TRUE) || switchArgument.toString().equalsIgnoreCase(FALSE))) {
                switchArgument = ExpressionUtils.isTrue(switchArgument);
            }

            if (ExpressionUtils.sameValue(switchArgument, expressionToMatch)) {
                return args[argIndex + 1].evaluate(bindings);
            }
        }

        // An even argument count means the last argument is the default
        if (numberOfArguments % 2 == 0) {
            return args[numberOfArguments - 1].evaluate(bindings);
        }

        // An odd argument count with no match yields null.
        return null;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "GREL.FUNCTION.Switch.DOCUMENTATION",
                "Compares <code>expression</code> to <code>match_1</code>, "
                        + "then to <code>match_2</code>, etc. When a match is found, "
                        + "returns the corresponding <code>return_i</code>. "
                        + "If no match is found, returns <code>default</code>, "
                        + "or empty if there is no <code>default</code>.")
                                .withParams("expression, match_1, return_1, match_2, return_2, ..., default")
                                .withReturns("GREL.FUNCTIONS.RETURNS.DEPENDS_ON_ARGUMENTS", "depends on arguments")
                                .withCategory("GREL.FUNCTIONS.CATEGORY.CONTROL_STRUCTURES", "Control structures")
                                .withExample(Example.with("\"Miami\"", "\"Paris\"", "1", "\"Miami\"", "2", "-1").returns("2"))
                                .withExample(Example.with("\"Boston\"", "\"Paris\"", "\"1\"", "\"Miami\"", "\"2\"", "\"Other\"").returns("\"Other\""));
    }

}
