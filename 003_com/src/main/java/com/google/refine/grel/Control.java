package com.google.refine.grel;

import com.google.refine.expr.Evaluable;

import java.util.Properties;

/**
 * A control structure: receives its arguments unevaluated and decides which ones to evaluate.
 */
public interface Control {

    /**
     * Null when the arguments are valid, else the error message.
     */
    String checkArguments(Evaluable[] args);

    Object call(Properties bindings, Evaluable[] args);

    Documentation getDocumentation();
}
