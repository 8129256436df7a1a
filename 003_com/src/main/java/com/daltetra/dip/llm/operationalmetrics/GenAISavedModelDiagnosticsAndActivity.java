/*
 * Public API payload that pairs a saved model's diagnostic messages with its metrics data point,
 * which may be null.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.coremodel.InfoMessage;

import org.jspecify.annotations.Nullable;

@PartOfPublicAPI
public class GenAISavedModelDiagnosticsAndActivity {
    public InfoMessage.InfoMessages diagnostics;
    public @Nullable AgentOperationalMetricsDataPoint metrics;
}
