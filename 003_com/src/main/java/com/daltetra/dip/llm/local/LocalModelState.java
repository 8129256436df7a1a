/*
 * Model-level status values that LocalModelStatusService.computeState derives from a model's
 * kernels.
 */
package com.daltetra.dip.llm.local;

public enum LocalModelState {
    READY,
    STARTING,
    STOPPING,
    ERROR,
    STOPPED
}
