/*
 * Holds the settings of an inline dataset: whether changes are tracked, whether empty data counts
 * as not ready, clipboard access, and where and how rows are imported (source type, upload box,
 * append or replace mode, source dataset name). The public fields are set directly, and the
 * overridden getters expose them to the dataset interfaces.
 */
package com.daltetra.dip.datasets.inline;

import com.daltetra.dip.datasets.EditableDatasetConfig;
import com.daltetra.dip.datasets.fs.UploadableDatasetConfig;

public class InlineDatasetConfig extends EditableDatasetConfig implements UploadableDatasetConfig {
    private static final long serialVersionUID = -1;

    public boolean keepTrackOfChanges = false;
    public boolean notReadyIfEmpty;
    public boolean enableClipboardApi = false;

    public ImportSourceType importSourceType;
    public String uploadBoxId;
    public ImportMode importMode;
    public String importDatasetSmartName;

    public enum ImportSourceType {
        DATASET,
        FILE,
        NONE
    }

    public enum ImportMode {
        APPEND,
        REPLACE
    }

    @Override
    public String getUploadBoxId() {
        return uploadBoxId;
    }

    @Override
    public boolean keepTrackOfChanges() {
        return keepTrackOfChanges;
    }

    @Override
    public String getConnection() {
        // Always null, so this dataset type has no connection.
        return null;
    }

    @Override
    public boolean isNotReadyIfEmpty() {
        return this.notReadyIfEmpty;
    }
}
