/*
 * Describes which templating kernel is wanted: the user, project, code env and container config,
 * plus routing and resource context used only by the pool.
 */
package com.daltetra.dip.documenttemplating;

import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.llm.langchain.DevKernelDesc;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;

public class DocumentTemplatingServerKernelDesc extends DevKernelDesc {
    public DSSAuthCtx authCtx;
    public String projectKey;
    public String envName;
    public String containerConfName;

    // for pool only
    String poolKey;
    ComputeResourceUsageContext cruContext;
    JobContext jobContext;

    @Override
    public String getDevKernelKey() {
        // Valid only for dev kernels; the assertion fires only when assertions are enabled. The
        // key joins the user identifier, the project key and a fixed suffix.
        assert isDevKernel;
        return authCtx.getIdentifier() + "-" + projectKey + "-document-templating";
    }
}
