/*
 * Collects shared helpers for the AI-assisted features. It reads tuning values from the
 * application parameters, picks a local LLM ID and token budget per usage purpose, builds HTTP
 * clients toward either the remote services or a local web-app backend, trims column samples to
 * fit a prompt, posts ratings and validation results, and checks explanation options. Most paths
 * first read the general settings and branch on isUsingLocalServer. The local branch resolves a
 * "projectKey.webAppId" web-app reference, while the remote branch uses a URL from the parameters
 * or a built-in default. The rating and validation senders catch failures and log them instead of
 * throwing.
 */
package com.daltetra.dip.util;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.rpc.NoAuthAPIClient;
import com.daltetra.common.rpc.NoAuthThrottlingAPIClient;
import com.daltetra.common.rpc.ProxyUserAPIClient;
import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.llm.LLMContextWindowRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class AIFeaturesUtil {

    private static final DKULogger logger = DKULogger.getLogger(AIFeaturesUtil.class);
    //Important to remain below the real limit to avoid an error. Tokenization numbers depend on the tokenisation algorithm used by the LLM 
    public static final int GPT_MAX_TOKENS = 100000 + 28000;
    // We don't have the tokenisation locally. Thus we can only estimate the number of tokens that will be consumed by a given text with this arbitrary but proven value.
    public static final int CHARS_PER_TOKEN = 4;
    /**
     * Upper bound on distinct sample values collected per column by collectSampleRowValues.
     */
    public static final int MAX_SAMPLE_ROWS = 5;
    /**
     * Caps the column count used as the budget divisor, so tables wider than 50 columns still get
     * a per-column share computed as if they had 50.
     */
    public static final int MAX_COLUMN_COUNT = 50;

    /**
     * Static final, so the parameter is read once at class initialization and later parameter
     * changes are not seen; defaults to 2000 when unset.
     */
    public static final int SEMANTIC_SEARCH_MAX_QUERY_CHARS =
            DKUApp.getParams().getIntParam("dku.semantic_search.maxQueryChars", 2000);

    public static final String DEFAULT_LEGACY_SERVICES_URL = "https://ai.api-services.daltetra.io/";
    public static final String DEFAULT_AI_GATEWAY_URL = "https://ai-gateway.api-services.daltetra.io";

    /** Get the AI Gateway URL */
    private static String getGatewayURL() {
        // Read on every call, unlike the static fields, so a changed parameter takes effect for
        // the next client built.
        return DKUApp.getParams().getParam("dku.aigateway.url", DEFAULT_AI_GATEWAY_URL);
    }

    /**
     * Both timeouts are read once at class initialization; the defaults are 30000 and 1200000 (20
     * × 60000).
     */
    public static final int CONNECTION_TIMEOUT = DKUApp.getParams().getIntParam("dku.dada.AIServer.network.connection.timeout", 30000);
    public static final int SOCKET_TIMEOUT = DKUApp.getParams().getIntParam("dku.dada.AIServer.network.socket.timeout", 20 * 60000);

    /**
     * Payload that sendRating fills field by field and posts to "/log-user-rating"; the fields are
     * package-private because only this class sets them.
     */
    public static class RatingRequest {
        String requestId;
        Boolean isSuccess; // null means unknown / does not apply
        String licenseId;
        String feedback;
        String featureName;
    }

    /**
     * Each constant carries the token reserve for that feature's fixed prompt, which
     * collectSampleRowValues subtracts from GPT_MAX_TOKENS before sharing the rest among columns.
     */
    public enum Feature {
        AIPREPARE(3000), AIRECIPE(5000), AIEXPLAINDATASET(5000);
        private final int defaultPromptSize;
        Feature(int defaultPromptSize) {
            this.defaultPromptSize = defaultPromptSize;
        }

        public int getDefaultPromptSize() {
            return defaultPromptSize;
        }
    }
    /**
     * Given a  configured local LLM for a Cobuild usage purpose (from admin settings),
     * returns the gateway model ID to use for that purpose, handling fallbacks.
     */
    public static @Nullable String localLLMIdForUsagePurpose(GeneralSettingsDAO.LocalAIServerSettings settings, CobuildGatewayChatRequest.UsagePurpose usagePurpose) {
        // A blank ID (null, empty or whitespace) counts as unset. MAIN needs mainLLMId. LIGHT
        // prefers fastLightLLMId and then falls back to mainLLMId. MAIN_RESPONSE_FORMAT_AWARE
        // prefers responseFormatAwareLLMId and then falls back to mainLLMId. For example, LIGHT
        // with a blank fastLightLLMId and mainLLMId "m1" returns "m1". When the fallback is blank
        // too, a warning is logged and null is returned.
        switch (usagePurpose) {
            case MAIN -> {
                if (StringUtils.isBlank(settings.mainLLMId)) {
                    logger.warn("No local Cobuild LLM configured for the main Cobuild chat");
                    return null;
                }
                return settings.mainLLMId;
            }
            case LIGHT -> {
                if (StringUtils.isNotBlank(settings.fastLightLLMId)) {
                    return settings.fastLightLLMId;
                }
                if (StringUtils.isBlank(settings.mainLLMId)) {
                    logger.warn("No local Cobuild LLM configured for either Cobuild light usage or the main Cobuild chat");
                    return null;
                }
                return settings.mainLLMId;
            }
            case MAIN_RESPONSE_FORMAT_AWARE -> {
                if (StringUtils.isNotBlank(settings.responseFormatAwareLLMId)) {
                    return settings.responseFormatAwareLLMId;
                } else if (StringUtils.isBlank(settings.mainLLMId)) {
                    logger.warn("No local Cobuild LLM configured for response-format-aware usage or main Cobuild chat fallback");
                    return null;
                }
                return settings.mainLLMId;
            }
        }
        // Reached only for an enum constant with no case above; a null purpose throws
        // NullPointerException at the switch instead.
        return null;
    }

    /**
     * Returns the maximum number of input tokens a specific purpose is allowed to send to the Cobuild gateway.
     */
    public static int getGatewayContextWindowTokens(CobuildGatewayChatRequest.UsagePurpose purpose) {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        if (isUsingLocalServer(gs)) {
            String configuredLLMId = localLLMIdForUsagePurpose(gs.localAIServerSettings, purpose);
            // The ID can be null when nothing is configured for the purpose, and the registry
            // decides the window in that case.
            return LLMContextWindowRegistry.contextWindowTokensForLLMId(configuredLLMId);
        }
        // On the remote path every purpose gets the same 128000-token window.
        return GPT_MAX_TOKENS;
    }

    @Deprecated
    public static String getAIServerUrl(GeneralSettingsDAO.GeneralSettings settings) {
        // The local branch always returns a backend URL or throws AIServerConnectionException; it
        // never falls through to the remote checks below.
        if (isUsingLocalServer(settings)) {
            if (StringUtils.isBlank(settings.localAIServerSettings.webappReference)) {
                throw new AIServerConnectionException("No web app selected to run the AI services with the LLM mesh connections. Please ask your administrator to fix the settings of the AI services.");
            }
            // The limit of 2 splits only at the first dot, so "PROJ.my.app" gives project "PROJ"
            // and web app "my.app", while a reference with no dot gives one part and is rejected.
            String[] webAppReferenceSplit = settings.localAIServerSettings.webappReference.split("\\.", 2);
            if (webAppReferenceSplit.length != 2) {
                throw new AIServerConnectionException("Invalid web app reference ID selected to run the AI services with the LLM mesh connections. Please ask your administrator to fix the settings of the AI services.");
            }
            try {
                String projectKey = webAppReferenceSplit[0];
                String webAppId = webAppReferenceSplit[1];
                WebAppBackendsManager webAppBackendsManager = SpringUtils.getBean(WebAppBackendsManager.class);
                WebAppBackend webAppBackend = webAppBackendsManager.getBackendOrNull(projectKey, webAppId);
                // A backend that is not found, and any exception during the lookup, both end at
                // the same generic connection error below.
                if (webAppBackend != null) {
                    // The URL is the instance's internal root URL followed by the backend's own
                    // path.
                    return UrlUtil.getDSSInternalRootUrl(settings) + webAppBackend.getBackendUrl();
                }
            } catch (Exception e) {
                logger.error("Failed to retrieve AI server webapp", e);
            }
            throw new AIServerConnectionException("Unable to connect to AI assistant server, please contact your administrator.");
        }
        // Null settings reach this check because isUsingLocalServer treats null as remote, and
        // they get the same terms-of-use error.
        if (settings == null || !settings.aiDrivenAnalyticsSettings.daltetraAIServicesTermsOfUseAccepted) {
            throw new IllegalStateException("The administrator hasn't accepted the AI Terms of Uses");
        }
        return DKUApp.getParams().getParam("dku.dada.defaultEndpoint", DEFAULT_LEGACY_SERVICES_URL);
    }

    /**
     * Extends IllegalArgumentException, so callers catching that type also catch these
     * configuration errors.
     */
    public static class AIServerConnectionException extends IllegalArgumentException {
        public AIServerConnectionException(String s) {
            super(s);
        }
    }

    public static InternalAPIClient getGatewayAPIClient(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings, int connectionTimeout, int socketTimeout, int maxRetries, int defaultSleepSeconds) throws IOException, DKUSecurityException {
        // A positive retry count selects the throttling client, which takes the retry count and
        // default sleep; zero or a negative count gives a plain client without retries.
        if (maxRetries > 0) {
            return new NoAuthThrottlingAPIClient(getGatewayURL(), false, ApplicationConfigurator.getProxySettings(),
                    connectionTimeout, socketTimeout, maxRetries, defaultSleepSeconds);
        } else {
            return new NoAuthAPIClient(getGatewayURL(), false, ApplicationConfigurator.getProxySettings(),
                    connectionTimeout, socketTimeout);
        }
    }

    @Deprecated
    public static InternalAPIClient getAiServerAPIClient(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings, int connectionTimeout, int socketTimeout) throws IOException, DKUSecurityException {
        // Passing zero retries selects the plain, non-throttling client in the overload below.
        return getAiServerAPIClient(authCtx, settings, connectionTimeout, socketTimeout, 0, 0);
    }

    @Deprecated
    public static InternalAPIClient getAiServerAPIClient(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings, int connectionTimeout, int socketTimeout, int maxRetries, int defaultSleepSeconds) throws IOException, DKUSecurityException {
        // Called first so that invalid settings or unaccepted terms throw before any client is
        // built; in local mode this also checks that the backend is running.
        String aiServerUrl = getAIServerUrl(settings);
        logger.info("Querying AI server URL: " + aiServerUrl);

        if (!isUsingLocalServer(settings)) {
            if (maxRetries > 0) {
                return new NoAuthThrottlingAPIClient(aiServerUrl, false, ApplicationConfigurator.getProxySettings(),
                        connectionTimeout, socketTimeout, maxRetries, defaultSleepSeconds);
            } else {
                return new NoAuthAPIClient(aiServerUrl, false, ApplicationConfigurator.getProxySettings(),
                        connectionTimeout, socketTimeout);
            }
        } else {
            // getAIServerUrl has already rejected a blank reference, so the split receives a
            // non-null string here.
            String[] webAppReferenceSplit = settings.localAIServerSettings.webappReference.split("\\.", 2);
            if (webAppReferenceSplit.length != 2) {
                throw new IllegalArgumentException("Invalid web app reference ID selected to run the AI services with the LLM mesh connections. Please ask your administrator to fix the settings of the AI services.");
            }
            String projectKey = webAppReferenceSplit[0];
            String webAppId = webAppReferenceSplit[1];
            ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            // Reuses or opens a read transaction only for the permission check, and
            // try-with-resources closes it before the client is built.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                // Access means dashboard read permission on the web app within its project; when
                // it is missing, an UnauthorizedException with code "webapp-access-failed" is
                // thrown.
                if (!projectsService.hasDashboardReadPermission(authCtx, SmartObjectRef.fromSmartName(ITaggingService.TaggableType.WEB_APP, webAppId), projectKey)) {
                    throw new UnauthorizedException("You don't have access to the AI Assistant Project. Ask your admin to give you access in order to use this feature",
                            "webapp-access-failed");
                }
            }
            boolean trustAllSSLCertificates = DKUApp.getParams().getBoolParam("dku.feature.localAIServerWebapp.trustAllSSLCertificates", true);
            PublicAPIKeysService publicApiKeyService = SpringUtils.getBean(PublicAPIKeysService.class);
            // The key of an in-memory API key labelled "AI Assistant" is handed to the client
            // together with the caller's auth context.
            APIKeyBase apiKey = publicApiKeyService.getInMemoryAPIKey("AI Assistant", "AI Assistant", null);
            return new ProxyUserAPIClient(authCtx, aiServerUrl, apiKey.getKey(), trustAllSSLCertificates);
        }
    }

    /**
     * Gathers distinct non-null values of column mc in row order until a character budget or
     * MAX_SAMPLE_ROWS is hit. The budget is ((128000 - prompt size - query.length()/4) /
     * min(ncols, 50)) * 4. For example, AIPREPARE (3000) with a 400-character query (100 tokens)
     * and 10 columns gives 12490 tokens, which is 49960 characters. With 80 columns the divisor is
     * 50, giving 2498 tokens, which is 9992 characters.
     */
    public static Set<String> collectSampleRowValues(MemScriptRunner.TableWithReport twr, MemColumn mc, AIFeaturesUtil.Feature feature, String query) {
        // A HashSet drops repeated values, but the returned set does not keep row order.
        Set<String> rowVals = new HashSet<>();
        int queryTokens = query.length() / CHARS_PER_TOKEN;
        int maxSampleRowCharsAllowed = ((GPT_MAX_TOKENS - feature.getDefaultPromptSize() - queryTokens) / Math.min(twr.table.ncols(), MAX_COLUMN_COUNT)) * CHARS_PER_TOKEN; // Number of characters allowed per column

        int totalSampleRowValueChars = 0;
        for (int i = 0; i < twr.table.nrows(); i++) {
            String v = twr.table.rows.get(i).get(mc);
            if (v != null && !rowVals.contains(v)) {
                // The first value that would overflow the budget ends the whole scan, even if
                // shorter values later in the table would still fit.
                if (totalSampleRowValueChars + v.length() > maxSampleRowCharsAllowed) {
                    break;
                }
                rowVals.add(v);
                totalSampleRowValueChars += v.length();
            }
            // Checked after every row, including rows whose value was null or already seen, so the
            // index test counts scanned rows while the size test counts collected values.
            if (i > MAX_COLUMN_COUNT || rowVals.size() >= MAX_SAMPLE_ROWS) {
                break;
            }
        }
        return rowVals;
    }

    public static boolean sendRating(Boolean isSuccess, String feedback, String requestId, String featureName, LicenseStatusService.LicensingStatus licensingStatus) {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // In local mode nothing is posted and the feedback only goes to the info log, so false
        // here means "not sent" rather than "failed".
        if (isUsingLocalServer(generalSettings)) {
            logger.info("Ratings not sent because local AI server is used for feature " + featureName + ". The feedback was " + feedback);
            return false;
        }

        AIFeaturesUtil.RatingRequest ratingRequest = new AIFeaturesUtil.RatingRequest();
        ratingRequest.isSuccess = isSuccess;
        ratingRequest.requestId = requestId;
        ratingRequest.feedback = feedback;
        ratingRequest.featureName = featureName;
        // The license ID is sent as null when either the licensing status or its content is
        // missing.
        ratingRequest.licenseId = licensingStatus != null && licensingStatus.licenseContent != null ? licensingStatus.licenseContent.licenseId : null;

        // Can be overridden with `dku.dada.defaultEndpoint`
        String managerURL = DKUApp.getParams().getParam("dku.dada.defaultEndpoint", AIFeaturesUtil.DEFAULT_LEGACY_SERVICES_URL);
        // The URL comes straight from the parameter instead of getAIServerUrl, and
        // try-with-resources closes the client after the single post.
        try (var apiClient = new NoAuthAPIClient(managerURL, false, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().proxySettings, CONNECTION_TIMEOUT, SOCKET_TIMEOUT)) {
            apiClient.postObject("/log-user-rating", RatingRequest.class, ratingRequest);
        } catch (Exception e) {
            logger.warn("Failed to log user rating for AI feature: " + featureName);
            // Any failure to build the client or post the rating is swallowed and reported only
            // through the false return and a warning.
            return false;
        }
        return !isUsingLocalServer(generalSettings);
    }

    /**
     * Validation payload whose constructor blanks the validation text and license ID whenever
     * telemetry is off, keeping only the IDs and flags.
     */
    private static class AiAssistantBackendValidationResponse {

        String requestId;
        String featureName;
        String validationText;
        String licenseId;
        boolean telemetryEnabled;
        boolean validationSuccess;

        public AiAssistantBackendValidationResponse(String requestId, String featureName, String validationText, String licenseId, boolean telemetryEnabled, boolean validationSuccess) {
            this.requestId = requestId;
            this.featureName = featureName;
            this.validationText = telemetryEnabled ? validationText : null;
            this.licenseId = telemetryEnabled ? licenseId : null;
            this.telemetryEnabled = telemetryEnabled;
            this.validationSuccess = validationSuccess;
        }
    }

    /**
     * This function is used to log the validation to AI Assistant.
     */
    @Deprecated
    public static void logValidation(String requestId, String validationText, LicenseStatusService.LicensingStatus licensingStatus, boolean telemetryEnabled, String featureName, boolean validationSuccess, GeneralSettingsDAO.GeneralSettings generalSettings) {
        // The three early returns (local server, null requestId, telemetry disabled) each skip
        // sending and only log the reason.
        if (isUsingLocalServer(generalSettings)) {
            logger.debug("Validation not sent because local AI server is used for feature " + featureName);
            return;
        }
        if (requestId == null) {
            logger.info("Validation not sent because requestId is null");
            return;
        }
        if (!telemetryEnabled) {
            logger.info("Validation not sent because telemetry setting disabled");
            return;
        }
        String licenseId = licensingStatus != null && licensingStatus.licenseContent != null ? licensingStatus.licenseContent.licenseId : null;

        // Local mode has already returned, so this takes the remote branch, which never reads the
        // null auth context; an unaccepted terms-of-use error thrown while building the client is
        // caught below like any other failure.
        try (var apiClient = AIFeaturesUtil.getAiServerAPIClient(null, generalSettings, CONNECTION_TIMEOUT, SOCKET_TIMEOUT)) {
            apiClient.postObject("log-validation-status", AiAssistantBackendValidationResponse.class, new AiAssistantBackendValidationResponse(requestId, featureName, validationText, licenseId, telemetryEnabled, validationSuccess));
        } catch (Exception e) {
            // We don't want this to fail everything because validation failed.
            logger.warn("Failed to log validation for AI feature: " + featureName, e);
        }
    }

    /**
     * Null settings count as remote, which sends callers such as getAIServerUrl down the remote
     * path.
     */
    private static boolean isUsingLocalServer(GeneralSettingsDAO.GeneralSettings settings) {
        return settings != null && settings.localAIServerSettings.useLocalServer;
    }

    /** Checks that the explanation options only use supported language, purpose and verbosity values. */
    public static void parseAndValidateExplanationOptions(String explanationOptions) {
        var options = JSON.parse(explanationOptions, JsonObject.class);

        List<String> supportedLanguages = Arrays.stream(CobuildLanguage.values())
                .filter(language -> !language.isAutodetect())
                .map(language -> language.name().toLowerCase(Locale.ROOT))
                .toList();
        List<String> supportedPurposes = List.of("GENERIC", "TECHNICAL", "BUSINESS_ORIENTED", "EXECUTIVE");
        List<String> supportedVerbosity = List.of("LOW", "MEDIUM", "HIGH");

        // A missing key yields null, which no list contains, so an absent language is rejected
        // like an unknown one.
        String language = options.has("language") ? options.get("language").getAsString() : null;
        if(!supportedLanguages.contains(language)) {
            throw new IllegalArgumentException(String.format("Invalid language: '%s'. Currently supported languages: %s", language, supportedLanguages));
        }

        if (options.has("purpose")) {
            String purpose = options.get("purpose").getAsString();
            if(!supportedPurposes.contains(purpose)) {
                throw new IllegalArgumentException(String.format("Invalid purpose: '%s'. Supported purposes: %s", purpose, supportedPurposes));
            }
        }

        if (options.has("verbosity")) {
            String verbosity = options.get("verbosity").getAsString();
            if(!supportedVerbosity.contains(verbosity)) {
                throw new IllegalArgumentException(String.format("Invalid verbosity: '%s'. Supported verbosity levels: %s", verbosity, supportedVerbosity));
            }
        }
    }
}
