/*
 * Bundles what is needed to create and start one guardrail kernel; the pool fills it per call and
 * uses the same object as both creation and start descriptor.
 */
package com.daltetra.dip.llm.governance.custom;

import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.google.gson.JsonObject;

public class PythonGuardrailServerKernelDesc {
    DSSAuthCtx kernelAuthCtx;
    String projectKey;
    String code;
    JsonObject config;
    JsonObject pluginConfig;
    String envName;
    String containerConfName;
    String pluginId;
    String libFolder;
    boolean loadPythonLibs;
    /**
     * Stays true only until the pool overwrites it, which getServerAPI does on every call.
     */
    boolean impersonate = true; // default when not set
    String clusterId;
    /**
     * Grouping key for pooled kernels, built in getServerAPI from the other settings.
     */
    String poolKey;
    ComputeResourceUsageContext cruContext;
    JobContext jobContext;
}
