/*
 * Decides whether the last stored checkpoint lies beyond the one being processed.
 */
package com.daltetra.dip.recipes.streaming.python;

public interface FunctionCheckpointComparator {

    boolean lastStoredIsPastCurrent(FunctionCheckpoint lastStored, FunctionCheckpoint currentBeingProcess);

}
