/*
 * Reads the AI-driven analytics settings and turns them into feature flags and capped output sizes
 * for Cobuild tools. Each accessor re-reads the settings through getAIDrivenAnalyticsSettings,
 * which substitutes default objects when a level is missing, so callers never receive null. The
 * two resolve methods share one rule. They take the requested count, or the caller's default when
 * none was requested, and cap it by an admin maximum unless that maximum is zero or negative. The
 * result also records whether the cap changed the count.
 */
package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;

import org.jspecify.annotations.Nullable;

public class CobuildAdminSettingsUtils {

    public static AIDrivenAnalyticsSettings getAIDrivenAnalyticsSettings() {
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        AIDrivenAnalyticsSettings aiSettings = generalSettings != null ? generalSettings.aiDrivenAnalyticsSettings : null;
        // A fresh default instance is returned when either the general settings or their AI
        // section is null.
        return aiSettings != null ? aiSettings : new AIDrivenAnalyticsSettings();
    }

    public static CobuildSettings getCobuildSettings() {
        AIDrivenAnalyticsSettings aiSettings = getAIDrivenAnalyticsSettings();
        return aiSettings.cobuildAdminSettings != null
            ? aiSettings.cobuildAdminSettings
            : new CobuildSettings();
    }

    public static boolean isSendSampleValuesEnabled() {
        return getAIDrivenAnalyticsSettings().sendSampleValues;
    }

    public static boolean isSendJobLogLinesEnabled() {
        return getAIDrivenAnalyticsSettings().sendJobLogLines;
    }

    public static SampleLimitResolution resolveSampleLimits(@Nullable Integer requestedRows, int defaultRows) {
        CobuildSettings cobuildSettings = getCobuildSettings();
        int adminMaxRows = cobuildSettings.maxPreviewSampleRows;
        int effectiveRequestedRows = requestedRows != null ? requestedRows : defaultRows;
        // A non-positive admin maximum means no cap, so the request passes through unchanged and
        // is never marked as limited.
        if (adminMaxRows <= 0) {
            return new SampleLimitResolution(effectiveRequestedRows, false);
        }

        int effectiveRows = Math.min(effectiveRequestedRows, adminMaxRows);
        // Example: no request, a default of 50 and an admin max of 20 give 20 rows, flagged as
        // limited. A request of 20 against a max of 20 is not flagged because it is not strictly
        // greater.
        boolean outputLimitedByAdminSettings = effectiveRequestedRows > adminMaxRows;
        return new SampleLimitResolution(effectiveRows, outputLimitedByAdminSettings);
    }

    public static JobLineLimitResolution resolveJobLogLineCount(@Nullable Integer requestedLines, int defaultLines) {
        int adminMaxLines = getCobuildSettings().maxJobLogLines;
        int effectiveRequestedLines = requestedLines != null ? requestedLines : defaultLines;
        if (adminMaxLines <= 0) {
            return new JobLineLimitResolution(effectiveRequestedLines, false);
        }

        int effectiveLineCount = Math.min(effectiveRequestedLines, adminMaxLines);
        boolean outputLimitedByAdminSettings = effectiveRequestedLines > adminMaxLines;
        return new JobLineLimitResolution(effectiveLineCount, outputLimitedByAdminSettings);
    }

    public record SampleLimitResolution(int effectiveRows, boolean outputLimitedByAdminSettings) {
    }

    public record JobLineLimitResolution(int effectiveLineCount, boolean outputLimitedByAdminSettings) {
    }
}
