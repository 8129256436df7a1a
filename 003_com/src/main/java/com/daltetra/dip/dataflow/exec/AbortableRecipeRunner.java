/*
 * Extends FlowRunnable with one notification method that takes and returns nothing.
 */
package com.daltetra.dip.dataflow.exec;

public interface AbortableRecipeRunner  extends FlowRunnable{
    void notifyBeforeAborting();
}
