package com.daltetra.dip.datasets.fs;

/**
 * Dataset params whose data is sent by the user into an upload box.
 */
public interface UploadableDatasetConfig {
    /** The upload box that holds the files, or null when there is none */
    String getUploadBoxId();
}
