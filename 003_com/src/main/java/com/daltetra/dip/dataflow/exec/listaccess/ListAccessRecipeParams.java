/*
 * Holds the parameters of a list access recipe: the names of two columns in the manual mapping
 * dataset, and the container selection that the engine runs with.
 */
package com.daltetra.dip.dataflow.exec.listaccess;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeParams;

public class ListAccessRecipeParams extends RecipeParams implements ParamsWithContainerizable {

	/**
	 * Both column names start as null when a recipe is created.
	 */
	public String manualMappingDssGroupCol;
	public String manualMappingEntraGroupCol;

	public static class ListAccessRecipeEngineParams {
		public ContainerExecSelection containerSelection = new ContainerExecSelection();
	}

	public ListAccessRecipeParams(String manualMappingDssGroupCol, String manualMappingEntraGroupCol) {
		this.manualMappingDssGroupCol = manualMappingDssGroupCol;
		this.manualMappingEntraGroupCol = manualMappingEntraGroupCol;
	}

	/**
	 * The container selection lives inside engineParams, so it is read and written there rather
	 * than on this class.
	 */
	@Override
	public ContainerExecSelection getContainerSelection() {
		return engineParams.containerSelection;
	}

	@Override
	public void setContainerSelection(ContainerExecSelection selection) {
		this.engineParams.containerSelection = selection;
	}

	/**
	 * Created when the object is built, so getContainerSelection works without any setup.
	 */
	public ListAccessRecipeEngineParams engineParams = new ListAccessRecipeEngineParams();
}
