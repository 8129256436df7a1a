/*
 * Command for one reranking query, with its query parts, documents and settings. Other code builds
 * it through the factory.
 */
package com.daltetra.dip.llm.io.commands;

import com.daltetra.dip.llm.online.LLMClient;

import java.util.List;

public class ProcessSingleRerankingCommand extends PythonServerCommand {
    List<LLMClient.RerankingQueryPart> queryParts;
    List<LLMClient.RerankingDocument> documents;
    LLMClient.RerankingSettings settings;

    /**
     * Copies the list references rather than the lists, so later changes to rq's lists also show
     * in the command.
     */
    public static ProcessSingleRerankingCommand fromRerankingQuery(LLMClient.RerankingQuery rq, LLMClient.RerankingSettings settings) {
        ProcessSingleRerankingCommand c = new ProcessSingleRerankingCommand();
        c.queryParts = rq.queryParts;
        c.documents = rq.documents;
        c.settings = settings;
        return c;
    }

    // JAVA/PY ONLY
    ProcessSingleRerankingCommand() {}
}
