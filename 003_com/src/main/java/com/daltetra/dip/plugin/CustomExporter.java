package com.daltetra.dip.plugin;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.RowInputStream;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.File;

/**
 * Exporter writing files into the folder given to initialize. close narrows Closeable and throws
 * no checked exception, so callers need no catch around it.
 */
public interface CustomExporter extends Closeable {

    /**
     * Initialize the exporter
     * 
     * @param exporterConfig admin settings
     * @param exporterAutonomousConfig user settings
     * @param datasetSchema of the dataset to export
     * @param folder the temp folder to export files to
     * @throws Exception
     */
    public void initialize(JsonObject exporterConfig, JsonObject exporterAutonomousConfig, Schema datasetSchema, File folder) throws Exception;

    /**
     * Send rows and columns to the output
     * 
     * @param inputStream rows to export
     * @throws Exception
     */
    public void stream(RowInputStream inputStream) throws Exception;

    /**
     * @return total bytes written
     */
    public long getWrittenBytes() throws Exception;

    /**
     * Clean up any remaining resource and flush file
     */
    public void close();
}
