/*
 * Contract for an agent tool backed by a Python process. Each tool operation returns a future that
 * completes with the process's reply, and getKernelLog exposes the process log tail. The interface
 * extends Closeable, so holders end its use through close.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;

public interface PythonAgentToolServerAPI extends Closeable {

    public CompletableFuture<AgentToolRunner.AgentToolOutput> runAsync(AgentToolRunner.AgentToolInput input) throws Exception;

    public CompletableFuture<AgentToolMeta.ToolDescriptor> getResultingDescriptorAsync(AgentTool tool) throws Exception;
    
    public CompletableFuture<AgentToolMeta.ToolCallDescription> getToolCallDescriptionAsync(AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input);

    public CompletableFuture<JsonObject> loadSampleQuery(AgentTool tool);

    public SmartLogTail getKernelLog();
}
