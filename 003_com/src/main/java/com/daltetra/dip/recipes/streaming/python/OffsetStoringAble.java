/*
 * Declares a contract to read the last stored function checkpoint and store new ones per run.
 */
package com.daltetra.dip.recipes.streaming.python;

public interface OffsetStoringAble {
    FunctionCheckpoint readLastCheckpointStored() throws Exception;

    boolean newCheckpoint(int run, FunctionCheckpoint checkpoint) throws Exception;
}
