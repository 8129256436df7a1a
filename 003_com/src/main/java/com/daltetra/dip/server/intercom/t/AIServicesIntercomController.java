/*
 * Serves the internal AI endpoints: the stories assistant configuration, text transformation and
 * generation, image generation, chart explanation, speech-to-text and user ratings. Every handler
 * first resolves the caller through MetaAuthService inside a read transaction, and both resources
 * close before any further work. The text, image and chart handlers keep the resulting DSSAuthCtx
 * and hand it to their service, which returns a FutureResponse. Speech-to-text returns its service
 * response directly. The text2story handler builds its answer from general settings, licensing
 * status, a feature flag and the proxy settings. The rating handler forwards the feedback fields
 * together with the licensing status.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.aiexplanations.chart.AIChartExplanationService;
import com.daltetra.dip.aigenerations.AIImageGenerationService;
import com.daltetra.dip.aigenerations.AISpeechToTextGenerationService;
import com.daltetra.dip.aigenerations.AITextGenerationService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class AIServicesIntercomController extends DIPInternalControllerBase {

    @Autowired
    private AITextGenerationService aiTextGenerationService;

    @Autowired
    private AIImageGenerationService aiImageGenerationService;

    @Autowired
    private AIChartExplanationService aiChartExplanationService;

    @Autowired
    private AISpeechToTextGenerationService aiSpeechToTextService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Shared by all handlers and used only for one info line per request.
     */
    static DKULogger logger = DKULogger.getLogger("dku.intercom.aiservices");

    /**
     * Filled field by field only by getText2StoryConfig and returned as the response body. Every
     * field is package-private with no accessors.
     */
    public static class AIText2StoryResponse {
        boolean storiesAIEnabled;
        boolean telemetryEnabled;
        String licenseId;
        String dssExternalUrl;
        String aiServerUrl;
        ProxySettings proxySettings;
        boolean isLocalAIServer;
        boolean storiesVocalEnabled;
    }

    public static class AITextTransformQuery {
        String text;
        String transform;
    }

    public static class AITextGenerationQuery {
        String text;
        /**
         * When null, it is passed unchanged to startTextGeneration.
         */
        @Nullable Integer maxLines;
    }

    public static class AIImageGenerationQuery {
        String prompt;
        /**
         * Both fields may be null. size is converted through ImageFormat.fromString, while
         * response_type is forwarded as a raw string.
         */
        @Nullable String size;
        @Nullable String response_type;
    }

    public static class AISpeechToTextGenerationQuery {
        String licenseId;
        MultipartFile file;
    }


    public static class AIExplainChartQuery {
        JsonObject data;
    }

    /**
     * Body of log-user-rating. is_success is a boxed Boolean, so it can arrive as null and is
     * passed on as null.
     */
    public static class AIFeedbackQuery {
        String request_id;
        Boolean is_success;
        String feedback;
        String feature_name;
    }

    public static class AIStoriesFeedbackResponse {
        boolean status;
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/aiservices/text2story", method = RequestMethod.GET)
    public @ResponseBody AIText2StoryResponse getText2StoryConfig(HttpServletRequest req) throws Exception {
        // The transaction and the auth usage are both closed at the end of this block, before the
        // settings and license are read below.
        try(Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authCtxUsage.getAuthCtx();
        }
        logger.infoV("Get text2story request");

        AIText2StoryResponse response = new AIText2StoryResponse();
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        // Rejects a community license with IllegalArgumentException before any response field is
        // set.
        if (ls.community) {
            throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
        }
        String aiServerUrl = AIFeaturesUtil.getAIServerUrl(generalSettings);
        response.isLocalAIServer = generalSettings.localAIServerSettings.useLocalServer;
        response.storiesAIEnabled = generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.STORIES_ASSISTANT);
        // True only when the stories assistant is enabled and the "storiesVocal" feature flag is
        // also on.
        response.storiesVocalEnabled = generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.STORIES_ASSISTANT) && FeatureFlags.isEnabled("storiesVocal");
        // Null when the licensing status carries no license content.
        response.licenseId = ls != null && ls.licenseContent != null ? ls.licenseContent.licenseId : null;
        response.telemetryEnabled = generalSettings.aiDrivenAnalyticsSettings.telemetryEnabled;
        response.dssExternalUrl = generalSettings.studioExternalUrl;
        // Guarantees a single trailing slash. A URL ending in ".../ai" becomes ".../ai/", and one
        // already ending in "/" is kept as is.
        response.aiServerUrl = aiServerUrl + (aiServerUrl.endsWith("/") ? "" : "/");
        response.proxySettings = ApplicationConfigurator.getProxySettings();
        return response;
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/aiservices/text2text/transform", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<AITextGenerationService.AITextGenerationFrontendResponse> startTextTransformation(HttpServletRequest req, @RequestBody AITextTransformQuery query) throws Exception {
        // Declared outside the try so the context outlives the closed transaction and auth usage.
        // The service call below therefore runs outside the transaction.
        DSSAuthCtx authCtx;
        try(Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = (DSSAuthCtx) authCtxUsage.getAuthCtx();
        }
        logger.infoV("Get text transform request %s %s", query.transform, query.text);
        return aiTextGenerationService.startTextTransformation(authCtx, query.text, query.transform);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/aiservices/text2text/generate", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<AITextGenerationService.AITextGenerationFrontendResponse> startTextGeneration(HttpServletRequest req, @RequestBody AITextGenerationQuery query) throws Exception {
        DSSAuthCtx authCtx;
        try(Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = (DSSAuthCtx) authCtxUsage.getAuthCtx();
        }
        logger.infoV("Get text generation request %s",query.text);
        // A null maxLines goes through unchanged. How it is interpreted is left to the service.
        return aiTextGenerationService.startTextGeneration(authCtx, query.text, query.maxLines);

    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/aiservices/text2image", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<AIImageGenerationService.AIImageGenerationFrontendResponse> startImageGeneration(HttpServletRequest req, @RequestBody AIImageGenerationQuery query) throws Exception {
        DSSAuthCtx authCtx;
        try(Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = (DSSAuthCtx) authCtxUsage.getAuthCtx();
        }
        logger.infoV("Get image generation request %s", query.prompt);
        // The nullable size string is mapped to an ImageFormat here, and the service receives that
        // value rather than the raw string.
        return aiImageGenerationService.startImageGeneration(authCtx, query.prompt, AIImageGenerationService.ImageFormat.fromString(query.size), query.response_type);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/aiservices/explain-chart", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<AIChartExplanationService.AIExplainChartFrontendResponse> startExplainChart(HttpServletRequest req, @RequestBody AIExplainChartQuery query) throws Exception {
        DSSAuthCtx authCtx;
        try(Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = (DSSAuthCtx) authCtxUsage.getAuthCtx();
        }
        logger.infoV("Get explain chart request %s", query.data);
        // The chart data JSON object is passed as received, and the same object is also written to
        // the log line above.
        return aiChartExplanationService.startExplain(authCtx, query.data);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/aiservices/speech2text", method = RequestMethod.POST)
    public @ResponseBody AISpeechToTextGenerationService.AISpeechToTextFrontendResponse getSpeechToText(HttpServletRequest req, @RequestParam("file") MultipartFile file) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            authCtx = (DSSAuthCtx) authCtxUsage.getAuthCtx();
        }
        logger.infoV("Get speech to text request");
        return aiSpeechToTextService.startSpeechToText(authCtx, file);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/aiservices/log-user-rating", method = RequestMethod.POST)
    public @ResponseBody AIStoriesFeedbackResponse sendRating(HttpServletRequest req, @RequestBody AIFeedbackQuery query) throws Exception {
        try(Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authCtxUsage.getAuthCtx();
        }
        logger.infoV("Get log user rating request %s", query.request_id);

        ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // The licensing status is read after the transaction closes and is passed whole to
        // sendRating.
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        String requestId = query.request_id;
        Boolean isSuccess = query.is_success;
        String feedback = query.feedback;
        String featureName = query.feature_name;
        AIStoriesFeedbackResponse res = new AIStoriesFeedbackResponse();
        // status is exactly the boolean returned by AIFeaturesUtil.sendRating for these four
        // feedback values and the license.
        res.status = AIFeaturesUtil.sendRating(isSuccess, feedback, requestId, featureName, ls);
        return res;
    }
}
