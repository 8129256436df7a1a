/*
 * Holds the result of comparing a deployment update's settings with those of the previous update,
 * as a list of named file changes plus a flag for whether the infrastructure changed.
 */
package com.daltetra.dip.deployer.common.deployments.actions.updates;

import com.daltetra.dip.transactions.git.GitModel;

import java.util.List;

/**
 * Represents a diff in the settings of a deployment update compared to its
 * previous deployment update
 */
public class DeploymentUpdateDiff {
    /**
     * Mutable through the setter so the flag can be raised after construction, even when no
     * infrastructure item is added to items.
     */
    private boolean hasInfraChange;
    public final List<Item> items;

    public DeploymentUpdateDiff(boolean hasInfraChange,
                                List<Item> items) {
        this.hasInfraChange = hasInfraChange;
        this.items = items;
    }

    public void setHasInfraChange(boolean hasInfraChange) {
        this.hasInfraChange = hasInfraChange;
    }

    public static class Item {
        private final String id;
        private final GitModel.FileChange fileChange;

        public Item(String id, GitModel.FileChange fileChange) {
            this.id = id;
            this.fileChange = fileChange;
        }
    }
}
