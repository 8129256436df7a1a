/*
 * Resolves a user's monthly extra-credits limit from the AI-driven analytics general settings. The
 * AuthCtx overload gathers the user's identifier and groups. The settings overload chooses among
 * overrides that target that user or one of those groups, and falls back to the default limit.
 * Every limit passes through sanitizeLimit, which turns null, NaN, infinite or negative values
 * into null.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CobuildExtraCreditsLimitsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.credit-limits");

    public static @Nullable Double getMonthlyExtraCreditsLimit(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings generalSettings) {
        GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings = generalSettings != null ? generalSettings.aiDrivenAnalyticsSettings : null;
        if (aiDrivenAnalyticsSettings == null || authCtx == null) {
            return null;
        }
        Set<String> groups = null;
        // A failure while reading groups, or a context that is not group-aware, gives an empty
        // set. In that case only user overrides and the default can apply.
        if (authCtx.isGroupsAware()) {
            try {
                groups = authCtx.getGroups();
            } catch (Throwable t) {
                logger.debug("Failed to retrieve groups for user " + authCtx.getIdentifier() + " during Cobuild credit limit resolution", t);
                groups = new HashSet<>();
            }
        } else {
            groups = new HashSet<>();
        }
        return getMonthlyExtraCreditsLimit(
            aiDrivenAnalyticsSettings,
            authCtx.getAssociatedDSSUserOrIdentifier(),
            groups
        );
    }

    /**
     * Among matching overrides the largest limit wins; for example, a user override of 10 and a
     * group override of 25 give 25. A matching override whose limit sanitizes to null ends the
     * loop and returns null at once. The default is used only when nothing matched, even if it is
     * larger.
     */
    public static @Nullable Double getMonthlyExtraCreditsLimit(
        GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings,
        String userLogin,
        Set<String> groups
    ) {
        boolean matched = false;
        Double mostGenerous = null;
        for (GeneralSettingsDAO.AIDrivenAnalyticsSettings.ExtraCreditsLimitOverride override : aiDrivenAnalyticsSettings.monthlyExtraCreditsLimitOverrides) {
            if (!matches(override, userLogin, groups)) {
                continue;
            }
            matched = true;
            Double overrideLimit = sanitizeLimit(override.monthlyExtraCreditsLimit);
            if (overrideLimit == null) {
                return null;
            }
            if (mostGenerous == null || overrideLimit > mostGenerous) {
                mostGenerous = overrideLimit;
            }
        }

        if (matched) {
            return mostGenerous;
        }
        return sanitizeLimit(aiDrivenAnalyticsSettings.defaultMonthlyExtraCreditsLimit);
    }

    private static boolean matches(@Nullable GeneralSettingsDAO.AIDrivenAnalyticsSettings.ExtraCreditsLimitOverride override, String userLogin, Set<String> groups) {
        // A null override, a missing target type or a blank target never matches.
        if (override == null || override.targetType == null || StringUtils.isBlank(override.target)) {
            return false;
        }
        switch (override.targetType) {
            case USER:
                return StringUtils.equals(override.target, userLogin);
            case GROUP:
                return groups != null && groups.contains(override.target);
        }
        // Reached only if targetType holds a value other than USER or GROUP.
        throw new IncompatibleClassChangeError();
    }

    private static @Nullable Double sanitizeLimit(@Nullable Double value) {
        if (value == null || value.isNaN() || value.isInfinite() || value < 0d) {
            return null;
        }
        return value;
    }
}
