/*
 * Lists the chat API styles, each with the web search tool it supports. CHAT_COMPLETIONS is the
 * only one with no tool, so supportsWebSearch is false only for it.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.dip.llm.online.WebSearchToolUtils;

import javax.annotation.Nullable;

public enum OpenAIChatAPI {
    CHAT_COMPLETIONS(null),
    RESPONSES(WebSearchToolUtils.WebSearchTool.OPENAI),
    ANTHROPIC(WebSearchToolUtils.WebSearchTool.ANTHROPIC),
    ;

    @Nullable
    private final WebSearchToolUtils.WebSearchTool supportedWebSearchTool;

    OpenAIChatAPI(WebSearchToolUtils.WebSearchTool supportedWebSearchTool) {
        this.supportedWebSearchTool = supportedWebSearchTool;
    }

    public boolean supportsWebSearch() {
        return supportedWebSearchTool != null;
    }

    @Nullable
    public WebSearchToolUtils.WebSearchTool getSupportedWebSearchTool() {
        return supportedWebSearchTool;
    }
}
