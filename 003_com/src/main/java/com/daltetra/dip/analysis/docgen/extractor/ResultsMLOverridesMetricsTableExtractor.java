/*
 * Builds the overrides metrics table for a document. The table starts with a header row, then has
 * one row per configured override giving its name, its enforced outcome, how many rows earlier
 * overrides had already matched, and its own matching and changed row counts. The override list
 * and the per-override metrics list are read side by side by index, so they must be in the same
 * order, and the metrics list must be at least as long. Where the metrics come from depends on the
 * prediction type and is chosen in getOverridesMetrics.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;

import java.util.ArrayList;
import java.util.List;

public class ResultsMLOverridesMetricsTableExtractor extends ResultsMLOverridesBaseTableExtractor {

    @Override
    protected List<List<String>> buildTableForNonEmptyOverrides(ClassicalPredictionModelDetails modelDetails) {
        PredictionModelPerf.OverridesMetrics overridesMetrics = getOverridesMetrics(modelDetails);

        List<List<String>> table = new ArrayList<>();
        table.add(buildHeaders());

        // Running total of rows matched by the overrides listed before the current one. For
        // example, with matching counts 5, 3 and 2, the rows show 0, 5 and 8.
        int nbAlreadyMatchedRows = 0;
        for (int i = 0; i < modelDetails.overridesParams.overrides.size(); i++) {
            MLOverridesParamsBase.MLOverride<FilterDesc> override = modelDetails.overridesParams.overrides.get(i);
            PredictionModelPerf.OverrideMetrics overrideMetrics = overridesMetrics.perOverride.get(i);
            table.add(buildRow(overrideMetrics, override, nbAlreadyMatchedRows));

            // The count is added only after the row is built, so each row reports the earlier
            // overrides and not itself.
            nbAlreadyMatchedRows += overrideMetrics.nbMatchingRows;
        }

        return table;
    }

    private PredictionModelPerf.OverridesMetrics getOverridesMetrics(ClassicalPredictionModelDetails modelDetails) {
        // Binary classification keeps one set of override metrics per threshold cut, so the set
        // for the model's active classifier threshold is found through its cut index. Multiclass
        // and regression keep a single set. Any other prediction type throws
        // IllegalArgumentException.
        switch (modelDetails.coreParams.prediction_type) {
            case BINARY_CLASSIFICATION:
                double activeClassifierThreshold = modelDetails.userMeta.activeClassifierThreshold;
                BinaryClassificationModelPerf modelPerf = (BinaryClassificationModelPerf) modelDetails.perf;
                BinaryClassificationModelPerf.CutData perCutData = modelPerf.perCutData;
                return perCutData.overridesMetrics[modelPerf.thresholdIndex(activeClassifierThreshold)];
            case MULTICLASS:
                return ((MulticlassModelPerf) modelDetails.perf).metrics.overridesMetrics;
            case REGRESSION:
                return ((RegressionModelPerf) modelDetails.perf).metrics.overridesMetrics;
            default:
                throw new IllegalArgumentException(modelDetails.coreParams.prediction_type.name() + " not handled for document generation");
        }
    }

    private List<String> buildRow(PredictionModelPerf.OverrideMetrics overrideMetrics,
                                  MLOverridesParamsBase.MLOverride<FilterDesc> override, int nbAlreadyMatchedRows) {
        List<String> line = new ArrayList<>();
        line.add(override.name);
        line.add(override.outcome.toString());
        line.add(String.valueOf(nbAlreadyMatchedRows));
        line.add(String.valueOf(overrideMetrics.nbMatchingRows));
        line.add(String.valueOf(overrideMetrics.nbChangedRows));
        return line;
    }

    private List<String> buildHeaders() {
        List<String> headers = new ArrayList<>();
        headers.add("Name");
        headers.add("Enforce");
        headers.add("Already matched rows");
        headers.add("Matching rows");
        headers.add("Changed rows");
        return headers;
    }
}
