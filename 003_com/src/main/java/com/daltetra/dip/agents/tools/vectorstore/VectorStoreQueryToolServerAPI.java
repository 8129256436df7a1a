/*
 * Contract for a kernel-backed knowledge-bank search tool: it runs queries asynchronously, exposes
 * the kernel log, and is closed through Closeable.
 */
package com.daltetra.dip.agents.tools.vectorstore;

import com.daltetra.dip.agents.tools.AgentToolRunner.AgentToolInput;
import com.daltetra.dip.agents.tools.AgentToolRunner.AgentToolOutput;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;

public interface VectorStoreQueryToolServerAPI extends Closeable {

    CompletableFuture<AgentToolOutput> runAsync(AgentToolInput input);

    SmartLogTail getKernelLog();

}
