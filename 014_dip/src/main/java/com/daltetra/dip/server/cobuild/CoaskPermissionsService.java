package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings.CoaskSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings.CoaskSettings.CoaskPermissionItem;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CoaskPermissionsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.coask.permissions");

    private static final String COBUILD_INSIGHTS_FEATURE_FLAG = "cobuildInsights";

    private static final Set<String> RESTRICTED_PROFILES = Set.of("READER", "NONE", "AI_ACCESS_USER");

    public void checkCanUseCoask(AuthCtx authCtx) throws DKUSecurityException {
        // Null settings make the check load the general settings itself.
        checkCanUseCoask(authCtx, null);
    }

    /**
     * Overload that accepts pre-loaded {@link GeneralSettings}; when null, the settings are loaded.
     */
    public void checkCanUseCoask(AuthCtx authCtx, @Nullable GeneralSettings generalSettings) throws DKUSecurityException {
        CoaskAccessCheck accessCheck = checkCoaskAccess(authCtx, generalSettings);
        if (!accessCheck.authorized) {
            logger.warnV("Rejecting Coask interaction from unauthorized user '%s'. Reason: %s", authCtx.getIdentifier(), accessCheck.unauthorizedReason);
            // The denial reason is shown to the user, so every reason below is worded for end
            // users.
            throw new UnauthorizedException(accessCheck.unauthorizedReason, "forbidden");
        }
    }

    /**
     * Returns true if the user is allowed the basic ability to interact with Coask
     * (i.e. not banned by profile / feature flag / admin-level "use" disabled at all).
     * Does NOT consider sharing — see {@link #canShareCoaskConversations} for that.
     * <p>
     * Accepts pre-loaded {@link GeneralSettings}; when null, the settings are loaded.
     */
    public boolean canUseCoask(@Nullable GeneralSettings generalSettings, AuthCtx authCtx) {
        return checkCoaskAccess(authCtx, generalSettings).authorized;
    }

    public void checkCanShareCoaskConversations(AuthCtx authCtx) throws DKUSecurityException {
        checkCanShareCoaskConversations(authCtx, null);
    }

    /**
     * Overload that accepts pre-loaded {@link GeneralSettings}; when null, the settings are loaded.
     */
    public void checkCanShareCoaskConversations(AuthCtx authCtx, @Nullable GeneralSettings generalSettings) throws DKUSecurityException {
        CoaskAccessCheck accessCheck = checkCoaskSharingAccess(authCtx, generalSettings);
        if (!accessCheck.authorized) {
            logger.warnV("Rejecting Cobuild Insights conversation sharing from unauthorized user '%s'. Reason: %s", authCtx.getIdentifier(), accessCheck.unauthorizedReason);
            throw new UnauthorizedException(accessCheck.unauthorizedReason, "forbidden");
        }
    }

    /**
     * Returns true if the user is allowed to share conversations ({@code share} permission).
     * Still applies the basic usage check (profile / feature flag / admin-level "use" gate) first, then
     * resolves the merged {@code use}/{@code share} permissions for sharing.
     */
    public boolean canShareCoaskConversations(@Nullable GeneralSettings generalSettings, AuthCtx authCtx) {
        return checkCoaskSharingAccess(authCtx, generalSettings).authorized;
    }

    // ---------------------------------------------------------------------------------------------
    // Implementation
    // ---------------------------------------------------------------------------------------------

    /**
     * Result of a Coask authorization check.
     *
     * @param authorized          whether the user is allowed
     * @param unauthorizedReason  human-readable reason when {@code authorized} is {@code false},
     *                            {@code null} otherwise
     */
    private record CoaskAccessCheck(boolean authorized, String unauthorizedReason) {
        static CoaskAccessCheck ok() {
            return new CoaskAccessCheck(true, null);
        }

        static CoaskAccessCheck denied(String reason) {
            return new CoaskAccessCheck(false, reason);
        }
    }

    /**
     * Basic "can this user use Coask at all" authorization, independent of sharing rights:
     * - unauthenticated users are rejected
     * - missing or restricted user profiles (READER, NONE, AI_ACCESS_USER) are rejected
     * - the {@code cobuildInsights} feature flag must be on
     * - the AI-driven analytics settings must be present and enabled
     * - DSS admins are then allowed
     * - otherwise the admin-set {@code coaskAdminSettings} must grant {@code use} to the user (via groups)
     */
    private CoaskAccessCheck checkCoaskAccess(AuthCtx authCtx, @Nullable GeneralSettings generalSettings) {
        // A null context is rejected first, so every later step may dereference authCtx.
        if (authCtx == null) {
            return CoaskAccessCheck.denied("Unauthenticated");
        }

        String userProfile = authCtx.getUserProfile();
        // A missing profile is treated the same as a restricted one.
        if (userProfile == null || RESTRICTED_PROFILES.contains(userProfile)) {
            return CoaskAccessCheck.denied("Your user profile does not allow access to Cobuild Insights.");
        }

        // The feature flag is checked before any settings are read, so a disabled flag never
        // triggers a settings load.
        if (!FeatureFlags.isEnabled(COBUILD_INSIGHTS_FEATURE_FLAG)) {
            return CoaskAccessCheck.denied("Cobuild Insights is not enabled. Please contact your administrator.");
        }

        // Settings are loaded only when the caller passed none. On the sharing path with null
        // settings, they are loaded here and loaded again in checkCoaskSharingAccess.
        GeneralSettings gs = generalSettings != null ? generalSettings : ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        AIDrivenAnalyticsSettings cobuildInsightsSettings = gs.aiDrivenAnalyticsSettings;
        // A settings object without AI-driven analytics settings counts as disabled.
        if (cobuildInsightsSettings == null || !cobuildInsightsSettings.enabled) {
            return CoaskAccessCheck.denied("Cobuild Insights is not enabled. Please contact your administrator.");
        }

        // DSS admins can always use Coask (sharing rights handled separately in checkCoaskSharingAccess)
        if (authCtx.isAdmin()) {
            return CoaskAccessCheck.ok();
        }

        // For non-admins, the merged default and group permissions alone decide use.
        CoaskPermissionItem effectivePermissions = resolveEffectivePermissions(getUserGroups(authCtx), getCoaskSettings(gs));
        if (!effectivePermissions.use) {
            return CoaskAccessCheck.denied("Cobuild Insights is not enabled for your account. Please contact your administrator.");
        }
        return CoaskAccessCheck.ok();
    }

    /**
     * Full authorization for sharing conversations: all the basic {@link #checkCoaskAccess}
     * criteria must be met AND the merged {@code use}/{@code share} permissions must grant {@code share}.
     * DSS admins always have sharing rights once basic access is granted.
     */
    private CoaskAccessCheck checkCoaskSharingAccess(AuthCtx authCtx, @Nullable GeneralSettings generalSettings) {
        CoaskAccessCheck coaskAccessCheck = checkCoaskAccess(authCtx, generalSettings);
        // If the basic check fails, its own reason is returned, so the message says why use was
        // refused rather than sharing. Because a null authCtx is always denied there, isAdmin() is
        // only called on a non-null context.
        if (!coaskAccessCheck.authorized || authCtx.isAdmin()) {
            return coaskAccessCheck;
        }

        GeneralSettings gs = generalSettings != null ? generalSettings : ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Permissions are resolved again here rather than reused from the basic check.
        CoaskPermissionItem effectivePermissions = resolveEffectivePermissions(getUserGroups(authCtx), getCoaskSettings(gs));
        boolean canShare = effectivePermissions.share;
        if (!canShare) {
            return CoaskAccessCheck.denied("You are not authorized to share Cobuild Insights conversations.");
        }
        return CoaskAccessCheck.ok();
    }

    /**
     * Computes the effective permissions of a user by aggregating the default permission
     * and all group-specific rules that match one of the user's groups.
     * <p>
     * The OR rule is applied across all matching permission items: if any item grants
     * a flag, then the final permission will have that flag set to true.
     *
     * @param userGroups the groups the user belongs to
     * @param coaskSettings the admin-configured settings
     * @return a resolved {@link CoaskPermissionItem} with the effective permissions
     */
    private CoaskPermissionItem resolveEffectivePermissions(@Nonnull Set<String> userGroups, CoaskSettings coaskSettings) {
        // If no default is configured, fall back to ALLOWED_FOR_ALL
        CoaskPermissionItem defaultPermission = coaskSettings.defaultPermission != null ? coaskSettings.defaultPermission : CoaskPermissionItem.ALLOWED_FOR_ALL;

        // Start with the default permission as the base
        CoaskPermissionItem effective = new CoaskPermissionItem();
        // Share starts false so that only the default or a matching group can grant it. Use keeps
        // whatever a new item starts with, because merging can only turn flags on.
        effective.share = false;
        // The default applies to every user, and group rules can only add rights, never remove
        // them. Example: default use=true, share=false; a rule for group "analysts" with
        // share=true; a member of "analysts" ends with use=true, share=true.
        merge(effective, defaultPermission);

        // With no group rules configured, only the default permission applies.
        if (coaskSettings.permissions == null) {
            return effective;
        }

        // Apply each group-specific permission item that matches the user's groups
        for (CoaskPermissionItem perm : coaskSettings.permissions) {
            // Rules with a blank group never match anyone. Groups are compared as exact strings.
            if (!StringUtils.isBlank(perm.group) && userGroups.contains(perm.group)) {
                merge(effective, perm);
            }
        }
        return effective;
    }

    /**
     * Merges {@code source} into {@code target} using a simple OR semantic:
     * if the source grants a flag, the target will have that flag set to true.
     */
    private static void merge(@Nonnull CoaskPermissionItem target, @Nonnull CoaskPermissionItem source) {
        // This is a plain boolean OR; a source flag set to false never clears a flag that is
        // already true.
        target.use = target.use | source.use;
        target.share = target.share | source.share;
    }

    @Nonnull
    private static CoaskSettings getCoaskSettings(GeneralSettings gs) {
        AIDrivenAnalyticsSettings cobuildInsightsSettings = gs.aiDrivenAnalyticsSettings;
        // Missing admin settings yield a fresh CoaskSettings. If its defaultPermission is null,
        // resolveEffectivePermissions falls back to ALLOWED_FOR_ALL.
        CoaskSettings coaskSettings = (cobuildInsightsSettings != null && cobuildInsightsSettings.coaskAdminSettings != null) ? cobuildInsightsSettings.coaskAdminSettings : new CoaskSettings();
        return coaskSettings;
    }

    /**
     * Get the user's groups. Gracefully returns empty set on failure.
     */
    private static Set<String> getUserGroups(@Nonnull AuthCtx authCtx) {
        // If the groups cannot be read, the user is judged on the default permission only, and the
        // check does not fail.
        try {
            return authCtx.getGroups();
        } catch (Exception e) {
            logger.warn("Failed to retrieve groups for user " + authCtx.getIdentifier() + " during Cobuild Insights permission check", e);
            return Set.of();
        }
    }


}
