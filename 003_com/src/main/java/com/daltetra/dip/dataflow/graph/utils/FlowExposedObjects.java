/*
 * Sorts a mixed list of exposed object locations into one public list per object type, checking
 * each location's type once in the constructor.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.server.services.ProjectsService.AnyLocWithType;

import java.util.ArrayList;
import java.util.List;

public class FlowExposedObjects {
	public List<AnyLocWithType> allExposedManagedFolders = new ArrayList<>();
	public List<AnyLocWithType> allExposedModelEvaluationStores = new ArrayList<>();
	public List<AnyLocWithType> allExposedSavedModels = new ArrayList<>();
	public List<AnyLocWithType> allExposedStreamingEndpoints = new ArrayList<>();
	public List<AnyLocWithType> allExposedRetrievableKnowledge = new ArrayList<>();
	public List<AnyLocWithType> allExposedDatasets = new ArrayList<>();

	/**
	 * Each list keeps the input order and keeps duplicates; a location whose type matches none of
	 * the six cases is dropped without error.
	 */
	public FlowExposedObjects(List<AnyLocWithType> allExposedObjects) {
		for( AnyLocWithType loc : allExposedObjects) {
			switch(loc.type) {
				case DATASET:
					allExposedDatasets.add(loc);
					break;
				case MANAGED_FOLDER:
					allExposedManagedFolders.add(loc);
					break;
				case MODEL_EVALUATION_STORE:
					allExposedModelEvaluationStores.add(loc);
					break;
				case SAVED_MODEL:
					allExposedSavedModels.add(loc);
					break;
				case STREAMING_ENDPOINT:
					allExposedStreamingEndpoints.add(loc);
					break;
				case RETRIEVABLE_KNOWLEDGE:
					allExposedRetrievableKnowledge.add(loc);
					break;
				default:
					break;
			}
		}
	}
}
