package com.google.refine.expr;

import java.util.Properties;

/**
 * A node of a parsed formula: evaluated against the bindings of one row.
 */
public interface Evaluable {

    Object evaluate(Properties bindings);
}
