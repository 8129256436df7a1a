/*
 * Registers the "eda_stats" recipe type and acts as the factory for its schema computer, runner
 * and creator, each built from the JobActivity or AuthCtx it is given. parsePayload reads stored
 * JSON back as the abstract StatsTestRecipePayloadParams, leaving the choice of concrete subclass
 * to that class's PolyJSON mappings.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

public class StatsTestRecipeMeta extends EDARecipeMeta {
	
	private final static String TYPE = "eda_stats";
	/**
	 * Shared instance; buildCreator hands this meta to each creator it makes.
	 */
	public final static StatsTestRecipeMeta META = new StatsTestRecipeMeta();

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		return new StatsTestRecipeSchemaComputer(authCtx, activity);
	}

	@Override
	public RecipeRunner buildRunner(JobActivity activity) throws Exception  {
		return new StatsTestRecipeRunner(activity);
	}

	@Override
	public RecipeCreator buildCreator(AuthCtx authCtx) {
		return new StatsTestRecipeCreator(authCtx, this);
	}

	@Override
	public RecipeDesc getRecipeDesc() {
		RecipeDesc desc = RecipeDesc.newSisoDesc("statistical test", "Perform statistical tests on a dataset");
		// Index 0 is taken as the output role that newSisoDesc creates; only its description is
		// overridden.
		RecipeDesc.IORoleDef outputRole = desc.outputRoles.get(0);
		outputRole.description = "Holds the results of the statistical tests computed on the input dataset";
		return desc;
	}

	@Override
	public StatsTestRecipePayloadParams<?> parsePayload(String payload) {
		return JSON.parse(payload, StatsTestRecipePayloadParams.class);
	}
}
