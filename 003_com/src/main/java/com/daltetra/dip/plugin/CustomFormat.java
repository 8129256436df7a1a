package com.daltetra.dip.plugin;

import com.google.gson.JsonObject;

/**
 * Factory for one format's reader, writer and schema detector. Each receives the admin and user
 * configs.
 */
public interface CustomFormat {

    /**
     * @return Reader for the custom format
     */
    public CustomFormatInput getReader(JsonObject datasetAdminConfig, JsonObject datasetAutonomousConfig);

    /**
     * @return Writer for the custom format
     */
    public CustomFormatOutput getWriter(JsonObject datasetAdminConfig, JsonObject datasetAutonomousConfig);

    /**
     * @return Schema detector for the custom format
     */
    public CustomFormatSchemaDetector getDetector(JsonObject datasetAdminConfig, JsonObject datasetAutonomousConfig);

}
