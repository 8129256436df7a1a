/*
 * Carries one check run: the final fields fix the project, check, cluster and container choice
 * when it is built, while plugin parameters, check parameters, the code file path and an error are
 * set afterwards. ProjectStandardsKernelPool reads the request to build both its kernel descriptor
 * and the command it sends to the kernel.
 */
package com.daltetra.dip.projectstandards;

import com.daltetra.dip.plugins.model.PluginSettings;
import com.google.gson.JsonObject;

import org.jspecify.annotations.NonNull;

public class ProjectStandardsCheckRunRequest {
    public final String projectKey;
    public final ProjectStandardsCheck check;

    public final String clusterId;

    /** Container configuration to run the check in; null or empty runs the check locally */
    public final String containerConfName;

    public PluginParams pluginParams;
    public JsonObject checkParams;

    public String codeFileRelativePath;

    public Exception error;

    public ProjectStandardsCheckRunRequest(String projectKey, ProjectStandardsCheck check,
                                           String containerConfName, String clusterId) {
        this.projectKey = projectKey;
        this.check = check;
        this.containerConfName = containerConfName;
        this.clusterId = clusterId;
    }

    public static class PluginParams {
        public final String pluginId;
        public final PluginSettings pluginSettings;

        public PluginParams(String pluginId, PluginSettings pluginSettings) {
            this.pluginId = pluginId;
            this.pluginSettings = pluginSettings;
        }
    }

    /**
     * Returns an empty string rather than null when no plugin parameters were attached, so callers
     * can compare or concatenate the result without a null check.
     */
    public @NonNull String getPluginId() {
        if (pluginParams != null) {
            return pluginParams.pluginId;
        } else {
            return "";
        }
    }
}
