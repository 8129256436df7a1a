/*
 * Adds clustering outlier settings to the resolved preprocessing parameters and tightens the Java
 * and Python compatibility checks: whatever the base class allows is refused when outlier
 * detection is on. It also reports which feature roles scoring may skip.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;

import java.util.Collections;
import java.util.List;

public class ResolvedClusteringPreprocessingParams extends ResolvedPreprocessingParams {
	public ClusteringPreprocessingParams.OutliersParams outliers;

	@Override
	public CompatibilityWithReason getJavaCompatibility(MLTask.BackendType backendType) {
		CompatibilityWithReason base = super.getJavaCompatibility(backendType);
		// The base verdict is checked first, so its reason wins; outlier detection is examined
		// only when the base says compatible.
		return base.compatible ? rejectOutlierDetection() : base;
	}

	@Override
	public CompatibilityWithReason getPythonCompatibility(MLTask.BackendType backendType) {
		CompatibilityWithReason base = super.getPythonCompatibility(backendType);
		return base.compatible ? rejectOutlierDetection() : base;
	}

	private CompatibilityWithReason rejectOutlierDetection() {
		// A null outliers block counts as no outlier detection, the same as method NONE.
		if (outliers != null && outliers.method != ClusteringPreprocessingParams.OutliersHandlingMethod.NONE) {
			return CompatibilityWithReason.nok("Outlier detection preprocessing activated");
		} else {
			return CompatibilityWithReason.ok();
		}
	}

	@Override
	public List<FeaturePreprocessingParams.Role> skippableRolesForScoring() {
		// rejected features may be missing at scoring time
		return Collections.singletonList(FeaturePreprocessingParams.Role.REJECT);
	}
}
