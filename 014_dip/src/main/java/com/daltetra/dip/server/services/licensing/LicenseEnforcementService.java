/*
 * Enforces the license at request time: it gates dataset creation by type, checks user counts
 * against per-profile quotas, and reports whether LDAP is allowed. It also checks per-profile
 * capabilities before sensitive actions. Nearly every check fetches the current licensing status
 * from LicenseStatusService and rebuilds features, profiles or limits from it, so results follow
 * license changes without any cached state here. Profile lookups parse licensed profiles and
 * optionally add a none profile. The quota check goes further: it applies the sublicense and
 * counts enabled users, split into trial and regular, through LimitsStatusComputer. Capability
 * checks let configurable API keys through and otherwise throw the exception built by
 * forbiddenByUserProfile.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.UserCodes;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose only instance state is the two autowired collaborators; the logger
 * is static.
 */
@Service
public class LicenseEnforcementService implements DkuLicenseEnforcementService {

    @Autowired
    private LicenseStatusService statusService;
    @Autowired
    private UsersService usersService;

    /**
     * Decides in a fixed order. Plugin prefixes pass first, then the built-in types listed in the
     * switch. After that, a Free Edition license rejects everything, and other licenses consult
     * allowedDatasetTypes. For example, "CustomPython_foo" passes at once, while an unlisted type
     * such as "BigQuery" is refused under Free Edition. Under another license "BigQuery" passes
     * only if allowedDatasetTypes is null or contains it.
     */
    public void checkCanCreateDataset(String datasetType) throws AbstractLicenseFeaturesStatusBuilder.LicenseFeatureException {
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus lls = getFeaturesStatus();
        // Plugin-provided dataset types are always allowed
        boolean isPluginDataset = Stream.of("CustomPython_", "CustomJava_", "Sample_", "fsprovider_").anyMatch(p -> datasetType.startsWith(p));
        if (isPluginDataset) {
            return;
        }
        // Types in this list are accepted under every license, including Free Edition, before the
        // community flag is even looked at.
        switch (datasetType) {
            case "Filesystem":
            case "UploadedFiles":
            case "Inline":
            case "MySQL":
            case "PostgreSQL":
            case "S3":
            case "GCS":
            case "FTP":
            case "SFTP":
            case "SCP":
            case "HTTP":
            case "Azure":
            case "FilesInFolder":
            case "Labels":
            case "JobsDB":
            case "StatsDB":
            case "ExperimentsDB":
                return;
        }
        // Reached only for types that are neither plugin-provided nor in the built-in list above.
        if (ls.community) {
            throw new AbstractLicenseFeaturesStatusBuilder.LicenseFeatureException("Free Edition license does not allow you to create a dataset of type " + datasetType);
        } else if (lls.allowedDatasetTypes == null || lls.allowedDatasetTypes.contains(datasetType)) {
            return;
        } else {
            throw new AbstractLicenseFeaturesStatusBuilder.LicenseFeatureException("Your license does not allow you to create a dataset of type " + datasetType);
        }
    }

    /**
     * The explanation is spliced into the message, giving for example "Cannot change permissions:
     * you have exceeded your quota of users with profile DESIGNER". The method throws on the first
     * offending profile it meets while iterating profileLimits.
     */
    public void checkUsersOverQuota(String explanation) throws LimitsStatusComputer.LicenseLimitException {
        Pair<LimitsStatusComputer.LicenseLimitsStatus, LicenseStatusService.LicensingStatus> llsAndLs = getLimitsAndLicensingStatus();
        boolean ignorePowerUserQuota = false;
        // In agent management with fixed accounting, POWER_USER is judged by its own rule. Its
        // countWithDemotedTo is compared with the license's includedPowerUsers, which defaults to
        // 10 and is clamped to at least 0. Its usual overQuota is then skipped in the loop below.
        // With includedPowerUsers=10, a count of 11 throws and a count of 10 passes.
        if (ApplicationConfigurator.isAgentManagement()) {
            boolean fixedAccountingMode = LicenseStatusService.isAgentManagementFixedAccountingMode(llsAndLs.second);
            if (fixedAccountingMode) {
                ignorePowerUserQuota = true;
                int includedPowerUsers = Math.max(0, llsAndLs.second.properties.getIntParam("includedPowerUsers", 10));
                LimitsStatusComputer.UsedProfileLimit powerUserLimit = llsAndLs.first.profileLimits.get("POWER_USER");
                logger.debug("Agent Management fixed accounting mode: ignoring POWER_USER quota, includedPowerUsers=" + includedPowerUsers + ", powerUserLimit=" + powerUserLimit);
                // And manually check POWER_USERs
                if (powerUserLimit == null) {
                    // Under fixed accounting a missing POWER_USER entry is treated as an error
                    // rather than as zero users.
                    throw new LimitsStatusComputer.LicenseLimitException("Cannot " + explanation + ": unexpected license status. Please contact Daltetra Support");
                } else if (powerUserLimit.countWithDemotedTo > includedPowerUsers) {
                    throw new LimitsStatusComputer.LicenseLimitException("Cannot " + explanation + ": you have exceeded your quota of users with profile POWER_USER");
                }
            }
        }
        // Skipping POWER_USER here stops the fixed-accounting case from being judged a second time
        // by overQuota.
        for (LimitsStatusComputer.UsedProfileLimit upl : llsAndLs.first.profileLimits.values()) {
            if (ignorePowerUserQuota && "POWER_USER".equals(upl.profile)) continue;
            if (upl.overQuota > 0) {
                throw new LimitsStatusComputer.LicenseLimitException("Cannot " + explanation + ": you have exceeded your quota of users with profile " + upl.profile);
            }
        }
    }

    /**
     * Permission changes are accepted only while no profile is over quota, using the same rules as
     * checkUsersOverQuota.
     */
    public void checkPermissionChangeIsValid() throws LimitsStatusComputer.LicenseLimitException {
        checkUsersOverQuota("change permissions");
    }

    /**
     * Builds a fresh features status on each call just to read the LDAP flag.
     */
    public boolean isLdapAllowed() {
        return getFeaturesStatus().ldapAllowed;
    }

    public void checkLdapAllowed() throws LimitsStatusComputer.LicenseLimitException {
        if (!isLdapAllowed()) {
            throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to enable LDAP authentication");
        }
    }

    /**
     * Builds only the licensed-profile map, without sublicense restriction or user counting. It
     * returns null for a name the map does not hold.
     */
    public LimitsStatusComputer.LicensedProfile getUserProfileByNameOrNull(String profile) {
        LimitsStatusComputer.LicenseLimitsStatus lls = new LimitsStatusComputer.LicenseLimitsStatus();
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        if (ls.hasLicense && ls.licenseContent.properties != null) {
            LicenseLimitsParser.parseLicensedProfiles(ls, lls);
        }
        // The none profile is added unless dku.licensing.addNoneProfile is explicitly false; the
        // default is true.
        if (DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true)) {
            LicenseLimitsParser.addNoneProfile(lls);
        }

        return lls.licensedProfiles.get(profile);

    }

    /**
     * An unknown profile name resolves to whatever entry the map holds under fallbackProfile. The
     * capability checks below rely on this and read a flag straight off the result.
     */
    public LimitsStatusComputer.LicensedProfile getUserProfileByNameOrFallback(String profile) {
        LimitsStatusComputer.LicenseLimitsStatus lls = new LimitsStatusComputer.LicenseLimitsStatus();
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        if (ls.hasLicense && ls.licenseContent.properties != null) {
            LicenseLimitsParser.parseLicensedProfiles(ls, lls);
        }
        if (DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true)) {
            LicenseLimitsParser.addNoneProfile(lls);
        }

        LimitsStatusComputer.LicensedProfile lp = lls.licensedProfiles.get(profile);
        if (lp == null) {
            return lls.licensedProfiles.get(lls.fallbackProfile);
        }
        return lp;
    }

    /**
     * Same map as the other lookups, but an unknown name becomes a DKUSecurityException instead of
     * null or the fallback.
     */
    public LimitsStatusComputer.LicensedProfile getUserProfileByNameMand(String profile) throws DKUSecurityException {
        LimitsStatusComputer.LicenseLimitsStatus lls = new LimitsStatusComputer.LicenseLimitsStatus();
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        if (ls.hasLicense && ls.licenseContent.properties != null) {
            LicenseLimitsParser.parseLicensedProfiles(ls, lls);
        }
        if (DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true)) {
            LicenseLimitsParser.addNoneProfile(lls);
        }

        LimitsStatusComputer.LicensedProfile lp = lls.licensedProfiles.get(profile);
        if (lp == null) {
            throw new DKUSecurityException("Unrecognized user profile");
        }
        return lp;
    }

    /**
     * Shorthand for the non-admin variant, which carries ERR_USER_ACTION_FORBIDDEN_BY_PROFILE.
     */
    public static DKUSecurityException forbiddenByUserProfile(AuthCtx authCtx, String action) {
        return forbiddenByUserProfile(authCtx, action, false);
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw
     * forbiddenByUserProfile(...)". With profile READER and action "write code" the message reads
     * "Your user profile (READER) does not allow you to write code."
     */
    public static DKUSecurityException forbiddenByUserProfile(AuthCtx authCtx, String action, boolean mustBeAdmin) {
        UserCodes userCode = mustBeAdmin ? UserCodes.ERR_USER_ACTION_FORBIDDEN_MUST_BE_ADMIN
                : UserCodes.ERR_USER_ACTION_FORBIDDEN_BY_PROFILE;
        return new UnauthorizedException("Your user profile ("
                + authCtx.getUserProfile() + ") does not allow you to " + action + ".", "user-profile-action-denied").withCode(userCode);
    }

    /**
     * Shared pattern of the checks below. The context is cast to DSSAuthCtx, and a configurable
     * API key short-circuits the test so no profile is looked up. Otherwise the user's profile, or
     * the fallback, must carry the named flag. This is the only check that uses the must-be-admin
     * error code.
     */
    public void checkAdminAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayAdmin) {
            throw forbiddenByUserProfile(authCtx, "administrate DSS", true);
        }
    }

    /**
     * Same pattern as checkAdminAllowed, reading mayRegularCode.
     */
    public void checkRegularCodeAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayRegularCode) {
            throw forbiddenByUserProfile(authCtx, "write code");
        }
    }

    /**
     * Same pattern, reading maySQL, a flag separate from mayRegularCode.
     */
    public void checkSQLAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).maySQL) {
            throw forbiddenByUserProfile(authCtx, "write SQL code");
        }
    }

    public void checkGitInProjectLibrariesAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayGitInProjectLibraries) {
            throw forbiddenByUserProfile(authCtx, "use Git in libraries");
        }
    }

    public void checkWebappsAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWebapps) {
            throw forbiddenByUserProfile(authCtx, "build webapps");
        }
    }

    public void checkCodeStudiosAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayCodeStudios) {
            throw forbiddenByUserProfile(authCtx, "use Code Studios");
        }
    }

    public void checkDevelopPluginsAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWritePlugins) {
            throw forbiddenByUserProfile(authCtx, "develop plugins");
        }
    }

    /**
     * Core visual ML, mayVisualML, and advanced visual ML, mayAdvancedVisualML in the next method,
     * are gated by independent flags.
     */
    public void checkVisualMLAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayVisualML) {
            throw forbiddenByUserProfile(authCtx, "use core visual ML capabilities");
        }
    }

    public void checkAdvancedVisualMLAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayAdvancedVisualML) {
            throw forbiddenByUserProfile(authCtx, "use advanced visual ML capabilities (clustering, MLOps, computer vision, code-based deep learning, MLflow import, ...)");
        }
    }

    public void checkEDAAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayEDA) {
            throw forbiddenByUserProfile(authCtx, "use visual statistics");
        }
    }

    /**
     * Three distinct LLM Mesh flags exist: mayLLMMeshPoweredRecipes here, then mayBasicLLMMesh and
     * mayFullLLMMesh below.
     */
    public void checkLLMMeshPoweredRecipesAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayLLMMeshPoweredRecipes) {
            throw forbiddenByUserProfile(authCtx, "use LLM-Mesh-powered recipes");
        }
    }

    public void checkBasicLLMMeshAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayBasicLLMMesh) {
            throw forbiddenByUserProfile(authCtx, "use LLM Mesh capabilities");
        }
    }

    public void checkFullLLMMeshAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayFullLLMMesh) {
            throw forbiddenByUserProfile(authCtx, "use advanced LLM Mesh capabilities");
        }
    }

    /**
     * Profile-based gate on mayReviewAgent; checkAgentReviewLicenseAllowed applies a separate
     * license or agent-management rule.
     */
    public void checkAgentReviewAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReviewAgent) {
            throw forbiddenByUserProfile(authCtx, "use Agent Review");
        }
    }

    public void checkReadProjectContentAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReadProjectContent) {
            throw forbiddenByUserProfile(authCtx, "read project content");
        }
    }

    public void checkWriteProjectContentAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWriteProjectContent) {
            throw forbiddenByUserProfile(authCtx, "write project content");
        }
    }

    public void checkWriteDashboardsAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWriteDashboards) {
            throw forbiddenByUserProfile(authCtx, "write dashboards");
        }
    }

    public void checkWriteWikiAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWriteWiki) {
            throw forbiddenByUserProfile(authCtx, "write wiki");
        }
    }

    /**
     * The license feature is checked first and applies even to configurable API keys. Its refusal
     * is an unchecked java.lang.SecurityException, not a DKUSecurityException, so it is not
     * covered by the throws clause.
     */
    public void checkWriteStoriesAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!getFeaturesStatus().storiesAllowed) {
            throw new SecurityException("Stories usage is not authorized by your license");
        }
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWriteStory) {
            throw forbiddenByUserProfile(authCtx, "write stories");
        }
    }

    /**
     * Whether checkWriteStoriesAllowed lets this user write stories.
     */
    public boolean hasWriteDatastoryAllowed(AuthCtx authCtx) {
        // Both exception types are caught because a refusal from the license feature and one from
        // the profile are thrown as different classes.
        try {
            checkWriteStoriesAllowed(authCtx);
            return true;
        } catch (DKUSecurityException | SecurityException e) {
            return false;
        }
    }

    /**
     * Reading dashboards is governed by the same mayReadProjectContent flag as reading project
     * content.
     */
    public void checkReadDashboardsAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReadProjectContent) {
            throw forbiddenByUserProfile(authCtx, "read Dashboards");
        }
    }

    /**
     * Also reuses mayReadProjectContent; only the message differs.
     */
    public void checkUseDaltetraAppsAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReadProjectContent) {
            throw forbiddenByUserProfile(authCtx, "use Daltetra Applications");
        }
    }

    /**
     * Outside agent management this check passes unconditionally. Inside it, the dedicated
     * mayDirectlyWriteProjectContentForAgentManagement flag decides.
     */
    public void checkAgentManagementWriteProjectContentAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!ApplicationConfigurator.isAgentManagement()) {
            return;
        }
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayDirectlyWriteProjectContentForAgentManagement) {
            throw forbiddenByUserProfile(authCtx, "write project content");
        }
    }

    /**
     * In agent management the decision rests on a profile flag, and API keys bypass it. Elsewhere
     * it rests only on the license's advancedLLMMeshAllowed feature, whoever the caller is.
     */
    public void checkAgentReviewLicenseAllowed(AuthCtx authCtx) throws LicenseRestrictionException, DKUSecurityException {
        if (ApplicationConfigurator.isAgentManagement()) {
            // In dss-am, agent review is protected by a specific user capability instead of advanced LLM Mesh
            if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayCreateManualBusinessKPIsForAgentManagement) {
                throw forbiddenByUserProfile(authCtx, "use Agent Review");
            }
        } else {
            if (!getFeaturesStatus().advancedLLMMeshAllowed) {
                throw new LicenseRestrictionException("Agent review requires Advanced LLM Mesh, which is not enabled in your license.");
            }
        }
    }

    /**
     * Drops the licensing status half of the pair, which only the quota check needs.
     */
    public LimitsStatusComputer.LicenseLimitsStatus getLimitsStatus() {
        return getLimitsAndLicensingStatus().first;
    }

    /**
     * Builds the limits in steps. It parses licensed profiles, adds the none profile, and applies
     * the sublicense. It then classifies every enabled user and lets LimitsStatusComputer compute
     * per-profile limits. The licensing status is returned alongside so that callers read license
     * properties from the same snapshot the limits came from.
     */
    private Pair<LimitsStatusComputer.LicenseLimitsStatus, LicenseStatusService.LicensingStatus> getLimitsAndLicensingStatus() {
        // General settings are read once and reused for every user's trial computation below.
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("dku.services.licensing.getLimitsStatus")) {
            LimitsStatusComputer.LicenseLimitsStatus ret = new LimitsStatusComputer.LicenseLimitsStatus();

            LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
            if (ls.hasLicense && ls.licenseContent.properties != null) {
                LicenseLimitsParser.parseLicensedProfiles(ls, ret);
            }

            if (DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true)) {
                LicenseLimitsParser.addNoneProfile(ret);
            }
            logger.trace(() -> "After parsing of profiles: " +JSON.log(ret));

            // Applied after the none profile is added, so the sublicense restriction sees the
            // complete profile set.
            new SublicenseEnforcer(ls.sublicense).restrict(ret);
            logger.trace(() -> "After sublicense: " +JSON.log(ret));

            // Any failure while listing or classifying users is logged and swallowed. The method
            // still returns ret, with profileLimits left as it was before this block.
            try {
                List<String> userProfiles = new ArrayList<>();
                List<String> trialProfiles = new ArrayList<>();

                for (UsersDAO.User u : usersService.listUsersInternalUnsafeEnabledOnly()) {
                    Pair<TrialTokenStatus, String> trialStatusAndResultingProfile =
                            UsersService.computeTrialStatusAndResultingUserProfile(gs, u);

                    TrialTokenStatus tokenStatus = trialStatusAndResultingProfile.first;
                    String resultingProfile = trialStatusAndResultingProfile.second;
                    // Only an existing, valid trial token puts a user's resulting profile in the
                    // trial list. Expired or badly signed tokens count as regular users.
                    if (tokenStatus.exists && tokenStatus.valid) {
                        trialProfiles.add(resultingProfile);
                    } else {
                        userProfiles.add(resultingProfile);
                    }
                }

                ret.profileLimits = new LimitsStatusComputer().getLimitsStatus(
                        ret.licensedProfiles.values(),
                        ret.fallbackProfile,
                        userProfiles,
                        trialProfiles);
            } catch (Exception e) {
                logger.error("Failed to get licensing limits", e);
            }
            logger.trace(() -> "License enforcement status " + JSON.prettyLog(ret));
            return new Pair<>(ret, ls);
        }
    }

    /**
     * All flags start false. At most one of illegal, expired and valid is set, and exists is true
     * whenever any of them is. grantedOn and expiresOn are filled only after the signature check
     * passes.
     */
    public static class TrialTokenStatus {
        public boolean exists;
        public boolean expired;
        public boolean illegal;
        public boolean valid;
        public long grantedOn;
        public long expiresOn;
        public String invalidReason;
    }

    /**
     * Without a token or token content, all flags stay false. An exception from signature
     * verification marks the token illegal. Otherwise it is expired when expiresOn precedes the
     * current time, and valid in every other case.
     */
    public static TrialTokenStatus getTrialTokenStatus(UsersDAO.User u) {
        TrialTokenStatus status = new TrialTokenStatus();

        if (u.trialToken == null || u.trialToken.content == null) {
            return status;
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.services.licensing.getTrialTokenStatus")) {
            status.exists = true;
            try {
                // When the DKU_HA_LICENSE environment variable is defined, with any value,
                // signature verification is skipped and the token goes straight to the date
                // checks.
                if (System.getenv("DKU_HA_LICENSE") == null) {
                    LicenseUtils.verify(u.trialToken);
                }
            } catch (Exception e) {
                logger.warn("User " + u.login + " has a trial token, but invalid", e);
                status.illegal = true;
                status.invalidReason = "Invalid (wrong signature. Tampered with?)";
                return status;
            }
            status.grantedOn = DKUDateUtils.parseISOUTC(u.trialToken.content.grantedAt);
            status.expiresOn = DKUDateUtils.parseISOUTC(u.trialToken.content.expiresAt);

            // The comparison is strict, so a token whose expiry equals the current millisecond is
            // still valid.
            if (status.expiresOn < System.currentTimeMillis()) {
                logger.warn("User " + u.login + " has a trial token, but expired");
                status.invalidReason = "Expired (on " + u.trialToken.content.expiresAt + ")";
                status.expired = true;
                return status;
            }
            status.valid = true;
            return status;
        }
    }

    /**
     * No caching: each call reads the licensing status afresh and builds a new features status,
     * timed under its own metric.
     */
    public AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus getFeaturesStatus() {
        try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("dku.services.licensing.getFeaturesStatus")) {
            LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
            return LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
        }
    }

    /**
     * Shared by the static and instance methods; the logger name is used as written.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.licenseing.enforcement");

}
