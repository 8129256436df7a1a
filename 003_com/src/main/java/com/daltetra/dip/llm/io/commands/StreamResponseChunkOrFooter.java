/*
 * One streamed item from the Python side. Either field may be null; the stream handler tries chunk
 * first, then footer, and logs items that have neither.
 */
package com.daltetra.dip.llm.io.commands;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.j2py.annotations.PyModel;

import org.jspecify.annotations.Nullable;

@PyModel
public class StreamResponseChunkOrFooter {
    public LLMClient.@Nullable StreamedCompletionResponseChunk chunk;
    public LLMClient.@Nullable StreamedCompletionResponseFooter footer;
}
