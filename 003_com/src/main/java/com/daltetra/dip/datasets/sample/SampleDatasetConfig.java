/*
 * Holds the schema and row count of one sample dataset version, either read from a JSON config
 * file by build or rebuilt from a legacy descriptor.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class SampleDatasetConfig {
    private static final long serialVersionUID = 1L;

    public @Nullable List<SchemaColumn> columns;

    public @Nullable Integer rowCount;

    public static SampleDatasetConfig build(File file) throws IOException {
        SampleDatasetConfig config = JSON.parseFile(file, SampleDatasetConfig.class);
        return config;
    }

    public static SampleDatasetConfig buildFromLegacySampleDatasetDesc(SampleDatasetDesc desc) {
        SampleDatasetConfig config = new SampleDatasetConfig();
        config.rowCount = desc.meta.getRowCount();
        // Assigns the descriptor's own list, so both objects share the same column list.
        config.columns = desc.columns;
        return config;
    }

}
