/*
 * Defines a stdio MCP client agent tool: its saved parameters (launch command, arguments,
 * environment entries, subtool states, code env and container choices) and the META that ties the
 * tool type to those parameters and to GenericStdioMCPClientToolRunner. Secret environment values
 * are encrypted in encryptPasswords when the tool is saved. The descriptor, cache key and
 * call-description methods each open a short-lived runner in try-with-resources and close it
 * before returning. buildRunner instead returns a runner that the caller owns, with dev flags
 * taken from the tool's properties.
 */
package com.daltetra.dip.agents.tools.mcp;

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
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GenericStdioMCPClientTool {

    /**
     * Serialized to and from the tool's JSON params; the same shape is what the runner turns into
     * the Python kernel's settings.
     */
    public static class Params implements AgentToolParams, ParamsWithSelectableCodeEnv, ParamsWithContainerizable {
        CodeEnvSelection codeEnvSelection = CodeEnvSelection.inherit();
        ContainerExecSelection containerExecSelection = new ContainerExecSelection();

        public String command;
        public List<String> args = new ArrayList<>();
        /**
         * Entries flagged secret are encrypted by encryptPasswords on save and decrypted again by
         * the runner when it builds the env map sent to the server process.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> env = new ArrayList<>();
        /**
         * State given to every subtool whose name is absent from subtoolsStateOverride.
         */
        public boolean subtoolsEnabledByDefault = true;
        /**
         * Per-subtool enabled flags keyed by subtool name, applied in getResultingDescriptor.
         */
        public HashMap<String, Boolean> subtoolsStateOverride = new HashMap<>();
        public int initTimeout = 300;
        public int requestTimeout = 3600;
        public AgentToolRunner.AgentToolOutputImageHandlingMode imageHandlingMode = AgentToolRunner.AgentToolOutputImageHandlingMode.ONLY_ADD_AS_ARTIFACT;

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return codeEnvSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection codeEnvSelection) {
            this.codeEnvSelection = codeEnvSelection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject to) {
            List<CodeEnvModel.CodeEnvUsage> r = new ArrayList<>();
            // Reads params from the tool object rather than from this instance; the cast throws
            // ClassCastException if the object is not an AgentTool.
            Params p = ((AgentTool) to).getParamsCopyAs(Params.class);
            // Only an explicitly chosen env is reported as a Python usage; any other mode yields
            // an empty list.
            if (p.codeEnvSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                r.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, p.codeEnvSelection.envName, CodeEnvModel.EnvUsage.AGENT_TOOL,
                        to.getProjectKey(), to.getId()));
            }
            return r;
        }

        @Override
        public ContainerExecSelection getContainerSelection() {
            return containerExecSelection;
        }

        @Override
        public void setContainerSelection(ContainerExecSelection appExec) {
            this.containerExecSelection = appExec;
        }
    }

    public static final AgentToolMeta META = new AgentToolMeta(false) {
        @Override
        public String getType() {
            return "GenericStdioMCPClient";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        @Override
        public List<SavedModel.AgentDependency> getDependencies(AgentTool atool) {
            // The tool declares no dependencies; a new empty list is returned on each call.
            return new ArrayList<>();
        }

        @Override
        public void encryptPasswords(AuthCtx authCtx, AgentTool atool, PasswordEncryptionService pes) {
            super.encryptPasswords(authCtx, atool, pes);

            // Edits are made on this params object and only reach the tool through the
            // reassignment below.
            Params p = atool.getParamsCopyAs(Params.class);
            if (p.env != null) {
                for (AbstractSQLConnection.CustomDatabaseProperty cdp : p.env) {
                    // Non-secret entries and secret entries with a blank value are left untouched.
                    if (cdp.secret && StringUtils.isNotBlank(cdp.value)) {
                        // The secret context binds the value to this tool's name, project and
                        // entry name, the same context shape the runner builds for decryption.
                        cdp.value = pes.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).agentTool(atool.name, atool.projectKey).field(cdp.name).build(), cdp.value);
                    }
                }
            }
            // Writes the edited params back as JSON so the stored tool carries the encrypted
            // values.
            atool.params = JSON.toJsonObject(p);
        }

        @Override
        public AgentToolMeta.ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool atool, JsonObject agentConf) throws Exception {
            TransactionContext.assertNoAttachedTransaction(); // ensure we never run this in a transaction
            // The runner is built with devKernel and devMode both false and closed once the
            // descriptor has been read.
            try (GenericStdioMCPClientToolRunner runner = new GenericStdioMCPClientToolRunner((DSSAuthCtx) authCtx, atool, false, false)) {
                ToolDescriptor desc = runner.getResultingDescriptor(atool);
                Params params = atool.getParamsCopyAs(Params.class);
                // With subtoolsEnabledByDefault true and an override of {"search": false}, subtool
                // "search" ends disabled and "fetch" enabled.
                desc.subtools.forEach(subtool -> {
                    // A subtool takes its state from the override map when its name is present
                    // there. A name missing from the map follows the default state.
                    subtool.enabled = params.subtoolsStateOverride.getOrDefault(subtool.name, params.subtoolsEnabledByDefault);
                });
                return desc;
            }
        }

        @Override
        public String getResultingDescriptorCacheKey(AuthCtx authCtx, String projectKey, AgentTool atool) throws Exception {
            // Building the kernel description resolves the code env, container config, cluster and
            // settings; the cache key is that description's pool key.
            try (GenericStdioMCPClientToolRunner runner = new GenericStdioMCPClientToolRunner((DSSAuthCtx) authCtx, atool, false, false)) {
                return runner.buildKernelDesc().getPoolKey();
            }
        }

        @Override
        public ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool atool, LLMClient.FunctionTool functionCallTool, AgentToolRunner.AgentToolInput fullInput) throws Exception {
            TransactionContext.assertNoAttachedTransaction(); // ensure we never run this in a transaction
            try (GenericStdioMCPClientToolRunner runner = new GenericStdioMCPClientToolRunner((DSSAuthCtx) authCtx, atool, false, false)) {
                return runner.getToolCallDescription(atool, functionCallTool, fullInput);
            }
        }

        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool atool, boolean devKernel) throws Exception {
            // Dev mode comes from the tool's own properties, and defaults to false when the key is
            // absent.
            com.daltetra.dip.utils.Params dkuParams = AbstractSQLConnection.CustomDatabaseProperty.toParams(atool.dkuProperties);
            boolean devMode = dkuParams.getBoolParam("dku.agents.tool.python.devMode", false);
            return new GenericStdioMCPClientToolRunner((DSSAuthCtx) authCtx, atool, devKernel, devMode);
        }
    };

}
