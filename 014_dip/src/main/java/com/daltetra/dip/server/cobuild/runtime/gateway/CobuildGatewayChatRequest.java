/*
 * Describes a chat request to the AI gateway: caller and instance context from the base class,
 * usage purpose, feature and service family, telemetry and credit settings, plus messages, tool
 * definitions and optional tool choice, response format and reasoning. The constructor is private,
 * so instances come only from the static factory of. That factory fills context through
 * CobuildRequestsService, reads general settings once and derives the service family from the
 * feature name. The messages and tools lists start empty, and the optional fields start null, for
 * the caller to fill after of returns.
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
    public UsagePurpose usagePurpose;
    public String aiFeature;
    public AIServiceFamily aiServiceFamily;
    public boolean telemetryEnabled;
    public @Nullable Double monthlyExtraCreditsLimit;
    public @Nullable String conversationId;
    public @Nullable String runId;
    public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable IntelligenceLevel intelligenceLevel;
    public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable MaximumIntelligenceLevel adminMaximumIntelligenceLevel;

    /**
     * Context is filled first, and then an aiFeature that maps to no service family throws
     * IllegalArgumentException. conversationId, runId and intelligenceLevel are left null for the
     * caller to set.
     */
    public static CobuildGatewayChatRequest of(AuthCtx authCtx, UsagePurpose usagePurpose, String aiFeature) {
        CobuildGatewayChatRequest req = new CobuildGatewayChatRequest();
        SpringUtils.getBean(CobuildRequestsService.class).fillRequestContext(req, authCtx);
        req.usagePurpose = usagePurpose;
        req.aiFeature = aiFeature;
        req.aiServiceFamily = getAiServiceFamily(aiFeature);
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        req.telemetryEnabled = generalSettings.aiDrivenAnalyticsSettings.telemetryEnabled;
        req.monthlyExtraCreditsLimit = CobuildExtraCreditsLimitsService.getMonthlyExtraCreditsLimit(authCtx, generalSettings);
        // The admin ceiling is set only for the COBUILD family when the local AI server is off. It
        // falls back to UNLIMITED when admin settings or their ceiling are missing, and in every
        // other case it stays null.
        if (req.aiServiceFamily == AIServiceFamily.COBUILD && !generalSettings.localAIServerSettings.useLocalServer) {
            GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings cobuildSettings = generalSettings.aiDrivenAnalyticsSettings.cobuildAdminSettings;
            req.adminMaximumIntelligenceLevel = cobuildSettings != null && cobuildSettings.maximumIntelligenceLevel != null
                    ? cobuildSettings.maximumIntelligenceLevel
                    : GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.MaximumIntelligenceLevel.UNLIMITED;
        }
        return req;
    }

    private CobuildGatewayChatRequest() {
    }

    public static enum UsagePurpose {
        MAIN,
        LIGHT,
        MAIN_RESPONSE_FORMAT_AWARE
    }

    public static enum AIServiceFamily {
        COBUILD,
        CLASSIC_ASSISTANTS,
        AGENT_MANAGEMENT_AUTOMATIC
    }

    /**
     * Checks prefixes in order: cobuild-chat gives COBUILD and ai-search-dataset gives
     * CLASSIC_ASSISTANTS. Only the exact name agent-management-conversation-kpi gives
     * AGENT_MANAGEMENT_AUTOMATIC; anything else, such as agent-management-other, throws. The
     * assert runs only when assertions are enabled.
     */
    private static AIServiceFamily getAiServiceFamily(String aiFeature) {
        assert aiFeature != null;
        if (aiFeature.startsWith("cobuild")) {
            return AIServiceFamily.COBUILD;
        } else if (aiFeature.startsWith("ai-explain") || aiFeature.startsWith("ai-search") || aiFeature.startsWith("ai-chart")
                || aiFeature.startsWith("ai-prepare") || aiFeature.startsWith("sql-assistant")) {
            return AIServiceFamily.CLASSIC_ASSISTANTS;
        } else if (aiFeature.equals("agent-management-conversation-kpi")) {
            return AIServiceFamily.AGENT_MANAGEMENT_AUTOMATIC;
        } else {
            throw new IllegalArgumentException("Unsupported AI Services feature: " + aiFeature);
        }
    }

    public static class Message {
        public @Nullable String id;
        public @Nullable String runId;
        public RuntimeMessageRole role;
        public JsonElement content;
        /**
         * toolCalls starts as an empty list rather than null, so messages without tool calls can
         * be iterated without a null check.
         */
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

    public List<Message> messages = new ArrayList<>();
    public List<ToolDefinition> tools = new ArrayList<>();
    public @Nullable JsonElement toolChoicePolicy;
    public @Nullable JsonElement responseFormat;
    public @Nullable JsonObject reasoning;
}
