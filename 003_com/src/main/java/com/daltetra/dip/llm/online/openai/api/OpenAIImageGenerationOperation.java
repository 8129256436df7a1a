package com.daltetra.dip.llm.online.openai.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.openai.OpenAIImageHandling;
import com.daltetra.dip.llm.online.rawllmclient.ImageGenerationOperation;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.llm.utils.ImageGenerationUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the JSON body for an OpenAI image generation request and unwraps base64 images from the
 * reply. The handling mode decides which quality values, style and response format are sent.
 */
public class OpenAIImageGenerationOperation implements ImageGenerationOperation {
    private final OpenAIImageHandling imageHandlingMode;
    private final String endpoint;
    private final boolean includeImagesInPayload;

    private static class RawImage {
        String b64_json;
    }

    private static class RawImageGenerationResponse {
        List<RawImage> data;
    }

    public OpenAIImageGenerationOperation(OpenAIImageHandling imageHandlingMode, boolean includeImagesInPayload, String endpoint) {
        this.imageHandlingMode = imageHandlingMode;
        this.includeImagesInPayload = includeImagesInPayload;
        this.endpoint = endpoint;
    }

    @Override
    public LLMClient.ImageGenerationResponse generateImage(RawLLMTransport transport, String model, LLMClient.ImageGenerationQuery query, Map<String, String> additionalHeaders) throws IOException {
        String prompt = query.getConcatenatedPrompts();
        // Width and height come from the query, with 1024 and 1024 passed as the fallback values.
        String size = ImageGenerationUtils.getWxHString(query, 1024, 1024);

        // Unsupported options are rejected before any body is built, so nothing is sent for a
        // query that cannot be honoured. For DALL-E 3, a null count or a count of 1 passes; only
        // counts above 1 fail.
        if (OpenAIImageHandling.DALL_E_3 == imageHandlingMode
                && query.nbImagesToGenerate != null && query.nbImagesToGenerate > 1) {
            throw new IllegalArgumentException("Dall-E 3 can only generate one image at a time");
        }
        if (!query.negativePrompts.isEmpty()) {
            throw new IllegalArgumentException("Negative prompts are not supported by OpenAI models");
        }
        if (query.fidelity != null) {
            throw new IllegalArgumentException("Fidelity parameter is not supported by OpenAI models");
        }
        if (query.seed != null) {
            throw new IllegalArgumentException("Seed parameter is not supported by OpenAI models");
        }
        JF.ObjectBuilder ob = JF.obj();
        // The model name goes into the body only when this flag is set; otherwise the body has no
        // model field.
        if (includeImagesInPayload) {
            ob.with("model", model);
        }
        ob.with("prompt", prompt);
        if (query.nbImagesToGenerate != null) {
            ob.with("n", query.nbImagesToGenerate);
        }
        // Quality synonyms map to each family's own vocabulary: gpt-image takes high, medium or
        // low, and DALL-E 3 takes hd or standard. An unrecognised value is logged and dropped, and
        // the request still goes out.
        if (query.quality != null) {
            if (imageHandlingMode.isGPTImageFamily()) {
                if (ImageGenerationUtils.isHighQualitySynonym(query.quality)) {
                    ob.with("quality", "high");
                } else if (ImageGenerationUtils.isStandardQualitySynonym(query.quality)) {
                    ob.with("quality", "medium");
                } else if (ImageGenerationUtils.isLowQualitySynonym(query.quality)) {
                    ob.with("quality", "low");
                } else {
                    logger.warn("Invalid quality setting for gpt-image: " + query.quality);
                }
            } else if (OpenAIImageHandling.DALL_E_3 == imageHandlingMode) {
                if (ImageGenerationUtils.isHighQualitySynonym(query.quality)) {
                    ob.with("quality", "hd");
                } else if (ImageGenerationUtils.isStandardQualitySynonym(query.quality)) {
                    ob.with("quality", "standard");
                } else {
                    logger.warn("Invalid quality setting for DALL-E-3: " + query.quality);
                }
            } else {
                logger.warn("Ignoring quality setting for " + imageHandlingMode.name());
            }
        }
        ob.with("size", size);
        // Style is sent only for DALL-E 3; for every other mode it is dropped with a warning.
        if (query.style != null) {
            if (OpenAIImageHandling.DALL_E_3 == imageHandlingMode) {
                ob.with("style", query.style);
            } else {
                logger.warn("Style parameter is unsupported by the current model and has been ignored. This parameter is only available for DALL-E 3.");
            }
        }
        // Only DALL-E 3 asks for base64 output explicitly, yet the mapping below reads b64_json
        // for every mode.
        if (OpenAIImageHandling.DALL_E_3 == imageHandlingMode) {
            ob.with("response_format", "b64_json");
        }
        
        logger.info("Raw OpenAI image generation: " + JSON.prettyLog(ob.get()));
        RawImageGenerationResponse rcr = transport.post(endpoint, additionalHeaders, RawImageGenerationResponse.class, ob.get());
        // A missing or empty data list counts as a failed call. Entries without b64_json still
        // pass through as null images.
        if (rcr.data == null || rcr.data.size() == 0) {
            throw new IOException("OpenAI did not respond with valid data");
        }
        LLMClient.ImageGenerationResponse ret = new LLMClient.ImageGenerationResponse();
        ret.images = rcr.data.stream().map(i -> i.b64_json).map(LLMClient.ImageGenerationImage::new).collect(Collectors.toList());
        return ret;
    }
    
    protected final static DKULogger logger = DKULogger.getLogger("dku.llm.openai.imagegeneration");
}
