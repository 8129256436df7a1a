/*
 * Defines the contract each clustering algorithm fulfils: it checks the task's modeling settings,
 * expands them into training candidates, and builds display labels for each candidate. The base
 * class supplies defaults that subclasses override when they differ: a default auto-completer, no
 * extra scoring columns, and no Java or SQL export.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms;

import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter;
import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter.DefaultParameterAutoCompleter;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class ClusteringAlgorithmMeta {

	public abstract BackendType backendType();

	public abstract String generateName(PreTrainClusteringModelingParams rpmp);

	public abstract String generateDescription(PreTrainClusteringModelingParams rpmp);
	
	public abstract void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks);
	
	/**
	 * Returns one ModelingSet per concrete parameter combination to train; an empty list means
	 * this algorithm contributes nothing to the task.
	 */
	public abstract List<ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task);

	public ParameterAutoCompleter autoCompleter() {
		return new DefaultParameterAutoCompleter();
	}
	
	public List<SchemaColumn> additionalScoringColumns() {
		return Lists.newArrayList();
	}

	public boolean oneModelPerPreprocessingSet() {
		return false;
	}
	
	public boolean isJavaCompatible() {
		return false;
	}
	
	public boolean isSQLCompatible() {
		return false;
	}
}
