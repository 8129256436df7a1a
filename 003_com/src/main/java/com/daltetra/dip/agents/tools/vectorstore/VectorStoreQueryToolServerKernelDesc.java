/*
 * Holds the settings used to set up a vector store query tool kernel: auth context, context and
 * source project keys, tool id and version, knowledge bank and its version, tool params, code env,
 * container and cluster choices, plus a pool key and usage contexts. getDevKernelKey builds a key
 * from the caller identity, the source project and the tool id.
 */
package com.daltetra.dip.agents.tools.vectorstore;

import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryTool.VectorStoreQueryToolParams;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.llm.langchain.DevKernelDesc;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.Params;

/**
 * The dev kernel key leaves out toolVersionNumber and rkVersion, so different versions of the same
 * tool for one caller and project map to the same key.
 */
public class VectorStoreQueryToolServerKernelDesc extends DevKernelDesc {

    public DSSAuthCtx authCtx;
    public String contextProjectKey;
    public String sourceProjectKey;
    public String toolId;
    public long toolVersionNumber;
    public RetrievableKnowledge rk;
    public String rkVersion;
    public VectorStoreQueryToolParams params;

    public Params dkuProperties = new Params();

    public boolean singleInstance;

    public String envName;

    public String containerConfName;

    public String clusterId;

    /**
     * Package-private, so code outside this package can only read it through getPoolKey.
     */
    String poolKey;

    ComputeResourceUsageContext cruContext;
    JobContext jobContext;

    @Override
    public String getDevKernelKey() {
        // The assert is checked only when assertions are enabled; otherwise the key is built even
        // if this is not a dev kernel.
        assert (this.isDevKernel);
        return authCtx.getIdentifier()
                + "-" + this.sourceProjectKey
                + "-" + this.toolId;
    }

    public String getPoolKey() {
        return poolKey;
    }
}
