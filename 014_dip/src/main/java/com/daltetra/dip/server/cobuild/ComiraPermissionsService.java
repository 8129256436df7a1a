/*
 * Decides whether an authenticated user may use Cobuild, either throwing UnauthorizedException or
 * returning a boolean. Both public entry points go through checkComiraAccess, which applies gates
 * in a fixed order: a context exists, it has an associated DSS user, Agent Management is on, and
 * the COBUILD assistant is enabled in the general settings. After those gates, admins pass
 * straight through, and everyone else goes through group-based permission resolution. Settings
 * passed in by the caller are reused; otherwise they are loaded from ApplicationConfigurator. Each
 * denial carries a human-readable reason in the private ComiraAccessCheck record.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings.ComiraSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings.ComiraSettings.ComiraPermissionItem;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Service to determine whether a user can use Cobuild, based on the general settings and the user's
 * groups.
 */
@Service
public class ComiraPermissionsService {

    private static final DKULogger logger = DKULogger.getLogger("dku.comira.permissions");

    /**
     * Fail-fast entry point: throws when access is denied. Loads the general settings itself.
     */
    public void checkCanUseComira(AuthCtx authCtx) throws UnauthorizedException {
        // Passing null settings makes checkComiraAccess load the general settings itself.
        checkCanUseComira(authCtx, null);
    }

    /**
     * Same as {@link #checkCanUseComira(AuthCtx)} but reuses the caller's settings when given.
     */
    public void checkCanUseComira(AuthCtx authCtx, GeneralSettingsDAO.@Nullable GeneralSettings generalSettings) throws UnauthorizedException {
        ComiraAccessCheck accessCheck = checkComiraAccess(authCtx, generalSettings);
        if (!accessCheck.authorized()) {
            // authCtx can still be null here, because checkComiraAccess denies a null context
            // before dereferencing it, so the log needs a fallback label.
            final String userIdentifier = (authCtx != null) ? authCtx.getIdentifier() : "<unauthenticated>";
            logger.warnV("Rejecting Cobuild interaction from unauthorized user '%s'. Reason: %s",
                    userIdentifier, accessCheck.unauthorizedReason());
            // The denial reason becomes the exception message, tagged with "forbidden".
            throw new UnauthorizedException(accessCheck.unauthorizedReason(), "forbidden");
        }
    }

    /**
     * Non-throwing variant of {@link #checkCanUseComira(AuthCtx, GeneralSettingsDAO.GeneralSettings)}.
     */
    public boolean canUseComira(GeneralSettingsDAO.@Nullable GeneralSettings generalSettings, AuthCtx authCtx) {
        // Settings come first in this signature, the reverse of checkCanUseComira. Denial reasons
        // are dropped and nothing is logged.
        return checkComiraAccess(authCtx, generalSettings).authorized();
    }

    /**
     * The gates run from cheapest to costliest, so settings are only loaded once the context, user
     * and Agent Management checks pass. The enablement checks also come before the admin shortcut,
     * so admins are denied too when Cobuild is off.
     */
    private ComiraAccessCheck checkComiraAccess(AuthCtx authCtx, GeneralSettingsDAO.@Nullable GeneralSettings generalSettings) {
        if (authCtx == null) {
            return ComiraAccessCheck.denied("Unauthenticated");
        }
        if (authCtx.getAssociatedDSSUser() == null) {
            // Log the auth source to make this case diagnosable.
            return ComiraAccessCheck.denied("No associated DSS user in this authentication context (source=%s)".formatted(authCtx.getAuthSource()));
        }
        // This global flag is checked independently of any settings object.
        if (!ApplicationConfigurator.isAgentManagement()) {
            return ComiraAccessCheck.denied("Agent Management is not enabled. Please contact your administrator.");
        }

        final GeneralSettingsDAO.GeneralSettings effectiveGeneralSettings = (generalSettings != null) ? generalSettings : ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        if (effectiveGeneralSettings.aiDrivenAnalyticsSettings == null
                || !effectiveGeneralSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.COBUILD)) {
            return ComiraAccessCheck.denied("Cobuild is not enabled. Please contact your administrator.");
        }
        // Admins skip group permissions entirely but not the enablement checks above.
        if (authCtx.isAdmin()) {
            return ComiraAccessCheck.ok();
        }

        // If group lookup fails, this is empty, so only the default permission applies.
        final Set<String> userGroups = getUserGroups(authCtx);
        // getComiraSettings never returns null, so missing admin settings still resolve through
        // the defaults.
        final boolean canUse = resolveEffectivePermissions(userGroups, getComiraSettings(effectiveGeneralSettings)).use;
        return canUse
                ? ComiraAccessCheck.ok()
                : ComiraAccessCheck.denied("Cobuild is not enabled for your account. Please contact your administrator.");
    }

    /**
     * Starts from the default permission and ORs in each entry whose group the user belongs to, so
     * a grant can only be added, never revoked. For example, with a default of use=false and
     * entries {group "a", use=false} and {group "b", use=true}, a user in {b} resolves to
     * use=true. A null default falls back to ALLOWED_FOR_ALL.
     */
    private ComiraPermissionItem resolveEffectivePermissions(@NonNull Set<String> userGroups,
                                                             ComiraSettings comiraSettings) {
        final ComiraPermissionItem defaultPermission = (comiraSettings.defaultPermission != null)
                ? comiraSettings.defaultPermission
                : ComiraPermissionItem.ALLOWED_FOR_ALL;
        // Merging into a fresh item leaves the shared default and settings objects unmodified.
        final ComiraPermissionItem effective = new ComiraPermissionItem();
        merge(effective, defaultPermission);
        if (comiraSettings.permissions != null) {
            for (ComiraPermissionItem p : comiraSettings.permissions) {
                // Entries with a blank group are skipped, so they never apply to anyone.
                if (StringUtils.isNotBlank(p.group) && userGroups.contains(p.group)) {
                    merge(effective, p);
                }
            }
        }
        return effective;
    }

    /**
     * Only the use flag is combined; once it is true it stays true.
     */
    private static void merge(@NonNull ComiraPermissionItem target, @NonNull ComiraPermissionItem source) {
        target.use |= source.use;
    }

    /**
     * Returns an empty ComiraSettings rather than null when the AI settings or the admin settings
     * are absent.
     */
    private static @NonNull ComiraSettings getComiraSettings(
            GeneralSettingsDAO.GeneralSettings generalSettings) {
        final AIDrivenAnalyticsSettings ai = generalSettings.aiDrivenAnalyticsSettings;
        return (ai != null && ai.comiraAdminSettings != null)
                ? ai.comiraAdminSettings
                : new ComiraSettings();
    }

    /**
     * Any exception from group lookup is logged and turned into an empty set rather than failing
     * the check.
     */
    private static Set<String> getUserGroups(@NonNull AuthCtx authCtx) {
        try {
            return authCtx.getGroups();
        } catch (Exception e) {
            logger.warn("Failed to retrieve groups for user " + authCtx.getIdentifier()
                    + " during Cobuild permission check", e);
            return Set.of();
        }
    }

    /**
     * unauthorizedReason is null exactly when authorized is true.
     */
    private record ComiraAccessCheck(boolean authorized,
                                     String unauthorizedReason) {
        static ComiraAccessCheck ok() {
            return new ComiraAccessCheck(true, null);
        }

        static ComiraAccessCheck denied(String reason) {
            return new ComiraAccessCheck(false, reason);
        }
    }
}
