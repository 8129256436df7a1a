/*
 * Holds one computed column's definition: its output name, expression text, type, and whether the
 * expression is GREL or SQL; the no-argument constructor leaves every field null.
 */
package com.daltetra.dip.dataflow.exec.computedcolumn;

import com.daltetra.dip.variables.VariablesContext;

public class ComputedColumn {

    public Mode mode;
    public String name;
    public String expr;
    public String type;

    /**
     * Marked transient, so Java serialization skips it and it is not restored with the other
     * fields.
     */
    public transient VariablesContext exprVariablesContext;

    public ComputedColumn() {
    }

    public ComputedColumn(Mode mode, String name, String expr, String type) {
        this.mode = mode;
        this.name = name;
        this.expr = expr;
        this.type = type;
    }

    public enum Mode { GREL, SQL }
}
