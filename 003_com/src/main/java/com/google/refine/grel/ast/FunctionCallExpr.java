package com.google.refine.grel.ast;

import com.daltetra.dip.expressions.FormulaMemorySafetyUtils;
import com.google.refine.expr.ArgsEvaluable;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.grel.Function;
import com.google.refine.udaf.UdafUtils;

import java.util.Properties;

/**
 * A call of a function: the arguments are evaluated, then handed to the function.
 */
public class FunctionCallExpr extends ArgsEvaluable {

    public final Function _function;

    /**
     * Set by the chart aggregators on an aggregation call: its aggregated value for a row of the
     * result, read when the bindings carry that row under UdafUtils.UDAF_BINDING_KEY.
     */
    public UdafUtils.GetValueForRow getValueForRow;

    public FunctionCallExpr(Evaluable[] args, Function f) {
        super(args);
        _function = f;
    }

    @Override
    public Object evaluate(Properties bindings) {
        if (getValueForRow != null && bindings != null && bindings.get(UdafUtils.UDAF_BINDING_KEY) instanceof Integer) {
            return getValueForRow.apply((Integer) bindings.get(UdafUtils.UDAF_BINDING_KEY));
        }
        FormulaMemorySafetyUtils.check();
        Object[] args = new Object[_args.length];
        for (int i = 0; i < _args.length; i++) {
            args[i] = _args[i].evaluate(bindings);
        }
        try {
            return _function.call(bindings, args);
        } catch (FormulaMemorySafetyUtils.InterruptedRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            return new EvalError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
