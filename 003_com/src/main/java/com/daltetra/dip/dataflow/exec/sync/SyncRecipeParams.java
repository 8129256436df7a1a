/*
 * Holds the sync recipe's settings as public mutable fields with defaults: the schema mode, the
 * chosen engine name, and per-engine parameters, including Teradata, Synapse and cloud-unload
 * options. Container selection is stored on the engine params and exposed through the
 * ParamsWithContainerizable accessors.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;

public class SyncRecipeParams extends RecipeParams implements ParamsWithContainerizable, BasicRecipeLineageHandler.Params {

	public enum SchemaMode {
		FREE_SCHEMA_NAME_BASED,
		STRICT_SYNC,
	}

	public static class LoadToSynapseParams {
		public boolean usePolybase = false;
	}

	/**
	 * Options for unloading to cloud storage; maxFileSize starts at -1 until set.
	 */
	public static class UnloadToCloudParams {
		//size to target
		public long maxFileSize = -1;
	}

	public static class SyncRecipeEngineParams extends VisualSQLRecipeEngineParams {
		public int maxThreads = 4;
		public TeradataHadoop.TDCHParams tdchParams = new TeradataHadoop.TDCHParams();
		public LoadToSynapseParams synapseParams = new LoadToSynapseParams();

		/**
		 * Unlike the other nested option objects, this field has no initializer and stays null
		 * until set, so readers must handle null.
		 */
		public UnloadToCloudParams unloadToCloudParams;
	}


    public SchemaMode schemaMode = SchemaMode.FREE_SCHEMA_NAME_BASED;

    public String engineType;

    public boolean forcePipelineableForTests = false;

    public SyncRecipeEngineParams engineParams = new SyncRecipeEngineParams();

	@Override
	public ContainerExecSelection getContainerSelection() {
		// Both accessors go through engineParams, which is initialized by default, so they work on
		// a freshly built instance.
		return engineParams.containerSelection;
	}

	@Override
	public void setContainerSelection(ContainerExecSelection selection) {
		engineParams.containerSelection = selection;
	}
}
