package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.containers.exec.ContainerExecSelection;

/**
 * Exposes the container selection used for execution.
 */
public interface Containerizable {
    /**
     * Callers read this selection to decide how execution is containerized.
     */
    ContainerExecSelection getContainerSelection();

}
