/*
 * Builds the gateway request for a Cobuild or classic-assistant call, plus the messages, tools and
 * response-format payload that a caller fills in afterwards. The private constructor forces every
 * caller through of(). That method first has CobuildRequestsService stamp instance and user
 * context, then sets purpose and feature and derives the service family from the feature prefix.
 * Last, it reads general settings for telemetry, the monthly extra-credits limit and, for Cobuild
 * only, the admin intelligence cap.
 */
package com.daltetra.dip.server.cobuild.runtime.gateway;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.aigateway.RequestWithRequestContextFields;
import com.daltetra.dip.server.cobuild.CobuildExtraCreditsLimitsService;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CobuildGatewayChatRequest extends RequestWithRequestContextFields {
    public enum UsagePurpose {
        MAIN,
        LIGHT,
        MAIN_RESPONSE_FORMAT_AWARE
    }

    public enum AIServiceFamily {
        COBUILD,
        CLASSIC_ASSISTANTS
    }

    public UsagePurpose usagePurpose;
    public String aiFeature;
    public AIServiceFamily aiServiceFamily;
    public boolean telemetryEnabled;
    public @Nullable Double monthlyExtraCreditsLimit;
    public @Nullable String conversationId;
    public @Nullable String runId;
    public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable IntelligenceLevel intelligenceLevel;
    /**
     * Set only for COBUILD requests when no local AI server is used; otherwise it stays null.
     */
    public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable MaximumIntelligenceLevel adminMaximumIntelligenceLevel;

    public static class Message {
        public @Nullable String id;
        public @Nullable String runId;
        public RuntimeMessageRole role;
        public JsonElement content;

        public List<CobuildGatewayToolCall> toolCalls = new ArrayList<>();
        public @Nullable String toolCallId;
        public @Nullable String name;
        public @Nullable String status;
    }

    public static class ToolDefinition {
        public String name;
        public String description;
        public JsonObject parametersSchema;
    }


    /**
     * Private so that every instance comes from of(), which fills the context and settings fields.
     */
    private CobuildGatewayChatRequest() {
    }

    public static CobuildGatewayChatRequest of(AuthCtx authCtx, UsagePurpose usagePurpose, String aiFeature) {
        CobuildGatewayChatRequest req = new CobuildGatewayChatRequest();
        // The inherited context fields (license, instance, hashed login, profile, trial flag) are
        // filled before the request-specific ones.
        SpringUtils.getBean(CobuildRequestsService.class).fillRequestContext(req, authCtx);
        req.usagePurpose = usagePurpose;
        req.aiFeature = aiFeature;
        // Must run before the cap check below, which branches on this family; an unknown feature
        // throws here and of() returns nothing.
        req.aiServiceFamily = getAiServiceFamily(aiFeature);

        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        req.telemetryEnabled = generalSettings.aiDrivenAnalyticsSettings.telemetryEnabled;
        req.monthlyExtraCreditsLimit = CobuildExtraCreditsLimitsService.getMonthlyExtraCreditsLimit(authCtx, generalSettings);

        // Without an admin-configured cap, Cobuild requests default to the unlimited intelligence level
        if (req.aiServiceFamily == AIServiceFamily.COBUILD && !generalSettings.localAIServerSettings.useLocalServer) {
            var cobuildSettings = generalSettings.aiDrivenAnalyticsSettings.cobuildAdminSettings;
            // A missing cobuildAdminSettings or a null maximumIntelligenceLevel both give
            // UNLIMITED; a configured level is copied as it is.
            req.adminMaximumIntelligenceLevel = cobuildSettings != null && cobuildSettings.maximumIntelligenceLevel != null ? cobuildSettings.maximumIntelligenceLevel : GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.MaximumIntelligenceLevel.UNLIMITED;
        }

        return req;
    }

    private static AIServiceFamily getAiServiceFamily(String aiFeature) {
        assert aiFeature != null;
        // Prefix match: "cobuild-chat" gives COBUILD and "ai-search-x" gives CLASSIC_ASSISTANTS,
        // while "ai-foo" reaches the throw; the assert fires only with -ea, otherwise a null
        // feature fails at startsWith with a NullPointerException.
        if (aiFeature.startsWith("cobuild")) return AIServiceFamily.COBUILD;
        if (aiFeature.startsWith("ai-explain") || aiFeature.startsWith("ai-search") || aiFeature.startsWith("ai-chart") ||
            aiFeature.startsWith("ai-prepare") || aiFeature.startsWith("sql-assistant")) return AIServiceFamily.CLASSIC_ASSISTANTS;
        throw new IllegalArgumentException("Unsupported AI Services feature: " + aiFeature);
    }

    /**
     * The payload fields start empty or null; of() leaves them for the caller to fill.
     */
    public List<Message> messages = new ArrayList<>();
    public List<ToolDefinition> tools = new ArrayList<>();
    public @Nullable JsonElement toolChoicePolicy;
    public @Nullable JsonElement responseFormat;
    public @Nullable JsonObject reasoning;
}
