/*
 * Returns the shared MLDiagnostics.DIAGNOSTICS_TYPES table translated into the language given at
 * construction, with no filtering by task, backend or prediction type.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.analysis.ml.MLDiagnostics;

public class MLCommonDiagnosticsDefinition implements AbstractStaticData {
    private final String lang;

    public MLCommonDiagnosticsDefinition(String lang) {
        this.lang = lang;
    }

    @Override
    public String getKey() {
        return "mlCommonDiagnosticsDefinition";
    }

    @Override
    public Object getData() {
        return MLDiagnostics.translateDiagnosticTypes(MLDiagnostics.DIAGNOSTICS_TYPES, lang);
    }
}
