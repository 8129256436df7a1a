/*
 * Works out a user's monthly extra-credits limit from the AI-driven analytics settings. The
 * AuthCtx overload gets the login and groups and delegates to the settings overload, which picks
 * among the overrides that match and otherwise falls back to the default limit. Missing settings
 * or auth context give null.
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

    @Nullable
    public static Double getMonthlyExtraCreditsLimit(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings generalSettings) {
        GeneralSettingsDAO.AIDrivenAnalyticsSettings settings = generalSettings != null ? generalSettings.aiDrivenAnalyticsSettings : null;
        if (settings == null || authCtx == null) {
            return null;
        }
        Set<String> userGroups = null;
        try {
            // A failure to read groups is logged at debug level and treated as having no groups,
            // so only user-targeted overrides can then match.
            userGroups = authCtx.getGroups();
        } catch (Throwable e) {
            logger.debug("Failed to retrieve groups for user " + authCtx.getIdentifier() + " during Cobuild credit limit resolution", e);
            userGroups = new HashSet<>();
        }
        return getMonthlyExtraCreditsLimit(settings, authCtx.getAssociatedDSSUserOrIdentifier(), userGroups);
    }

    /**
     * Any matching override with a null, NaN, infinite or negative limit returns null at once.
     * Otherwise the largest matching limit wins: group overrides of 50 and 200 give 200. When
     * nothing matches, the sanitized default is returned.
     */
    @Nullable
    public static Double getMonthlyExtraCreditsLimit(GeneralSettingsDAO.AIDrivenAnalyticsSettings settings, String userLogin, Set<String> userGroups) {
        Double mostGenerousLimit = null;
        boolean hasMatchingOverride = false;
        for (var override : settings.monthlyExtraCreditsLimitOverrides) {
            if (!matches(override, userLogin, userGroups)) {
                continue;
            }
            hasMatchingOverride = true;
            Double overrideLimit = sanitizeLimit(override.monthlyExtraCreditsLimit);
            if (overrideLimit == null) {
                return null;
            }
            if (mostGenerousLimit == null || overrideLimit > mostGenerousLimit) {
                mostGenerousLimit = overrideLimit;
            }
        }
        return hasMatchingOverride ? mostGenerousLimit : sanitizeLimit(settings.defaultMonthlyExtraCreditsLimit);
    }

    /**
     * A null override, a null target type or a blank target never matches; USER compares the login
     * exactly, and GROUP needs a non-null group set that contains the target.
     */
    private static boolean matches(@Nullable GeneralSettingsDAO.AIDrivenAnalyticsSettings.ExtraCreditsLimitOverride override, String userLogin, Set<String> userGroups) {
        if (override == null || override.targetType == null || StringUtils.isBlank(override.target)) {
            return false;
        }
        return switch (override.targetType) {
            case USER -> StringUtils.equals(override.target, userLogin);
            case GROUP -> userGroups != null && userGroups.contains(override.target);
        };
    }

    @Nullable
    private static Double sanitizeLimit(@Nullable Double limit) {
        // Zero is kept as a valid limit; only null, NaN, infinite and negative values become null.
        if (limit == null || limit.isNaN() || limit.isInfinite() || limit < 0) {
            return null;
        }
        return limit;
    }
}
