/*
 * Runs the stdio MCP client tool through a Python agent tool server. The constructor takes the
 * tool's params and autowires the encryption service. buildKernelDesc pairs the Python class name
 * with the selected code env, container config and cluster and with settings from getConfig.
 * getConfig sends env entries and tool properties as name-to-value maps with secrets decrypted,
 * plus a list of the secret names. initOnce starts the server the first time only, and run refuses
 * inputs without a subtool name before delegating to the base runner.
 */
package com.daltetra.dip.agents.tools.mcp;

import com.daltetra.dip.agents.tools.AbstractPythonAgentToolRunner;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.PythonAgentToolServerKernelDesc;
import com.daltetra.dip.agents.tools.PythonAgentToolServerPool;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class GenericStdioMCPClientToolRunner extends AbstractPythonAgentToolRunner {
    /**
     * Python class the tool server instantiates, passed into the kernel description.
     */
    private static final String PY_CLAZZ = "daltetra.llm.agent_tools.mcp.generic_stdio.GenericStdioMCPClient";
    /**
     * Params are read once at construction; later edits to the tool are not picked up by this
     * runner.
     */
    private final GenericStdioMCPClientTool.Params params;


    @Autowired
    private PasswordEncryptionService encryptionService;

    public GenericStdioMCPClientToolRunner(DSSAuthCtx authCtx, AgentTool at, boolean devKernel, boolean devMode) throws Exception {
        super(authCtx, at);
        this.params = at.getParamsCopyAs(GenericStdioMCPClientTool.Params.class);
        this.devKernel = devKernel;
        this.devMode = devMode;

        // Fills encryptionService, which getConfig needs to decrypt secrets, since this object is
        // created with new rather than by Spring.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * @return the config, does resolve the encrypted passwords
     */
    private JsonObject getConfig() {
        JsonObject config = JSON.toJsonObject(params);

        Map<String, String> resolvedEnv = new HashMap<>();
        JsonArray passwordParams = new JsonArray();
        // Builds a name-to-value map from the list; with entries [{A,1},{A,2}] the later one wins
        // and A maps to 2.
        for (AbstractSQLConnection.CustomDatabaseProperty cdp : params.env) {
            // Only secret, non-blank values are decrypted; their names are recorded in
            // passwordParams.
            if (cdp.secret && StringUtils.isNotBlank(cdp.value)) {
                cdp.value = encryptionService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(authCtx).agentTool(at.name, at.projectKey).field(cdp.name).build(), cdp.value);
                passwordParams.add(cdp.name);
            }
            // Entries with a blank name are left out of the map.
            if (StringUtils.isNotBlank(cdp.name)) {
                resolvedEnv.put(cdp.name, cdp.value);
            }
        }
        // Swaps the list form of env produced by serialization for the resolved name-to-value
        // object.
        if (config.has("env")) {
            config.remove("env");
        }
        config.add("env", JSON.toJsonObject(resolvedEnv));


        Map<String, String> resolvedProperties = new HashMap<>();
        // Tool properties go through the same decrypt-and-map steps as env, and secret names are
        // added to the same passwordParams array.
        for (AbstractSQLConnection.CustomDatabaseProperty cdp : at.dkuProperties) {
            if (cdp.secret && StringUtils.isNotBlank(cdp.value)) {
                cdp.value = encryptionService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(authCtx).agentTool(at.name, at.projectKey).field(cdp.name).build(), cdp.value);
                passwordParams.add(cdp.name);
            }
            if (StringUtils.isNotBlank(cdp.name)) {
                resolvedProperties.put(cdp.name, cdp.value);
            }
        }
        if (config.has("dkuProperties")) {
            config.remove("dkuProperties");
        }
        config.add("dkuProperties", JSON.toJsonObject(resolvedProperties));


        // Holds the names of secret entries from both env and tool properties.
        config.add("dkuPasswordParams", passwordParams);
        return config;
    }

    @Override
    public PythonAgentToolServerKernelDesc buildKernelDesc() throws Exception {
        String envName = new CodeEnvSelector().selectForPythonRecipe(projectKey, params.codeEnvSelection);
        String containerConfName = new ContainerExecConfigSelector().selectConfName_autoTXN(authCtx, projectKey, params.containerExecSelection);
        String clusterId = new ClusterSelector().selectForProject(authCtx, projectKey).getClusterId();
        JsonObject settings = getConfig();
        return PythonAgentToolServerPool.buildKernelDesc(authCtx, at, PY_CLAZZ, null, null, null, false, settings, null, envName, containerConfName, clusterId, devKernel);
    }

    @Override
    protected synchronized void initOnce() throws IOException {
        // The null check makes the server start only once, and synchronized stops two threads from
        // starting it at the same time.
        if (serverAPI == null) {
            try {
                // A blank command is rejected before any kernel description is built; the generic
                // catch below turns it into an IOException.
                if (StringUtils.isBlank(params.command)) {
                    throw new IllegalArgumentException("The command to start the server is required.");
                }
                initToolServer(buildKernelDesc());
            } catch (CustomPythonKernelException e) {
                // Kernel errors pass through unchanged so their own details reach the caller.
                throw e;
            } catch (Exception e) {
                throw new IOException("Failed to initialize Python Agent Tool", e);
            }
        }
    }

    @Override
    public AgentToolRunner.AgentToolOutput run(AgentToolRunner.AgentToolInput input) throws Exception {
        // Every call must name the MCP subtool to invoke; a blank name fails here before the base
        // runner is reached.
        if (StringUtils.isBlank(input.subtoolName)) {
            throw new IllegalArgumentException("Subtool name is required, please set the name of the subtool to use in the 'subtoolName' field.");
        }
        return super.run(input);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.genai.agents.tools");
}
