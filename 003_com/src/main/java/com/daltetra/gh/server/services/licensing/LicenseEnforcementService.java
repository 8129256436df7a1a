package com.daltetra.gh.server.services.licensing;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.UserCodes;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseLimitsParser;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.SublicenseEnforcer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.services.UsersService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Enforces the Govern license: the features it grants (Govern itself, the blueprint designer),
 * the user profiles it defines and their quotas. Everything is recomputed from the current
 * licensing status on each call. Without a license no profile grants anything, so every profile
 * check refuses.
 */
@Service
public class LicenseEnforcementService {

    @Autowired
    private LicenseStatusService statusService;
    @Autowired
    private UsersService usersService;

    public boolean isGovernBlueprintDesignerAllowed() {
        return getFeaturesStatus().governBlueprintDesignerAllowed;
    }

    public void checkGovernBlueprintDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException {
        if (!isGovernBlueprintDesignerAllowed()) {
            throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to use the Govern blueprint designer");
        }
    }

    /**
     * Actions are designed in the blueprint designer, so they follow the same license feature.
     */
    public void checkGovernActionDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException {
        if (!isGovernBlueprintDesignerAllowed()) {
            throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to design Govern actions");
        }
    }

    /**
     * A configurable API key skips the profile test. Any other caller whose profile name is
     * unknown is judged by the fallback profile.
     */
    public void checkReadGovernAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!isConfigurableAPIKey(authCtx) && !profileAllows(authCtx, lp -> lp.mayReadGovern)) {
            throw forbiddenByUserProfile(authCtx, "read Govern content");
        }
    }

    public void checkWriteGovernAllowed(AuthCtx authCtx) throws DKUSecurityException {
        if (!isConfigurableAPIKey(authCtx) && !profileAllows(authCtx, lp -> lp.mayWriteGovern)) {
            throw forbiddenByUserProfile(authCtx, "write Govern content");
        }
    }

    /**
     * Throws on the first profile found over quota. The explanation follows "Cannot ", so "create
     * item" gives "Cannot create item: ...".
     */
    public void checkUsersOverQuota(String explanation) throws LimitsStatusComputer.LicenseLimitException {
        for (LimitsStatusComputer.UsedProfileLimit upl : getLimitsStatus().profileLimits.values()) {
            if (upl.overQuota > 0) {
                throw new LimitsStatusComputer.LicenseLimitException("Cannot " + explanation + ": you have exceeded your quota of users with profile " + upl.profile);
            }
        }
    }

    public void checkPermissionChangeIsValid() throws LimitsStatusComputer.LicenseLimitException {
        checkUsersOverQuota("change permissions");
    }

    public void checkLdapAllowed() throws LimitsStatusComputer.LicenseLimitException {
        if (!getFeaturesStatus().ldapAllowed) {
            throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to enable LDAP authentication");
        }
    }

    /**
     * Null when the profile is unknown and the fallback profile is not in the table either.
     */
    public LimitsStatusComputer.LicensedProfile getUserProfileByNameOrFallback(String profile) {
        LimitsStatusComputer.LicenseLimitsStatus lls = parseLicensedProfiles(statusService.getLicensingStatus());
        LimitsStatusComputer.LicensedProfile lp = lls.licensedProfiles.get(profile);
        if (lp == null) {
            return lls.fallbackProfile == null ? null : lls.licensedProfiles.get(lls.fallbackProfile);
        }
        return lp;
    }

    /**
     * Profiles are parsed from the license, the sublicense restricts them, and only then are the
     * enabled users counted against them. A failure while counting users is logged, and the status
     * is returned without user counts.
     */
    public LimitsStatusComputer.LicenseLimitsStatus getLimitsStatus() {
        LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
        LimitsStatusComputer.LicenseLimitsStatus ret = parseLicensedProfiles(ls);
        new SublicenseEnforcer(ls.sublicense).restrict(ret);
        logger.trace(() -> "After sublicense: " + JSON.log(ret));
        try {
            List<String> userProfiles = new ArrayList<>();
            for (UsersDAO.User u : usersService.listUsersInternalUnsafeEnabledOnly()) {
                userProfiles.add(u.userProfile);
            }
            ret.profileLimits = new LimitsStatusComputer().getLimitsStatus(ret.licensedProfiles.values(), ret.fallbackProfile, userProfiles);
        } catch (Exception e) {
            logger.error("Failed to get licensing limits", e);
        }
        return ret;
    }

    private static LimitsStatusComputer.LicenseLimitsStatus parseLicensedProfiles(LicenseStatusService.LicensingStatus ls) {
        LimitsStatusComputer.LicenseLimitsStatus lls = new LimitsStatusComputer.LicenseLimitsStatus();
        if (ls.hasLicense && ls.licenseContent.properties != null) {
            LicenseLimitsParser.parseLicensedProfiles(ls, lls);
        }
        if (DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true)) {
            LicenseLimitsParser.addNoneProfile(lls);
        }
        return lls;
    }

    private boolean profileAllows(AuthCtx authCtx, Predicate<LimitsStatusComputer.LicensedProfile> capability) {
        LimitsStatusComputer.LicensedProfile lp = getUserProfileByNameOrFallback(authCtx.getUserProfile());
        return lp != null && capability.test(lp);
    }

    private static boolean isConfigurableAPIKey(AuthCtx authCtx) {
        return authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_GLOBAL
                || authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT;
    }

    private static DKUSecurityException forbiddenByUserProfile(AuthCtx authCtx, String action) {
        return new UnauthorizedException("Your user profile ("
                + authCtx.getUserProfile() + ") does not allow you to " + action + ".", "user-profile-action-denied")
                .withCode(UserCodes.ERR_USER_ACTION_FORBIDDEN_BY_PROFILE);
    }

    /**
     * Recomputed from the current licensing status on every call.
     */
    public AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus getFeaturesStatus() {
        return LicenseFeaturesStatusBuilder.getFeaturesStatus(statusService.getLicensingStatus());
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.licensing.enforcement");
}
