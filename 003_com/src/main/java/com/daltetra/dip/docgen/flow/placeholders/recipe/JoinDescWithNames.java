package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.dataflow.exec.joinlike.JoinDescBase;

/**
 * Convenience class to join the join description (relative to columns) with relevant object names.
 */
public class JoinDescWithNames {
    /**
     * Fields are public and mutable. nameLeft and nameRight are the labels printed for the two
     * sides.
     */
    public JoinDescBase<?> joinDesc;
    public String nameLeft;
    public String nameRight;

    public JoinDescWithNames(JoinDescBase<?> joinDesc, String nameLeft, String nameRight) {
            this.joinDesc = joinDesc;
            this.nameLeft = nameLeft;
            this.nameRight = nameRight;
        }
}
