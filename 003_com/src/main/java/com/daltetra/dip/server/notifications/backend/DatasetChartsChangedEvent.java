/*
 * Carries the new chart list of a dataset, keyed by its full location, and derives the project key
 * and dataset name from that location on each call.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Fired when the charts of a dataset change
 */
public class DatasetChartsChangedEvent extends BackendEvent implements ProjectEvent {
    public static final String NAME = "dataset-charts-change";

    public final AnyLoc fullDatasetName;
    public final List<DatasetExploreSettings.DatasetChart> charts;

    public DatasetChartsChangedEvent(AnyLoc fullDatasetName, List<DatasetExploreSettings.DatasetChart> charts) {
        // Fails fast with NullPointerException on a null location, since getProjectKey and
        // getDatasetName dereference it; charts are not checked and may be null.
        this.fullDatasetName = Preconditions.checkNotNull(fullDatasetName);
        this.charts = charts;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getProjectKey() {
        return fullDatasetName.getProjectKey();
    }

    public String getDatasetName() {
        return fullDatasetName.getId();
    }

    public List<DatasetExploreSettings.DatasetChart> getCharts() {
        return charts;
    }
}
