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
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Sets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@Service
public class LicenseEnforcementService implements DkuLicenseEnforcementService {

    @Autowired
    private LicenseStatusService statusService;
    @Autowired
    private UsersService usersService;

    /**
     * Checks run in a fixed order: plugin prefixes, then the built-in list below, then the Free
     * Edition refusal, then the license's own list. Both statuses are fetched before any check,
     * even when the type is accepted early.
     */
    public void checkCanCreateDataset(String datasetType) throws AbstractLicenseFeaturesStatusBuilder.LicenseFeatureException {
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus lls = getFeaturesStatus();
        // Plugin-provided dataset types are always allowed
        boolean isPluginDataset = Stream.of("CustomPython_", "CustomJava_", "Sample_", "fsprovider_").anyMatch(p -> datasetType.startsWith(p));
        // This is a prefix match, so a type such as "CustomPython_foo" is accepted under any
        // license, Free Edition included.
        if (isPluginDataset) {
            return;
        }
        // These types are accepted for every license, so the Free Edition refusal below never
        // applies to them.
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
        // Free Edition is tested before allowedDatasetTypes, so every type not accepted above is
        // refused whatever that list holds.
        if (ls.community) {
            throw new AbstractLicenseFeaturesStatusBuilder.LicenseFeatureException("Free Edition license does not allow you to create a dataset of type " + datasetType);
        } else if (lls.allowedDatasetTypes == null || lls.allowedDatasetTypes.contains(datasetType)) {
            // A null allowedDatasetTypes means the license sets no per-type restriction, so any
            // type is accepted.
            return;
        } else {
            throw new AbstractLicenseFeaturesStatusBuilder.LicenseFeatureException("Your license does not allow you to create a dataset of type " + datasetType);
        }
    }

    /**
     * Throws on the first profile found over quota. The explanation follows "Cannot ", so "change
     * permissions" gives "Cannot change permissions: ...".
     */
    public void checkUsersOverQuota(String explanation) throws LimitsStatusComputer.LicenseLimitException {
        Pair<LimitsStatusComputer.LicenseLimitsStatus, LicenseStatusService.LicensingStatus> llsAndLs = getLimitsAndLicensingStatus();
        boolean ignorePowerUserQuota = false;
        // In agent management fixed accounting mode, POWER_USER is checked against
        // includedPowerUsers instead of the license quota.
        if (ApplicationConfigurator.isAgentManagement()) {
            boolean fixedAccountingMode = LicenseStatusService.isAgentManagementFixedAccountingMode(llsAndLs.second);
            if (fixedAccountingMode) {
                ignorePowerUserQuota = true;
                // Defaults to 10 and negative values are clamped to 0, so -3 becomes 0 and any
                // POWER_USER then exceeds it.
                int includedPowerUsers = Math.max(0, llsAndLs.second.properties.getIntParam("includedPowerUsers", 10));
                LimitsStatusComputer.UsedProfileLimit powerUserLimit = llsAndLs.first.profileLimits.get("POWER_USER");
                logger.debug("Agent Management fixed accounting mode: ignoring POWER_USER quota, includedPowerUsers=" + includedPowerUsers + ", powerUserLimit=" + powerUserLimit);
                // And manually check POWER_USERs
                if (powerUserLimit == null) {
                    // A missing POWER_USER entry is treated as an error, not as zero users.
                    throw new LimitsStatusComputer.LicenseLimitException("Cannot " + explanation + ": unexpected license status. Please contact Daltetra Support");
                } else if (powerUserLimit.countWithDemotedTo > includedPowerUsers) {
                    // Equal counts pass: 10 users with 10 included is accepted, 11 is refused.
                    throw new LimitsStatusComputer.LicenseLimitException("Cannot " + explanation + ": you have exceeded your quota of users with profile POWER_USER");
                }
            }
        }
        for (LimitsStatusComputer.UsedProfileLimit upl : llsAndLs.first.profileLimits.values()) {
            // POWER_USER was already checked against includedPowerUsers above.
            if (ignorePowerUserQuota && "POWER_USER".equals(upl.profile)) continue;
            if (upl.overQuota > 0) {
                throw new LimitsStatusComputer.LicenseLimitException("Cannot " + explanation + ": you have exceeded your quota of users with profile " + upl.profile);
            }
        }
    }

    public void checkPermissionChangeIsValid() throws LimitsStatusComputer.LicenseLimitException {
        checkUsersOverQuota("change permissions");
    }

    public boolean isLdapAllowed() {
        return getFeaturesStatus().ldapAllowed;
    }

    public void checkLdapAllowed() throws LimitsStatusComputer.LicenseLimitException {
        if (!isLdapAllowed()) {
            throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to enable LDAP authentication");
        }
    }

    /**
     * The three lookups rebuild the profile table from the license on every call. They differ only
     * on an unknown name: null here, the fallback profile, or an exception. Unlike
     * getLimitsStatus, they apply no sublicense restriction.
     */
    public LimitsStatusComputer.LicensedProfile getUserProfileByNameOrNull(String profile) {
        LimitsStatusComputer.LicenseLimitsStatus lls = new LimitsStatusComputer.LicenseLimitsStatus();
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        // Without a license or license properties, the table holds only what addNoneProfile adds,
        // if anything.
        if (ls.hasLicense && ls.licenseContent.properties != null) {
            LicenseLimitsParser.parseLicensedProfiles(ls, lls);
        }
        // This flag defaults to true.
        if (DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true)) {
            LicenseLimitsParser.addNoneProfile(lls);
        }

        return lls.licensedProfiles.get(profile);

    }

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
            // This can still be null if fallbackProfile is not in the table either.
            return lls.licensedProfiles.get(lls.fallbackProfile);
        }
        return lp;
    }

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

    public static DKUSecurityException forbiddenByUserProfile(AuthCtx authCtx, String action) {
        return forbiddenByUserProfile(authCtx, action, false);
    }

    /**
     * mustBeAdmin only selects the error code; the message text is the same either way.
     */
    public static DKUSecurityException forbiddenByUserProfile(AuthCtx authCtx, String action, boolean mustBeAdmin) {
        UserCodes userCode = mustBeAdmin ? UserCodes.ERR_USER_ACTION_FORBIDDEN_MUST_BE_ADMIN
                : UserCodes.ERR_USER_ACTION_FORBIDDEN_BY_PROFILE;
        return new UnauthorizedException("Your user profile ("
                + authCtx.getUserProfile() + ") does not allow you to " + action + ".", "user-profile-action-denied").withCode(userCode);
    }

    /**
     * In every check below, a configurable API key skips the profile test. Any other caller whose
     * profile name is unknown is judged by the fallback profile.
     */
    public void checkAdminAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayAdmin) {
            throw forbiddenByUserProfile(authCtx, "administrate DSS", true);
        }
    }

    public void checkRegularCodeAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayRegularCode) {
            throw forbiddenByUserProfile(authCtx, "write code");
        }
    }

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

    public void checkWriteStoriesAllowed(AuthCtx authCtx) throws DKUSecurityException {
        // The license feature is checked first, so configurable API keys are refused too when
        // stories are not licensed.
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
        try {
            checkWriteStoriesAllowed(authCtx);
            return true;
        } catch (DKUSecurityException | SecurityException e) {
            return false;
        }
    }

    /**
     * There is no separate dashboard-read flag; mayReadProjectContent decides.
     */
    public void checkReadDashboardsAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReadProjectContent) {
            throw forbiddenByUserProfile(authCtx, "read Dashboards");
        }
    }

    /**
     * Also decided by mayReadProjectContent.
     */
    public void checkUseDaltetraAppsAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReadProjectContent) {
            throw forbiddenByUserProfile(authCtx, "use Daltetra Applications");
        }
    }

    public void checkAgentManagementWriteProjectContentAllowed(AuthCtx authCtx) throws DKUSecurityException {
        // Outside agent management, this check accepts every caller.
        if (!ApplicationConfigurator.isAgentManagement()) {
            return;
        }
        if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayDirectlyWriteProjectContentForAgentManagement) {
            throw forbiddenByUserProfile(authCtx, "write project content");
        }
    }

    public void checkAgentReviewLicenseAllowed(AuthCtx authCtx) throws LicenseRestrictionException, DKUSecurityException {
        if (ApplicationConfigurator.isAgentManagement()) {
            // In dss-am, agent review is protected by a specific user capability instead of advanced LLM Mesh
            if (!((DSSAuthCtx) authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayCreateManualBusinessKPIsForAgentManagement) {
                throw forbiddenByUserProfile(authCtx, "use Agent Review");
            }
        } else {
            // Outside agent management, only the license feature matters; the user profile is not
            // checked.
            if (!getFeaturesStatus().advancedLLMMeshAllowed) {
                throw new LicenseRestrictionException("Agent review requires Advanced LLM Mesh, which is not enabled in your license.");
            }
        }
    }

    public LimitsStatusComputer.LicenseLimitsStatus getLimitsStatus() {
        return getLimitsAndLicensingStatus().first;
    }

    /**
     * Order matters: profiles are parsed from the license, the optional extra profile is added,
     * the sublicense restricts the result, and only then are enabled users counted against it.
     */
    private Pair<LimitsStatusComputer.LicenseLimitsStatus, LicenseStatusService.LicensingStatus> getLimitsAndLicensingStatus() {
        // General settings are read once and used for every user's trial status computation below.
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

            new SublicenseEnforcer(ls.sublicense).restrict(ret);
            logger.trace(() -> "After sublicense: " +JSON.log(ret));

            // A failure while counting users is logged and swallowed. The status is still returned
            // with profileLimits as constructed, without user counts.
            try {
                List<String> userProfiles = new ArrayList<>();
                List<String> trialProfiles = new ArrayList<>();

                // Only enabled users count towards the quotas.
                for (UsersDAO.User u : usersService.listUsersInternalUnsafeEnabledOnly()) {
                    Pair<TrialTokenStatus, String> trialStatusAndResultingProfile =
                            UsersService.computeTrialStatusAndResultingUserProfile(gs, u);

                    TrialTokenStatus tokenStatus = trialStatusAndResultingProfile.first;
                    String resultingProfile = trialStatusAndResultingProfile.second;
                    // Only a token that exists and is valid puts the user in the trial list. Users
                    // with an expired or illegal token count as regular users under their
                    // resulting profile.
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
     * grantedOn and expiresOn are epoch milliseconds parsed from ISO UTC strings. A status with
     * exists false has every flag false.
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
     * A user without a token or token content gets an all-false status.
     */
    public static TrialTokenStatus getTrialTokenStatus(UsersDAO.User u) {
        TrialTokenStatus status = new TrialTokenStatus();

        if (u.trialToken == null || u.trialToken.content == null) {
            return status;
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.services.licensing.getTrialTokenStatus")) {
            status.exists = true;
            try {
                // When the DKU_HA_LICENSE environment variable is set, the signature is not
                // verified and the token goes straight to the date checks.
                if (System.getenv("DKU_HA_LICENSE") == null) {
                    LicenseUtils.verify(u.trialToken);
                }
            } catch (Exception e) {
                logger.warn("User " + u.login + " has a trial token, but invalid", e);
                status.illegal = true;
                status.invalidReason = "Invalid (wrong signature. Tampered with?)";
                return status;
            }
            // A parse failure here is not caught and propagates to the caller.
            status.grantedOn = DKUDateUtils.parseISOUTC(u.trialToken.content.grantedAt);
            status.expiresOn = DKUDateUtils.parseISOUTC(u.trialToken.content.expiresAt);

            // The token is expired only if its expiry is strictly before now; an expiry equal to
            // the current millisecond still counts as valid.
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
     * Recomputed from the current licensing status on every call.
     */
    public AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus getFeaturesStatus() {
        try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("dku.services.licensing.getFeaturesStatus")) {
            LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
            return LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.licenseing.enforcement");

    /**
     * Flags default to false and deployerMaxAPIDeployments to null until getFeaturesStatus sets
     * them. The two type sets are package-private and are read by checkCanCreateDataset.
     */
    public static class LicenseFeaturesStatus {
        public String  limitedEditionString;

        Set<String> allowedDatasetTypes = new HashSet<>();
        Set<String> allowedConnectionTypes = new HashSet<>();
        public boolean ldapAllowed;
        public boolean ssoAllowed;
        public boolean userSecurityAllowed;
        public boolean multiUserSecurityAllowed;
        public boolean sparkAllowed;
        public boolean sparkMLLibAllowed;
        public boolean apiNodeAllowed;
        public Integer deployerMaxAPIDeployments;
        public boolean bundlesAllowed;
        public boolean advancedScenarioStepsAllowed;
        public boolean temporalTriggerAllowed;
        public boolean allScenarioTriggersAllowed;
        public boolean allScenarioReportersAllowed;
        public boolean advancedMetricsChecksAllowed;
        public boolean modelsRawSQLExport;
        public boolean modelsPMMLExport;
        public boolean modelsJarExport;

        public boolean lockedTracking;
        public boolean forbiddenTracking;
    }
    public static class LicenseLimitsStatus {
        /**
         * Insertion order matters: getLimitsStatus resolves demotions profile by profile in this
         * order.
         */
        public Map<String,LicensedProfile> licensedProfiles = new LinkedHashMap<>();
        Map<String,UsedProfileLimit> profileLimits = new HashMap<>();

        /**
         * Users whose profile is not declared are counted against this profile. It is null when
         * nothing was parsed.
         */
        public String fallbackProfile;
    }


    public static LicenseFeaturesStatus getFeaturesStatus(LicenseStatusService.LicensingStatus ls) {
            LicenseFeaturesStatus ret = new LicenseFeaturesStatus();

            Params params = new Params();
            if (ls.hasLicense && ls.licenseContent.properties != null) {
                params = new Params(ls.licenseContent.properties);
            }
            String standardOffer = params.getParam("standardOffer", null);

            // The trial is tested before community. When none of these applies, the string stays
            // null.
            if (ls.ceEntrepriseTrial) {
                ret.limitedEditionString = "Free Edition (with advanced features trial)";
            } else if (ls.community){
                ret.limitedEditionString = "Free Edition";
            } else if (LITE.equals(params.getParam("licenseLimitsVersion", null))) {
                ret.limitedEditionString = "Lite Edition";
            }
            // Any recognized standard offer enables LDAP, user security and Spark; the switch then
            // sets the rest.
            if(standardOffer != null) {
                ret.ldapAllowed = true;
                ret.userSecurityAllowed = true;
                ret.sparkAllowed = true;
                ret.sparkMLLibAllowed = true;
                switch (standardOffer) {
                case "custom-discover-2021": {
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "HANA", "Netezza");

                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = false;

                    allowDiscoverAutomation(ret);

                    setModelExportAllowed(ret, false);
                    break;
                }
                case "custom-business-2021": {
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "HANA", "Netezza");

                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = true;
                    ret.deployerMaxAPIDeployments = 5;

                    allowFullAutomation(ret);

                    setModelExportAllowed(ret, false);
                    break;
                }
                case "custom-enterprise-2021": {
                    allowAllDatasets(ret);
                    ret.ssoAllowed = true;
                    ret.multiUserSecurityAllowed = true;
                    ret.apiNodeAllowed = true;

                    allowFullAutomation(ret);

                    setModelExportAllowed(ret, true);
                    break;
                }
                case "cloudstacks-discover-2021": {
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "HANA", "Netezza");

                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = true;
                    ret.apiNodeAllowed = true;
                    ret.deployerMaxAPIDeployments = 1;

                    allowDiscoverAutomation(ret);
                    setModelExportAllowed(ret, false);
                    break;
                }
                case "cloudstacks-business-2021": {
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "HANA", "Netezza");

                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = true;
                    ret.apiNodeAllowed = true;
                    ret.deployerMaxAPIDeployments = 5;

                    allowFullAutomation(ret);
                    setModelExportAllowed(ret, false);
                    break;
                }
                case "cloudstacks-enterprise-2021": {
                    allowAllDatasets(ret);

                    ret.ssoAllowed = true;
                    ret.multiUserSecurityAllowed = true;
                    ret.apiNodeAllowed = true;

                    allowFullAutomation(ret);
                    setModelExportAllowed(ret, true);
                    break;
                }
                default:
                    // An unknown offer fails the whole feature lookup, and with it every check
                    // built on getFeaturesStatus.
                    throw new IllegalArgumentException("Unrecognized standard offer, license may be invalid");
                }

                // allow overrides from the license properties
                ret.ssoAllowed = params.getBoolParam("features.security.sso", ret.ssoAllowed);
                // Only SSO and the three model exports can be overridden, in either direction,
                // starting from the values the offer set.
                ret.modelsRawSQLExport = params.getBoolParam("features.models.rawSQLExport", ret.modelsRawSQLExport);
                ret.modelsPMMLExport = params.getBoolParam("features.models.pmmlExport", ret.modelsPMMLExport);
                ret.modelsJarExport = params.getBoolParam("features.models.jarExport", ret.modelsJarExport);

                ret.lockedTracking = params.getBoolParam("restrictions.lockedTracking", false);
                ret.forbiddenTracking = params.getBoolParam("restrictions.forbiddenTracking", false);

            } else {
                String datasetTypes = params.getParam("allowedDatasetTypes");
                if(datasetTypes != null) {
                    for(String type: datasetTypes.split(",")) {
                        String trim = type.trim();
                        ret.allowedDatasetTypes.add(trim);
                        ret.allowedConnectionTypes.addAll(connectionType(trim));
                    }
                } else {
                    allowAllDatasets(ret);
                }

                // Added after the allowed list, so Filesystem connections exist even when the list
                // omits them. It comes before the forbidden list, which can still remove it.
                ret.allowedConnectionTypes.add("Filesystem");

                String forbiddenDatasetTypes = params.getParam("restrictions.forbiddenDatasetTypes");
                if(forbiddenDatasetTypes != null) {
                    for(String type: forbiddenDatasetTypes.split(",")) {
                        String trim = type.trim();
                        ret.allowedDatasetTypes.remove(trim);
                        ret.allowedConnectionTypes.removeAll(connectionType(trim));
                    }
                }

                ret.ldapAllowed = params.getBoolParam("features.security.ldap", false);
                ret.ssoAllowed = params.getBoolParam("features.security.sso", false);
                ret.multiUserSecurityAllowed = params.getBoolParam("features.security.multiUserSecurity", false);
                ret.sparkAllowed = params.getBoolParam("features.engines.spark", false);
                ret.sparkMLLibAllowed = params.getBoolParam("features.engines.sparkMLLib", false);
                ret.apiNodeAllowed = params.getBoolParam("features.apinode", false);
                ret.bundlesAllowed = params.getBoolParam("features.automationServer", false);
                // A missing automationFeaturesVersion reads as "OLD", which takes the last branch.
                boolean is2018AutomationFeatures = params.getParam("automationFeaturesVersion", "OLD").equals("2018-1");
                boolean isCustomAutomationFeatures = params.getParam("automationFeaturesVersion", "OLD").equals("custom");
                if (is2018AutomationFeatures) {
                    if (params.getBoolParam("features.automation2018", false)) {
                        ret.advancedScenarioStepsAllowed = true;
                        ret.temporalTriggerAllowed = true;
                        ret.allScenarioTriggersAllowed = true;
                        ret.allScenarioReportersAllowed = true;
                        ret.advancedMetricsChecksAllowed = true;
                    } else {
                        if (params.getBoolParam("features.liteEditionAutomation", false)) {
                            ret.advancedScenarioStepsAllowed = true;
                            ret.temporalTriggerAllowed = true;
                            ret.allScenarioTriggersAllowed = false;
                            ret.allScenarioReportersAllowed = true;
                            ret.advancedMetricsChecksAllowed = true;
                        } else {
                            // generic default
                            ret.advancedScenarioStepsAllowed = true;
                            // Under "2018-1" the generic default allows advanced steps but no
                            // temporal trigger; the "OLD" default below is the reverse for those
                            // two.
                            ret.temporalTriggerAllowed = false;
                            ret.allScenarioTriggersAllowed = false;
                            ret.allScenarioReportersAllowed = false;
                            ret.advancedMetricsChecksAllowed = false;
                        }
                    }
                } else if (isCustomAutomationFeatures) {
                    ret.advancedScenarioStepsAllowed = params.getBoolParam("features.automation.advancedScenarioSteps", false);
                    ret.temporalTriggerAllowed = params.getBoolParam("features.automation.temporalTrigger", false);
                    ret.allScenarioTriggersAllowed = params.getBoolParam("features.automation.advancedTriggers", false);
                    ret.allScenarioReportersAllowed = params.getBoolParam("features.automation.reporters", false);
                    ret.advancedMetricsChecksAllowed = params.getBoolParam("features.automation.metricsChecks", false);
                } else {
                    if (params.getBoolParam("features.advancedScenarios", false)) {
                        ret.advancedScenarioStepsAllowed = true;
                        ret.temporalTriggerAllowed = true;
                        ret.allScenarioTriggersAllowed = true;
                        ret.allScenarioReportersAllowed = true;
                        ret.advancedMetricsChecksAllowed = true;
                    } else {
                        // generic default
                        ret.advancedScenarioStepsAllowed = false;
                        ret.temporalTriggerAllowed = true;
                        ret.allScenarioTriggersAllowed = false;
                        ret.allScenarioReportersAllowed = true;
                        ret.advancedMetricsChecksAllowed = false;
                    }
                }

                // Trial forces allowing more
                if (ls.ceEntrepriseTrial) {
                    // Must stay after the version branches so the trial overrides whatever they
                    // set.
                    ret.advancedScenarioStepsAllowed = true;
                    ret.temporalTriggerAllowed = true;
                    ret.allScenarioTriggersAllowed = true;
                    ret.allScenarioReportersAllowed = true;
                    ret.advancedMetricsChecksAllowed = true;
                }

                ret.lockedTracking = params.getBoolParam("restrictions.lockedTracking", false);
                ret.forbiddenTracking = params.getBoolParam("restrictions.forbiddenTracking", false);

                // In the standard-offer branch userSecurityAllowed is always true. Here it is off
                // for Free Edition, for the trial, or under a globalPermissions restriction.
                ret.userSecurityAllowed = !ls.community && !ls.ceEntrepriseTrial && !params.getBoolParam("restrictions.globalPermissions", false);

                ret.modelsRawSQLExport = params.getBoolParam("features.models.rawSQLExport", false);
                ret.modelsPMMLExport = params.getBoolParam("features.models.pmmlExport", false);
                ret.modelsJarExport = params.getBoolParam("features.models.jarExport", false);
            }

        return ret;
    }

    /**
     * One profile as declared by the license: what its users may do and how many users it may
     * hold.
     */
    public static class LicensedProfile {
        LicensedProfile(String profile) {
            this.profile = profile;
        }
        LicensedProfile() {
        }
        public String profile;
        /** List of profiles from which users can be demoted to make up this profile's need */
        public List<String> demotesFrom = new ArrayList<>();
        /** -1 means no limit */
        public int licensedLimit;

        public boolean mayAdmin;
        public boolean mayPython;
        public boolean mayJulia;
        public boolean mayScala;
        public boolean mayR;
        public boolean mayVisualML;
        public boolean mayReadProjectContent;
        public boolean mayWriteProjectContent;
        public boolean mayWriteDashboards;
    }

    /**
     * After getLimitsStatus, countWithDemotedTo equals directCount plus demotedToOther.
     * limitWithDemoted and demotedFromOther rise together, by one per seat borrowed.
     */
    public static class UsedProfileLimit {
        public String profile;

        LicensedProfile licensed;

        /** Number of users who directly correspond to this profile */
        int directCount;

        /** Number of users counted for this profile but not actually having it, demoted to other profiles */
        int demotedToOther;
        /** Number of users directly having this profile plus those demoted to other profiles */
        int countWithDemotedTo;
        Set<String> demotedTo = new HashSet<>();
        int demotedFromOther;
        Set<String> demotedFrom = new HashSet<>();

        /** Users demoted from other profiles to make up this profile */
        int limitWithDemoted;

        /** Excess quota reached */
        int overQuota;

    }

    private static final String LITE = "lite";

    /**
     * S3 needs an EC2 connection, and SCP and SFTP share SSH. Any other type is its own connection
     * type. A new set is built on each call.
     */
    private static Set<String> connectionType(String datasetType) {
        switch (datasetType) {
            case "S3":
                return Sets.newHashSet("EC2");
            case "SCP":
                return Sets.newHashSet("SSH");
            case "SFTP":
                return Sets.newHashSet("SSH");
            default:
                return Sets.newHashSet(datasetType);
        }
    }

    /**
     * Kafka, SQS and Filesystem are connection types with no matching dataset meta, so they are
     * added by hand.
     */
    private static void allowAllDatasets(LicenseFeaturesStatus ret) {
        for(DatasetHandler.DatasetMeta<?, ?> meta: DatasetHandlerFactory.getAllMeta()) {
            ret.allowedDatasetTypes.add(meta.getType());
            ret.allowedConnectionTypes.addAll(connectionType(meta.getType()));
        }
        ret.allowedConnectionTypes.add("Kafka");
        ret.allowedConnectionTypes.add("SQS");
        ret.allowedConnectionTypes.add("Filesystem");
    }

    /**
     * Because SCP and SFTP share SSH, forbidding either one removes SSH for both, while the other
     * stays an allowed dataset type.
     */
    private static void forbidDatasetTypes(LicenseFeaturesStatus ret, String... types) {
        for(String type: types)
        {
            String trim = type.trim();
            ret.allowedDatasetTypes.remove(trim);
            ret.allowedConnectionTypes.removeAll(connectionType(trim));
        }
    }

    /**
     * Same as full automation, except bundles and all scenario triggers stay off.
     */
    private static void allowDiscoverAutomation(LicenseFeaturesStatus ret) {
        ret.bundlesAllowed = false;
        ret.advancedScenarioStepsAllowed = true;
        ret.temporalTriggerAllowed = true;
        ret.allScenarioTriggersAllowed = false;
        ret.allScenarioReportersAllowed = true;
        ret.advancedMetricsChecksAllowed = true;
    }

    private static void allowFullAutomation(LicenseFeaturesStatus ret) {
        ret.bundlesAllowed = true;
        ret.advancedScenarioStepsAllowed = true;
        ret.temporalTriggerAllowed = true;
        ret.allScenarioTriggersAllowed = true;
        ret.allScenarioReportersAllowed = true;
        ret.advancedMetricsChecksAllowed = true;
    }

    private static void setModelExportAllowed(LicenseFeaturesStatus ret, boolean allowed) {
        ret.modelsRawSQLExport = allowed;
        ret.modelsPMMLExport = allowed;
        ret.modelsJarExport = allowed;
    }

}
