/*
 * Holds the monitoring wizard's user choices and, nested, the flow object names resolved from
 * them; a null name there means that object is not created.
 */
package com.daltetra.dip.unifiedmonitoring.wizard;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class MonitoringWizardSettings {
    public final boolean createMes;
    public final boolean createOutputDataset;
    public final String deploymentId;
    public MonitoringWizardSettings(final boolean createMes, final boolean createOutputDataset, final String deploymentId) {
        this.createMes = createMes;
        this.createOutputDataset = createOutputDataset;
        this.deploymentId = deploymentId;
    }

    /**
     * Filled by setupExternalModelMonitoring and read by createMonitoringElements.
     */
    public static class FlowObjectsCreationRequestParams {
        public @NonNull String inputDatasetName;
        public @Nullable String mesName;
        public @Nullable String outputDatasetName;
    }
}
