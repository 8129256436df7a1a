/*
 * Configuration for a local filesystem dataset, whose connection and path fields come from the
 * inherited filesystem config base.
 */
package com.daltetra.dip.datasets.fs;

public class FilesystemDatasetConfig extends AbstractFSDatasetHandler.AbstractFSConfig {
    private static final long serialVersionUID = -1L;

    public FilesystemDatasetConfig() {
    }

    /**
     * Sets both inherited fields directly; neither value is validated here.
     */
    public FilesystemDatasetConfig(String connection, String path) {
        this.connection = connection;
        this.path = path;
    }
} // endof FilesystemDatasetConfig
