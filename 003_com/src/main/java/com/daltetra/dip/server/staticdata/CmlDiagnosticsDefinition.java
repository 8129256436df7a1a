/*
 * Builds the diagnostic definitions for clustering tasks, one set per backend type, translated
 * into the language given at construction. getData walks the backend types and creates a
 * DiagnosticDefinitionItem for each, and that item looks up its own definitions. Only items with
 * at least one definition are kept, and translation happens after that emptiness check.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class CmlDiagnosticsDefinition implements AbstractStaticData {

    private final String lang;

    public CmlDiagnosticsDefinition(String lang) {
        this.lang = lang;
    }

    /**
     * Pairs a backend type with the clustering diagnostic definitions that MLDiagnostics returns
     * for it; the constructor does the lookup.
     */
    static class DiagnosticDefinitionItem {
        public MLTask.BackendType backendType;
        public Map<WarningsContext.WarningType, MLDiagnostics.DiagnosticDefinition> definitions;

        public DiagnosticDefinitionItem(MLTask.BackendType backendType) {
            this.backendType = backendType;
            this.definitions = MLDiagnostics.getMLTaskDiagnosticsTypes(
                    MLTask.MLTaskType.CLUSTERING,
                    backendType);
        }
    }


    @Override
    public String getKey() {
        return "cmlDiagnosticsDefinition";
    }

    @Override
    public Object getData() {
        final List<DiagnosticDefinitionItem> result = new ArrayList<>();

        // A null backend type is queried last, after all enum values, so an item with a null
        // backendType appears whenever MLDiagnostics returns definitions for null.
        Stream.concat(Arrays.stream(MLTask.BackendType.values()), Stream.of((MLTask.BackendType) null)).forEach(
                backendType -> {
                    final DiagnosticDefinitionItem item = new DiagnosticDefinitionItem(backendType);
                    if (!item.definitions.isEmpty()) {
                        item.definitions = MLDiagnostics.translateDiagnosticTypes(item.definitions, lang);
                        result.add(item);
                    }
                }
        );

        return result;
    }
}
