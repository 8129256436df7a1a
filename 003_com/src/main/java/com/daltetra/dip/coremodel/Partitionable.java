package com.daltetra.dip.coremodel;

import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;

public interface Partitionable {

    /**
     * Returns the dataset's partitioning descriptor
     *
     * @return the dataset's partitioning descriptor
     */
    PartitioningScheme getPartitioningSchema();

    /**
     * Dataset flow options.
     *
     * @return the dataset's flow options
     */
    SerializedDataset.FlowOptions getFlowOptions();

    /**
     * Gets the key of the project of this partitionable.
     *
     * @return {@code String}
     */
    String getProjectKey();

    /**
     * Gets the name of this partitionable.
     *
     * @return {@code String}
     */
    String getName();

    /**
     * Gets full (project-prefixed) name of this partitionable.
     *
     * @return {@code String}
     */
    default String getFullName() {
        // Goes through getLoc, so an implementation that overrides getLoc also changes the full
        // name returned here.
        return getLoc().getFullName();
    }

    /**
     * Initialise a partition handler for this partitionable.
     *
     * @return the partition handler for this partitionable.
     */
    PartitionableHandler buildHandler(AuthCtx authCtx);

    /**
     * Gets the location of this partitionable.
     *
     * @return {@code AnyLoc}
     */
    default AnyLoc getLoc() {
        // Builds a new AnyLoc on each call from the current project key and name, so nothing is
        // cached.
        return new AnyLoc(getProjectKey(), getName());
    }
}
