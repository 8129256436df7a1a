package com.google.refine.grel.ast;

import com.daltetra.dip.expressions.FormulaMemorySafetyUtils;
import com.google.refine.expr.ArgsEvaluable;
import com.google.refine.expr.Evaluable;
import com.google.refine.grel.Control;

import java.util.Properties;

/**
 * A call of a control: the arguments are handed to the control unevaluated.
 */
public class ControlCallExpr extends ArgsEvaluable {

    public final Control _control;

    public ControlCallExpr(Evaluable[] args, Control c) {
        super(args);
        _control = c;
    }

    @Override
    public Object evaluate(Properties bindings) {
        FormulaMemorySafetyUtils.check();
        return _control.call(bindings, _args);
    }
}
