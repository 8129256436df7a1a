package com.daltetra.dip.llm.online.openai.api;

import com.daltetra.dip.llm.online.rawllmclient.ModerationOperation;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Calls the moderation endpoint with a fixed model and reduces the answer to a flag plus the names
 * of categories marked true.
 */
public class OpenAIModerationOperation implements ModerationOperation {
    private static class OpenAIModerationResponse {
        List<OpenAIModerationResult> results = new ArrayList<>();
    }

    private static class OpenAIModerationResult {
        boolean flagged;
        Map<String, Boolean> categories;
        Map<String, Double> category_scores;
    }

    @Override
    public SimpleModerationResponse moderate(RawLLMTransport transport, String text, Map<String, String> additionalHeaders) throws IOException {
        String endpoint = "/moderations";
        JF.ObjectBuilder ob = JF.obj()
                .with("model", "omni-moderation-latest")
                .with("input", text);
        OpenAIModerationResponse rcr = transport.post(endpoint, additionalHeaders, OpenAIModerationResponse.class, ob.get());
        logger.info("raw moderation response: " + JSON.log(rcr));
        // A single input string was sent, so exactly one result is expected. Zero or several
        // results are treated as an invalid reply.
        if (rcr.results.size() != 1) {
            throw new IOException("OpenAI did not respond with valid moderation");
        }
        SimpleModerationResponse ret = new SimpleModerationResponse();
        ret.flagged = rcr.results.get(0).flagged;
        // Categories are collected only when the input is flagged; otherwise flaggedCategories
        // keeps its default. Category scores are parsed but not read.
        if (ret.flagged) {
            ret.flaggedCategories = rcr.results.get(0).categories
                    .entrySet().stream()
                    .filter(e -> e.getValue())
                    .map(e -> e.getKey())
                    .collect(Collectors.toList());
        }
        return ret;
    }

    protected final static DKULogger logger = DKULogger.getLogger("dku.llm.openai.moderation");
}
