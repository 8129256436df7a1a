/*
 * Runs text-to-image generation against an AI server as an asynchronous future.
 * startImageGeneration packs the prompt, size and response type into a backend query and hands an
 * inner future thread to FutureService. When that thread computes, it checks that the stories
 * assistant and the stories feature are both enabled and that the license is not a community one.
 * It then adds the license id and the telemetry flag, posts the query to /text2image, and copies
 * the snake_case backend reply onto the camelCase frontend response. IO failures become an
 * ok=false response, while settings and licensing failures are thrown out of compute.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import org.apache.log4j.NDC;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIImageGenerationService {

    private static final DKULogger logger = DKULogger.getLogger(AIImageGenerationService.class);

    @Autowired
    private FutureService futureService;
    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Supported image dimensions, each carrying its size string; fromString matches against that
     * string and toString returns it, so SIZE_1792x1024 maps to and from "1792x1024".
     */
    public enum ImageFormat {
        SIZE_256x256("256x256"),
        SIZE_512x512("512x512"),
        SIZE_1024x1024("1024x1024"),
        SIZE_1792x1024("1792x1024"),
        SIZE_1024x1792("1024x1792"),
        ;

        final String size;

        ImageFormat(String size) {
            this.size = size;
        }

        /**
         * Linear scan that ignores case, so "1024X1024" yields SIZE_1024x1024; an unknown string,
         * or null, yields null rather than throwing.
         */
        public static ImageFormat fromString(String size) {
           for (ImageFormat format : ImageFormat.values()) {
               if (format.size.equalsIgnoreCase(size)) {
                   return format;
               }
           }
           return null;
        }

        public String toString() {
            return size;
        }
    }

    /**
     * Callers only set prompt, size and response_type; licenseId and telemetryEnabled stay unset
     * until compute fills them in just before the post.
     */
    public static class AIImageGenerationBackendQuery {
        String licenseId;
        String prompt;
        @Nullable ImageFormat size;
        @Nullable String response_type; // url or b64_json

        boolean telemetryEnabled;
    }

    /**
     * Read only in compute, which copies request_id in every case and copies url, b64_json and
     * prompt only when ok is true.
     */
    public static class AIImageGenerationBackendResponse {
        boolean ok;
        String error;
        @Nullable String url;
        @Nullable String b64_json;
        String prompt;
        String request_id;
    }

    public static class AIImageGenerationFrontendResponse {
        boolean ok;
        String reason;
        @Nullable String url;
        @Nullable String b64Json;
        String prompt;
        String requestId;
    }

    public FutureResponse<AIImageGenerationFrontendResponse> startImageGeneration(DSSAuthCtx authCtx, String prompt,
                                                                                  @Nullable  ImageFormat size, @Nullable String responseType) throws Exception {
        final AIImageGenerationBackendQuery query = new AIImageGenerationBackendQuery();
        query.prompt = prompt;
        query.size = size;
        query.response_type = responseType;
        // Building the thread here also reads the general settings (see its field), so the enabled
        // checks later use settings as of submission.
        final SimpleFutureThread<AIImageGenerationFrontendResponse> futureThread = new AIImageGenerationScriptFutureThread(authCtx, query);

        // The anonymous TypeToken subclass keeps the generic FutureResponse type available at
        // runtime for Gson.
        return
                futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<AIImageGenerationFrontendResponse>>(){});
    }

    private class AIImageGenerationScriptFutureThread extends SimpleFutureThread<AIImageGenerationFrontendResponse> {
        private final AIImageGenerationBackendQuery query;
        /**
         * Initialised when the thread object is constructed inside startImageGeneration, not when
         * compute runs.
         */
        private final GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        public AIImageGenerationScriptFutureThread(DSSAuthCtx owner, AIImageGenerationBackendQuery query) {
            super(owner);
            this.query = query;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_image_generation", "AI Image Generation");
        }

        @Override
        public AIImageGenerationFrontendResponse compute() throws Exception {
            // Tags log lines with the prompt; the matching pop in finally keeps the NDC stack
            // balanced even when compute throws.
            NDC.push("ai-imagegeneration: " + query.prompt);
            try {
                // Both the stories assistant and the stories feature must be on; this exception
                // leaves compute instead of becoming an ok=false response.
                if (!generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.STORIES_ASSISTANT)
                        || !generalSettings.daltetraStoriesSettings.enabled) {
                    throw new IllegalStateException("Stories AI image generation is not enabled");
                }
                LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
                if (ls.community) {
                    throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
                }

                // A status without license content posts a null licenseId.
                query.licenseId = (ls == null || ls.licenseContent == null) ? null : ls.licenseContent.licenseId;
                query.telemetryEnabled = generalSettings.aiDrivenAnalyticsSettings.telemetryEnabled;

                // Try-with-resources closes the client; an IOException from creating the client,
                // posting or closing is caught below.
                try (InternalAPIClient apiClient = AIFeaturesUtil.getAiServerAPIClient(
                        owner, generalSettings, AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT)) {

                    final AIImageGenerationBackendResponse resp = apiClient.postObject("/text2image", AIImageGenerationBackendResponse.class, query);
                    final AIImageGenerationFrontendResponse finalResp = new AIImageGenerationFrontendResponse();
                    finalResp.requestId = resp.request_id;

                    if (!resp.ok) {
                        logger.warn("AI was not able to generate that image");
                        finalResp.reason = "AI was not able to generate that image";
                        // With error "x", reason becomes "AI was not able to generate that image:
                        // x"; without an error the bare sentence is kept.
                        if (resp.error != null) {
                            finalResp.reason += ": " + resp.error;
                        }
                        finalResp.ok = false;
                    } else {
                        logger.info("AI image successfully generated");
                        finalResp.ok = true;
                        finalResp.url = resp.url;
                        finalResp.b64Json = resp.b64_json;
                        finalResp.prompt = resp.prompt;
                    }

                    return finalResp;
                } catch (IOException e) {
                    logger.error("IO exception while getting AI image", e);
                    final AIImageGenerationFrontendResponse finalResp = new AIImageGenerationFrontendResponse();
                    finalResp.ok = false;
                    finalResp.reason = "Could not get response from AI service: " + ExceptionUtils.getMessageWithCauses(e);
                    return finalResp;
                }
            } finally {
                NDC.pop();
            }
        }
    }
}
