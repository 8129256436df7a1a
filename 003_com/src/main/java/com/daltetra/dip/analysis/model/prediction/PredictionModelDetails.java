/*
 * Holds a prediction model's scoring-compatibility verdicts and derives one API node verdict from
 * the Python and Java ones. It also exposes metric parameters through an overridable getter that
 * returns null here.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;

import org.jspecify.annotations.Nullable;

public abstract class PredictionModelDetails extends ModelDetailsBase {
    public CompatibilityWithReason javaScoreCompatibility; // JAVA scoring algorithms and preprocessing
    public CompatibilityWithReason pmmlCompatibility; // All scoring algorithms and preprocessing
    public CompatibilityWithReason pythonApiNodeScoreCompatibility; // All python scoring algorithms and preprocessing
    public CompatibilityWithReason apiNodeScoreCompatibility; // JAVA and PYTHON scoring algorithms and preprocessing
    public PythonCodeEnvPackagesUtils.@Nullable MLflowCompatibilityInfo mlFlowCompatibilityInfo;

    /**
     * Subclasses that carry metric parameters override this; callers must handle null from the
     * base version.
     */
    @Nullable
    public MetricParams getMetricParams() { return null; }

    /**
     * Both source verdicts must be set first, or this throws IllegalStateException. The result is
     * compatible if either path works. For example, python nok("A") with java nok("B") returns
     * nok("A & B"), while python nok with java ok returns ok. The apiNodeScoreCompatibility field
     * is neither read nor written here.
     */
    public CompatibilityWithReason resolveApiNodeScoreCompatibility() {
        if (pythonApiNodeScoreCompatibility == null) {
            throw new IllegalStateException("pythonApiNodeScoreCompatibility must be set to compute api node scorability");
        }
        if (javaScoreCompatibility == null) {
            throw new IllegalStateException("javaScoreCompatibility must be set to compute api node scorability");
        }
        // Either the Python or the Java path is enough for an API node to score the model.
        boolean isApiNodeScorable = pythonApiNodeScoreCompatibility.compatible || javaScoreCompatibility.compatible;
        if (!isApiNodeScorable) {
            // Both reasons are joined only when both paths fail, so the message explains each
            // refusal.
            final String incompatibilityReason = pythonApiNodeScoreCompatibility.reason + " & " + javaScoreCompatibility.reason;
            return CompatibilityWithReason.nok(incompatibilityReason);
        } else {
            return CompatibilityWithReason.ok();
        }
    }
}
