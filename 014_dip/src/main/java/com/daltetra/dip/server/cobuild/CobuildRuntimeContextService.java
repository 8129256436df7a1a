/*
 * Works out which system prompts a Cobuild conversation runs with, from the admin AI settings, the
 * project's Cobuild settings and the user's settings. getResolvedSystemPrompts picks one of three
 * branches. Agent management conversations and Mira project keys get only the admin Comira custom
 * prompt. Consumer conversations get the admin Coask prompts plus an optional main-prompt override
 * gated by a feature flag. All other conversations layer admin, project and user prompts, each
 * layer's normalized mode deciding whether its prompt replaces, extends or ignores the prompt
 * built so far. Blank strings become null throughout, and any failure yields a pair of nulls.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildRuntimeContextService {

    /**
     * Only while this flag is enabled can the Coask admin override prompt reach
     * overrideMainSystemPrompt.
     */
    public static final String COASK_SYSTEM_PROMPT_OVERRIDE_FEATURE_FLAG = "coaskSystemPromptOverride";

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private UserSettingsService userSettingsService;

    /** @param overrideMainSystemPrompt overrides the main system prompt */
    public record ResolvedSystemPrompts(String overrideMainSystemPrompt, String customSystemPrompt) {
    }

    public ResolvedSystemPrompts getResolvedSystemPrompts(
            String projectKey,
            CobuildConversationRecord.ConversationKind conversationKind,
            String userLogin
    ) {
        try {
            // The settings are read once and handed to each resolver, all of which tolerate a null
            // value.
            GeneralSettingsDAO.AIDrivenAnalyticsSettings aiSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;
            // Checked before the consumer branch, so a consumer conversation in a Mira project
            // still gets the Comira prompts.
            if (conversationKind == CobuildConversationRecord.ConversationKind.agent_management || CobuildConversationScope.isMiraProjectKey(projectKey)) {
                return resolveComiraSystemPrompts(aiSettings);
            }
            if (conversationKind == CobuildConversationRecord.ConversationKind.consumer) {
                return resolveCoaskSystemPrompts(aiSettings);
            }
            return new ResolvedSystemPrompts(null, resolveCobuildCustomSystemPrompt(projectKey, userLogin, aiSettings));
        } catch (Exception e) {
            // Any exception, including an IOException from loading project or user settings,
            // degrades to no prompts instead of propagating to the caller.
            logger.warn("Failed to load Cobuild system prompts for project=" + projectKey, e);
            return new ResolvedSystemPrompts(null, null);
        }
    }

    /**
     * Resolves as a normal conversation, so outside Mira projects this follows the admin, project
     * and user layering, and the override field is dropped.
     */
    public String getCustomSystemPrompt(String projectKey, String userLogin) {
        return getResolvedSystemPrompts(
                projectKey,
                CobuildConversationRecord.ConversationKind.normal,
                userLogin).customSystemPrompt();
    }

    private ResolvedSystemPrompts resolveComiraSystemPrompts(GeneralSettingsDAO.AIDrivenAnalyticsSettings aiSettings) {
        // The Comira branch never sets the override field.
        GeneralSettingsDAO.AIDrivenAnalyticsSettings.ComiraSettings adminComira = aiSettings != null ? aiSettings.comiraAdminSettings : null;
        String customPrompt = blankToNull(adminComira != null ? adminComira.customSystemPrompt : null);
        return new ResolvedSystemPrompts(null, customPrompt);
    }

    private ResolvedSystemPrompts resolveCoaskSystemPrompts(GeneralSettingsDAO.AIDrivenAnalyticsSettings aiSettings) {
        GeneralSettingsDAO.AIDrivenAnalyticsSettings.CoaskSettings adminCoask = aiSettings != null ? aiSettings.coaskAdminSettings : null;
        String customPrompt = blankToNull(adminCoask != null ? adminCoask.customSystemPrompt : null);
        String overrideMainSystemPrompt = null;
        if (FeatureFlags.isEnabled(COASK_SYSTEM_PROMPT_OVERRIDE_FEATURE_FLAG)) {
            overrideMainSystemPrompt = blankToNull(adminCoask != null ? adminCoask.overrideSystemPrompt : null);
        }
        return new ResolvedSystemPrompts(overrideMainSystemPrompt, customPrompt);
    }

    private String resolveCobuildCustomSystemPrompt(String projectKey, String userLogin, GeneralSettingsDAO.AIDrivenAnalyticsSettings aiSettings) throws IOException {
        GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings adminCobuild = aiSettings != null ? aiSettings.cobuildAdminSettings : null;
        String adminPrompt = adminCobuild != null ? adminCobuild.customSystemPrompt : null;
        // With no admin Cobuild settings, overriding is not prevented and project prompts are
        // allowed.
        boolean preventOverride = adminCobuild != null && adminCobuild.preventProjectSystemPromptOverride;
        boolean allowProjectPrompt = adminCobuild == null || adminCobuild.allowProjectSystemPrompt;
        // Coask project keys use the admin prompt alone, ignoring project and user settings.
        if (CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            return blankToNull(adminPrompt);
        }
        String projectAndAdminPrompt = blankToNull(adminPrompt);
        // When project prompts are disallowed, the project is not loaded and the admin prompt
        // becomes the base for the user layer.
        if (allowProjectPrompt) {
            SerializedProject sp = projectsService.getMandatoryUnsafe_AutoTXN(projectKey);
            SerializedProject.CobuildSettings projectCobuild = sp.settings != null ? sp.settings.cobuildSettings : null;
            SerializedProject.CobuildSettings.CobuildCustomPromptMode projectMode = normalizePromptMode(
                    projectCobuild != null ? projectCobuild.customPromptMode : null,
                    preventOverride);
            projectAndAdminPrompt = resolvePrompt(
                    adminPrompt,
                    projectCobuild != null ? projectCobuild.customSystemPrompt : null,
                    projectMode);
        }
        // A blank login stops after the project layer, so no user settings are read.
        if (StringUtils.isBlank(userLogin)) {
            return projectAndAdminPrompt;
        }
        // The user layer applies the same rules on top of the project result, so a user
        // OVERRIDE_GLOBAL replaces both the admin and project prompts unless the admin prevents
        // overriding.
        UserSettingsService.UserSettings userSettings = userSettingsService.getForUserUnsafe(userLogin);
        SerializedProject.CobuildSettings.CobuildCustomPromptMode userMode = normalizePromptMode(
                userSettings != null ? userSettings.cobuildCustomPromptMode : null,
                preventOverride);
        return resolvePrompt(
                projectAndAdminPrompt,
                userSettings != null ? userSettings.cobuildCustomSystemPrompt : null,
                userMode);
    }

    private static SerializedProject.CobuildSettings.CobuildCustomPromptMode normalizePromptMode(
            SerializedProject.CobuildSettings.CobuildCustomPromptMode mode,
            boolean preventOverride) {
        // A missing mode defaults to appending, and an admin prevent-override setting downgrades
        // OVERRIDE_GLOBAL to APPEND_TO_GLOBAL so the global prompt is kept. USE_GLOBAL passes
        // through unchanged.
        if (mode == null || (preventOverride && mode == SerializedProject.CobuildSettings.CobuildCustomPromptMode.OVERRIDE_GLOBAL)) {
            return SerializedProject.CobuildSettings.CobuildCustomPromptMode.APPEND_TO_GLOBAL;
        }
        return mode;
    }

    private static String resolvePrompt(
            String globalPrompt,
            String customPrompt,
            SerializedProject.CobuildSettings.CobuildCustomPromptMode mode) {
        // A blank custom prompt under OVERRIDE_GLOBAL yields null even when a global prompt
        // exists.
        if (mode == SerializedProject.CobuildSettings.CobuildCustomPromptMode.OVERRIDE_GLOBAL) {
            return blankToNull(customPrompt);
        }
        if (mode == SerializedProject.CobuildSettings.CobuildCustomPromptMode.USE_GLOBAL) {
            return blankToNull(globalPrompt);
        }
        // Append mode puts the custom text first, for example custom "Be brief" and global "Use
        // SQL" give "Be brief\n\nUse SQL".
        if (StringUtils.isNotBlank(customPrompt) && StringUtils.isNotBlank(globalPrompt)) {
            return customPrompt + "\n\n" + globalPrompt;
        }
        // When only one side is non-blank, append mode returns that side alone.
        if (StringUtils.isNotBlank(customPrompt)) {
            return customPrompt;
        }
        return blankToNull(globalPrompt);
    }

    /**
     * Null, empty and whitespace-only values are treated alike, so callers only need to test for
     * null.
     */
    private static String blankToNull(String value) {
        return StringUtils.isBlank(value) ? null : value;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.context");
}
