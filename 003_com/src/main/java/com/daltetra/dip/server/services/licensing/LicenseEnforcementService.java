/*
 * Decides what a server installation may do under its license: which dataset and connection types,
 * security, engine, automation and model-export features are on, which user profiles exist with
 * which rights, and whether the enabled users fit each profile's seat count. Each call reads the
 * current licensing status from LicenseStatusService and rebuilds the result from the license
 * properties; this service stores none of it between calls. parseLicensedProfiles turns the
 * properties into profiles. getLimitsStatus counts enabled users against those profiles and lets
 * an over-full profile borrow free seats from the profiles it may demote from. getFeaturesStatus
 * builds the feature switches, and the check methods turn both results into exceptions for
 * callers.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.UserCodes;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton; its two collaborators are injected, and it keeps no mutable state of its own
 * beyond them.
 */
@Service
public class LicenseEnforcementService {

    /**
     * Value of licenseLimitsVersion that selects the single-profile Lite limits in
     * parseLicensedProfiles and the "Lite Edition" label in getFeaturesStatus.
     */
    private static final String LITE = "lite";

    /**
     * Returns true for every non-null offer name and false only for null, so in
     * parseLicensedProfiles any license carrying a standardOffer whose licenseLimitsVersion is not
     * "3" or "SAER" gets the DESIGNER/EXPLORER profile set.
     */
    private static final boolean standardOfferUsesDesignerExplorerVisualDesignerPlatformAdmin(String standardOffer) {
        if(  standardOffer != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Source of the current LicensingStatus; every public query here calls it again rather than
     * holding a copy.
     */
    @Autowired
    private LicenseStatusService statusService;

    /**
     * Used only to list enabled users when counting seats in getLimitsStatus.
     */
    @Autowired
    private UsersService usersService;

    /**
     * Thrown when enabled users exceed a profile's seats, and also when LDAP is not licensed;
     * inside getLimitsStatus it is thrown for an unknown fallback profile and caught there.
     */
    public static class LicenseLimitException extends Exception {
        private static final long serialVersionUID = 1L;
        public LicenseLimitException(String message) {
            super(message);
        }
    }
    /**
     * Thrown by checkCanCreateDataset when the license does not cover a dataset type.
     */
    public static class LicenseFeatureException extends Exception {
        private static final long serialVersionUID = 1L;
        public LicenseFeatureException(String message) {
            super(message);
        }
    }

    /**
     * Feature switches derived from the license by getFeaturesStatus(LicensingStatus). Fields the
     * chosen branch does not set keep Java defaults (false, or null for the Integer).
     */
    public static class LicenseFeaturesStatus {
        /**
         * Set only for the trial, community and Lite cases; it stays null for any other license.
         */
        public String  limitedEditionString;

        /**
         * Dataset type names accepted by checkCanCreateDataset for non-community licenses; filled
         * from the dataset handler registry or from the license list, then reduced by forbidden
         * types.
         */
        Set<String> allowedDatasetTypes = new HashSet<>();
        /**
         * Connection type names kept in step with the dataset types through connectionType, so S3
         * adds EC2 and SCP or SFTP add SSH.
         */
        Set<String> allowedConnectionTypes = new HashSet<>();
        public boolean ldapAllowed;
        public boolean ssoAllowed;
        public boolean userSecurityAllowed;
        public boolean multiUserSecurityAllowed;
        public boolean sparkAllowed;
        public boolean sparkMLLibAllowed;
        public boolean apiNodeAllowed;
        /**
         * Only the business offers (5) and the cloudstacks discover offer (1) set this; for the
         * other offers and for licenses without a standard offer it stays null.
         */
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

        /**
         * Both tracking flags come from the restrictions.* properties and default to false in
         * either branch.
         */
        public boolean lockedTracking;
        public boolean forbiddenTracking;
    }

    /**
     * One licensed user profile: its seat limit, the rights checked by the check*Allowed methods,
     * and the profiles whose unused seats it may borrow.
     */
    public static class LicensedProfile {
        /**
         * Rights start as false and demotesFrom as an empty list, so parseLicensedProfiles must
         * set every right it wants granted.
         */
        LicensedProfile(String profile) {
            this.profile = profile;
        }
        /**
         * No-argument form leaves profile null.
         */
        LicensedProfile() {
        }
        public String profile;
        /** List of profiles from which users can be demoted to make up this profile's need */
        public List<String> demotesFrom = new ArrayList<>();
        /** -1 means no limit */
        public int licensedLimit;

        /**
         * The nine may* flags are read one each by the matching check*Allowed method after a
         * profile lookup.
         */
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
     * Working counters built by getLimitsStatus for one profile. A profile that lends a seat
     * raises demotedToOther and countWithDemotedTo; the borrowing profile raises limitWithDemoted
     * and demotedFromOther together.
     */
    public static class UsedProfileLimit {
        public String profile;

        /**
         * The profile these counters belong to; getLimitsStatus reads its licensedLimit when this
         * profile is asked to lend a seat.
         */
        LicensedProfile licensed;

        /** Number of users who directly correspond to this profile */
        int directCount;

        /** Number of users counted for this profile but not actually having it, demoted to other profiles */
        int demotedToOther;
        /** Number of users directly having this profile plus those demoted to other profiles */
        int countWithDemotedTo;
        /**
         * Names of profiles that borrowed seats from this one; a set, so repeated borrowing by one
         * profile is stored once.
         */
        Set<String> demotedTo = new HashSet<>();
        /**
         * Always equal to limitWithDemoted, since getLimitsStatus raises both in the same step.
         */
        int demotedFromOther;
        /**
         * Names of profiles this one borrowed seats from.
         */
        Set<String> demotedFrom = new HashSet<>();

        /** Users demoted from other profiles to make up this profile */
        int limitWithDemoted;

        /** Excess quota reached */
        int overQuota;

    }
    /**
     * Result of getLimitsStatus. parseLicensedProfiles fills only licensedProfiles and
     * fallbackProfile; profileLimits is filled afterwards by the counting pass.
     */
    public static class LicenseLimitsStatus {
        /**
         * Insertion-ordered, so getLimitsStatus settles profiles in the order
         * parseLicensedProfiles added them, and earlier profiles take free seats before later
         * ones.
         */
        public Map<String,LicensedProfile> licensedProfiles = new LinkedHashMap<>();
        /**
         * Keyed by profile name, one entry per licensed profile.
         */
        Map<String,UsedProfileLimit> profileLimits = new HashMap<>();

        /**
         * Profile used for names missing from licensedProfiles, both when looking up rights and
         * when counting users; null when no license was parsed or the limits version is not
         * recognized.
         */
        public String fallbackProfile;
    }

    /**
     * Dataset types that start with the three custom prefixes or appear in the built-in list are
     * accepted for every license, community included; other types are refused under community and
     * otherwise must be in the allowed set.
     */
    public void checkCanCreateDataset(String datasetType) throws LicenseFeatureException {
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        // Computed before the early returns, so an unrecognized standard offer makes
        // getFeaturesStatus throw IllegalArgumentException even for a type that would be accepted
        // anyway.
        LicenseFeaturesStatus lls = getFeaturesStatus();

        // Prefix match: a type such as "CustomPython_x" returns here without any license test.
        if (Stream.of("CustomPython_", "CustomJava_", "fsprovider_").anyMatch(datasetType::startsWith)) {
            return;
        }


        // A switch on a String throws NullPointerException for null, although the startsWith
        // stream above already needs a non-null datasetType.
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
            case "JobsDB":
            case "StatsDB":
                return;
        }

        // Reached only for types outside the prefixes and the built-in list; a community license
        // accepts none of them, whatever allowedDatasetTypes holds.
        if (ls.community) {
            throw new LicenseFeatureException("Free Edition license does not allow you to create a dataset of type " + datasetType);
        }

        // Exact, case-sensitive membership in the set built by getFeaturesStatus.
        if (lls.allowedDatasetTypes != null && !lls.allowedDatasetTypes.contains(datasetType)) {
            throw new LicenseFeatureException("Your license does not allow you to create a dataset of type " + datasetType);
        }
    }

    /**
     * Recounts every enabled user through getLimitsStatus and fails on the first profile with
     * unborrowed excess; profileLimits is a HashMap, so which profile the message names is not
     * fixed when several are over.
     */
    public void checkUsersOverQuota(String explanation) throws LicenseLimitException {
        LicenseLimitsStatus lls = getLimitsStatus();
        // overQuota counts only the excess left after demotion, so a profile that borrowed all its
        // missing seats passes.
        for (UsedProfileLimit upl : lls.profileLimits.values()) {
            if (upl.overQuota > 0) {
                throw new LicenseLimitException("Cannot " + explanation + ": you have exceeded your quota of users with profile " + upl.profile);
            }
        }
    }

    /**
     * Permission changes are refused while any profile is over quota.
     */
    public void checkPermissionChangeIsValid() throws LicenseLimitException {
        checkUsersOverQuota("change permissions");
    }

    /**
     * Builds the whole features status for this one flag; it is true for every standard offer and
     * otherwise comes from features.security.ldap.
     */
    public boolean isLdapAllowed() {
        LicenseFeaturesStatus lls = getFeaturesStatus();
        return lls.ldapAllowed;
    }

    /**
     * Uses LicenseLimitException rather than LicenseFeatureException for this refusal.
     */
    public void checkLdapAllowed() throws LicenseLimitException {
        if (!isLdapAllowed()) {
            throw new LicenseLimitException("Your license does not allow you to enable LDAP authentication");
        }
    }

    /**
     * Parses the profiles afresh and returns the named one, or the fallback profile for an unknown
     * name. With no license or no properties the map stays empty and the result is null; it is
     * also null when fallbackProfile is null or names a profile that was not defined.
     */
    public LicensedProfile getUserProfileByNameOrFallback(String profile) {
        LicenseLimitsStatus lls = new LicenseLimitsStatus();
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        // Only licensed installations with properties get profiles; parseLicensedProfiles reads
        // ls.licenseContent.properties directly.
        if (ls.hasLicense && ls.licenseContent.properties != null) {
            parseLicensedProfiles(ls, lls);
        }

        LicensedProfile lp = lls.licensedProfiles.get(profile);
        if (lp == null) {
            // A LinkedHashMap accepts a null key in get, so a null fallbackProfile yields null
            // here.
            return lls.licensedProfiles.get(lls.fallbackProfile);
        } else {
            return lp;
        }
    }

    /**
     * Same parsing as the fallback variant, but an unknown name is rejected instead of mapped to
     * the fallback profile.
     */
    public LicensedProfile getUserProfileByNameMand(String profile) throws DKUSecurityException {
        LicenseLimitsStatus lls = new LicenseLimitsStatus();
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        if (ls.hasLicense && ls.licenseContent.properties != null) {
            parseLicensedProfiles(ls, lls);
        }

        LicensedProfile lp = lls.licensedProfiles.get(profile);
        if (lp == null) {
            throw new DKUSecurityException("Unrecognized user profile");
        } else {
            return lp;
        }
    }

    /**
     * Builds the exception without throwing it, so callers write "throw
     * forbiddenByUserProfile(...)"; the action text is inserted into "Your user profile does not
     * allow you to ... ." and the error carries the profile-denied code.
     */
    public static DKUSecurityException forbiddenByUserProfile(String action) {
        return new UnauthorizedException("Your user profile does not allow you to " + action + ".", "user-profile-action-denied")
            .withCode(UserCodes.ERR_USER_ACTION_FORBIDDEN_BY_PROFILE);
    }

    /**
     * A configurable API key skips the profile test entirely; otherwise the caller's profile, or
     * the fallback for an unknown name, must have mayPython. The cast requires authCtx to be a
     * DSSAuthCtx.
     */
    public void checkPythonAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx)authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayPython) {
            throw forbiddenByUserProfile("write Python code");
        }
    }

    /**
     * No built-in DESIGNER-only (community, trial, Lite) or 2018-1 PLATFORM_ADMIN or
     * VISUAL_DESIGNER profile sets mayJulia, so those users are refused here unless they use a
     * configurable API key.
     */
    public void checkJuliaAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx)authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayJulia) {
            throw forbiddenByUserProfile("write Julia code");
        }
    }

    /**
     * Same bypass rule; among built-in profiles only DATA_SCIENTIST, DESIGNER and PLATFORM_ADMIN
     * set mayR.
     */
    public void checkRAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx)authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayR) {
            throw forbiddenByUserProfile("write R code");
        }
    }

    /**
     * Same bypass rule as the other code checks; Scala rights match R rights in every built-in
     * profile.
     */
    public void checkScalaAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx)authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayScala) {
            throw forbiddenByUserProfile("write Scala code");
        }
    }

    /**
     * DATA_ANALYST and VISUAL_DESIGNER are allowed to administrate, while EXPLORER and READER are
     * not.
     */
    public void checkAdminAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx)authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayAdmin) {
            throw forbiddenByUserProfile("administrate DSS");
        }
    }

    /**
     * VISUAL_DESIGNER is the built-in profile that has visual ML without any code rights.
     */
    public void checkVisualMLAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx)authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayVisualML) {
            throw forbiddenByUserProfile("use visual ML");
        }
    }

    /**
     * Every built-in profile sets mayReadProjectContent, while a version 4 profile gets it only
     * when its property or mayAll is true.
     */
    public void checkReadProjectContentAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx)authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReadProjectContent) {
            throw forbiddenByUserProfile("read project content");
        }
    }

    /**
     * EXPLORER and READER are read-only for project content in every built-in profile set.
     */
    public void checkWriteProjectContentAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx)authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWriteProjectContent) {
            throw forbiddenByUserProfile("write project content");
        }
    }

    /**
     * EXPLORER may write dashboards but READER may not; in version 4 licenses this right defaults
     * to true, unlike the other rights.
     */
    public void checkWriteDashboardsAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!((DSSAuthCtx)authCtx).isConfigurableAPIKey() && !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWriteDashboards) {
            throw forbiddenByUserProfile("write dashboards");
        }
    }


    /**
     * Fills ret.licensedProfiles and ret.fallbackProfile from the license properties. Callers
     * check hasLicense and non-null properties first. The branch is chosen in this order:
     * community, trial or Lite; then licenseLimitsVersion "3", "SAER", "2018-1" or any standard
     * offer, then "4"; then the legacy total/analyst counts when neither version nor offer is
     * present. A limit of -1 means unlimited.
     */
    public static void parseLicensedProfiles(LicenseStatusService.LicensingStatus ls, LicenseLimitsStatus ret) {

        // standardOffer is read here only to choose a branch; the feature switches of the offer
        // are set in getFeaturesStatus.
        Params params = new Params(ls.licenseContent.properties);
        String standardOffer = params.getParam("standardOffer", null);
        String licenseLimitsVersion = params.getParam("licenseLimitsVersion", null);
        // These three cases share one DESIGNER profile that is also the fallback, so every enabled
        // user counts against it.
        if (ls.community || ls.ceEntrepriseTrial || LITE.equals(licenseLimitsVersion)) {
            // Default of 3 seats when maxDesigners is absent.
            int licensedDesigners = params.getIntParam("maxDesigners", 3);
            LicensedProfile ds = new LicensedProfile("DESIGNER");
            ds.mayAdmin = true;
            ds.mayPython = true;
            ds.mayR = true;
            ds.mayScala = true;
            ds.mayVisualML = true;
            ds.mayWriteDashboards = true;
            ds.mayReadProjectContent = true;
            ds.mayWriteProjectContent = true;
            ds.licensedLimit = licensedDesigners;
            ret.licensedProfiles.put(ds.profile, ds);

            ret.fallbackProfile = "DESIGNER";
        } else if (licenseLimitsVersion != null || standardOffer != null) {
            // Three tiers where a surplus of readers or analysts can borrow free DATA_SCIENTIST
            // seats, and readers can also borrow free analyst seats.
            if ("3".equals(licenseLimitsVersion)) {
                // Absent max* properties give -1, which leaves that tier unlimited.
                int licensedReaders = params.getIntParam("maxReaders", -1);
                int licensedAnalysts = params.getIntParam("maxAnalysts", -1);
                int licensedScientists = params.getIntParam("maxDataScientists", -1);


                // DATA_SCIENTIST has an empty demotesFrom, so it never borrows; when over its
                // limit, every extra user adds to overQuota.
                LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST");
                ds.mayAdmin = true;
                ds.mayPython = true;
                ds.mayJulia = true;
                ds.mayR = true;
                ds.mayScala = true;
                ds.mayVisualML = true;
                ds.mayWriteDashboards = true;
                ds.mayReadProjectContent = true;
                ds.mayWriteProjectContent = true;
                ds.licensedLimit = licensedScientists;
                ret.licensedProfiles.put(ds.profile, ds);

                LicensedProfile analyst = new LicensedProfile("DATA_ANALYST");
                analyst.mayAdmin = true;
                analyst.mayPython = false;
                analyst.mayJulia = false;
                analyst.mayR = false;
                analyst.mayScala = false;
                analyst.mayVisualML = false;
                analyst.mayWriteDashboards = true;
                analyst.mayReadProjectContent = true;
                analyst.mayWriteProjectContent = true;
                analyst.licensedLimit = licensedAnalysts;
                // An analyst beyond the analyst limit can fill a free DATA_SCIENTIST seat.
                analyst.demotesFrom.add("DATA_SCIENTIST");
                ret.licensedProfiles.put(analyst.profile, analyst);

                LicensedProfile reader = new LicensedProfile("READER");
                reader.mayAdmin = false;
                reader.mayPython = false;
                reader.mayJulia = false;
                reader.mayR = false;
                reader.mayScala = false;
                reader.mayVisualML = false;
                reader.mayWriteDashboards = false;
                reader.mayReadProjectContent = true;
                reader.mayWriteProjectContent = false;
                reader.licensedLimit = licensedReaders;
                // Readers try DATA_SCIENTIST seats before DATA_ANALYST seats, because
                // getLimitsStatus stops at the first profile with a free seat.
                reader.demotesFrom.add("DATA_SCIENTIST");
                reader.demotesFrom.add("DATA_ANALYST");
                ret.licensedProfiles.put(reader.profile, reader);

                // Users with an unknown profile name get the least-privileged profile.
                ret.fallbackProfile = "READER";
            } else if ("SAER".equals(licenseLimitsVersion)) {
                int licensedReaders = params.getIntParam("maxReaders", -1);
                int licensedExplorers = params.getIntParam("maxExplorers", -1);
                int licensedAnalysts = params.getIntParam("maxAnalysts", -1);
                int licensedScientists = params.getIntParam("maxDataScientists", -1);


                LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST");
                ds.mayAdmin = true;
                ds.mayPython = true;
                ds.mayJulia = true;
                ds.mayR = true;
                ds.mayScala = true;
                ds.mayVisualML = true;
                ds.mayWriteDashboards = true;
                ds.mayReadProjectContent = true;
                ds.mayWriteProjectContent = true;
                ds.licensedLimit = licensedScientists;
                ret.licensedProfiles.put(ds.profile, ds);

                LicensedProfile analyst = new LicensedProfile("DATA_ANALYST");
                analyst.mayAdmin = true;
                analyst.mayPython = false;
                analyst.mayJulia = false;
                analyst.mayR = false;
                analyst.mayScala = false;
                analyst.mayVisualML = false;
                analyst.mayWriteDashboards = true;
                analyst.mayReadProjectContent = true;
                analyst.mayWriteProjectContent = true;
                analyst.licensedLimit = licensedAnalysts;
                analyst.demotesFrom.add("DATA_SCIENTIST");
                ret.licensedProfiles.put(analyst.profile, analyst);

                // Explorers may write dashboards but not project content, and can borrow scientist
                // or analyst seats.
                LicensedProfile explorer = new LicensedProfile("EXPLORER");
                explorer.mayAdmin = false;
                explorer.mayPython = false;
                explorer.mayJulia = false;
                explorer.mayR = false;
                explorer.mayScala = false;
                explorer.mayVisualML = false;
                explorer.mayWriteDashboards = true;
                explorer.mayReadProjectContent = true;
                explorer.mayWriteProjectContent = false;
                explorer.licensedLimit = licensedExplorers;
                explorer.demotesFrom.add("DATA_SCIENTIST");
                explorer.demotesFrom.add("DATA_ANALYST");
                ret.licensedProfiles.put(explorer.profile, explorer);


                LicensedProfile reader = new LicensedProfile("READER");
                reader.mayAdmin = false;
                reader.mayPython = false;
                reader.mayJulia = false;
                reader.mayR = false;
                reader.mayScala = false;
                reader.mayVisualML = false;
                reader.mayWriteDashboards = false;
                reader.mayReadProjectContent = true;
                reader.mayWriteProjectContent = false;
                reader.licensedLimit = licensedReaders;
                reader.demotesFrom.add("DATA_SCIENTIST");
                reader.demotesFrom.add("DATA_ANALYST");
                // Readers can borrow from any of the three higher tiers, tried in this order.
                reader.demotesFrom.add("EXPLORER");
                ret.licensedProfiles.put(reader.profile, reader);

                ret.fallbackProfile = "READER";
            } else if("2018-1".equals(licenseLimitsVersion) || standardOfferUsesDesignerExplorerVisualDesignerPlatformAdmin(standardOffer)) {
                int licensedExplorers = params.getIntParam("maxExplorers", -1);
                int licensedDesigners = params.getIntParam("maxDesigners", -1);
                int licensedVisualDesigners = params.getIntParam("maxVisualDesigners", -1);
                int licensedPlatformAdmins = params.getIntParam("maxPlatformAdmins", -1);
                int licensedReaders = params.getIntParam("maxReaders", -1);


                LicensedProfile ds = new LicensedProfile("DESIGNER");
                ds.mayAdmin = true;
                ds.mayPython = true;
                ds.mayJulia = true;
                ds.mayR = true;
                ds.mayScala = true;
                ds.mayVisualML = true;
                ds.mayWriteDashboards = true;
                ds.mayReadProjectContent = true;
                ds.mayWriteProjectContent = true;
                ds.licensedLimit = licensedDesigners;
                ret.licensedProfiles.put(ds.profile, ds);

                // Optional tier: with maxPlatformAdmins absent (-1) the profile is not defined,
                // and users holding it are counted against EXPLORER.
                if (licensedPlatformAdmins >= 0) {
                    LicensedProfile pa = new LicensedProfile("PLATFORM_ADMIN");
                    pa.mayAdmin = true;
                    pa.mayPython = true;
                    pa.mayR = true;
                    pa.mayScala = true;
                    pa.mayVisualML = true;
                    pa.mayWriteDashboards = true;
                    pa.mayReadProjectContent = true;
                    pa.mayWriteProjectContent = true;
                    pa.licensedLimit = licensedPlatformAdmins;
                    ret.licensedProfiles.put(pa.profile, pa);
                }

                // Optional tier defined only when maxVisualDesigners is present; its demotion
                // links are added below only under the same test, so no profile refers to an
                // undefined VISUAL_DESIGNER.
                if (licensedVisualDesigners >= 0) {
                    LicensedProfile vd = new LicensedProfile("VISUAL_DESIGNER");
                    vd.mayAdmin = true;
                    vd.mayPython = false;
                    vd.mayR = false;
                    vd.mayScala = false;
                    vd.mayVisualML = true;
                    vd.mayWriteDashboards = true;
                    vd.mayReadProjectContent = true;
                    vd.mayWriteProjectContent = true;
                    vd.licensedLimit = licensedVisualDesigners;
                    vd.demotesFrom.add("DESIGNER");
                    ret.licensedProfiles.put(vd.profile, vd);
                }

                // EXPLORER is always defined in this branch and is its fallback.
                LicensedProfile explorer = new LicensedProfile("EXPLORER");
                explorer.mayAdmin = false;
                explorer.mayPython = false;
                explorer.mayJulia = false;
                explorer.mayR = false;
                explorer.mayScala = false;
                explorer.mayVisualML = false;
                explorer.mayWriteDashboards = true; // dashboard profile
                explorer.mayReadProjectContent = true;
                explorer.mayWriteProjectContent = false;
                explorer.licensedLimit = licensedExplorers;
                // An explorer surplus tries VISUAL_DESIGNER seats before DESIGNER seats when both
                // exist.
                if (licensedVisualDesigners >= 0) {
                    explorer.demotesFrom.add("VISUAL_DESIGNER");
                }
                explorer.demotesFrom.add("DESIGNER");
                ret.licensedProfiles.put(explorer.profile, explorer);

                // READER exists only when maxReaders is given; without it, READER users fall back
                // to EXPLORER.
                if (licensedReaders >= 0) {
                    LicensedProfile reader = new LicensedProfile("READER");
                    reader.mayAdmin = false;
                    reader.mayPython = false;
                    reader.mayJulia = false;
                    reader.mayR = false;
                    reader.mayScala = false;
                    reader.mayVisualML = false;
                    reader.mayWriteDashboards = false;
                    reader.mayReadProjectContent = true;
                    reader.mayWriteProjectContent = false;
                    reader.licensedLimit = licensedReaders;
                    reader.demotesFrom.add("EXPLORER");
                    if (licensedVisualDesigners >= 0) {
                        reader.demotesFrom.add("VISUAL_DESIGNER");
                    }
                    reader.demotesFrom.add("DESIGNER");
                    ret.licensedProfiles.put(reader.profile, reader);
                }
                // Fallback differs from the other tiered branches, which use READER.
                ret.fallbackProfile = "EXPLORER";
            } else if("4".equals(licenseLimitsVersion)) {
                // Whole-separator split of the list, so "A,B" yields A and B; spaces around names
                // are kept.
                String[] profiles = StringUtils.splitByWholeSeparator(params.getParam("users.profiles"), ",");
                for (String profile : profiles) {
                    LicensedProfile lp = new LicensedProfile(profile);
                    // Read without a default, so what happens when a profile has no max property
                    // is up to Params.
                    lp.licensedLimit = params.getIntParam("users.profiles." + profile + ".max");

                    lp.mayAdmin = params.getBoolParam("users.profiles." + profile + ".mayAdmin", false);
                    lp.mayPython = params.getBoolParam("users.profiles." + profile + ".mayPython", false);
                    lp.mayJulia = params.getBoolParam("users.profiles." + profile + ".mayJulia", false);
                    lp.mayR = params.getBoolParam("users.profiles." + profile + ".mayR", false);
                    lp.mayScala = params.getBoolParam("users.profiles." + profile + ".mayScala", false);
                    lp.mayVisualML = params.getBoolParam("users.profiles." + profile + ".mayVisualML", false);
                    // Dashboard writing defaults to true; the other rights default to false.
                    lp.mayWriteDashboards = params.getBoolParam("users.profiles." + profile + ".mayWriteDashboards", true);
                    lp.mayReadProjectContent = params.getBoolParam("users.profiles." + profile + ".mayReadProjectContent", false);
                    lp.mayWriteProjectContent = params.getBoolParam("users.profiles." + profile + ".mayWriteProjectContent", false);
                    // mayAll sets all nine rights true, whatever the separate flags said.
                    if (params.getBoolParam("users.profiles." + profile + ".mayAll", false)) {
                        lp.mayWriteProjectContent = true;
                        lp.mayReadProjectContent = true;
                        lp.mayWriteDashboards = true;
                        lp.mayVisualML = true;
                        lp.mayScala = true;
                        lp.mayR = true;
                        lp.mayJulia = true;
                        lp.mayPython = true;
                        lp.mayAdmin = true;
                    }


                    // An empty string splits to an empty array, so a profile without demotesFrom
                    // never borrows seats.
                    String df = params.getParam("users.profiles." + profile + ".demotesFrom", "");
                    lp.demotesFrom = Lists.newArrayList(StringUtils.splitByWholeSeparator(df, ","));

                    ret.licensedProfiles.put(lp.profile, lp);
                }

                // Read without a default; if it names a profile missing from the list,
                // getLimitsStatus fails on the first user with an unknown profile.
                ret.fallbackProfile = params.getParam("users.profiles.fallbackProfile");
            } else {
                // No profiles are defined and fallbackProfile stays null, so lookups return null
                // and user counting throws on its first user.
                logger.warn("Could not parse license profile limits");
            }
        } else {
            // Legacy licenses give only a total and a count of full seats; for example
            // maxTotalUsers=10 and maxAnalysts=3 give 3 DATA_SCIENTIST seats, 0 DATA_ANALYST and 7
            // READER seats.
            int licenseMaxTotal = params.getIntParam("maxTotalUsers", -1);
            int licenseMaxAnalysts = params.getIntParam("maxAnalysts", -1);

            int maxDS = -1;
            int maxAnalysts = -1;
            int maxReaders = -1;
            // Unless both counts are present, all three limits stay -1 and no user is ever over
            // quota.
            if (licenseMaxTotal >= 0 && licenseMaxAnalysts >= 0) {
                maxDS = licenseMaxAnalysts;
                maxReaders = licenseMaxTotal - licenseMaxAnalysts;
                maxAnalysts = 0;
            }

            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST");
            ds.mayAdmin = true;
            ds.mayPython = true;
            ds.mayJulia = true;
            ds.mayR = true;
            ds.mayScala = true;
            ds.mayVisualML = true;
            ds.mayWriteDashboards = true;
            ds.mayReadProjectContent = true;
            ds.mayWriteProjectContent = true;
            ds.licensedLimit = maxDS;
            ret.licensedProfiles.put(ds.profile, ds);

            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST");
            analyst.mayAdmin = true;
            analyst.mayPython = false;
            analyst.mayJulia = false;
            analyst.mayR = false;
            analyst.mayScala = false;
            analyst.mayVisualML = false;
            analyst.mayWriteDashboards = true;
            analyst.mayReadProjectContent = true;
            analyst.mayWriteProjectContent = true;
            analyst.licensedLimit = maxAnalysts;
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            LicensedProfile reader = new LicensedProfile("READER");
            reader.mayAdmin = false;
            reader.mayPython = false;
            reader.mayJulia = false;
            reader.mayR = false;
            reader.mayScala = false;
            reader.mayVisualML = false;
            reader.mayWriteDashboards = false;
            reader.mayReadProjectContent = true;
            reader.mayWriteProjectContent = false;
            reader.licensedLimit = maxReaders;
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(reader.profile, reader);

            ret.fallbackProfile = "READER";
        }
    }



    /**
     * Counts enabled users per profile and settles overflow by demotion. Each profile above its
     * limit asks, once per missing seat, the profiles in its demotesFrom list in order for a seat;
     * a lender qualifies while countWithDemotedTo is below its own limit. A seat that no lender
     * can supply raises overQuota. Example: readers limit 5 with 7 readers, scientists limit 3
     * with 2 users, analysts limit 0: the first missing seat comes from scientists, raising their
     * count to 3; the second finds none free, so READER overQuota becomes 1.
     */
    public LicenseLimitsStatus getLimitsStatus() {
        // The timing context is closed by try-with-resources on every return path.
        try(DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.licenses.getLimitsStatus")) {
            LicenseLimitsStatus ret = new LicenseLimitsStatus();
            LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
            // Without a license or properties, no profiles exist and the counting below fails on
            // the first enabled user, since the fallback is null.
            if (ls.hasLicense && ls.licenseContent.properties != null) {
                parseLicensedProfiles(ls, ret);
            }
            if (logger.isTraceEnabled()) {
                logger.info("After parsing of profiles: " + JSON.json(ret));
            }

            // Any failure here is logged and the partly filled status is still returned, so counts
            // may be incomplete.
            try {
                for (LicensedProfile lp  : ret.licensedProfiles.values()) {
                    UsedProfileLimit upl = new UsedProfileLimit();
                    upl.licensed = lp;
                    upl.profile = lp.profile;
                    ret.profileLimits.put(lp.profile, upl);
                }

                for (UsersDAO.User u : usersService.listUsersInternalUnsafeEnabledOnly()) {
                    // Users with no stored profile are counted as DATA_SCIENTIST; under licenses
                    // without that profile they then go to the fallback.
                    String up = u.userProfile == null ? "DATA_SCIENTIST" : u.userProfile;
                    UsedProfileLimit upl = ret.profileLimits.get(up);
                    if (upl == null) {
                        // profile not defined (removed?) will be counted against fallback
                        up = ret.fallbackProfile;
                        upl = ret.profileLimits.get(up);
                        // Only reached when the fallback itself is not defined, for example when
                        // fallbackProfile is null.
                        if (upl == null) {
                            throw new LicenseLimitException("Unknown profile " + up);
                        }
                    }
                    // countWithDemotedTo starts equal to directCount and grows only when this
                    // profile lends a seat below.
                    upl.directCount++;
                    upl.countWithDemotedTo++;
                }

                // Profiles are visited in insertion order, so in the SAER set explorers take free
                // scientist and analyst seats before readers are settled.
                for (LicensedProfile lp  : ret.licensedProfiles.values()) {
                    UsedProfileLimit upl = ret.profileLimits.get(lp.profile);
                    assert upl != null;
                    // A limit of -1 skips the profile entirely; a limit of 0 makes every direct
                    // user a missing seat.
                    if(lp.licensedLimit > -1 && upl.directCount > lp.licensedLimit) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Have too many " + lp.profile + " licensed=" + lp.licensedLimit + " counted=" + upl.directCount);
                        }
                        // directCount does not change inside this loop, so it runs exactly
                        // directCount minus licensedLimit times.
                        for (int missing = 0; missing < upl.directCount - lp.licensedLimit; missing++) {
                            boolean couldDemote = false;
                            for (String demoteFrom : lp.demotesFrom) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Trying to demote a " + demoteFrom + " to fulfill a " + lp.profile + " seat");
                                }
                                UsedProfileLimit demoteFromLimit = ret.profileLimits.get(demoteFrom);
                                assert demoteFromLimit != null;
                                // A lender whose limit is -1 never satisfies this test, since a
                                // count is never below -1, so an unlimited profile lends no seats.
                                if (demoteFromLimit.countWithDemotedTo < demoteFromLimit.licensed.licensedLimit) {
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("Demoting a " + demoteFrom + " to make up a missing " + lp.profile);
                                    }
                                    // The lender's countWithDemotedTo grows so that later requests
                                    // see the seat as taken.
                                    demoteFromLimit.demotedTo.add(lp.profile);
                                    demoteFromLimit.demotedToOther++;
                                    demoteFromLimit.countWithDemotedTo++;

                                    // Borrowed seats are recorded without changing directCount, so
                                    // a later pass would still see the same excess.
                                    upl.limitWithDemoted++;
                                    upl.demotedFromOther++;
                                    upl.demotedFrom.add(demoteFrom);
                                    couldDemote = true;
                                    break;
                                }
                            }

                            if (couldDemote) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Managed to demote to a missing " + lp.profile);
                                }
                            } else {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Did not manage to demote to a missing " + lp.profile);
                                }
                                // Only seats that could not be borrowed count here, and
                                // checkUsersOverQuota refuses operations when any profile has a
                                // nonzero value.
                                upl.overQuota++;
                            }
                        }
                    }
                }
            } catch(Exception e) {
                // Errors such as an unknown fallback profile end here instead of reaching the
                // caller.
                logger.error("Failed to get licensing limits", e);
            }

            if (logger.isTraceEnabled()) {
                logger.trace("License enforcement status " + JSON.pretty(ret));
            }

            // Returned even after a caught failure, with whatever counters were filled.
            return ret;
        }
    }

    /**
     * Maps a dataset type to the connection types it implies: S3 needs EC2, SCP and SFTP both need
     * SSH, and any other type maps to a connection of the same name.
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
     * Adds every dataset type known to DatasetHandlerFactory and its connection types, plus three
     * connection types that have no dataset type of their own.
     */
    private static void allowAllDatasets(LicenseFeaturesStatus ret) {
        for(DatasetHandler.DatasetMeta<?, ?> meta: DatasetHandlerFactory.getAllMeta()) {
            ret.allowedDatasetTypes.add(meta.getType());
            ret.allowedConnectionTypes.addAll(connectionType(meta.getType()));
        }
        // Kafka, SQS and Filesystem connections are granted whenever all datasets are allowed.
        ret.allowedConnectionTypes.add("Kafka");
        ret.allowedConnectionTypes.add("SQS");
        ret.allowedConnectionTypes.add("Filesystem");
    }

    /**
     * Because connections are shared, forbidding SFTP also removes SSH, which SCP datasets map to,
     * while SCP stays in allowedDatasetTypes.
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
     * The discover level turns off bundles and the full set of scenario triggers, but keeps the
     * other automation switches on.
     */
    private static void allowDiscoverAutomation(LicenseFeaturesStatus ret) {
        ret.bundlesAllowed = false;
        ret.advancedScenarioStepsAllowed = true;
        ret.temporalTriggerAllowed = true;
        ret.allScenarioTriggersAllowed = false;
        ret.allScenarioReportersAllowed = true;
        ret.advancedMetricsChecksAllowed = true;
    }

    /**
     * Every automation switch is turned on.
     */
    private static void allowFullAutomation(LicenseFeaturesStatus ret) {
        ret.bundlesAllowed = true;
        ret.advancedScenarioStepsAllowed = true;
        ret.temporalTriggerAllowed = true;
        ret.allScenarioTriggersAllowed = true;
        ret.allScenarioReportersAllowed = true;
        ret.advancedMetricsChecksAllowed = true;
    }

    /**
     * Raw SQL, PMML and JAR export move together here; the license properties can still override
     * each one afterwards.
     */
    private static void setModelExportAllowed(LicenseFeaturesStatus ret, boolean allowed) {
        ret.modelsRawSQLExport = allowed;
        ret.modelsPMMLExport = allowed;
        ret.modelsJarExport = allowed;
    }


    /**
     * Builds the feature switches from the licensing status alone, so it can be called without the
     * service instance. A license with a standardOffer gets a preset for one of six offer names,
     * then a few property overrides. Other licenses get each switch from its own property, with
     * automation chosen by automationFeaturesVersion and widened for the trial.
     */
    public static LicenseFeaturesStatus getFeaturesStatus(LicenseStatusService.LicensingStatus ls) {
            LicenseFeaturesStatus ret = new LicenseFeaturesStatus();

            // An unlicensed or property-less status uses empty Params, so every switch takes its
            // default and all dataset types are allowed.
            Params params = new Params();
            if (ls.hasLicense && ls.licenseContent.properties != null) {
                params = new Params(ls.licenseContent.properties);
            }
            String standardOffer = params.getParam("standardOffer", null);

            // Trial is tested before community, so a trial that is also community is labelled as
            // the trial.
            if (ls.ceEntrepriseTrial) {
                ret.limitedEditionString = "Free Edition (with advanced features trial)";
            } else if (ls.community){
                ret.limitedEditionString = "Free Edition";
            } else if (LITE.equals(params.getParam("licenseLimitsVersion", null))) {
                ret.limitedEditionString = "Lite Edition";
            }
            // Every standard offer grants LDAP, user security, Spark and Spark MLlib before the
            // offer-specific settings.
            if(standardOffer != null) {
                ret.ldapAllowed = true;
                ret.userSecurityAllowed = true;
                ret.sparkAllowed = true;
                ret.sparkMLLibAllowed = true;
                // An exact name match is required; any other non-null offer makes the method
                // throw.
                switch (standardOffer) {
                case "custom-discover-2021": {
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "HANA", "Netezza");

                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = false;

                    allowDiscoverAutomation(ret);

                    // Discover and business offers block model export; the enterprise offers allow
                    // it.
                    setModelExportAllowed(ret, false);
                    break;
                }
                case "custom-business-2021": {
                    allowAllDatasets(ret);
                    forbidDatasetTypes(ret, "Teradata", "HANA", "Netezza");

                    ret.ssoAllowed = false;
                    ret.multiUserSecurityAllowed = false;
                    ret.apiNodeAllowed = true;
                    // deployerMaxAPIDeployments is set only where a cap is given; the enterprise
                    // offers leave it null.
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
                    // The cloudstacks discover offer allows the API node but caps deployments at
                    // 1, while the custom discover offer disables the API node.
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
                // Thrown to every caller of getFeaturesStatus, including checkCanCreateDataset and
                // isLdapAllowed.
                default:
                    throw new IllegalArgumentException("Unrecognized standard offer, license may be invalid");
                }

                // allow overrides from the license properties
                ret.ssoAllowed = params.getBoolParam("features.security.sso", ret.ssoAllowed);
                // Each export property overrides the offer's value and keeps it when absent.
                ret.modelsRawSQLExport = params.getBoolParam("features.models.rawSQLExport", ret.modelsRawSQLExport);
                ret.modelsPMMLExport = params.getBoolParam("features.models.pmmlExport", ret.modelsPMMLExport);
                ret.modelsJarExport = params.getBoolParam("features.models.jarExport", ret.modelsJarExport);

                // Restrictions are read here for standard offers and again in the other branch,
                // each defaulting to false.
                ret.lockedTracking = params.getBoolParam("restrictions.lockedTracking", false);
                ret.forbiddenTracking = params.getBoolParam("restrictions.forbiddenTracking", false);

            } else {
                // A comma-separated list restricts datasets to exactly those types, trimmed;
                // without the property every registered type is allowed.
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

                // The Filesystem connection is added even when the explicit list omits it.
                ret.allowedConnectionTypes.add("Filesystem");

                // Forbidden types are removed after the allowed list is built, so a type in both
                // lists ends up forbidden.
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
                // Anything other than "2018-1" or "custom", including an absent property read as
                // "OLD", selects the last branch.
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
                            ret.temporalTriggerAllowed = false;
                            ret.allScenarioTriggersAllowed = false;
                            ret.allScenarioReportersAllowed = false;
                            ret.advancedMetricsChecksAllowed = false;
                        }
                    }
                } else if (isCustomAutomationFeatures) {
                    // In custom mode each automation switch has its own property, all defaulting
                    // to false.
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
                    // A trial turns every automation switch on, whatever the properties chose
                    // above.
                    ret.advancedScenarioStepsAllowed = true;
                    ret.temporalTriggerAllowed = true;
                    ret.allScenarioTriggersAllowed = true;
                    ret.allScenarioReportersAllowed = true;
                    ret.advancedMetricsChecksAllowed = true;
                }

                ret.lockedTracking = params.getBoolParam("restrictions.lockedTracking", false);
                ret.forbiddenTracking = params.getBoolParam("restrictions.forbiddenTracking", false);

                // User security is off for community and trial, and when
                // restrictions.globalPermissions is set.
                ret.userSecurityAllowed = !ls.community && !ls.ceEntrepriseTrial && !params.getBoolParam("restrictions.globalPermissions", false);

                // Without a standard offer, model export needs an explicit property per format.
                ret.modelsRawSQLExport = params.getBoolParam("features.models.rawSQLExport", false);
                ret.modelsPMMLExport = params.getBoolParam("features.models.pmmlExport", false);
                ret.modelsJarExport = params.getBoolParam("features.models.jarExport", false);
            }

        return ret;
    }

    /**
     * Recomputes the features from the current licensing status on every call, timed through
     * DSSMetrics.
     */
    public LicenseFeaturesStatus getFeaturesStatus() {
            try(DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.licenses.getFeaturesStatus")) {
                LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
                return getFeaturesStatus(ls);
            }
    }

    /**
     * Trace-level messages from this logger describe each demotion attempt in getLimitsStatus.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.licenseing.enforcement");


}
