/*
 * Builds a two-column table of ML diagnostics for a model, with one row per diagnostic type in
 * DiagnosticsTypes declaration order. extract first checks backend support and the task's
 * diagnostics switch, returning a single message row when either blocks. Otherwise it groups the
 * model's recorded diagnostic messages by warning type, and addDiagnostics turns each type into a
 * row using its per-type setting. An optional filter restricts the table to one warning type.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.warnings.WarningsContext;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ResultsDiagnosticsTableExtractor implements ModelExtractor<List<List<String>>> {

    public static final String NOTHING_TO_REPORT = "Nothing to report";
    public static final String SINGLE_DISABLED = "Disabled";
    public static final String ALL_DISABLED = "ML Diagnostics disabled";
    public static final String UNSUPPORTED_BACKEND = "Backend not supported for ML Diagnostics";
    /**
     * Null when built with the no-argument constructor, meaning every diagnostic type is listed.
     */
    private WarningsContext.WarningType filter;

    public ResultsDiagnosticsTableExtractor() {
    }

    public ResultsDiagnosticsTableExtractor(WarningsContext.WarningType filter) {
        this.filter = filter;
    }

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {

        // Backend support is checked before settings, so an unsupported backend reports that
        // message even when diagnostics are enabled.
        if (!model.backendType.supportsDiagnostics()) {
            return oneLineTable(UNSUPPORTED_BACKEND);
        }

        MLTask.DiagnosticsSettings settings = model.getCoreParams().diagnosticsSettings;

        if (settings != null && settings.enabled) {
            List<List<String>> diags = new ArrayList<>();
            // Starts empty so that a model without recorded diagnostics still gets a row per
            // enabled type, each reading NOTHING_TO_REPORT.
            Map<WarningsContext.WarningType, List<String>> groupedDiags = new HashMap<>();

            if (model.mlDiagnostics != null && model.mlDiagnostics.diagnostics != null && !model.mlDiagnostics.diagnostics.isEmpty()) {
                groupedDiags = model.mlDiagnostics.groupByType();
            }

            addDiagnostics(diags, settings, groupedDiags);

            return diags;
        }

        return oneLineTable(ALL_DISABLED);
    }

    /**
     * The first cell is left blank so the message sits in the second column, matching the label
     * and value layout of the full table.
     */
    private List<List<String>> oneLineTable(String message) {
        List<List<String>> diags = new ArrayList<>();
        List<String> line = new ArrayList<>();
        line.add("");
        line.add(message);
        diags.add(line);
        return diags;
    }

    /**
     * Returns the first setting whose type matches, or empty when none does; a missing setting is
     * then shown as disabled.
     */
    private Optional<MLTask.DiagnosticSetting> getSetting(List<MLTask.DiagnosticSetting> settings, WarningsContext.WarningType type) throws IOException {
        for (MLTask.DiagnosticSetting setting : settings) {
            if (setting.type.equals(type)) {
                return Optional.of(setting);
            }
        }
        return Optional.empty();
    }

    private void addDiagnostics(List<List<String>> diags, MLTask.DiagnosticsSettings settings, Map<WarningsContext.WarningType, List<String>> groupedDiags) throws IOException {
        for (MLDiagnostics.DiagnosticsTypes diagnosticType : MLDiagnostics.DiagnosticsTypes.values()) {

            WarningsContext.WarningType warningType = diagnosticType.warningType;

            if (filter != null && !warningType.equals(filter)) {
                continue;
            }

            Optional<MLTask.DiagnosticSetting> setting = getSetting(settings.settings, warningType);
            List<String> row = new ArrayList<>();
            row.add(diagnosticType.diagnosticDefinition.displayableType);

            if (setting.isPresent() && setting.get().enabled) {
                if (!groupedDiags.containsKey(warningType)) {
                    row.add(NOTHING_TO_REPORT);
                } else {
                    List<String> messages = groupedDiags.get(warningType);
                    // Several messages for one type share a single cell, separated by newlines.
                    row.add(String.join("\n", messages));
                }
            } else {
                row.add(SINGLE_DISABLED);
            }

            diags.add(row);
        }
    }

}
