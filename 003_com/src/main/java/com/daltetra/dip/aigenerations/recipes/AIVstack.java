/*
 * Turns a vertical-stack suggestion into a recipe payload. validate fills in or rejects the stack
 * mode and the schema-reference dataset, and generateRecipeMetaPayload then uses those params to
 * build a VStackRecipePayloadParams and serialises it with Gson. validate writes back into params:
 * it defaults stack_mode and may clear dataset_schema. It therefore has to run before
 * getVstackMode, and the payload method ensures this by calling validate first. Problems are
 * returned as warning messages instead of stopping generation.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AIVstack extends AIRecipe{
	public static final String type = "vstack";
	
	public static class Params extends AIRecipeParams{
		public boolean include_origin_column = false;
		/**
		 * Null until validate replaces it with UNION; getVstackMode dereferences it, so it must be
		 * set first.
		 */
		public StackMode stack_mode;
		/**
		 * Name of the input dataset whose schema is copied; only read when stack_mode is
		 * USE_SCHEMA_FROM_DATASET.
		 */
		public String dataset_schema;
	}
	
	public Params params;
	
	public enum StackMode{
		UNION,
		INTERSECTION,
		USE_SCHEMA_FROM_DATASET
	}
	
	/**
	 * Maps the suggestion's mode onto the executor's enum by explicit checks; UNION, and any mode
	 * not matched above, falls through to SchemaMergeMode.UNION.
	 */
	public VStackRecipePayloadParams.SchemaMergeMode getVstackMode() {
		if(params.stack_mode.equals(StackMode.INTERSECTION)) {
			return VStackRecipePayloadParams.SchemaMergeMode.INTERSECT;
		}
		if(params.stack_mode.equals(StackMode.USE_SCHEMA_FROM_DATASET)) {
			return VStackRecipePayloadParams.SchemaMergeMode.FROM_DATASET;
		}
		return VStackRecipePayloadParams.SchemaMergeMode.UNION;
	}

	@Override
	public List<AIRecipeGenerationService.CreationMessage> validate(List<Dataset> datasets, String contextProjectKey) {
		List<AIRecipeGenerationService.CreationMessage> creationMessages = new ArrayList<AIRecipeGenerationService.CreationMessage>();
		params.checkMultipleInputDatasets(datasets, "vstack", contextProjectKey);
		params.checkSingleOutputDataset("vstack");
		
		// A missing mode is not an error: it is defaulted to UNION with a warning, so later steps
		// always see a non-null mode.
		if(params.stack_mode == null) {
			creationMessages.add(new AIRecipeGenerationService.CreationMessage(AIRecipeGenerationService.CreationMessage.Level.WARNING, "We were unable to determine what is the best suited column selection to stack your datasets, default will be union of input schemas"));
			params.stack_mode = StackMode.UNION;
		}
		if(params.stack_mode.equals(StackMode.USE_SCHEMA_FROM_DATASET)) {
			if(StringUtils.isBlank(params.dataset_schema)) {
				creationMessages.add(new AIRecipeGenerationService.CreationMessage(AIRecipeGenerationService.CreationMessage.Level.WARNING, "We were unable to determine what dataset schema we should use to stack your datasets"));
				// Returns early and leaves dataset_schema as it was, because the existence check
				// below would have nothing to match.
				return creationMessages;
			}
			
			boolean datasetExists = false;
			// The reference must be one of the names getValidDatasetNames keeps for this recipe's
			// inputs, compared by exact string equality.
			for(String d: AIRecipeParams.getValidDatasetNames(datasets, params.input_datasets, contextProjectKey)) {
				if(d.equals(params.dataset_schema)) {
					datasetExists = true;
					break;
				}
			}
			if(!datasetExists) {
				creationMessages.add(new AIRecipeGenerationService.CreationMessage(AIRecipeGenerationService.CreationMessage.Level.WARNING, String.format("The dataset suggested to be used as a schema reference - %s - is not part of the input datasets", params.dataset_schema)));
				// Clearing the name keeps a dataset outside the inputs from reaching
				// copySchemaFromDatasetWithName in the payload.
				params.dataset_schema = null;
			}
		}
		return creationMessages;
	}
	
	@Override
	public AIRecipeGenerationService.AIMetaCreation generateRecipeMetaPayload(AIRecipeGenerationService.RecipeGenerationContext recipeGenerationContext) {
		AIRecipeGenerationService.AIMetaCreation metaCreation = new AIRecipeGenerationService.AIMetaCreation();
		metaCreation.messages = validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey);
		List<String> inputDatasetNames = AIRecipeParams.getValidDatasetNames(recipeGenerationContext.datasets, params.input_datasets, recipeGenerationContext.contextProjectKey);
		VStackRecipePayloadParams vStackRecipePayloadParams = new VStackRecipePayloadParams();
		vStackRecipePayloadParams.addOriginColumn = params.include_origin_column;
		vStackRecipePayloadParams.originColumnName = "original_dataset";
		// Safe to call here only because validate above has already replaced a null stack_mode.
		vStackRecipePayloadParams.mode = getVstackMode();
		if(vStackRecipePayloadParams.mode.equals(VStackRecipePayloadParams.SchemaMergeMode.FROM_DATASET)) {
			vStackRecipePayloadParams.copySchemaFromDatasetWithName = params.dataset_schema;
		}
		// Each valid input gets its position as index and its own name as origin label; for inputs
		// ["a","b"] that gives a at 0 and b at 1.
		int index = 0;
		for(String d: inputDatasetNames) {
			VStackRecipePayloadParams.InputDesc input = new VStackRecipePayloadParams.InputDesc();
			input.name = d;
			input.index = index;
			input.originLabel = d;
			index++;
			vStackRecipePayloadParams.virtualInputs.add(input);
		}
		
		metaCreation.datasetInputNames = inputDatasetNames;
		metaCreation.datasetOutputNames = List.of(params.output_dataset);
		metaCreation.payload = new Gson().toJson(vStackRecipePayloadParams);
		return metaCreation;
	}
}
