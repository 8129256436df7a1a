/*
 * Sends image generation requests as multipart form posts and returns the image string from the
 * JSON reply. generateImages fills form fields from the query, then picks the endpoint path by
 * model. The core and ultra models reject an input image, and every other model id goes to the sd3
 * route. On that route an original image switches the request to sketch control, structure control
 * or plain image-to-image. The HTTP client is built once in the constructor with the API key
 * header and a retry strategy, and the owner must call close.
 */
package com.daltetra.dip.llm.online.stabilityai;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.StabilityAIConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.utils.AspectRatioMatcher;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class RawStabilityAIClient {

    private static final String DEFAULT_ENDPOINT_BASE = "https://api.stability.ai";

    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
    /**
     * One client is shared by all requests and carries the Authorization header set in the
     * constructor.
     */
    private ExternalJSONAPIClient client;

    public RawStabilityAIClient(String apiKey, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, boolean forceContentLength) {
        this.networkSettings = networkSettings;
        this.client = OnlineLLMUtils.getExternalJSONClientWithRetryStrategy(DEFAULT_ENDPOINT_BASE, null, false, proxySettings, networkSettings);
        this.client.addHeader("Authorization", "Bearer " + apiKey);
        // The flag is only ever switched on here, so otherwise the client keeps its own default.
        if(forceContentLength){
            client.forceContentLength = true;
        }
    }

    public void close() {
        client.close();
    }

    public LLMClient.ImageGenerationResponse generateImages(String model, LLMClient.ImageGenerationQuery query) throws Exception {
        MultipartEntityBuilder mpb = MultipartEntityBuilder.create();
        mpb.setMode(HttpMultipartMode.STRICT);

        String prompt = query.getConcatenatedPrompts();
        mpb.addTextBody("prompt", prompt);

        // A negative prompt is sent only when the list is non-empty.
        if (!query.negativePrompts.isEmpty()) {
            String negativePrompt = query.getConcatenatedNegativePrompts();
            mpb.addTextBody("negative_prompt", negativePrompt);
        }

        if (query.seed != null) {
            // Joining with "" turns the seed into its decimal string.
            mpb.addTextBody("seed", "" + query.seed);
        }

        if (query.style != null) {
            mpb.addTextBody("style_preset", query.style);
        }

        // The aspect ratio is sent only when both dimensions are present; fuzzyMatch maps them to
        // one of the ratios configured in aspectRatioMatcher.
        if (query.height != null && query.width != null) {
            String ar = aspectRatioMatcher.fuzzyMatch(query.width, query.height);

            mpb.addTextBody("aspect_ratio", ar);
        }

        mpb.addTextBody("output_format", "png");

        String path = null;
        // These checks throw before any request is sent, so an unsupported image-to-image query
        // costs no call.
        if (StabilityAIConnection.HardcodedStabilityAIModel.STABLE_IMAGE_CORE.id.equals(model)) {
            path = "/v2beta/stable-image/generate/core";
            if (query.originalImage != null) {
                throw new IllegalArgumentException("Image-to-image mode not supported on Stable Image Core, use Stable Diffusion 3 instead");
            }
        } else if (StabilityAIConnection.HardcodedStabilityAIModel.STABLE_IMAGE_ULTRA.id.equals(model)) {
            path = "/v2beta/stable-image/generate/ultra";
            if (query.originalImage != null) {
                throw new IllegalArgumentException("Image-to-image mode not supported on Stable Image Ultra, use Stable Diffusion 3 instead");
            }
        } else {
            // SD3
            path = "/v2beta/stable-image/generate/sd3";
            // The model field is sent only on the sd3 route, where one path serves several model
            // ids.
            mpb.addTextBody("model", model);
            if (StabilityAIConnection.HardcodedStabilityAIModel.STABLE_DIFFUSION_30_LARGE_TURBO.id.equals(model)) {
                if (!query.negativePrompts.isEmpty()) {
                    throw new IllegalArgumentException("negative prompts not supported on SD3 Large Turbo");
                }
            }

            if (query.originalImage != null) {
                logger.info("Enabling image-to-image mode");
                // originalImage is base64-decoded into raw bytes and attached as a file part.
                mpb.addBinaryBody("image", Base64.decodeBase64(query.originalImage), ContentType.create("application/png"), "image.png");

                // Both control modes send the weight unchanged as control_strength and omit it
                // when it is null.
                if (query.originalImageEditionMode == LLMClient.ImageGenerationEditionMode.CONTROLNET_SKETCH) {
                    path = "/v2beta/stable-image/control/sketch";
                    if (query.originalImageWeight != null) {
                        mpb.addTextBody("control_strength", "" + query.originalImageWeight);
                    }

                } else if (query.originalImageEditionMode == LLMClient.ImageGenerationEditionMode.CONTROLNET_STRUCTURE) {
                    path = "/v2beta/stable-image/control/structure";
                    if (query.originalImageWeight != null) {
                        mpb.addTextBody("control_strength", "" + query.originalImageWeight);
                    }
                } else {
                    mpb.addTextBody("mode", "image-to-image");
                    if (query.originalImageWeight != null) {
                        // Plain image-to-image inverts the weight: weight 0.8 gives strength 1.0 -
                        // 0.8, printed as 0.19999999999999996 in floating point. With no weight
                        // the strength is 0.5.
                        mpb.addTextBody("strength", String.valueOf(1.0 -  query.originalImageWeight.doubleValue()));
                    } else {
                        mpb.addTextBody("strength", "0.5");
                    }
                }
            }
        }

        // Trace logging builds a separate entity only to dump the request body; the posted entity
        // is built again afterwards.
        if (logger.isTraceEnabled()) {
            HttpEntity entity = mpb.build();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            entity.writeTo(baos);
            logger.trace(() -> "Raw StabilityAI request:\n" + baos.toString(StandardCharsets.UTF_8));
        }

        HttpEntity entity = mpb.build();

        HttpPost post = client.newAnyPost(path, -1, entity);
        // Asking for JSON lets the reply be read as a JsonObject whose image field is taken as a
        // string.
        post.addHeader("Accept", "application/json");

        JsonObject ret = client.executeToJSON(post, JsonObject.class);
        logger.info("RAW RET" + JSON.sampleJson(ret, MAX_JSON_SAMPLE_LOG_LENGTH));
        LLMClient.ImageGenerationResponse resp = new LLMClient.ImageGenerationResponse();
        // Each call returns exactly one image.
        resp.images.add(new LLMClient.ImageGenerationImage(ret.get("image").getAsString()));

        return resp;
    }

    /**
     * The fixed set of ratios that width and height are matched to.
     */
    private static final AspectRatioMatcher aspectRatioMatcher = new AspectRatioMatcher("1:1", "16:9", "9:16", "21:9", "9:21", "2:3", "3:2", "4:5", "5:4");

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.stabilityai.client");
    /**
     * Caps how much of the reply JSON is written to the info log.
     */
    private static final int MAX_JSON_SAMPLE_LOG_LENGTH = 120;

}
