/*
 * Carries a flat summary of one clustering model: identifiers, algorithm and backend, session, the
 * four headline metrics, cluster facts and diagnostics. Only the full model id and train info are
 * reached through the ModelSnippetData interface; the rest is read from its public fields.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelSnippetData;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;

public class ClusteringModelSnippetData implements ModelSnippetData {
	public String fullModelId;
	public PreTrainClusteringModelingParams.Algorithm algorithm;
	public ModelTrainInfo trainInfo;
	public ModelUserMeta userMeta;
	public MLTask.BackendType backendType;
	public String sessionId;
	public long sessionDate;
	public double silhouette;
	public double inertia;
	public double nbClusters;
	public double ssRatio;
	public ClustersFacts facts;
	public MLDiagnostics mlDiagnostics;
	public String evaluationMetric;
	public boolean usesPCA;

	@Override
	public String getFullModelId() {
		return fullModelId;
	}

	@Override
	public ModelTrainInfo getTrainInfo() {
		return trainInfo;
	}
}
