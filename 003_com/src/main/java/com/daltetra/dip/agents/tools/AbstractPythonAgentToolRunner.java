/*
 * Base runner that sends agent-tool calls to a Python kernel through `serverAPI`. Subclasses
 * implement `initOnce`, and every operation calls it first so `serverAPI` is set before use.
 * `initOnce` in turn relies on `initToolServer`. In dev mode that method starts a dedicated server
 * with its own log folder, and otherwise it borrows a server API from the shared pool. Future
 * results are awaited synchronously and their failures are rewrapped into `IOException` or other
 * specific exceptions.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractPythonAgentToolRunner implements AgentToolRunner {
    /**
     * Stays `null` until `initToolServer` runs. `close` skips it while it is `null`.
     */
    protected PythonAgentToolServerAPI serverAPI;
    protected final DSSAuthCtx authCtx;
    protected String projectKey;
    protected final AgentTool at;
    /**
     * Chooses between a dedicated kernel started here and one obtained from
     * `PythonAgentToolServerPool`.
     */
    protected boolean devMode;
    protected boolean devKernel;

    public AbstractPythonAgentToolRunner(DSSAuthCtx authCtx, AgentTool agentTool) throws Exception {
        this.authCtx = authCtx;
        this.at = agentTool;
        this.projectKey = agentTool.projectKey;
    }

    protected abstract void initOnce() throws IOException;

    public abstract PythonAgentToolServerKernelDesc buildKernelDesc() throws Exception;

    @Override
    public SmartLogTail getKernelLog() throws Exception {
        initOnce();
        return serverAPI.getKernelLog();
    }

    protected void initToolServer(PythonAgentToolServerKernelDesc desc) throws Exception {
        if (devMode) {
            // Logs go under `agent-tools/<projectKey>/<toolId>/logs` in the app directory.
            File logBaseDir = DKUApp.getFile("agent-tools", at.projectKey, at.id, "logs");
            PythonAgentToolServer toolServer = new PythonAgentToolServer(
                    desc.authCtx,
                    desc.projectKey,
                    desc.toolId,
                    desc.pyClazz, desc.code, desc.envName, desc.containerConfName,
                    desc.pluginId, desc.libFolder, desc.config, desc.pluginConfig,
                    desc.loadPythonLibs);
            // A kernel that fails to start is closed before the exception is rethrown, so
            // `serverAPI` is never assigned a half-started server.
            try {
                toolServer.start(false, true, logBaseDir);
            } catch (Exception e) {
                logger.warn("Kernel failed to start, closing it", e);
                IOUtils.closeQuietly(toolServer, null);
                throw e;
            }
            serverAPI = toolServer;
        } else {
            PythonAgentToolServerPool kernelPool = SpringUtils.getBean(PythonAgentToolServerPool.class);
            serverAPI = kernelPool.getServerAPI(desc);
        }
    }

    @Override
    public void close() {
        if (serverAPI != null) {
            IOUtils.closeQuietly(serverAPI);
        }
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public AgentToolOutput run(AgentToolInput input) throws Exception {
        initOnce();
        try {
            return serverAPI.runAsync(input).get();
        } catch (Exception e) {
            // Failures of the awaited call arrive wrapped, so a `CustomPythonKernelException`
            // cause is unwrapped and rethrown as is to expose the Python error. Any other failure
            // becomes a generic `IOException`.
            if (e.getCause() instanceof CustomPythonKernelException) {
                throw (CustomPythonKernelException) e.getCause();
            } else {
                throw new IOException("Processing failed", e);
            }
        }
    }

    @Override
    public boolean stopDevKernel() {
        PythonAgentToolServerPool kernelPool = SpringUtils.getBean(PythonAgentToolServerPool.class);
        return kernelPool.stopDevKernel(authCtx, at);
    }

    public AgentToolMeta.ToolDescriptor getResultingDescriptor(AgentTool tool) throws Exception {
        initOnce();
        try {
            AgentToolMeta.ToolDescriptor ret = serverAPI.getResultingDescriptorAsync(tool).get();
            // The tool name always replaces the name returned by Python. Extra LLM text is
            // appended after a blank line. For example, "Searches docs" plus "Use for X" gives
            // "Searches docs\n\nUse for X", while a blank Python description gives just "Use for
            // X".
            ret.name = AgentToolMeta.ToolDescriptor.sanitiseToolName(tool.name);
            if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                if (StringUtils.isNotBlank(ret.description)) {
                    ret.description += "\n\n";
                }
                ret.description = StringUtils.defaultString(ret.description) + tool.additionalDescriptionForLLM;
            }
            return ret;
        } catch (Exception e) {
            throw new IOException("Fetching descriptor from Python tool failed", e);
        }
    }

    public AgentToolMeta.ToolCallDescription getToolCallDescription(AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolInput input) throws Exception {
        initOnce();
        try {
            AgentToolMeta.ToolCallDescription toolCallDescription = serverAPI.getToolCallDescriptionAsync(tool, descriptor, input).get();
            // A `null` answer from the kernel is replaced by an empty description, so callers
            // never receive `null`.
            return Objects.requireNonNullElseGet(toolCallDescription, AgentToolMeta.ToolCallDescription::empty);
        } catch (Exception e) {
            throw new IOException("Generating description for tool call failed", e);
        }
    }

    public JsonObject loadSampleQuery(AgentTool tool) throws Exception {
        initOnce();
        try {
            return serverAPI.loadSampleQuery(tool).get();
        } catch (Exception e) {
            // Only an error answered by the tool's Python code means that no sample query is
            // implemented; a crashed, failed or interrupted call keeps its own error.
            if (!(e.getCause() instanceof JavaBlockLink.RequestFailedException)) {
                throw new IOException("Loading sample query failed", e);
            }
            throw new IllegalArgumentException(String.format("The plugin developer of %s tool did not provide a default sample query. Please implement `load_sample_query()` in the plugin.", at.name), e);
        }
    }
    private static DKULogger logger = DKULogger.getLogger("dku.agents.tools.python");
}
