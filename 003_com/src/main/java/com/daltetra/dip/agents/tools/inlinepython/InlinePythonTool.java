/*
 * Declares the inline Python agent tool: its settings, and the META that plugs it into the agent
 * tool framework. Descriptor building, the descriptor cache key and tool-call descriptions are
 * each handled by a short-lived InlinePythonToolRunner. That runner is opened with devKernel and
 * devMode off and closed within the same call. buildRunner instead returns a runner that the
 * caller owns, with dev mode taken from the tool's custom properties. Params hold the Python code
 * and its dependency list, plus code env and container selections exposed through the selectable
 * code env and containerizable interfaces.
 */
package com.daltetra.dip.agents.tools.inlinepython;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InlinePythonTool {
    public static final AgentToolMeta META = new AgentToolMeta(false) {
        @Override
        public String getType() {
            return "InlinePython";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        @Override
        public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) throws IOException {
            // With no readable params an empty list is returned; otherwise the params' own
            // dependency list is returned as stored.
            List<SavedModel.AgentDependency> dependencies = new ArrayList<>();
            Params params = tool.getParamsCopyAs(Params.class);
            if (params != null) {
                return params.dependencies;
            }
            return dependencies;
        }

        @Override
        public ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) throws Exception {
            TransactionContext.assertNoAttachedTransaction();
            // The cast requires a DSSAuthCtx; any other AuthCtx type fails with ClassCastException
            // before a runner exists.
            try (InlinePythonToolRunner runner = new InlinePythonToolRunner((DSSAuthCtx) authCtx, tool, false, false)) {
                return runner.getResultingDescriptor(tool);
            }
        }

        @Override
        public String getResultingDescriptorCacheKey(AuthCtx authCtx, String projectKey, AgentTool tool) throws Exception {
            try (InlinePythonToolRunner runner = new InlinePythonToolRunner((DSSAuthCtx) authCtx, tool, false, false)) {
                // The cache key is the kernel description's pool key, so tools that map to the
                // same kernel description share one cached descriptor.
                return runner.buildKernelDesc().getPoolKey();
            }
        }

        @Override
        public ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) throws Exception {
            TransactionContext.assertNoAttachedTransaction();
            try (InlinePythonToolRunner runner = new InlinePythonToolRunner((DSSAuthCtx) authCtx, tool, false, false)) {
                return runner.getToolCallDescription(tool, descriptor, input);
            }
        }

        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) throws Exception {
            // devMode comes from the tool's custom property "dku.agents.tool.python.devMode",
            // default false, while devKernel is chosen by the caller.
            com.daltetra.dip.utils.Params dkuParams = AbstractSQLConnection.CustomDatabaseProperty.toParams(tool.dkuProperties);
            boolean devMode = dkuParams.getBoolParam("dku.agents.tool.python.devMode", false);
            return new InlinePythonToolRunner((DSSAuthCtx) authCtx, tool, devKernel, devMode);
        }
    };

    public static class Params implements AgentToolParams, ParamsWithSelectableCodeEnv, ParamsWithContainerizable {
        public String code;
        public ContainerExecSelection containerExecSelection = new ContainerExecSelection();
        /**
         * Starts in inherit mode, which collectCodeEnvUsage does not report as a usage.
         */
        public CodeEnvSelection codeEnvSelection = CodeEnvSelection.inherit();
        public List<SavedModel.AgentDependency> dependencies = new ArrayList<>();

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return codeEnvSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection envSelection) {
            this.codeEnvSelection = envSelection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            List<CodeEnvModel.CodeEnvUsage> usages = new ArrayList<>();
            // Params are read from the given object rather than from this instance, so the object
            // must be an AgentTool or the cast fails.
            InlinePythonTool.Params p = ((AgentTool) object).getParamsCopyAs(InlinePythonTool.Params.class);
            // Only an explicitly named environment is recorded as a Python usage for this tool;
            // inherit yields an empty list.
            if (p.codeEnvSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(
                        CodeEnvModel.EnvLang.PYTHON,
                        p.codeEnvSelection.envName, CodeEnvModel.EnvUsage.AGENT_TOOL,
                        object.getProjectKey(),
                        object.getId()));
            }
            return usages;
        }

        @Override
        public ContainerExecSelection getContainerSelection() {
            return containerExecSelection;
        }

        @Override
        public void setContainerSelection(ContainerExecSelection containerExecSelection) {
            this.containerExecSelection = containerExecSelection;
        }
    }
}
