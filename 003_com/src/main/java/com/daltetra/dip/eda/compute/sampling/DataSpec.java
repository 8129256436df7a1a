/*
 * Mutable holder for the data a sample is drawn from: input dataset name, dataset selection,
 * auto-refresh flag, refresh counter and container execution selection, with public fields set
 * directly or by JSON deserialization.
 */
package com.daltetra.dip.eda.compute.sampling;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;

@UIModel
public class DataSpec {
    public String inputDatasetSmartName;
    public StreamableDatasetSelection datasetSelection;
    public boolean autoRefreshSample;
    public int refreshTrigger;
    /**
     * Starts as a new selection, so objects from either constructor hold one unless it is
     * replaced.
     */
    public ContainerExecSelection containerSelection = new ContainerExecSelection();

    //for json deserialization
    private DataSpec() {
    }

    /**
     * Leaves autoRefreshSample false and refreshTrigger 0.
     */
    @VisibleForTesting
    public DataSpec(String inputDatasetSmartName, StreamableDatasetSelection datasetSelection) {
        this.inputDatasetSmartName = inputDatasetSmartName;
        this.datasetSelection = datasetSelection;
    }
}
