/*
 * Shared base for tables about a prediction model's ML overrides. extract checks that the core
 * params describe a prediction task whose type supports overrides. It then either delegates to the
 * subclass's buildTableForNonEmptyOverrides or returns a fixed two-row table saying none are
 * defined.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ResultsMLOverridesBaseTableExtractor implements ModelExtractor<List<List<String>>> {

    public static final String NO_OVERRIDES_DEFINED = "No overrides defined in the settings";

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        ResolvedCoreParams coreParams = model.getCoreParams();

        if (coreParams == null || coreParams.taskType != MLTask.MLTaskType.PREDICTION) {
            throw new IOException("ML overrides are only defined for prediction tasks");
        }

        // The cast relies on the PREDICTION task type check above.
        ResolvedPredictionCoreParams predictionCoreParams = (ResolvedPredictionCoreParams) coreParams;

        if (predictionCoreParams.prediction_type == null || !predictionCoreParams.prediction_type.supportsMLOverrides()) {
            throw new IOException("This prediction type does not support overrides");
        }

        // The cast assumes that prediction models reaching this point are
        // ClassicalPredictionModelDetails.
        ClassicalPredictionModelDetails modelDetails = (ClassicalPredictionModelDetails) model;

        if (modelDetails.overridesParams != null && modelDetails.overridesParams.hasOverrides()) {
            return buildTableForNonEmptyOverrides(modelDetails);
        } else {
            return buildEmptyTable();
        }
    }

    /**
     * Each of the two rows holds one cell and is copied into an ArrayList, because singletonList
     * returns a fixed list.
     */
    private List<List<String>> buildEmptyTable() {
        List<List<String>> table = new ArrayList<>();
        table.add(new ArrayList<>(Collections.singletonList("ML Overrides")));
        table.add(new ArrayList<>(Collections.singletonList(NO_OVERRIDES_DEFINED)));
        return table;
    }

    /**
     * Called only when overridesParams is non-null and reports overrides, so implementations may
     * read it without null checks.
     */
    protected abstract List<List<String>> buildTableForNonEmptyOverrides(ClassicalPredictionModelDetails modelDetails);
}
