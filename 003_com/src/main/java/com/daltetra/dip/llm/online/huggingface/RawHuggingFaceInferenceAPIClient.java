/*
 * Client for text completion through the hosted Hugging Face Inference API. The constructor builds
 * a retrying JSON client against a fixed models base URL, using default network settings and a
 * bearer token header. complete posts a prompt to the path of the given model, using the generic
 * Hugging Face text-completion marshall both to build the request and to parse the response. Call
 * close to release the underlying client when done.
 */
package com.daltetra.dip.llm.online.huggingface;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericLLMHandling;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericTextCompletionLLMMarshall;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public class RawHuggingFaceInferenceAPIClient {
    private static final String DEFAULT_ENDPOINT_BASE = "https://api-inference.huggingface.co/models";
    ExternalJSONAPIClient client;

    public RawHuggingFaceInferenceAPIClient(String apiKey,
                                            ProxySettings proxySettings,
                                            boolean forceContentLength) {
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = new AbstractLLMConnection.HTTPBasedLLMNetworkSettings();
        // Default network settings are created here and used for the retry strategy.
        client = OnlineLLMUtils.getExternalJSONClientWithRetryStrategy(DEFAULT_ENDPOINT_BASE, null, false, proxySettings, networkSettings);
        // The key is joined to the header as given; a null key becomes the text "Bearer null".
        client.addHeader("Authorization", "Bearer " + apiKey);
        if (forceContentLength) {
            client.forceContentLength = true;
        }
    }

    public void close() {
        client.close();
    }

    /**
     * The field name matches the generated_text key in the JSON response.
     */
    public static class RawGenerationGeneration {
        public String generated_text;
    }

    private static class RawGenerationResponse {
        List<RawGenerationGeneration> generations;
    }

    public LLMClient.SimpleCompletionResponse complete(String model, String prompt, CoreCompletionSettings ccs) throws IOException {
        GenericTextCompletionLLMMarshall marshall = GenericTextCompletionLLMMarshall.get(GenericLLMHandling.HUGGING_FACE, null);
        JsonObject obj = marshall.prepareTextCompletionQuery(prompt, ccs);
        // The model name is used as a path under the base URL, and the response is read as a JSON
        // array; the prompt is also passed to the parser along with the response.
        JsonArray rcr = (JsonArray) client.postObjectToJSON(model, JsonArray.class, obj);
        return marshall.parseTextCompletionResponse(rcr, prompt);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.huggingface.client");
}
