/*
 * Model details for a computer-vision prediction model, pairing its resolved core and
 * preprocessing params with its modeling params and performance results. The constructor marks
 * Java scoring, Java export, SQL, PMML and Python scoring as unsupported, each with a reason
 * string, and allows Python API-node scoring.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DeepHubPredictionModelDetails extends PredictionModelDetails {

    public ResolvedDeepHubPredictionCoreParams coreParams;
    public ResolvedSingleTargetPredictionPreprocessingParams preprocessing;
    public DeepHubPreTrainModelingParams modeling;
    public DeepHubPredictionModelPerf perf;
    public PredictionModelIntrinsicPerf iperf;
    public ClassificationModelPredictionInfos predictionInfo;

    public DeepHubPredictionModelDetails() {
        this.javaScoreCompatibility = CompatibilityWithReason.nok("Computer vision is not compatible with Java scoring");
        this.javaExportCompatibility = CompatibilityWithReason.nok("Computer vision is not compatible with Java exporting");
        this.sqlCompatibility = CompatibilityWithReason.nok("Computer vision is not compatible with SQL scoring");
        this.pmmlCompatibility = CompatibilityWithReason.nok("Computer vision is not compatible with PMML scoring");
        this.pythonCompatibility = CompatibilityWithReason.nok("Computer vision is not compatible with Python scoring");
        this.pythonApiNodeScoreCompatibility = CompatibilityWithReason.ok();
        // Computed by the inherited resolver only after every other compatibility field above has
        // been assigned.
        this.apiNodeScoreCompatibility = resolveApiNodeScoreCompatibility();
    }

    @Override
    public ResolvedDeepHubPredictionCoreParams getCoreParams() {
        return coreParams;
    }

    @Override
    public ResolvedPredictionPreprocessingParams getPreprocessing() {
        return this.preprocessing;
    }
}
