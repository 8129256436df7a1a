/*
 * Parameters shared by EDA recipes: the dataset selection the kernel reads, a container selection
 * for where it runs, and an optional origin worksheet id.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeParams;

import org.jspecify.annotations.Nullable;

public class EDARecipeParams extends RecipeParams implements ParamsWithContainerizable {

    private @Nullable String originWorksheetId;
    private StreamableDatasetSelection datasetSelection;
    /**
     * Objects made with the no-arg constructor start with an empty selection rather than null. The
     * full constructor replaces it with whatever it is given, including null.
     */
    private ContainerExecSelection containerSelection = new ContainerExecSelection();

    public EDARecipeParams(@Nullable String originWorksheetId, StreamableDatasetSelection datasetSelection,
            ContainerExecSelection containerSelection) {
        this.originWorksheetId = originWorksheetId;
        this.datasetSelection = datasetSelection;
        this.containerSelection = containerSelection;
    }

    public EDARecipeParams() {
    }

    /**
     * EDARecipeRunner takes its dataset selection from here and fills in variables and partitions
     * before using it.
     */
    public StreamableDatasetSelection getDatasetSelection() {
        return datasetSelection;
    }

    @Override
    public ContainerExecSelection getContainerSelection() {
        return this.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        this.containerSelection = selection;
    }
}
