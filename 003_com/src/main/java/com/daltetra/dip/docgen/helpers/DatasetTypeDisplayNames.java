/*
 * Maps each built-in file dataset type constant to a readable name. Callers pass their own
 * fallback, so other types and connector types still get a name.
 */
package com.daltetra.dip.docgen.helpers;

import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;

import java.util.Map;

/**
 * Readable names of the built-in file-based dataset types, for generated documents.
 */
public class DatasetTypeDisplayNames {
    /**
     * An immutable map with thirteen entries. Map.ofEntries fails when the class is loaded if two
     * type constants have the same value.
     */
    private static final Map<String, String> DISPLAY_NAMES = Map.ofEntries(
            Map.entry(BuiltinFSDatasets.FS_TYPE, "Server filesystem"),
            Map.entry(BuiltinFSDatasets.HDFS_TYPE, "HDFS"),
            Map.entry(BuiltinFSDatasets.S3_TYPE, "Amazon S3"),
            Map.entry(BuiltinFSDatasets.GCS_TYPE, "Google Cloud Storage"),
            Map.entry(BuiltinFSDatasets.AZURE_TYPE, "Azure Blob Storage"),
            Map.entry(BuiltinFSDatasets.FTP_TYPE, "FTP"),
            Map.entry(BuiltinFSDatasets.SFTP_TYPE, "SFTP"),
            Map.entry(BuiltinFSDatasets.SCP_TYPE, "SCP"),
            Map.entry(BuiltinFSDatasets.HTTP_TYPE, "HTTP"),
            Map.entry(BuiltinFSDatasets.UPLOADED_FILES_TYPE, "Uploaded files"),
            Map.entry(BuiltinFSDatasets.SHAREPOINTONLINE_TYPE, "SharePoint Online"),
            Map.entry(BuiltinFSDatasets.FILES_IN_FOLDER_TYPE, "Files in folder"),
            Map.entry(BuiltinFSDatasets.DATABRICKS_VOLUME_TYPE, "Databricks volume"));

    private DatasetTypeDisplayNames() {
    }

    /** The readable name of a built-in type, else defaultValue */
    public static String getOrDefault(String type, String defaultValue) {
        // For example, the S3 type gives "Amazon S3", while an unlisted type gives back the
        // caller's defaultValue unchanged.
        return DISPLAY_NAMES.getOrDefault(type, defaultValue);
    }
}
