/*
 * Wraps expression text with a variables context and builds Expression objects from it, with or
 * without a schema; the static helpers also accept a null wrapper.
 */
package com.daltetra.dip.dataflow.exec.filter;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.variables.VariablesContext;

public class GrelExpression {
    public final String expression;
    public final VariablesContext variablesContext;

    /**
     * A null wrapper yields an Expression from null text with no variables context set, so callers
     * need no null check.
     */
    public static Expression build(GrelExpression grelExpression) {
        return grelExpression != null ? grelExpression.build() : new Expression(null);
    }

    public static Expression build(GrelExpression grelExpression, Schema schema) {
        return grelExpression != null ? grelExpression.build(schema) : new Expression(null,schema);
    }

    public GrelExpression(String expression, VariablesContext variablesContext) {
        this.expression = expression;
        this.variablesContext = variablesContext;
    }

    public Expression build() {
        // The cast picks the instance overload, since a bare null would also match the static
        // build(GrelExpression).
        return build((Schema) null);
    }

    public Expression build(Schema schema) {
        Expression result = new Expression(expression, schema);
        // The context is attached after construction, whether or not a schema was given.
        result.setVariablesContext(variablesContext);
        return result;
    }

    @Override
    public String toString() {
        return expression;
    }
}
