/*
 * Holds what is needed to launch or find a Python agent tool kernel: the tool's identity and
 * version number, its class or code, configs, environment, container, cluster, pool and usage
 * contexts.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.llm.langchain.DevKernelDesc;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.Params;
import com.google.gson.JsonObject;

public class PythonAgentToolServerKernelDesc extends DevKernelDesc {
    DSSAuthCtx authCtx;
    String projectKey;
    String toolId;
    long toolVersionNumber;

    String pyClazz;
    String code;
    JsonObject config;
    JsonObject pluginConfig;
    String envName;
    String containerConfName;
    String pluginId;
    String libFolder;
    boolean loadPythonLibs;
    String clusterId;
    String poolKey;
    Params dkuProperties;
    boolean singleInstance;
    ComputeResourceUsageContext cruContext;
    JobContext jobContext;

    @Override
    public String getDevKernelKey() {
        // Only valid for dev kernels, which the assertion checks when assertions are enabled. The
        // key joins auth identifier, project key and tool id with dashes; for example, u1, P1 and
        // t7 give u1-P1-t7.
        assert isDevKernel;
        return authCtx.getIdentifier() + "-" + projectKey + "-" + toolId;
    }

    public String getPoolKey() {
        return poolKey;
    }
}
