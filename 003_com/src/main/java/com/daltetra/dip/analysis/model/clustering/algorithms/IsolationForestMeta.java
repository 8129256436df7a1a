/*
 * Describes the isolation forest anomaly detector for a single backend that is fixed when the
 * instance is built. Expansion yields at most one training candidate, and only when the task runs
 * on that same backend, so instances for different backends do not duplicate work. Scoring adds a
 * double anomaly score column.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ClusteringModelingParams.IsolationForestParams;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class IsolationForestMeta extends ClusteringAlgorithmMeta {

	/**
	 * Set once in the constructor; it drives Java compatibility, the algorithm variant chosen, and
	 * the backend filter in expansion.
	 */
	private final BackendType backendType;
	
	public IsolationForestMeta(BackendType backendType) {
		this.backendType = backendType;
	}

	@Override
	public BackendType backendType() {
		return backendType;
	}
	
	@Override
	public boolean isJavaCompatible() {
		return backendType == BackendType.PY_MEMORY;
	}

	@Override
	public String generateName(PreTrainClusteringModelingParams rpmp) {
		return "Isolation Forest (Anomaly Detection)";
	}

	@Override
	public String generateDescription(PreTrainClusteringModelingParams rpmp) {
		return "Isolation Forest (Anomaly Detection)";
	}

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {
		
	}


	@Override
	public List<ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<ModelingSet> ret = new ArrayList<>();
		
		IsolationForestParams iso = task.modeling.isolation_forest;
		// Both the enabled flag and a backend match are needed. For example, an instance built for
		// PY_MEMORY returns an empty list for a task on any other backend.
		if (iso.enabled && task.backendType == backendType) {
			
			// Any backend other than PY_MEMORY maps to the MLlib variant.
			Algorithm algo = backendType == BackendType.PY_MEMORY ? Algorithm.PY_ISOLATION_FOREST: Algorithm.MLLIB_ISOLATION_FOREST;
			PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(algo);
			// The candidate holds the same settings object as the task, so a later change to one
			// is seen through the other.
			rcmp.isolation_forest = iso;
			ret.add(new ModelingSet(rcmp));
		}
		
		return ret;
	}

	@Override
	public List<SchemaColumn> additionalScoringColumns() {
		return Lists.newArrayList(new SchemaColumn("anomaly_score", Type.DOUBLE));
	}
}
