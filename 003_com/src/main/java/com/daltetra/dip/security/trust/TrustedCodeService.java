/*
 * Decides whether an authenticated user may open a webapp under the instance's trusted-code
 * policy, and records trust entries that grant that access. A fingerprint of the webapp is first
 * computed inside a read transaction by precomputeFingerprintIfPossiblyNeeded_T. The report method
 * then runs its access checks outside any transaction and looks up a stored trust entry keyed by
 * project, webapp, fingerprint and user. Methods ending in _NT assert or expect that no
 * transaction is attached and open short read transactions of their own. The trusting methods
 * write an entry through TrustInternalDB and then recompute the report, so callers get the updated
 * status.
 */
package com.daltetra.dip.security.trust;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TaggableObjectCodes;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.sql.SQLException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrustedCodeService {

    @Autowired
    GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    TrustInternalDB trustInternalDB;

    @Autowired
    FingerprintService fingerprintService;

    @Autowired
    PermissionsService permissionsService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    WebAppBackendsManager webAppBackendsManager;

    /**
     * NOT_APPLICABLE covers every early exit taken before the trust lookup. It can still come with
     * canAccess false, for a missing webapp or for admins denied by the instance parameter.
     */
    enum TrustedCodeStatus {
        /** Not trusted */
        NOT_TRUSTED,
        /** Trust is not applicable */
        NOT_APPLICABLE,
        /** Trusted by the current user */
        TRUSTED_BY_USER,
        /** Trust is not required because the current user is not an admin */
        TRUST_NOT_REQUIRED_BECAUSE_NON_ADMIN,
        /** Trusted for everybody */
        TRUSTED_FOR_EVERYBODY
    }

    /**
     * Immutable result of one check; callers gate on canAccess. trustEntryCreatedBy and
     * trustEntryCreatedOn are filled only when an entry was found, and fingerprint is null on
     * every NOT_APPLICABLE or TRUST_NOT_REQUIRED_BECAUSE_NON_ADMIN report.
     */
    public static class TrustedCodeCheckReport {
        public final TrustedCodeStatus trustedCodeStatus;
        public final boolean canAccess;
        public final boolean canTrust;
        public final boolean canTrustForEverybody;
        public final InfoMessage.MessageCode code;
        public final String message;
        public final String trustEntryCreatedBy;
        public final Long trustEntryCreatedOn;
        public final String fingerprint;

        TrustedCodeCheckReport(TrustedCodeStatus trustedCodeStatus, boolean canAccess, boolean canTrust, boolean canTrustForEverybody,
            InfoMessage.MessageCode code, String message, String trustEntryCreatedBy, Long trustEntryCreatedOn, String fingerprint) {
            this.trustedCodeStatus = trustedCodeStatus;
            this.canAccess = canAccess;
            this.canTrust = canTrust;
            this.canTrustForEverybody = canTrustForEverybody;
            this.message = message;
            this.code = code;
            this.trustEntryCreatedBy = trustEntryCreatedBy;
            this.trustEntryCreatedOn = trustEntryCreatedOn;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Only a NOT_APPLICABLE status is refused here; NOT_TRUSTED,
     * TRUST_NOT_REQUIRED_BECAUSE_NON_ADMIN and already-trusted reports all go on to write a new
     * entry.
     */
    public TrustedCodeCheckReport trustWebApp_NT(AuthCtx authCtx, String projectKey, String webAppId, boolean trustForEveryBody, String precomputedFingerprint) throws SQLException, IOException, DKUSecurityException {
        TrustedCodeCheckReport report = computeWebAppTrustedCodeReport_NT(authCtx, projectKey, webAppId, precomputedFingerprint);
        if (report.trustedCodeStatus == TrustedCodeStatus.NOT_APPLICABLE) {
            // Passes on the report's code, such as the access-denied code when admins are
            // forbidden; it is null for the other NOT_APPLICABLE reports that allow access.
            throw new UnauthorizedException(report.message, "webapp-trust-impossible").withCode(report.code);
        }
        return createTrustEntry(authCtx, projectKey, webAppId, trustForEveryBody, precomputedFingerprint);
    }

    /** Trusts a business application webapp for everybody, without checking whether trust is applicable. */
    public TrustedCodeCheckReport trustBusinessApplicationWebApp_NT(AuthCtx authCtx, String projectKey, String webAppId,
            String precomputedFingerprint) throws SQLException, IOException, DKUSecurityException {
        boolean trustForEveryBody = true;
        return createTrustEntry(authCtx, projectKey, webAppId, trustForEveryBody, precomputedFingerprint);
    }

    /**
     * Builds a trust entry whose truster login is null for a trust given for everybody, or the
     * caller's associated user for a personal trust. It then re-reads the report with the same
     * fingerprint, so the returned status shows the entry just stored.
     */
    private TrustedCodeCheckReport createTrustEntry(AuthCtx authCtx, String projectKey, String webAppId,
            boolean trustForEveryBody, String precomputedFingerprint) throws DKUSecurityException, SQLException, IOException {
        String currentIdentifier;
        String trusterLogin;
        if (trustForEveryBody) {
            // For a trust given for everybody, the creator recorded is the caller's identifier and
            // need not be an associated user login.
            currentIdentifier = authCtx.getIdentifier();
            trusterLogin = null; // wildcard
        } else {
            currentIdentifier = authCtx.getAssociatedDSSUserMand();
            trusterLogin = currentIdentifier; 
        }

        // The creation time is stored in epoch milliseconds and comes back as trustEntryCreatedOn
        // in later reports.
        TrustInternalDB.TrustEntry entry = new TrustInternalDB.TrustEntry(
                projectKey,
                webAppId,
                precomputedFingerprint,
                trusterLogin,
                currentIdentifier,
                System.currentTimeMillis());

        trustInternalDB.createTrustEntry(entry);

        return computeWebAppTrustedCodeReport_NT(authCtx, projectKey, webAppId, precomputedFingerprint);
    }

    public void copyTrustEntriesForWebApp_NT(String sourceProjectKey, String sourceWebAppId, String targetProjectKey, String targetWebAppId)
            throws IOException, SQLException {
        // Copying must run with no transaction attached to the current thread.
        TransactionContext.assertNoAttachedTransaction();
        trustInternalDB.copyTrustEntriesForWebApp(sourceProjectKey, sourceWebAppId, targetProjectKey, targetWebAppId);
    }

    /**
     * Grants a personal trust on the fly when the user lacks access but is allowed to trust. For
     * example, a NOT_TRUSTED report with canTrust true is turned into a fresh per-user entry. A
     * TRUST_NOT_REQUIRED_BECAUSE_NON_ADMIN report already has canAccess true, so it is returned
     * unchanged.
     */
    public TrustedCodeCheckReport autoTrustIfNeededWebApp_NT(AuthCtx authCtx, String projectKey, String webAppId, @Nullable String precomputedFingerprint) throws SQLException, IOException, DKUSecurityException {
        TrustedCodeCheckReport report = computeWebAppTrustedCodeReport_NT(authCtx, projectKey, webAppId, precomputedFingerprint);
        // Requiring an associated user keeps the per-user branch of createTrustEntry supplied with
        // a login to record.
        if (!report.canAccess && report.canTrust && authCtx.getAssociatedDSSUser() != null) {
            return trustWebApp_NT(authCtx, projectKey, webAppId, false, precomputedFingerprint);
        }
        return report;
    }

    /**
     * Returns null in the same early-exit cases as the report: no auth, admin forbidden, NOBODY
     * policy, ADMIN policy for a non-admin, and virtual or plugin webapps. Otherwise it returns
     * the fingerprint the report needs for its lookup. It must run inside an attached transaction
     * because it reads settings and webapp configuration.
     */
    public @Nullable String precomputeFingerprintIfPossiblyNeeded_T(@Nullable AuthCtx authCtx, String projectKey, String webAppId) throws IOException, DKUSecurityException {
        TransactionContext.assertAttachedTransaction();
        Preconditions.checkNotNull(projectKey);
        Preconditions.checkNotNull(webAppId);
        if (authCtx == null) {
            return null;
        }
        if (authCtx.isAdmin() && isWebAppForbiddenForAdmins()) {
            return null;
        }
        GeneralSettingsDAO.WebAppSecuritySettings.TrustedCodePolicy trustedCodePolicy = generalSettingsDAO.getUnsafe().webAppSecuritySettings.trustedCodePolicy;
        if (trustedCodePolicy == GeneralSettingsDAO.WebAppSecuritySettings.TrustedCodePolicy.NOBODY) {
            return null;
        }
        if (trustedCodePolicy == GeneralSettingsDAO.WebAppSecuritySettings.TrustedCodePolicy.ADMIN && !authCtx.isAdmin()) {
            return null;
        }

        // Loads the webapp without its code first, so virtual and plugin webapps are skipped
        // before the full webapp is loaded.
        WebAppsService webAppsService = SpringUtils.getBean(WebAppsService.class);
        WebApp lightweightWebApp = webAppsService.getMandatoryUnsafe_noCode(projectKey, webAppId);

        if (lightweightWebApp.isVirtual) {
            return null;
        }
        WebAppMeta meta = WebAppRegistry.getMeta(lightweightWebApp.type);
        if (meta.isCustomWebApp()) {
            return null;
        }

        WebApp webApp = webAppsService.getMandatory(projectKey, webAppId);
        // The fingerprint is computed for the identity the code would run as. That is the running
        // backend's current context, or one the backend builds from the caller and webapp; with no
        // backend it is the caller itself.
        AuthCtx runtimeUser = null;
        WebAppBackend webAppBackend = webAppBackendsManager.getBackendOrNull(projectKey, webAppId);
        if (webAppBackend != null) {
            runtimeUser = webAppBackend.getCurrentAuthCtx();
            if (runtimeUser == null) {
                runtimeUser = webAppBackend.buildActualAuthCtx(authCtx, webApp);
            }
        } else {
            runtimeUser = authCtx;
        }

        return fingerprintService.computeWebAppFingerprint(webApp, runtimeUser);
    }

    public void checkCanTrust_NT(AuthCtx authCtx, String projectKey, String webAppId, boolean trustForEverybody,
           @Nullable String precomputedFingerprint) throws SQLException, IOException, DKUSecurityException {
        TrustedCodeCheckReport report = computeWebAppTrustedCodeReport_NT(authCtx, projectKey, webAppId, precomputedFingerprint);

        // The everybody check comes first, so a non-admin with READ_CONF who asks to trust for
        // everybody gets the more specific message.
        if (trustForEverybody && !report.canTrustForEverybody) {
            throw new UnauthorizedException("You are not allowed to trust this webapp on behalf of everybody", "webapp-trust-forbidden");
        }
        if (!report.canTrust) {
            throw new UnauthorizedException("You are not allowed to trust this webapp", "webapp-trust-forbidden");
        }
    }

    private boolean isWebAppForbiddenForAdmins() {
        // Instance parameter that defaults to false, so admins are not blocked unless it is set.
        return DKUApp.getParams().getBoolParam("dku.security.webapps.forbidViewingByAdmins", false);
    }

    /** Computes a report on the trusted code status, without looking at the particular (and public) webapp settings */
    public TrustedCodeCheckReport computeWebAppTrustedCodeReport_NT(@Nullable AuthCtx authCtx, String projectKey, String webAppId) 
            throws IOException, SQLException, DKUSecurityException {
        String fingerprint;
        try (Transaction t = transactionService.beginRead()) { // reads configuration to compute fingerprint
            fingerprint = precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webAppId);
        }

        return computeWebAppTrustedCodeReport_NT(authCtx, projectKey, webAppId, fingerprint);
    }
    
    /**
     * Checks run in a fixed order: auth, admin ban, webapp existence, virtual, plugin, policy,
     * rights, and finally the trust lookup. Each early return skips the fingerprint requirement
     * further down.
     */
    private TrustedCodeCheckReport computeWebAppTrustedCodeReport_NT(@Nullable AuthCtx authCtx, String projectKey, String webAppId, @Nullable String precomputedFingerprint) throws IOException, SQLException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        Preconditions.checkNotNull(projectKey);
        Preconditions.checkNotNull(webAppId);

        if (authCtx == null) {
            // Unauthenticated callers are let through because the policy only restricts
            // authenticated users.
            return new TrustedCodeCheckReport(TrustedCodeStatus.NOT_APPLICABLE, true, false, false, null, "Trusted code policy does not restrict unauthenticated access", null, null, null);
        }

        if (authCtx.isAdmin() && isWebAppForbiddenForAdmins()) {
            return new TrustedCodeCheckReport(TrustedCodeStatus.NOT_APPLICABLE, false, false, false, SecurityCodes.ERR_SECURITY_WEBAPP_ACCESS_DENIED_BY_POLICY,
                    "Access to webapp denied",
                    null, null, null);
        }

        GeneralSettingsDAO.WebAppSecuritySettings.TrustedCodePolicy trustedCodePolicy;
        WebApp webApp;
        // The transaction covers only the configuration reads; returning from inside the try
        // closes it before the report is built.
        try (Transaction t = transactionService.beginRead()) { // reads webapp configuration
            trustedCodePolicy = generalSettingsDAO.getUnsafe().webAppSecuritySettings.trustedCodePolicy;

            webApp = SpringUtils.getBean(WebAppsService.class).getOrNullUnsafe_noCode(projectKey, webAppId);
            if (webApp == null) {
                return new TrustedCodeCheckReport(TrustedCodeStatus.NOT_APPLICABLE, false, false, false, TaggableObjectCodes.ERR_OBJECT_UNEXPECTED_ERROR, "Webapp does not exist", null, null, null);
            }

            if (webApp.isVirtual) {
                return new TrustedCodeCheckReport(TrustedCodeStatus.NOT_APPLICABLE, true, false, false, null, "Trusted code policy does not apply to virtual webapps", null, null, null);
            }

            WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
            if (meta.isCustomWebApp()) {
                return new TrustedCodeCheckReport(TrustedCodeStatus.NOT_APPLICABLE, true, false, false, null, "Trusted code policy does not apply to plugin webapps", null, null, null);
            }
        }

        // NOBODY means the policy is off and everyone has access; an ADMIN policy lets non-admins
        // in without trust.
        if (trustedCodePolicy == GeneralSettingsDAO.WebAppSecuritySettings.TrustedCodePolicy.NOBODY) {
            return new TrustedCodeCheckReport(TrustedCodeStatus.NOT_APPLICABLE, true, false, false, null, "Trusted code policy is not enabled", null, null, null);
        } 
        if (trustedCodePolicy == GeneralSettingsDAO.WebAppSecuritySettings.TrustedCodePolicy.ADMIN && !authCtx.isAdmin() ) {
            return new TrustedCodeCheckReport(TrustedCodeStatus.TRUST_NOT_REQUIRED_BECAUSE_NON_ADMIN, true, false, false, null, "Trusted code policy only applies to admins", null, null, null);
        } 

        boolean canTrust;
        boolean canTrustForEverybody;
        // Trusting for oneself needs READ_CONF on the webapp's project, while trusting for
        // everybody is limited to admins.
        try (Transaction t = transactionService.beginRead()) { // reads rights
            canTrust = permissionsService.hasProjectPrivilege(authCtx, webApp.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            canTrustForEverybody = authCtx.isAdmin();
        }

        // Reaching this point means none of the early exits applied, so the caller must have
        // supplied the fingerprint that precomputeFingerprintIfPossiblyNeeded_T returns in exactly
        // this case.
        Preconditions.checkNotNull(precomputedFingerprint);
        // The lookup combines project, webapp, fingerprint and the caller's associated user.
        TrustInternalDB.TrustEntry trustEntry = trustInternalDB.lookupTrustRelationship(projectKey, webAppId, precomputedFingerprint, authCtx.getAssociatedDSSUser());
        if (trustEntry == null) {
            return new TrustedCodeCheckReport(TrustedCodeStatus.NOT_TRUSTED, false, canTrust, canTrustForEverybody, SecurityCodes.ERR_SECURITY_WEBAPP_ACCESS_DENIED_BY_POLICY, "Webapp is not trusted", null, null, precomputedFingerprint);
        }

        // A wildcard entry, created with a null truster login, is reported as trusted for
        // everybody; any other entry is a personal trust.
        TrustedCodeStatus trustStatus = trustEntry.isWildcard() ?
            TrustedCodeStatus.TRUSTED_FOR_EVERYBODY : TrustedCodeStatus.TRUSTED_BY_USER;
        return new TrustedCodeCheckReport(trustStatus, true, canTrust, canTrustForEverybody, null, "Webapp is trusted", trustEntry.creatorLogin, trustEntry.createdOn, precomputedFingerprint);
    }
}
