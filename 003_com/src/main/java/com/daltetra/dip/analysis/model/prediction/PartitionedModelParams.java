/*
 * Holds the on/off switch for a partitioned model, the partitioning dimension names and their
 * optional types, and the dataset selection, which defaults to the full dataset.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.scoring.builders.DimensionType;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class PartitionedModelParams {

    public boolean enabled;

    public List<String> dimensionNames;

    public @Nullable List<DimensionType> dimensionTypes;

    public StreamableDatasetSelection ssdSelection = StreamableDatasetSelection.full();

    public boolean isEnabled() {
        return enabled;
    }
}
