/*
 * Params that carry a container execution selection expose it through this getter and setter pair.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.containers.exec.ContainerExecSelection;

public interface ParamsWithContainerizable {
    ContainerExecSelection getContainerSelection();

    void setContainerSelection(ContainerExecSelection containerSelection);


}
