/*
 * Evaluates a GREL operator node over its operand list. && and || short-circuit, ! negates
 * truthiness, and every other operator folds the operands left to right, so a+b+c is computed as
 * (a+b)+c. An error value from any operand ends evaluation and becomes the result. apply handles
 * equality, ordering and +, and passes the other arithmetic operators to arithmetic, which keeps
 * integral operands as long and otherwise works in double.
 */
package com.google.refine.grel.ast;

import com.google.refine.expr.ArgsEvaluable;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;

import java.util.Properties;

/**
 * An operator applied to its operands, from left to right: arithmetic (+ - * / // %),
 * comparison (== != &lt; &lt;= &gt; &gt;=), logic (&amp;&amp; || and the unary !). A unary - is
 * parsed as 0 - x.
 */
public class OperatorCallExpr extends ArgsEvaluable {

    public final String _op;

    public OperatorCallExpr(Evaluable[] args, String op) {
        super(args);
        _op = op;
    }

    @Override
    public Object evaluate(Properties bindings) {
        switch (_op) {
        case "&&":
        case "||": {
            // Operands are evaluated only until the result is known.
            boolean and = "&&".equals(_op);
            for (Evaluable arg : _args) {
                Object v = arg.evaluate(bindings);
                if (ExpressionUtils.isError(v)) {
                    return v;
                }
                // For &&, a false operand decides the result as false; for ||, a true operand
                // decides it as true. Example: true || x returns true without evaluating x.
                if (ExpressionUtils.isTrue(v) != and) {
                    return !and;
                }
            }
            // No operand decided the result, so it is true for && and false for ||, which also
            // holds when there are no operands.
            return and;
        }
        case "!": {
            Object v = _args[0].evaluate(bindings);
            return ExpressionUtils.isError(v) ? v : !ExpressionUtils.isTrue(v);
        }
        default:
            Object result = _args[0].evaluate(bindings);
            // The loop stops at the first error, whether an operand or an intermediate result such
            // as a failed comparison.
            for (int i = 1; i < _args.length && !ExpressionUtils.isError(result); i++) {
                Object right = _args[i].evaluate(bindings);
                result = ExpressionUtils.isError(right) ? right : apply(result, right);
            }
            return result;
        }
    }

    private Object apply(Object a, Object b) {
        switch (_op) {
        case "==":
            return ExpressionUtils.sameValue(a, b);
        case "!=":
            return !ExpressionUtils.sameValue(a, b);
        case "<":
        case "<=":
        case ">":
        case ">=": {
            // Ordering against null gives false, not an error, so null < 1 and null >= 1 are both
            // false.
            if (a == null || b == null) {
                return false;
            }
            Integer c = ExpressionUtils.compare(a, b);
            if (c == null) {
                return new EvalError("Cannot compare " + a + " and " + b);
            }
            switch (_op) {
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            default: return c >= 0;
            }
        }
        case "+":
            if (a instanceof Number && b instanceof Number) {
                // Example: 2 + 3 gives the long 5, while 2 + 0.5 gives the double 2.5.
                return isIntegral(a) && isIntegral(b)
                        ? (Object) (((Number) a).longValue() + ((Number) b).longValue())
                        : (Object) (((Number) a).doubleValue() + ((Number) b).doubleValue());
            }
            // Any other operand makes + a concatenation.
            return ExpressionUtils.toStringOrEmpty(a) + ExpressionUtils.toStringOrEmpty(b);
        default:
            return arithmetic(a, b);
        }
    }

    private Object arithmetic(Object a, Object b) {
        if (!(a instanceof Number) || !(b instanceof Number)) {
            return new EvalError("Operator " + _op + " expects numbers, got " + a + " and " + b);
        }
        Number x = (Number) a;
        Number y = (Number) b;
        boolean integral = isIntegral(x) && isIntegral(y);
        switch (_op) {
        case "-":
            return integral ? (Object) (x.longValue() - y.longValue()) : (Object) (x.doubleValue() - y.doubleValue());
        case "*":
            return integral ? (Object) (x.longValue() * y.longValue()) : (Object) (x.doubleValue() * y.doubleValue());
        case "/":
            // / always divides as doubles: 7 / 2 gives 3.5, and dividing by zero yields Infinity
            // or NaN instead of an error.
            return x.doubleValue() / y.doubleValue();
        case "//":
            if (integral) {
                if (y.longValue() == 0) {
                    return new EvalError("Division by zero");
                }
                // floorDiv rounds toward negative infinity: -7 // 2 gives -4, not -3.
                return Math.floorDiv(x.longValue(), y.longValue());
            }
            return Math.floor(x.doubleValue() / y.doubleValue());
        case "%":
            if (integral) {
                if (y.longValue() == 0) {
                    return new EvalError("Division by zero");
                }
                // The Java remainder keeps the sign of the dividend: -7 % 2 gives -1.
                return x.longValue() % y.longValue();
            }
            return x.doubleValue() % y.doubleValue();
        default:
            return new EvalError("Unknown operator " + _op);
        }
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
