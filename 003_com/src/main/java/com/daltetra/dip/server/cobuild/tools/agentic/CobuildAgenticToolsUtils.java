/*
 * Static helpers that read cobuild agent-building defaults from general settings, plus a request
 * record addressing one agent version. Each getMandatory method reads its LLM id through
 * getAgentBuildingSettings. That method tolerates a null anywhere along the settings chain. If the
 * id is blank, the method throws IllegalStateException, naming the admin settings location where
 * it can be configured.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class CobuildAgenticToolsUtils {

    /**
     * Admin UI location quoted in each missing-setting error.
     */
    private static final String COBUILD_AGENT_BUILDING_SETTINGS_LOCATION =
            "Administration > AI Services > Cobuild agent building";

    /**
     * Blank covers null, empty and whitespace-only. A non-blank id is returned exactly as stored,
     * without trimming.
     */
    public static String getMandatoryDefaultEmbeddingLLMId(GeneralSettingsDAO.@Nullable GeneralSettings generalSettings) {
        var llmId = getAgentBuildingSettings(generalSettings).defaultEmbeddingLLMId;
        if (StringUtils.isBlank(llmId)) {
            throw new IllegalStateException(
                    "Cobuild knowledge bank creation requires a default embedding LLM. " +
                    "Ask a DSS administrator to configure it in " + COBUILD_AGENT_BUILDING_SETTINGS_LOCATION + ".");
        }
        return llmId;
    }

    public static String getMandatoryDefaultLLMId(GeneralSettingsDAO.@Nullable GeneralSettings generalSettings) {
        var llmId = getAgentBuildingSettings(generalSettings).defaultLLMId;
        if (StringUtils.isBlank(llmId)) {
            throw new IllegalStateException(
                    "Cobuild agent building requires a default LLM. " +
                    "Ask a DSS administrator to configure it in " + COBUILD_AGENT_BUILDING_SETTINGS_LOCATION + ".");
        }
        return llmId;
    }

    public static String getMandatoryDefaultImageGenerationLLMId(GeneralSettingsDAO.@Nullable GeneralSettings generalSettings) {
        var llmId = getAgentBuildingSettings(generalSettings).defaultImageGenerationLLMId;
        if (StringUtils.isBlank(llmId)) {
            throw new IllegalStateException(
                    "Cobuild image-generation tool creation requires a default image generation LLM. " +
                    "Ask a DSS administrator to configure it in " + COBUILD_AGENT_BUILDING_SETTINGS_LOCATION + ".");
        }
        return llmId;
    }

    /**
     * If general settings or any intermediate settings object is null, this returns a freshly
     * constructed settings object. Its fields hold whatever that class initialises them to, so the
     * getMandatory methods throw when those are blank.
     */
    static GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildAgentBuildingSettings getAgentBuildingSettings(GeneralSettingsDAO.@Nullable GeneralSettings generalSettings) {
        if (generalSettings == null
                || generalSettings.aiDrivenAnalyticsSettings == null
                || generalSettings.aiDrivenAnalyticsSettings.cobuildAdminSettings == null
                || generalSettings.aiDrivenAnalyticsSettings.cobuildAdminSettings.agentBuildingSettings == null) {
            return new GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildAgentBuildingSettings();
        }
        return generalSettings.aiDrivenAnalyticsSettings.cobuildAdminSettings.agentBuildingSettings;
    }

    public record AgentLocRequest(
            @JsonSchemaDoc("Agent id") @NotNull String agentId,
            @JsonSchemaDoc("Agent version id") @NotNull String versionId) {

        /**
         * Whitespace-only ids are rejected like null ones. Nothing is stored; callers read the
         * trimmed values through the accessors below.
         */
        public void validate() {
            var agentId = StringUtils.trimToNull(agentId());
            var versionId = StringUtils.trimToNull(versionId());
            if (agentId == null || versionId == null) {
                throw new CobuildToolValidationException("Both agentId and versionId are required");
            }
        }

        /**
         * Returns null for a blank id, so callers should run validate first.
         */
        public String trimmedAgentId() {
            return StringUtils.trimToNull(agentId());
        }

        public String trimmedVersionId() {
            return StringUtils.trimToNull(versionId());
        }
    }
}
