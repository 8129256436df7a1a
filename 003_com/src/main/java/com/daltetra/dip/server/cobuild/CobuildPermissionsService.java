package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.utils.DKULogger;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class CobuildPermissionsService {

    /**
     * The user needs to upgrade their profile to use Cobuild.
     */
    private static final Set<String> RESTRICTED_PROFILES = Set.of(
            "READER",
            "EXPLORER",
            "AI_CONSUMER",
            "AI_ACCESS_USER",
            "GOVERNANCE_MANAGER"
    );

    /**
     * Check that the current user is allowed to use Cobuild and throw an
     * {@link UnauthorizedException} if not. Reasons for denial follow the
     * order of checks in {@link #checkCobuildAccess(AuthCtx, GeneralSettingsDAO.GeneralSettings)}.
     */
    public void checkCanUseCobuild(AuthCtx authCtx) throws DKUSecurityException {
        // Passing null makes the check read the current settings itself.
        checkCanUseCobuild(authCtx, null);
    }

    /**
     * Check that the current user is allowed to use Cobuild and throw an
     * {@link UnauthorizedException} if not. Reasons for denial follow the
     * order of checks in {@link #checkCobuildAccess(AuthCtx, GeneralSettingsDAO.GeneralSettings)}.
     *
     * @param generalSettings optional pre-fetched general settings; when {@code null}
     *        the singleton is fetched through {@link ApplicationConfigurator}.
     */
    public void checkCanUseCobuild(AuthCtx authCtx, GeneralSettingsDAO.@Nullable GeneralSettings generalSettings) throws DKUSecurityException {
        CobuildAccessCheck accessCheck = checkCobuildAccess(authCtx, generalSettings);

        if (!accessCheck.authorized()) {
            logger.warnV("Rejecting Cobuild interaction from unauthorized user '%s'. Reason: %s", authCtx.getIdentifier(), accessCheck.unauthorizedReason());
            throw new UnauthorizedException(accessCheck.unauthorizedReason(), "forbidden");
        }
    }

    /**
     * Lightweight check that the current user is allowed to use Cobuild. Only reads the settings if none are given.
     */
    public boolean canUseCobuild(GeneralSettingsDAO.@Nullable GeneralSettings generalSettings, AuthCtx authCtx) {
        return checkCobuildAccess(authCtx, generalSettings).authorized();
    }

    /**
     * Returns the fine-grained Cobuild permission categories ({@link CobuildPermissionCategory})
     * effectively allowed for a user, after group merging.
     *
     * <p>Admins get all categories. Unauthenticated callers get none.
     */
    public Set<CobuildPermissionCategory> getAllowedCobuildCategories(AuthCtx authCtx) {
        // A null context yields an empty, immutable set. Admins receive every category.
        if (authCtx == null) {
            return Set.of();
        }
        if (authCtx.isAdmin()) {
            return EnumSet.allOf(CobuildPermissionCategory.class);
        }
        // Neither RESTRICTED_PROFILES nor the feature switch is consulted here. Categories come
        // only from the merged permissions.
        var gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        var effective = resolveEffectivePermissions(getUserGroups(authCtx), getCobuildSettings(gs));
        EnumSet<CobuildPermissionCategory> result = EnumSet.noneOf(CobuildPermissionCategory.class);
        if (effective.aiml) result.add(CobuildPermissionCategory.AIML);
        if (effective.code) result.add(CobuildPermissionCategory.CODE);
        if (effective.sql)  result.add(CobuildPermissionCategory.SQL);
        return result;
    }

    /**
     * Checks run in a fixed order and the first failure wins. The profile check and the feature
     * switch come before the admin bypass, so they apply to admins too.
     */
    public CobuildAccessCheck checkCobuildAccess(AuthCtx authCtx, GeneralSettingsDAO.@Nullable  GeneralSettings generalSettings) {

        if (authCtx == null) {
            return CobuildAccessCheck.denied("Unauthenticated");
        }

        String user = authCtx.getAssociatedDSSUser();
        String userProfile = authCtx.getUserProfile();
        // Both a user and a profile are needed, because the profile drives the restriction check
        // below.
        if (user == null || userProfile == null) {
            return CobuildAccessCheck.denied("No associated user and/or user profile in this authentication context (source=%s)".formatted(authCtx.getAuthSource()));
        }

        if (RESTRICTED_PROFILES.contains(userProfile)) {  // reason for denial #1: user profile restriction
            return CobuildAccessCheck.denied("Upgrade your profile to use Cobuild");
        }

        // use the snapshot if provided
        GeneralSettingsDAO.GeneralSettings gs = generalSettings != null ? generalSettings : ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        var ai = gs.aiDrivenAnalyticsSettings;
        if (ai == null || !ai.enabled) {  // reason for denial #2: feature is off
            return CobuildAccessCheck.denied("Cobuild is not enabled. Please contact your administrator.");
        }

        // reason for denial #3: the user's effective permissions don't grant use (but the admin is never blocked).
        if (authCtx.isAdmin() || resolveEffectivePermissions(getUserGroups(authCtx), getCobuildSettings(gs)).use) {
            return CobuildAccessCheck.ok();
        }

        return CobuildAccessCheck.denied("Cobuild is not enabled for your account. Please contact your administrator.");
    }

    /**
     * unauthorizedReason is null exactly when authorized is true.
     */
    public record CobuildAccessCheck(boolean authorized, String unauthorizedReason) {
        static CobuildAccessCheck ok() {
            return new CobuildAccessCheck(true, null);
        }
        static CobuildAccessCheck denied(String reason) {
            return new CobuildAccessCheck(false, reason);
        }
    }

    /** The admin-UI default plus every group entry whose {@code group} the user is a member of, OR-ed. */
    private GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@NonNull CobuildPermissionItem resolveEffectivePermissions(@NonNull Set<String> userGroups, GeneralSettingsDAO.AIDrivenAnalyticsSettings.@NonNull CobuildSettings cobuildSettings) {
        // A missing default is treated as ALLOWED_FOR_ALL. Merging into a new item leaves the
        // shared default object unmodified.
        var defaultPermission = cobuildSettings.defaultPermission != null ? cobuildSettings.defaultPermission : GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.CobuildPermissionItem.ALLOWED_FOR_ALL;
        var effective = new GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.CobuildPermissionItem();
        merge(effective, defaultPermission);
        if (cobuildSettings.permissions != null) {
            for (var perm : cobuildSettings.permissions) {
                // Entries with a blank group are skipped. Merging is a flag-by-flag OR, so a group
                // can only add rights, never remove them. Example: default use=false plus a group
                // with use=true and sql=true gives use=true and sql=true.
                if (!StringUtils.isBlank(perm.group) && userGroups.contains(perm.group)) {
                    merge(effective, perm);
                }
            }
        }
        return effective;
    }

    private static void merge(GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@NonNull CobuildPermissionItem target, GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@NonNull CobuildPermissionItem source) {
        target.use |= source.use;
        target.aiml |= source.aiml;
        target.code |= source.code;
        target.sql |= source.sql;
    }

    /**
     * Never returns null. Missing settings give a newly constructed CobuildSettings.
     */
    private static GeneralSettingsDAO.AIDrivenAnalyticsSettings.@NonNull CobuildSettings getCobuildSettings(GeneralSettingsDAO.GeneralSettings generalSettings) {
        var ai = generalSettings.aiDrivenAnalyticsSettings;
        if (ai == null || ai.cobuildAdminSettings == null) {
            return new GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings();
        }
        return ai.cobuildAdminSettings;
    }

    /**
     * If groups cannot be read, the user gets only the default permission.
     */
    private static Set<String> getUserGroups(@NonNull AuthCtx authCtx) {
        try {
            return authCtx.getGroups();
        } catch (Exception e) {
            logger.warn("Failed to retrieve groups for user " + authCtx.getIdentifier() + " during Cobuild permission check", e);
            return Set.of();
        }
    }

    public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel getAllowedIntelligenceLevel(
            GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable IntelligenceLevel intelligenceLevel,
            boolean isPublicApi) {
        // A null request means MEDIUM.
        var resolvedIntelligenceLevel = intelligenceLevel == null ? GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel.MEDIUM : intelligenceLevel;
        var generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        if (generalSettings.localAIServerSettings.useLocalServer) {
            // no cap is applied when using the local server
            return resolvedIntelligenceLevel;
        }
        var cobuildSettings = generalSettings.aiDrivenAnalyticsSettings.cobuildAdminSettings;
        var maximumIntelligenceLevel = (cobuildSettings == null || cobuildSettings.maximumIntelligenceLevel == null) ? GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.MaximumIntelligenceLevel.UNLIMITED : cobuildSettings.maximumIntelligenceLevel;
        // The comparison uses ordinals, so IntelligenceLevel must be declared from lowest to
        // highest. Every capped MaximumIntelligenceLevel name must also exist in
        // IntelligenceLevel, or valueOf throws IllegalArgumentException.
        if (maximumIntelligenceLevel != GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.MaximumIntelligenceLevel.UNLIMITED && resolvedIntelligenceLevel.ordinal() > GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel.valueOf(maximumIntelligenceLevel.name()).ordinal()) {
            // requested intelligenceLevel is higher than the maximum allowed, cap it or throw an error
            if (isPublicApi) {
                // Public API callers get an error instead of a silent downgrade.
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Intelligence level %s is forbidden by your administrator (capped to %s)".formatted(intelligenceLevel, maximumIntelligenceLevel));
            }
            // Other callers are capped to the maximum without an error.
            return maximumIntelligenceLevel.toIntelligenceLevel();
        }
        return resolvedIntelligenceLevel;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.permissions");
}
