/*
 * Declares the image generation call a raw client makes through a transport.
 */
package com.daltetra.dip.llm.online.rawllmclient;

import com.daltetra.dip.llm.online.LLMClient;

import java.io.IOException;
import java.util.Map;

public interface ImageGenerationOperation {
    /**
     * Takes the model name, the image query and the resolved extra headers.
     */
    LLMClient.ImageGenerationResponse generateImage(RawLLMTransport transport,
                                                    String model, LLMClient.ImageGenerationQuery query,
                                                    Map<String, String> additionalHeaders) throws IOException;
}
