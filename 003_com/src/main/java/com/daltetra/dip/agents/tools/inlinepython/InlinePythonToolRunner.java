/*
 * Runs inline Python agent tool code in a tool server kernel. buildKernelDesc chooses a container
 * config, a cluster and a code environment from the project and the tool's params, then builds the
 * kernel description carrying the code. initOnce uses that description to start the tool server,
 * and does so only while serverAPI is still unset.
 */
package com.daltetra.dip.agents.tools.inlinepython;

import com.daltetra.dip.agents.tools.AbstractPythonAgentToolRunner;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.PythonAgentToolServerKernelDesc;
import com.daltetra.dip.agents.tools.PythonAgentToolServerPool;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

public class InlinePythonToolRunner extends AbstractPythonAgentToolRunner {

    private final InlinePythonTool.Params params;

    public InlinePythonToolRunner(DSSAuthCtx authCtx, AgentTool at, boolean devKernel, boolean devMode) throws Exception {
        super(authCtx, at);
        this.params = at.getParamsCopyAs(InlinePythonTool.Params.class);
        this.devKernel = devKernel;
        this.devMode = devMode;
    }

    @Override
    public PythonAgentToolServerKernelDesc buildKernelDesc() throws Exception {
        // Container choice is made for the USER_CODE workload type from the tool's own container
        // selection.
        String containerConfName = new ContainerExecConfigSelector().selectName_autoTXN(projectKey, params.containerExecSelection, WorkloadType.USER_CODE);

        String clusterId = new ClusterSelector().selectForProject(authCtx, projectKey).getClusterId();
        String envName = new CodeEnvSelector().selectForPythonRecipe(projectKey, params.codeEnvSelection);
        return PythonAgentToolServerPool.buildKernelDesc(authCtx, at, null, params.code, null, null, true, null, null, envName, containerConfName, clusterId, devKernel);
    }

    /**
     * Synchronized, so concurrent callers run the null check one at a time and do not build the
     * kernel in parallel.
     */
    @Override
    protected synchronized void initOnce() throws IOException {
        if (serverAPI == null) {
            try {
                PythonAgentToolServerKernelDesc kernelDesc = buildKernelDesc();
                initToolServer(kernelDesc);
            } catch (CustomPythonKernelException pe) {
                throw pe;
            } catch (Exception e) {
                throw new IOException("Failed to initialize Python Agent Tool", e);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.genai.agents.tools.inlinepython");
}
