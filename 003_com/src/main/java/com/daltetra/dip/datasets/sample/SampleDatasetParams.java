/*
 * Holds a sample dataset's parameters: the plugin and sample it comes from plus an optional
 * version, with no connection.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;

public class SampleDatasetParams extends AbstractFSDatasetHandler.AbstractFSConfig {
    private static final long serialVersionUID = 1L;
    public String pluginId;
    public String sampleName;
    public String version;

    public String getVersionAsString() {
        // allow to not have the `version` field in the params
        return version == null ? "" : version;
    }

    @Override
    public String getConnection() {
        return null;
    }
}
