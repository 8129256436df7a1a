/*
 * Builds the custom system prompt for a cobuild run by layering admin, project and user prompts.
 * The admin prompt is the base; if the admin allows project prompts, the project prompt is
 * combined with it according to the project's mode, and that result is then combined with the
 * user's prompt by the user's mode. Admin settings can forbid override mode, which is then
 * downgraded to append. Any failure is logged and yields null.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.utils.DKULogger;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildRuntimeContextService {
    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private UserSettingsService userSettingsService;

    public String getCustomSystemPrompt(String projectKey, String userLogin) {
        try {
            GeneralSettingsDAO.AIDrivenAnalyticsSettings aiSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;
            GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings adminCobuild = aiSettings != null ? aiSettings.cobuildAdminSettings : null;
            String adminPrompt = adminCobuild != null ? adminCobuild.customSystemPrompt : null;
            boolean preventOverride = adminCobuild != null && adminCobuild.preventProjectSystemPromptOverride;
            // With no admin cobuild settings, project prompts are allowed and override is not
            // prevented.
            boolean allowProjectPrompt = adminCobuild == null || adminCobuild.allowProjectSystemPrompt;

            // Used as-is when project prompts are disallowed, in which case the project's settings
            // are never read.
            String projectAndAdminPrompt = blankToNull(adminPrompt);
            if (allowProjectPrompt) {
                SerializedProject sp = projectsService.getMandatoryUnsafe_AutoTXN(projectKey);
                SerializedProject.CobuildSettings projectCobuild = sp.settings != null ? sp.settings.cobuildSettings : null;
                SerializedProject.CobuildSettings.CobuildCustomPromptMode projectMode = normalizePromptMode(
                        projectCobuild != null ? projectCobuild.customPromptMode : null,
                        preventOverride
                );
                projectAndAdminPrompt = resolvePrompt(
                        adminPrompt,
                        projectCobuild != null ? projectCobuild.customSystemPrompt : null,
                        projectMode
                );
            }

            // A blank login skips user settings and returns the project-and-admin result.
            if (StringUtils.isBlank(userLogin)) {
                return projectAndAdminPrompt;
            }

            UserSettingsService.UserSettings userSettings = userSettingsService.getForUserUnsafe(userLogin);
            SerializedProject.CobuildSettings.CobuildCustomPromptMode userMode = normalizePromptMode(
                    userSettings != null ? userSettings.cobuildCustomPromptMode : null,
                    preventOverride
            );
            return resolvePrompt(
                    projectAndAdminPrompt,
                    userSettings != null ? userSettings.cobuildCustomSystemPrompt : null,
                    userMode
            );
        } catch (Exception e) {
            // Any exception becomes a warning and a null prompt, so the caller receives null
            // instead of an exception.
            logger.warn("Failed to load Cobuild custom system prompt for project=" + projectKey, e);
            return null;
        }
    }

    private static SerializedProject.CobuildSettings.CobuildCustomPromptMode normalizePromptMode(SerializedProject.CobuildSettings.CobuildCustomPromptMode mode,
                                                                                                  boolean preventOverride) {
        // An unset mode defaults to append, and override is downgraded to append when the admin
        // prevents it; USE_GLOBAL is kept as given.
        if (mode == null) {
            return SerializedProject.CobuildSettings.CobuildCustomPromptMode.APPEND_TO_GLOBAL;
        }
        if (preventOverride
                && mode == SerializedProject.CobuildSettings.CobuildCustomPromptMode.OVERRIDE_GLOBAL) {
            return SerializedProject.CobuildSettings.CobuildCustomPromptMode.APPEND_TO_GLOBAL;
        }
        return mode;
    }

    private static String resolvePrompt(String globalPrompt,
                                        String customPrompt,
                                        SerializedProject.CobuildSettings.CobuildCustomPromptMode mode) {
        // Override uses only the custom prompt even when it is blank, in which case the result is
        // null and the global prompt is dropped.
        if (mode == SerializedProject.CobuildSettings.CobuildCustomPromptMode.OVERRIDE_GLOBAL) {
            return blankToNull(customPrompt);
        }
        if (mode == SerializedProject.CobuildSettings.CobuildCustomPromptMode.USE_GLOBAL) {
            return blankToNull(globalPrompt);
        }
        // Otherwise combine both prompts, custom prompt first.
        if (StringUtils.isNotBlank(customPrompt) && StringUtils.isNotBlank(globalPrompt)) {
            // For example, custom Be brief and global Use SQL give Be brief, a blank line, then
            // Use SQL.
            return customPrompt + "\n\n" + globalPrompt;
        }
        if (StringUtils.isNotBlank(customPrompt)) {
            return customPrompt;
        }
        return blankToNull(globalPrompt);
    }

    private static String blankToNull(String value) {
        // Blank strings, including whitespace-only ones, become null, so every path returns either
        // real text or null.
        return StringUtils.isBlank(value) ? null : value;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.context");
}
