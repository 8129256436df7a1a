/*
 * Expands a clustering task into a WorkSet of preprocessing and modeling combinations.
 * expandPreprocessing yields one set without reduction when reduce.disable is true and one PCA set
 * when reduce.enable is true, so if both flags are set it yields two. expand first validates the
 * preprocessing params. Then, for every algorithm, it validates that algorithm's parameters,
 * expands its modeling sets and hands them to the inherited addModelingSets, either one at a time
 * or all together. Messages gathered in a single shared checks object are stored on the work set.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.shared.ParamsExpander;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.core.WorkSet.PreprocessingSet;
import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClusteringParamsExpander extends ParamsExpander {

	private ClusteringMLTask	task;
	private String				sessionId;

	public ClusteringParamsExpander(ClusteringMLTask task, String sessionId) {
		this.task = task;
		this.sessionId = sessionId;
	}

	@Override
	protected List<PreprocessingSet> expandPreprocessing() {
	    ClusteringPreprocessingParams ppp = task.preprocessing;
		List<PreprocessingSet> ret = new ArrayList<PreprocessingSet>();

		// The assert only runs when assertions are enabled; without it, a task with neither flag
		// set yields an empty list.
		assert ppp.reduce.disable || ppp.reduce.enable;

		if (ppp.reduce.disable) {
			ResolvedClusteringPreprocessingParams rppp = new ResolvedClusteringPreprocessingParams();
			// Each resolved set gets its own per_feature map from JSON.deepCopy, while outliers
			// and feature_generation are assigned by reference and shared with the task.
			rppp.per_feature = (Map) JSON.deepCopy(ppp.per_feature);
			rppp.reduce = new ResolvedPreprocessingParams.ReductionParams();
			rppp.reduce.enabled = false;
			rppp.outliers = ppp.outliers;
			rppp.feature_generation = ppp.feature_generation;
			// The set without reduction is given an empty label.
			PreprocessingSet ps = new PreprocessingSet(rppp, "");
			ret.add(ps);
		}
        if (ppp.reduce.enable) {
            // kept_variance is a fraction, so 0 and 1 are both rejected; for example, 0.9 passes.
            if (ppp.reduce.kept_variance <= 0.0f || ppp.reduce.kept_variance >= 1.0) {
                throw ErrorContext.iae("For PCA, kept variance must be strictly between 0 and 100%");
            }
        	ResolvedClusteringPreprocessingParams rppp = new ResolvedClusteringPreprocessingParams();
			rppp.per_feature = (Map) JSON.deepCopy(ppp.per_feature);
			rppp.reduce = new ResolvedPreprocessingParams.ReductionParams();
			rppp.reduce.enabled = true;
			rppp.reduce.kept_variance = ppp.reduce.kept_variance;
			rppp.outliers = ppp.outliers;
            rppp.feature_generation = ppp.feature_generation;
			// Label example: kept_variance 0.9 gives Math.round(90.0f) = 90, so the label is "PCA
			// (90%)".
			PreprocessingSet ps = new PreprocessingSet(rppp, "PCA (" + Math.round(rppp.reduce.kept_variance * 100f) + "%)");
            ret.add(ps);
        }

		return ret;
	}

	/** Expands all preprocessing possibilities and all modeling possibilities */
	public WorkSet expand() throws Exception {
		WorkSet ws = new WorkSet(sessionId);

		ClusteringParameterChecks checks = new ClusteringParameterChecks();
		ClusteringPreprocessingParams ppp = task.preprocessing;
		ppp.validate(checks);

		// Every value of the algorithm enum is visited, and each adds its errors and warnings to
		// the same checks object.
		for (PreTrainClusteringModelingParams.Algorithm algo : PreTrainClusteringModelingParams.Algorithm.values()) {
			// validate parameters and check for algorithm specific error / warn 
			algo.meta.validateParameters(task.modeling, task, checks);

			List<ModelingSet> modelingSets = algo.meta.expandModeling(task.modeling, task);
			// For these algorithms, each modeling set is wrapped in its own one-element list and
			// added separately; otherwise all of the algorithm's sets are added in one call.
			if (algo.meta.oneModelPerPreprocessingSet()) {
				for (ModelingSet modelingSet : modelingSets) {
					// Add each modeling set on its own
					addModelingSets(Lists.newArrayList(modelingSet), ws, algo.meta.autoCompleter());
				}
			}
			else {
				addModelingSets(modelingSets, ws, algo.meta.autoCompleter());
			}
		}
		
		// Only messages are copied here; the validation calls above decide for themselves whether
		// to throw.
		ws.messages = checks.getMessages();

		return ws;
	}
}
