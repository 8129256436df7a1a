/*
 * Builds the diagnostic definitions for prediction tasks, one set for each pairing of backend type
 * and prediction type, translated into the language given at construction.
 * getDiagnosticsDefinition walks every such pairing and lets each DiagnosticDefinitionItem look up
 * its own definitions. It keeps and translates only the non-empty ones.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class PmlDiagnosticsDefinition implements AbstractStaticData {
    private final String lang;

    public PmlDiagnosticsDefinition(String lang) {
        this.lang = lang;
    }

    /**
     * Pairs a backend type and a prediction type with the prediction diagnostics that
     * MLDiagnostics returns for them; either type may be null.
     */
    static class DiagnosticDefinitionItem {
        public MLTask.BackendType backendType;
        public PredictionMLTask.PredictionType predictionType;
        public Map<WarningsContext.WarningType, MLDiagnostics.DiagnosticDefinition> definitions;
        public String lang;

        public DiagnosticDefinitionItem(MLTask.BackendType backendType, PredictionMLTask.PredictionType predictionType) {
            this.backendType = backendType;
            this.predictionType = predictionType;
            this.definitions = MLDiagnostics.getMLTaskDiagnosticsTypes(
                    MLTask.MLTaskType.PREDICTION,
                    backendType,
                    predictionType);
        }
    }

    @Override
    public String getKey() {
        return "pmlDiagnosticsDefinition";
    }

    @Override
    public Object getData() {
        return getDiagnosticsDefinition();
    }

    private List<DiagnosticDefinitionItem> getDiagnosticsDefinition() {
        final List<DiagnosticDefinitionItem> result = new ArrayList<>();
        // A null is added to the end of both enum lists, so B backend types and P prediction types
        // give (B+1)*(P+1) candidates. For example, 2 and 3 give 12 candidates, walked one backend
        // at a time, with the prediction type changing fastest.
        Stream.concat(Arrays.stream(MLTask.BackendType.values()), Stream.of((MLTask.BackendType) null)).forEach(
                backendType -> Stream.concat(Arrays.stream(PredictionMLTask.PredictionType.values()), Stream.of((PredictionMLTask.PredictionType) null)).forEach(
                        predictionType -> {
                            final DiagnosticDefinitionItem item = new DiagnosticDefinitionItem(backendType, predictionType);
                            // Empty combinations are dropped before translation, so the result
                            // never holds an item whose definitions map is empty.
                            if (!item.definitions.isEmpty()) {
                                // translate definitions
                                item.definitions = MLDiagnostics.translateDiagnosticTypes(item.definitions, lang);
                                result.add(item);
                            }
                        }
                )
        );
        return result;
    }
}
