/*
 * Recipe parameters that carry a container execution selection, read and replaced through the
 * ParamsWithContainerizable accessors.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeParams;

public class ContainerRecipeParams extends RecipeParams implements ParamsWithContainerizable {
    /**
     * Starts as a new default selection, so the getter returns non-null until a caller sets null.
     */
    public ContainerExecSelection containerSelection = new ContainerExecSelection();

    @Override
     public void setContainerSelection(ContainerExecSelection selection) {
        containerSelection = selection;
    }

    @Override
     public ContainerExecSelection getContainerSelection() {
        return containerSelection;
    }
}
