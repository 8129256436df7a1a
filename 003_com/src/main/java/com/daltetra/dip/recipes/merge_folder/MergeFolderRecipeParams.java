/*
 * Settings for the merge-folder recipe. The defaults clear the target before copying, overwrite on
 * name conflicts and fail when an explicit path is missing. Container selection lives inside a
 * nested engine params object, and the ParamsWithContainerizable getter and setter reach it
 * through that object.
 */
package com.daltetra.dip.recipes.merge_folder;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeParams;

public class MergeFolderRecipeParams extends RecipeParams implements ParamsWithContainerizable {
    public boolean clearBeforeCopy = true;
    public ConflictHandlings conflictHandling = ConflictHandlings.OVERWRITE;
    public ExplicitModeMissingPathHandling explicitModeMissingPathHandling = ExplicitModeMissingPathHandling.FAIL;
    public MergeFolderContentsRecipeEngineParams engineParams = new MergeFolderContentsRecipeEngineParams();

    @Override
    public ContainerExecSelection getContainerSelection() {
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        // The runner later reads this same nested field as params.engineParams.containerSelection
        // when it chooses an executor.
        this.engineParams.containerSelection = selection;
    }

    public enum ConflictHandlings {
        SUFFIX, OVERWRITE, FAIL
    }

    public enum ExplicitModeMissingPathHandling {
        IGNORE, WARNING, FAIL
    }

    public static class MergeFolderContentsRecipeEngineParams {
        public ContainerExecSelection containerSelection = new ContainerExecSelection();
    }
}
